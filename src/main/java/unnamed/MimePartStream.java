/*
 * Opens the body stream of a MIME part and hands it to the enveloped-data reader, keeping the part
 * so callers can get it back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimePart;

/**
* Reads the body of a MIME part as enveloped data.
*
* @see Part
*/

public class MimePartStream extends EnvelopedDataReader {

// == variables ==========================================

	MimePart part;

// == constructor ==========================================

	public MimePartStream(MimePart message) throws MessagingException, SmimeException {
		super(openBodyStream(message));
		part = message;
	}

	/**
	 * Static so it can run inside the super call; an IOException is rethrown as a
	 * MessagingException with its text appended.
	 */
	private static InputStream openBodyStream(Part bodyPart)
		throws MessagingException {
		try {
			return bodyPart.getInputStream();
		} catch (IOException e) {
			throw new MessagingException("can't extract input stream: " + e);
		}
	}

	public MimePart getPart() {
		return part;
	}
}
