/*
 * Writes a mail BodyPart to a stream as a ContentSource. A MimeBodyPart whose transfer encoding is
 * base64 or quoted-printable is written by hand: each header line goes through a CrlfOutputStream,
 * an empty line ends the headers, and the raw, still-encoded body is copied through a
 * CrlfOutputStream2. Every other part is left to the part's own writeTo. MessagingException is
 * rethrown as SmimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

class BodyPartWriter implements ContentSource {


	private byte[] buffer;

	private BodyPart part;

	public BodyPartWriter(BodyPart bodyPart) {

		buffer = new byte[4];

		part = bodyPart;
	}

	public Object copy() {
		return part;
	}

	public void writeTo(OutputStream out) throws IOException, SmimeException {

		try {


				if ((part instanceof MimeBodyPart)) {

					MimeBodyPart mimePart = (MimeBodyPart)part;

					String[] cte = mimePart.getHeader("Content-Transfer-Encoding");
					// Only the first Content-Transfer-Encoding value is compared, ignoring case. A
					// part without the header also takes the plain writeTo path.
					if (cte == null || (!cte[0].equalsIgnoreCase("base64") && !cte[0].equalsIgnoreCase("quoted-printable"))) {
						part.writeTo(out);
						out.flush();
						return;
					}

					CrlfOutputStream headerOut = new CrlfOutputStream(out);
					Enumeration headerLines = mimePart.getAllHeaderLines();
					while (headerLines.hasMoreElements()){
						headerOut.writeLine((String)headerLines.nextElement());
												
					}

					headerOut.writeCrlf();
					headerOut.flush();
					
										
					InputStream in = mimePart.getRawInputStream();
					CrlfOutputStream2 bodyOut = new CrlfOutputStream2(out);
					int len = 0;

					// The body is copied four bytes per read, the size of buffer.
					while ((len=in.read(buffer,0,buffer.length)) > 0) {
						bodyOut.write(buffer,0,len);
					}
					in.close();
					bodyOut.flush();

				} else {

						part.writeTo(out);

				}



		} catch (MessagingException ex) {

			throw new SmimeException("can't write BodyPart to stream.",ex);
		}

	}


}
