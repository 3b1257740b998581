/*
 * Opens a signed mail part in one of two shapes and keeps the signed body as a MimeBodyPart. For a
 * multipart, part 0 is the content and part 1's stream goes to SignedData. For a single part, the
 * whole stream goes to SignedData, and the signed content bytes it yields are rebuilt into a body
 * part. The message object is kept exactly as given.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMEUtil;

public class SmimeMessageParser
    extends SignedData
{
    MimeBodyPart  bodyPart;
    Object        message;

    public SmimeMessageParser(
        MimeMultipart message)
        throws MessagingException, SmimeException
    {
        super(new BodyPartWriter(message.getBodyPart(0)), openInputStream(message.getBodyPart(1)));

        this.message = message;
        bodyPart = (MimeBodyPart)message.getBodyPart(0);
    }

    public SmimeMessageParser(
        Part  message)
        throws MessagingException, SmimeException, WrappedException
    {
        super(openInputStream(message));

        this.message = message;

        // This cast relies on the signed content's copy returning a byte array; any other type
        // raises ClassCastException.
        byte[] contBytes = (byte[])getSignedContent().copy();

        try
        {
            bodyPart = SMIMEUtil.toMimeBodyPart(contBytes);
        }
        catch (SMIMEException e)
        {
            throw new SmimeException("can't make body part of content.", e);
        }
    }

    private static InputStream openInputStream(Part bodyPart)
        throws MessagingException
    {
        try
        {
            return bodyPart.getInputStream();
        }
        catch (IOException e)
        {
            throw new MessagingException("can't extract input stream: " + e);
        }
    }

    public MimeBodyPart getBodyPart()
    {
        return bodyPart;
    }

    public Object getMessage()
    {
        return message;
    }
}
