/*
 * Emits one multipart body part in this order: an optional dash-boundary line, the header block
 * and a blank line, the content stream, then a CRLF. Once headerStream and tail exist, prepare
 * does not rebuild them, so boundary or header changes made afterwards do not reach the streamed
 * bytes. length, by contrast, is recomputed from the current header and boundary on each call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A MIME part as a stream. prepare() sets headerStream to the boundary-and-header bytes and tail to
 * the CRLF trailer. content holds the data.
 */
public class MimeContentPart extends ConcatInputStream
{
    protected InternetHeaders header = null;
    protected String          contentType = "text/plain";
    protected String          boundary = null;
    protected String          trailer = null;
    /**
     * Byte count of the content alone, as supplied by the caller; it is not checked against the
     * stream.
     */
    protected long            length = 0;
    
    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }
    
    public void setHeader(InternetHeaders header) throws ConfigException {
        if (header == null) {
            throw new ConfigException("Header is null");
        }
        this.header=header;
    }

    public long length() {
    	// Rebuilds the header bytes on every call, so the result follows later setHeader or
    	// setBoundary calls even after the streams were prepared.
    	return length+getHeaderBytes().length+getTrailerBytes().length;
    }
    
    public MimeContentPart(InputStream in,long length,String boundary) {
        this.content=in;
        this.length=length;
        this.boundary=boundary;
        this.headerDone=false;
        this.tailDone=false;
        try {
            // Starts with a plain-text, 8bit header, which setHeader or setHeaderText can replace.
            // If parsing throws, header keeps its null initial value.
            this.header = new InternetHeaders(new ByteArrayInputStream("Content-Type: text/plain; charset=us-ascii\r\nContent-Transfer-Encoding: 8bit\r\n".getBytes()));
        } catch (ConfigException c) {
        } catch (IOException e) {
        }
    }

    protected void prepare() throws IOException {
    	
		// put the boundary and headers in front of the data
    	if(!headerDone && this.headerStream==null) {
    		headerDone=false;
    		headerStream=new ByteArrayInputStream(getHeaderBytes());
    	}
    	if(this.tail==null) {
    		tailDone=false;
    		tail=new ByteArrayInputStream(getTrailerBytes());
    	}
    }

    public InputStream getInputStream() {
        return this.content;
    }

    public void markHeaderDone() {
        this.headerDone = true;
    }
    public byte[] getTrailerBytes() {
        return "\r\n".getBytes();
    }
    public byte[] getHeaderBytes() {
        StringBuffer sb=new StringBuffer();
        if(boundary!=null){
            sb.append("--");
	        sb.append(boundary);
	        sb.append("\r\n");
        }
        // The CRLF added after the header text ends the header block. With boundary b, the output
        // begins "--b\r\n"; with no boundary it starts directly with the headers.
        sb.append(this.header.toString());
        sb.append("\r\n");

        // getBytes uses the platform default charset.
        return sb.toString().getBytes();
    }
    public void setHeaderText(String header) throws ConfigException, IOException {
        if (header == null) {
            throw new ConfigException("Header is null");
        }
        this.header = new InternetHeaders(new ByteArrayInputStream(header.getBytes()));
    }
}
