/*
 * Adapts a JavaMail body part to the ContentSource interface so callers can serialize it or get it
 * back, with write failures reported as SmimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

class BodyPartData implements ContentSource {
    private BodyPart bodyPart;
    private final EnvelopeBuilder parent;

    public BodyPartData(EnvelopeBuilder parent, BodyPart bodyPart) {
        this.parent = parent;
        this.bodyPart = bodyPart;
    }

    @Override
    public Object copy() {
        // Returns the wrapped part itself, the same instance that was passed to the constructor.
        return this.bodyPart;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, SmimeException {
        try {
            this.bodyPart.writeTo(out);
        } catch (MessagingException e) {
            throw new SmimeException("can't write BodyPart to stream.", e);
        }
    }
}
