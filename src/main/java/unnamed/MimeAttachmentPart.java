/*
 * Streams one MIME attachment part by filling the three ConcatInputStream sources: a header block,
 * the input base64-encoded as it is read, and a closing line ending. The constructor picks a
 * text/plain or application/octet-stream type from the file name. It encodes the name as a UTF-8
 * MIME word and enables both header and tail. prepare, called on every read, builds the header and
 * tail streams the first time they are needed. computeSize predicts the part's byte count without
 * reading it, so it must agree with buildHeaders and getLineEnding.
 */
package unnamed;

import com.sun.messaging.smime.applet.util.Base64EncoderInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Streams one MIME part: the headers (headerStream), then the base64-encoded content, then a line
 * ending (tail).
 */
public class MimeAttachmentPart extends ConcatInputStream{
    protected String boundary;
    protected String []contentTypes;
    protected String transferEncoding;
    protected String fileName;
    protected long length;
    
    public MimeAttachmentPart(InputStream in, String name, long length, String boundary){
        this.boundary = null;
        fileName = null;
        this.length = 0;
        contentTypes = null;
        transferEncoding = null;
        
        // The input is base64-encoded while it is read. computeSize casts content back to this
        // encoder type.
        content = new Base64EncoderInputStream(new BufferedInputStream(in));
        this.fileName = name;
        this.boundary = boundary;
        this.length = length;
        headerDone = false;
        tailDone = false;
        // The suffix test is case-sensitive; e.g. "notes.txt" gets text/plain but "notes.TXT" gets
        // application/octet-stream.
        if (name.endsWith(".txt")){
          setContentType("text/plain; name=\"" + encodeFileName(fileName) + "\"");   
        }else{
          setContentType("application/octet-stream; name=\"" + encodeFileName(fileName)+ "\"");
        }
        setTransferEncoding("base64");
    }

	public void setContentTypes(String[] contentTypes) {
	    // A null array leaves the current types in place; otherwise the array is copied, so later
	    // changes by the caller do not alter the headers.
	    if (contentTypes != null){
	      this.contentTypes = new String[contentTypes.length];
	      System.arraycopy(contentTypes, 0, this.contentTypes, 0, contentTypes.length);
	    }
	}

	public InputStream getBody() {
	    return content;  
	}
	
	public long computeSize(){
      Base64EncoderInputStream b64Filter = (Base64EncoderInputStream) content;
      // length must be the raw, unencoded size of the input. The base64 size is computed for
      // 76-character lines and added to the exact header and line-ending byte counts.
      long b64Size = b64Filter.getEncodedLength(length,76);
      return b64Size + buildHeaders().length + getLineEnding().length;
	}
	
	public void setBoundary(String boundary){
	  this.boundary = boundary;
	}
	

	public void setTransferEncoding(String transferEncoding) {
	  this.transferEncoding = transferEncoding;
	}   
	
	public String getTransferEncoding() {
	  return this.transferEncoding;
	}	
	
	public void markHeaderDone(){
	  // With headerDone set, prepare builds no headers and read skips them.
	  this.headerDone = true;
	}
	
	/**
	 * Falls back to the unencoded name if the UTF-8 charset is unsupported; the result is used for
	 * both the Content-Type name and the Content-Disposition filename.
	 */
	protected String encodeFileName(String attachName){
	  String encodedFilename;
	  try {
            //So that a filename like a<C3%9Cb will be displayed as aÜb.
		encodedFilename = MimeUtility.encodeWord(attachName,"UTF-8",null);
	  }catch(UnsupportedEncodingException e){
	      encodedFilename = attachName;
	  }
	  return encodedFilename;
	}
    
    /**
     * A null type is ignored; otherwise it replaces every previously set type with this single
     * one.
     */
    public void setContentType(String contentType){
 	 if (contentType != null){
       contentTypes = new String[1];
       contentTypes[0] = contentType;
     } 	
    }
    
    public byte[] getLineEnding(){
      // previous holds the byte returned by the read before the latest one. It is still -1 before
      // any read, which selects the four-byte ending.
      if (previous == '\n'){
       return "\r\n".getBytes(); 
      }else{
       return "\r\n\r\n".getBytes();
      } 
    }

	protected void prepare() throws IOException {
        // The header is built only while it is still pending and not yet built, so calling
        // markHeaderDone before the first read suppresses it entirely.
        if (!headerDone && headerStream == null) {
            headerDone = false;
            headerStream = new ByteArrayInputStream(buildHeaders());
        }
        // The tail is built once, on the first read, when previous is still -1, so it becomes
        // "\r\n\r\n".
        if (tail == null){
          tailDone = false;
          tail = new ByteArrayInputStream(getLineEnding());
        }	
		
	}
	
	/**
	 * Produces, in order: an optional "--boundary" line, one Content-Type line per type, the
	 * transfer encoding, the disposition with the encoded filename, and a blank line that ends the
	 * header block.
	 */
	public byte[] buildHeaders(){
	  StringBuffer sb = new StringBuffer();
	  
	  if (boundary != null){
	      sb.append("--" + boundary + "\r\n");
	  }
	
        for (int i = 0; i < contentTypes.length; i++) {
            sb.append("Content-Type: " + getContentTypes()[i] + "\r\n");
        }

        sb.append("Content-Transfer-Encoding: " + getTransferEncoding()
                + "\r\n");

        sb.append("Content-Disposition: attachment; filename=\""
                + encodeFileName(fileName) + "\"\r\n");

        sb.append("\r\n");
        
        return sb.toString().getBytes();
	}

	public String[] getContentTypes() {
		return contentTypes;
	}
}
