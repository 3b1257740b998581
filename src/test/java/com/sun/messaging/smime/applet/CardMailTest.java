/*
 * Runs full send and read cycles with alice's key on a token configured before each test. The
 * @Before adds the BouncyCastle provider, starts a GreenMail SMTP server on a free port, starts
 * the applet pointed at that port with TestCardAdmin as card admin, and loads TokenTest.CONFIG.
 * Tests build a message through composeFrom and send it through sent, which returns the single
 * message the server received. That message is then checked with BouncyCastle's S/MIME classes, or
 * written to a temporary file whose URI goes back into setMessageData. Tests that need recipient
 * certificates also start a WmapServer, which the applet queries over HTTP.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Random;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.messaging.smime.security.pkcs11.TestCardAdmin;

import unnamed.TestPki;
import webmail.WmapServer;

/**
 * Signed and encrypted mail with alice's key on the SoftHSM token: sent over SMTP to GreenMail
 * and read back through the applet.
 */
public class CardMailTest extends AppletTestBase {

    /**
     * Holds the written messages, the WmapServer data and saved attachments; the rule deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Receives whatever the applet sends; tests read its received messages to see whether anything
     * went out.
     */
    private GreenMail smtp;
    /**
     * Stays null unless lookUpCertificatesOf ran, which is why stopServers checks it before
     * stopping.
     */
    private WmapServer wmap;

    @Before
    public void startWithToken() throws Exception {
        // The "BC" provider name used by verify and generate below needs this. Adding a provider
        // that is already installed returns -1 and changes nothing, so running it before every
        // test is harmless.
        Security.addProvider(new BouncyCastleProvider());
        // Port 0 with dynamicPort lets the server take a free port, so the real port must be read
        // back after start.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        smtp.start();
        // The server must already be running here, because the send URL is built from the port it
        // actually bound.
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "localhost:" + smtp.getSmtp().getPort(),
                "card.admin", TestCardAdmin.class.getName()));
        // Every test relies on the token's keys, so a failed configuration stops the test here
        // rather than in a later call.
        assertTrue(applet.setTokenConfiguration(TokenTest.CONFIG));
    }

    @After
    public void stopServers() {
        // JUnit 4 runs a subclass's @After before the base class's, so the servers stop before
        // stopApplet stops the applet.
        smtp.stop();
        if (wmap != null) {
            wmap.stop();
        }
    }

    /**
     * Picks the first of alice's signing certificates on the token, from the list
     * TokenTest.firstId reads, under the provider name "NetSign", then builds the message with
     * alice as sender.
     */
    private String compose(String to) throws Exception {
        applet.setSignCertificate(TokenTest.firstId(applet.getSignCertificates("alice@example.com")), "NetSign");
        return composeFrom("alice@example.com", to);
    }

    /**
     * The subject and body are fixed, so tests can search the read-back body for "The figures are
     * final.". The returned id is the handle that every later applet call on this message takes.
     */
    private String composeFrom(String from, String to) throws Exception {
        String id = applet.initMessage();
        applet.setFrom(id, from);
        applet.addRecipient(id, to, SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.setSubject(id, "Figures");
        applet.setContentType(id, "text/plain");
        applet.setMessageBodyText(id, "The figures are final.");
        return id;
    }

    /**
     * Error number 0 is asserted with the error text as the failure message, so a failed send
     * shows why. It then waits up to 5 seconds for one message and returns the first one, which
     * assumes each test sends a single mail.
     */
    private MimeMessage sent(String id, int type) throws Exception {
        applet.send(id, type);
        assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        return smtp.getReceivedMessages()[0];
    }

    /**
     * Serializes the message to a new temporary file and returns its file: URI, the form
     * setMessageData is given in these tests.
     */
    private String url(MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        File f = folder.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f.toURI().toString();
    }

    /**
     * Identifies a key-transport recipient by the issuer's encoded name and the serial number,
     * matching how the envelope names the certificate it encrypted for.
     */
    private static RecipientId recipient(X509Certificate cert) throws Exception {
        RecipientId id = new RecipientId();
        id.setIssuer(cert.getIssuerX500Principal().getEncoded());
        id.setSerialNumber(cert.getSerialNumber());
        return id;
    }

    @Test
    public void sendsSignedWithTheCardsKey() throws Exception {
        // no certificate selected: the sender's own is found on the card
        MimeMessage m = sent(composeFrom("Alice <alice@example.com>", "bob@example.com"),
                SMIMEAppletAPI.MSG_TYPE_SIGNONLY);
        // multipart/signed shows the message was signed in clear form, with the text readable
        // outside the signature.
        assertTrue(m.isMimeType("multipart/signed"));
        SMIMESigned signed = new SMIMESigned((MimeMultipart) m.getContent());
        // The message has one signer, so the first one from the iterator is the card's signature.
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(TestPki.cert("alice"), "BC"));

        String read = applet.setMessageData(url(m));
        assertTrue(applet.isSignatureVerified(read));
        assertTrue(applet.getMessageBody(read).contains("The figures are final."));
        // Setting alice's issuing CA "ca" as trusted root before the options are applied is what
        // makes the chain check return SUCCESS; aSigningCertificateOfAnUntrustedRootFailsItsCheck
        // sets a different root and gets an error.
        applet.setAppletParameter("applet.trust.chain.rootca", TestPki.base64("ca"));
        applet.setVerificationOptions(read, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
        assertEquals(SMIMEAppletAPI.SUCCESS, applet.isCertificateVerified(read));
    }

    /**
     * Starts the web mail stand-in, knowing the certificates of the given users, for the
     * applet's certificate look-up.
     */
    private void lookUpCertificatesOf(String... users) throws Exception {
        // Each call gets a fresh folder, and only the PEM files of the listed users are copied
        // into its certs directory. A user left out, like carol in
        // aRecipientWithoutCertificateIsNotSentTo, has no certificate to find.
        Path data = folder.newFolder("wmap").toPath();
        Files.createDirectories(data.resolve("certs"));
        for (String user : users) {
            Files.copy(new File(TestPki.DIR, "wmap-data/certs/" + user + ".pem").toPath(),
                    data.resolve("certs/" + user + ".pem"));
        }
        // The session "s1" for alice is registered here and handed to the applet as wmap.sid
        // below. The HTTP port is read back from the running server for the certificate URL.
        wmap = WmapServer.start(data, 0, 0, new File(TestPki.DIR, "server.p12").toPath(), "s1,alice@example.com");
        applet.setAppletParameter("wmap.sid", "s1");
        applet.setAppletParameter("cert.request.url", "http://localhost:" + wmap.httpPort() + "/wmap/cert");
    }

    /**
     * With crypt.forsender the message must also be encrypted for alice. The test checks only
     * bob's recipient entry directly, but reading it back works only because the token holds
     * alice's key, so a successful decrypt shows the sender's copy is there.
     */
    @Test
    public void sendsSignedAndEncryptedForTheRecipientAndTheSender() throws Exception {
        lookUpCertificatesOf("alice", "bob");
        applet.setAppletParameter("crypt.forsender", "true");

        MimeMessage m = sent(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT);
        // A top-level application/pkcs7-mime shows the encryption wraps the signed content rather
        // than the other way round.
        assertTrue(m.isMimeType("application/pkcs7-mime"));
        SMIMEEnveloped enveloped = new SMIMEEnveloped(m);
        assertTrue(enveloped.getRecipientInfos().get(recipient(TestPki.cert("bob"))) != null);

        String read = applet.setMessageData(url(m));
        assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
        assertTrue(applet.isMessageEncrypted(read));
        assertTrue(applet.isMessageSigned(read));
        assertTrue(applet.isSignatureVerified(read));
        assertTrue(applet.getMessageBody(read).contains("The figures are final."));
    }

    /**
     * Builds a text-plus-attachment multipart, envelopes it with Triple DES for the given user's
     * certificate only, and sends it as a message from carol. The result is read through the
     * applet, which can decrypt it only when the user's key is on the token.
     */
    private String readEncryptedFor(String user, byte[] attachment) throws Exception {
        MimeMultipart mixed = ReadMessageTest.withAttachment("Only for you", "plan.bin", attachment);
        MimeBodyPart inner = new MimeBodyPart();
        inner.setContent(mixed);
        SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
        generator.addKeyTransRecipient(TestPki.cert(user));
        MimeBodyPart encrypted = generator.generate(inner, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");

        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom("carol@example.com");
        m.setRecipients(MimeMessage.RecipientType.TO, user + "@example.com");
        m.setSubject("Plan");
        // Content and type are copied from the enveloped part, so the top-level message itself is
        // application/pkcs7-mime.
        m.setContent(encrypted.getContent(), encrypted.getContentType());
        // Fills in the MIME headers before writeTo serializes the message in url.
        m.saveChanges();
        return applet.setMessageData(url(m));
    }

    @Test
    public void readsAMessageEncryptedForTheCard() throws Exception {
        // Seed 3 makes the 2000 random bytes the same on every run, so a failure can be
        // reproduced.
        byte[] data = new byte[2000];
        new Random(3).nextBytes(data);
        String id = readEncryptedFor("alice", data);
        assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
        assertTrue(applet.isMessageEncrypted(id));
        assertTrue(applet.getMessageBody(id).contains("Only for you"));
        assertEquals("plan.bin", applet.getAttachmentList(id));
        File saved = new File(folder.getRoot(), "plan.bin");
        // The hash code at index 0 is the handle saveAttachment takes; the saved bytes must equal
        // the original data exactly.
        applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0), saved.getPath());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    /**
     * Debian's NSS softoken, under /usr/lib/MULTIARCH.
     */
    private static String softokn() {
        // Checks each direct subfolder of /usr/lib and returns the first that holds the library.
        // The AssertionError makes the test fail with a clear message when none does.
        for (File dir : new File("/usr/lib").listFiles()) {
            if (new File(dir, "libsoftokn3.so").isFile()) {
                return new File(dir, "libsoftokn3.so").getPath();
            }
        }
        throw new AssertionError("libsoftokn3.so not found under /usr/lib");
    }

    @Test
    public void signsAndDecryptsWithTheKeyOfTheNssDatabase() throws Exception {
        // Replaces the token configuration with the NSS softoken loaded from that library path.
        // The certificate list must then show alice's certificate under provider NSS before it is
        // selected for signing.
        assertTrue(applet.setTokenConfiguration("NSS:library=" + softokn() + ";"));
        String certs = applet.getSignCertificates("alice@example.com");
        assertTrue(certs, certs.contains("CN=alice") && certs.contains("Provider=NSS"));
        assertTrue(applet.setSignCertificate(TokenTest.firstId(certs), "NSS"));

        MimeMessage m = sent(composeFrom("alice@example.com", "bob@example.com"), SMIMEAppletAPI.MSG_TYPE_SIGNONLY);
        SMIMESigned signed = new SMIMESigned((MimeMultipart) m.getContent());
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(TestPki.cert("alice"), "BC"));

        // The same NSS key must also decrypt, so a message encrypted for alice has to be readable.
        String id = readEncryptedFor("alice", new byte[10]);
        assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
        assertTrue(applet.getMessageBody(id).contains("Only for you"));
    }

    @Test
    public void aSigningCertificateOfAnUntrustedRootFailsItsCheck() throws Exception {
        // With bob's certificate configured as the root in place of "ca", the chain check of
        // alice's signing certificate must return SIGNING_CERT_VERIFY_ERROR.
        MimeMessage m = sent(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_SIGNONLY);
        String read = applet.setMessageData(url(m));
        applet.setAppletParameter("applet.trust.chain.rootca", TestPki.base64("bob"));
        applet.setVerificationOptions(read, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
        assertEquals(SMIMEAppletAPI.SIGNING_CERT_VERIFY_ERROR, applet.isCertificateVerified(read));
    }

    @Test
    public void aRecipientWithoutCertificateIsNotSentTo() throws Exception {
        // Only bob's certificate is served, so the look-up for carol finds nothing. send returns
        // RECIPIENT_CERT_NOTFOUND, lists carol as an invalid recipient, and the server receives no
        // mail.
        lookUpCertificatesOf("bob");
        String id = compose("carol@example.com");
        assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND, applet.send(id, SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT));
        assertTrue(applet.getInvalidRecipientList(id), applet.getInvalidRecipientList(id).contains("carol@example.com"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void aSignAndEncryptThatFailsIsAnErrorAndNotSent() throws Exception {
        // With no sender set, signing fails and send returns FAILED with ERR_MIME_ERROR. The
        // server count of 0 shows a failed sign-and-encrypt sends nothing, not even unencrypted
        // mail.
        String id = applet.initMessage(); // no sender: signing fails
        applet.addRecipient(id, "bob@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.setMessageBodyText(id, "The figures are final.");
        assertEquals(SMIMEAppletAPI.FAILED, applet.send(id, SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT));
        assertEquals(AppletConstants.ERR_MIME_ERROR.m_iCode, applet.getLastErrorNumber());
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void aMessageForSomeoneElseHasNoDecryptionCertificate() throws Exception {
        // The message is encrypted only for bob while the token holds alice's key. It is still
        // recognised as encrypted, but its text stays hidden and the certificate check reports
        // DECRYPTION_CERT_NOTFOUND.
        String id = readEncryptedFor("bob", new byte[10]);
        assertTrue(applet.isMessageEncrypted(id));
        assertFalse(applet.getMessageBody(id).contains("Only for you"));
        assertEquals(SMIMEAppletAPI.DECRYPTION_CERT_NOTFOUND, applet.isCertificateVerified(id));
    }
}
