/*
 * Holds header fields grouped by lowercased name, each group a Vector in add order, and can read
 * them from a stream. The stream constructor reads lines up to the first blank one, joins lines
 * that start with a space or tab onto the previous field, and builds a HeaderField from each
 * field. It throws IOException if no field was read.
 */
package unnamed;

import com.sun.messaging.smime.applet.message.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InternetHeaders {

	protected Hashtable headers=null;
	private static final boolean DEBUG = false;

	public Enumeration getHeader(String field){

		if (headers==null) return null;
		Vector values=(Vector)headers.get(field.toLowerCase());

		//doesn't exist
		if (values==null) return null;

		return values.elements();

	}



	public String toString(){
		try {
			StringBuffer sb=new StringBuffer();
			// With no headers, getAllHeaders returns null, and the NullPointerException caught
			// below makes this method return null.
			Enumeration all=getAllHeaders();


			while(all.hasMoreElements()){
				sb.append(all.nextElement().toString()
				+ new String( MimeUtility.getLineSeparator()));
			}

			return sb.toString();
		} catch (NullPointerException ex){
		return null;
		}
	}

	public InternetHeaders() {}

	public Enumeration getAllHeaders() {

		if (this.headers == null) {
			return null;
		}
		/**
		 *This hashtable is a hashtable of vectors,
		 * so we run through this and chain enumerate the top level,
		 * then the vector
		 */
		//catenate all vectors

		Vector result=new Vector();
		// Fields that share a name stay together in add order, but the groups follow Hashtable
		// order.
		Enumeration groups=this.headers.elements();

		while(groups.hasMoreElements()){
			Vector group=(Vector)groups.nextElement();

			Enumeration items=group.elements();

			while(items.hasMoreElements()){
				result.addElement(items.nextElement());
			}
		}

		return result.elements();


	}

	public void addHeader(HeaderField header){
		if (this.headers==null)
			headers=new Hashtable();

		Vector values=(Vector)headers.get(header.getName().toLowerCase());

		if (values==null) {
			values=new Vector();
			values.addElement(header);
			headers.put(header.getName().toLowerCase(),values);
		} else {
			values.addElement(header);
		}
	}

	public void removeHeader(String field){
		if (headers==null) return ;

		// Drops every field of this name at once.
		headers.remove(field.toLowerCase());
		return ;
	}

	public InternetHeaders(InputStream in)
		throws IOException, ConfigException {

		String line = null;
		StringBuffer sb = new StringBuffer();


		while((line=MimeUtility.readLine(in))!=null){

			if (line.trim().length()>0){
				if ((line.startsWith(" "))||
				(line.startsWith("\t"))) {

					// The continuation line is appended as read, with its leading whitespace kept.
					sb.append(line);
				} else {
					if (sb.length()>0) {
						addHeader(new HeaderField(sb.toString()));
					}
					sb = new StringBuffer(line);
				}
			} else {
				// A blank or whitespace-only line ends the headers. sb is set to null so the
				// end-of-stream flush below cannot add the same field twice.
				if (sb!=null) {
					if (sb.length()>0) {
						addHeader(new HeaderField(sb.toString()));
					}
					sb=null;
				}
				break;
			}
		}


		if (sb!=null) {
			if (sb.length()>0) {
				addHeader(new HeaderField(sb.toString()));
			}
			sb=null;
		}

		if (headers==null) 
		{
			throw new IOException("Header is null!");
		}
		//more sanity checks
		if (headers.size()==0) {
			throw new IOException("Header is null!");
		}

	}
}
