/*
 * Adapts a mail BodyPart to ContentSource. copy hands back the wrapped part itself, and writeTo
 * streams it, turning mail errors into SmimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

public class BodyPartDataSource
    implements ContentSource
{
    private final SignatureBuilder container;
    private BodyPart bodyPart;

    public BodyPartDataSource(SignatureBuilder container, BodyPart bodyPart)
    {
        this.container = container;
        this.bodyPart = bodyPart;
    }

    /**
     * Returns the held BodyPart reference, not a duplicate, so changes made through it reach this
     * source.
     */
    public Object copy()
    {
        return bodyPart;
    }

    public void writeTo(
        OutputStream  out)
        throws IOException, SmimeException
    {
        try
        {
            bodyPart.writeTo(out);
        }
        catch (MessagingException e)
        {
            // Keeps the MessagingException as the underlying cause.
            throw new SmimeException("can't write BodyPart to stream.", e);
        }
    }
}
