/*
 * Builds a signed message and an enveloped part for alice and reads each one back. The signing
 * test writes the whole MimeMessage to bytes and verifies it through verify. It then changes one
 * letter of the text and expects verification to fail. The envelope test decrypts through a
 * recipient found by MimePartStream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.messaging.smime.applet.CryptoEngine;

/**
 * Signs and encrypts with the engine on alice's software key and reads back.
 */
public class SmimeEngineTest {
    private static final Session session = Session.getInstance(new Properties());
    private static X509Certificate cert;
    private static PrivateKey key;

    @BeforeClass
    public static void loadAlice() throws Exception {
        // The BouncyCastle provider must be registered before any test, since the cert store,
        // verification and decryption all name "BC".
        Security.addProvider(new BouncyCastleProvider());
        cert = TestPki.cert("alice");
        key = TestPki.key("alice");
    }

    @Test
    public void signedPartVerifiesUntilContentChanges() throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Hello Bob,\nthis text is signed.\n");
        SignatureBuilder builder = new SignatureBuilder();
        builder.addSigner(cert, "1.2.840.113549.2.5", null, null, new CryptoEngine(key, null));
        // The signer's certificate goes into the message here; verify later looks it up in the
        // message's own store and finds none without this step.
        builder.addCertificates(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        MimeMessage msg = new MimeMessage(session);
        msg.setContent(builder.generate(body, null));
        // saveChanges makes JavaMail update the message headers from the multipart content before
        // it is written.
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        byte[] mail = out.toByteArray();

        assertTrue(verify(mail));
        // US-ASCII decodes one byte per char, so the string index is the byte index; the first
        // "this text" lies in the signed body, and its t becomes T.
        mail[new String(mail, "US-ASCII").indexOf("this text")] = 'T';
        assertFalse(verify(mail));
    }

    private static boolean verify(byte[] mail) throws Exception {
        MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(mail));
        SmimeMessageParser parser = new SmimeMessageParser((MimeMultipart) msg.getContent());
        // Only the first signer is checked; the signer's selector picks its certificate from those
        // carried in the message.
        SignerInfo signer = (SignerInfo) parser.getSignerInfos().getSignerInfos().iterator().next();
        X509Certificate signerCert = (X509Certificate) parser.getCertStore("Collection", "BC")
                .getCertificates(signer.getSelector()).iterator().next();
        return signer.verify(signerCert, "BC");
    }

    @Test
    public void envelopedPartDecryptsWithEngine() throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setText("secret text");
        EnvelopeBuilder builder = new EnvelopeBuilder();
        builder.addRecipient(cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.encrypt(body, "1.2.840.113549.3.7", "BC").writeTo(out);

        MimeBodyPart part = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
        BaseRecipientInfo recipient = (BaseRecipientInfo) new MimePartStream(part).getRecipients()
                .getRecipients().iterator().next();
        ((Listenable) recipient).addListener(new CryptoEngine(key, null));
        // The key argument is null: decryption goes through the CryptoEngine added as a listener
        // above, which holds alice's private key.
        MimeBodyPart decrypted = SMIMEUtil.toMimeBodyPart(recipient.decryptContent(null, "BC"));
        assertEquals("secret text", decrypted.getContent());
    }
}
