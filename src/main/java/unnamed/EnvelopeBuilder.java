/*
 * Collects recipient certificates in one Bouncy Castle enveloped generator and encrypts a body
 * part for all of them. Recipients must be added before encrypt or getEncryptedSize, since each
 * call uses those added so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

/**
 * Makes an application/pkcs7-mime enveloped-data part for the added recipients.
 */
public class EnvelopeBuilder {
    private SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();

    public void addRecipient(X509Certificate cert) {
        generator.addKeyTransRecipient(cert);
    }

    public MimeBodyPart encrypt(MimeBodyPart content, String contentOid, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, SMIMEException {
        return generator.generate(content, contentOid, provider);
    }

    /**
     * Size of the encrypted part made from content of the given size.
     */
    public int getEncryptedSize(int size, String contentOid, String provider)
            throws GeneralSecurityException, IOException, MessagingException, SMIMEException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encrypts a part of size zero bytes with empty headers and counts the bytes written, so
        // the figure includes the overhead for every recipient added so far.
        encrypt(new MimeBodyPart(new InternetHeaders(), new byte[size]), contentOid, provider).writeTo(out);
        return out.size();
    }
}
