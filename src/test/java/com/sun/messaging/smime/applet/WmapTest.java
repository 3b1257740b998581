/*
 * Exercises the jobs the applet sends to a web mail server over HTTP and HTTPS: sending, saving
 * drafts, reading stored messages back, encrypting for recipients, and checking certificate chains
 * and revocation lists. startServer copies the fixture data tree into a temporary folder and
 * starts WmapServer on it with the given keystore and sessions. startApplet then starts the applet
 * for one session and points its send, certificate and CRL URLs at that server. Results are
 * checked by reading the files the server writes under mail/<user>/<folder>/<uid>.eml. A few tests
 * call HostnameTrustManager and WmapRequest directly, without the applet.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.messaging.smime.applet.message.MimeEncodeInputStream;
import com.sun.net.httpserver.HttpServer;

import unnamed.BaseRecipientInfo;
import unnamed.HostnameTrustManager;
import unnamed.Listenable;
import unnamed.MimePartStream;
import unnamed.TestPki;
import unnamed.WmapRequest;
import webmail.WmapServer;

/**
 * The jobs that go to the web mail server, on the stand-in started in-process.
 */
public class WmapTest extends AppletTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields are set by startServer; data is the per-test copy that the server reads and
     * writes.
     */
    private WmapServer server;
    private Path data;

    private void startServer(String keystore, String... sessions) throws Exception {
        // Working on a copy keeps each test's writes and deletions, such as removing crls/ca.crl,
        // out of the fixture directory.
        data = folder.newFolder("wmap-data").toPath();
        Path from = new File(TestPki.DIR, "wmap-data").toPath();
        // The try closes the stream that Files.walk opens. Only regular files are copied, and each
        // file's parent directories are created before it is copied.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(f)) {
                    Files.createDirectories(data.resolve(from.relativize(f)).getParent());
                    Files.copy(f, data.resolve(from.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Security.addProvider does nothing when the provider is already installed, so every test
        // may call it; the encryption tests decrypt with the BC provider.
        Security.addProvider(new BouncyCastleProvider());
        // Each session string is a comma-separated session ID and user, with an optional cookie,
        // as the tests pass them. The server's ports are read back later through httpPort and
        // httpsPort.
        server = WmapServer.start(data, 0, 0, new File(TestPki.DIR, keystore).toPath(), sessions);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Always builds an http URL on the server's HTTP port, whatever method the applet sends with.
     */
    private String url(String path) {
        return "http://localhost:" + server.httpPort() + path;
    }

    /**
     * The applet for session sid, sending to the stand-in by method (http or https); more holds
     * further applet tag parameters, name and value.
     */
    private SMIMEAppletAPI startApplet(String method, String sid, String... more) throws Exception {
        // The send URL carries the chosen scheme but the HTTP port; the HTTPS port is passed
        // separately as service.http.sslport.
        Properties tag = params("mail.sendmethod", method, "wmap.sid", sid,
                "mail.sendurl", method + "://localhost:" + server.httpPort() + "/wmap/send");
        // more is read as name/value pairs, so it must have an even length.
        for (int i = 0; i < more.length; i += 2) {
            tag.setProperty(more[i], more[i + 1]);
        }
        start(tag);
        applet.setAppletParameter("service.http.sslport", String.valueOf(server.httpsPort()));
        // The test CA becomes the SSL root the applet accepts, which the https cases rely on.
        applet.setAppletParameter("applet.trust.ssl.rootca", TestPki.base64("ca"));
        applet.setAppletParameter("cert.request.url", url("/wmap/cert"));
        return applet;
    }

    private String compose(String to) throws Exception {
        String id = applet.initMessage();
        applet.setFrom(id, "alice@example.com");
        applet.addRecipient(id, to, SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.setSubject(id, "Minutes");
        applet.setContentType(id, "text/plain");
        applet.setMessageBodyText(id, "Hello Bob");
        return id;
    }

    /**
     * Reads the message the server stored for user in folderName under uid. For example, the first
     * message of a Sent folder is mail/<user>/Sent/1.eml.
     */
    private String stored(String user, String folderName, int uid) throws Exception {
        return new String(Files.readAllBytes(data.resolve("mail/" + user + "/" + folderName + "/" + uid + ".eml")),
                "UTF-8");
    }

    @Test
    public void sendsOverHttpWithTheCookie() throws Exception {
        // The session entry carries a cookie, and the applet is given the same cookie through
        // wmap.cookie.
        startServer("server.p12", "s1,alice@example.com,JSESSIONID=j1");
        startApplet("http", "s1");
        applet.setAppletParameter("wmap.cookie", "JSESSIONID=j1");
        // One send stores the message twice: as UID 1 in the recipient's INBOX and as UID 1 in the
        // sender's Sent folder.
        assertEquals(1, applet.send(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_MIMEONLY));
        assertEquals(0, applet.getLastErrorNumber());
        assertTrue(stored("bob@example.com", "INBOX", 1).contains("Hello Bob"));
        assertTrue(stored("alice@example.com", "Sent", 1).contains("Subject: Minutes"));
    }

    @Test
    public void sendsOverHttps() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("https", "s1");
        applet.send(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        assertEquals(0, applet.getLastErrorNumber());
        assertTrue(stored("bob@example.com", "INBOX", 1).contains("Hello Bob"));
    }

    @Test
    public void refusesAServerCertifiedForAnotherHost() throws Exception {
        // With the otherhost.p12 keystore the HTTPS send must fail, return FAILED and report
        // ERR_HTTP_ERROR.
        startServer("otherhost.p12", "s1,alice@example.com");
        startApplet("https", "s1");
        assertEquals(SMIMEAppletAPI.FAILED, applet.send(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_MIMEONLY));
        assertEquals(AppletConstants.ERR_HTTP_ERROR.m_iCode, applet.getLastErrorNumber());
    }

    @Test
    public void aTrustManagerWithoutTrustedCaRefusesTheServer() throws Exception {
        // An empty trusted-certificate array means no chain can end in a trusted CA, so
        // checkServerTrusted must throw; reaching the empty catch is the passing path.
        HostnameTrustManager tm = new HostnameTrustManager(new X509Certificate[0], "localhost", false);
        try {
            tm.checkServerTrusted(new X509Certificate[] {TestPki.cert("server")}, "RSA");
            fail("trusted a server without a trusted CA");
        } catch (CertificateException e) {
        }
    }

    @Test
    public void wrongSessionIsATimeOut() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        // s9 is not among the server's sessions, and the applet must report that as
        // ERR_WMAP_SESSIONTIMOUT.
        startApplet("http", "s9");
        applet.send(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        assertEquals(AppletConstants.ERR_WMAP_SESSIONTIMOUT.m_iCode, applet.getLastErrorNumber());
    }

    @Test
    public void savesADraft() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        String id = compose("bob@example.com");
        applet.saveDraft(id, SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        assertEquals(0, applet.getLastErrorNumber());
        // The draft's UID is reported back through getLastUID; it is the first message in the
        // sender's Drafts folder.
        assertEquals(1, applet.getLastUID());
        assertTrue(stored("alice@example.com", "Drafts", 1).contains("Hello Bob"));
        // the draft's text goes out with the type the page set
        applet.send(id, SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        // After the draft took UID 1, the sent copy is expected at UID 2 in the recipient's INBOX.
        // The header text is matched case-sensitively as Content-type.
        assertTrue(stored("bob@example.com", "INBOX", 2).contains("Content-type: text/plain"));
    }

    @Test
    public void encryptsForEachRecipientAndTheSender() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        // crypt.forsender adds the sender as an encryption recipient, so two recipient infos are
        // expected.
        startApplet("http", "s1", "crypt.forsender", "true");
        // The addresses are given in display-name form, and the certificates must still be found.
        String id = compose("Bob <bob@example.com>");
        applet.setFrom(id, "Alice <alice@example.com>");
        applet.send(id, SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY);
        assertEquals(0, applet.getLastErrorNumber());

        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
                Files.newInputStream(data.resolve("mail/bob@example.com/INBOX/1.eml")));
        assertTrue(m.isMimeType("application/pkcs7-mime"));
        // MimePartStream parses the application/pkcs7-mime body and yields its recipient infos,
        // one for each recipient the content key was wrapped for.
        Collection<?> recipients = new MimePartStream(m).getRecipients().getRecipients();
        assertEquals(2, recipients.size());
        // Picks the recipient info whose selector matches the recipient's test certificate. It
        // decrypts with that user's private key through a CryptoEngine listener and the BC
        // provider, then checks the plain text. Leaving the loop means no info matched.
        for (Object r : recipients) {
            BaseRecipientInfo recipient = (BaseRecipientInfo) r;
            if (recipient.getSelector().match(TestPki.cert("bob"))) {
                ((Listenable) recipient).addListener(new CryptoEngine(TestPki.key("bob"), null));
                MimeBodyPart body = SMIMEUtil.toMimeBodyPart(recipient.decryptContent(null, "BC"));
                assertEquals("Hello Bob", body.getContent());
                return;
            }
        }
        fail("not encrypted for bob");
    }

    @Test
    public void recipientWithoutCertificateIsListed() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        String id = compose("bob@example.com");
        applet.addRecipient(id, "dave@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
        // The CC recipient is expected to have no certificate, so the whole send stops with
        // RECIPIENT_CERT_NOTFOUND and nothing reaches the TO recipient either.
        assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND, applet.send(id, SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY));
        assertEquals("dave@example.com", applet.getInvalidRecipientList(id));
        // The error list holds one code per invalid recipient; here it is the single
        // RECIPIENT_CERT_NOTFOUND code as text.
        assertEquals(String.valueOf(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND), applet.getInvalidRecipientListErrors(id));
        assertFalse(Files.exists(data.resolve("mail/bob@example.com")));
    }

    @Test
    public void invalidRecipientLeavesTheOthersEncryptedFor() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        String id = compose("bob@example.com");
        // A malformed address is added beside a valid one, and the valid recipient must still
        // receive an encrypted message.
        applet.addRecipient(id, "bad address@", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.send(id, SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY);
        assertTrue(stored("bob@example.com", "INBOX", 1).contains("application/pkcs7-mime"));
    }

    @Test
    public void retryOfAStreamSendsItsMessageAgain() throws Exception {
        // A JDK HttpServer on a free port records each POST body. It answers the first POST with
        // status 500 and later ones with 200, always sending the same errno=0 reply.
        List<String> posts = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "var errno=0\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(posts.size() == 1 ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        try {
            MimeEncodeInputStream in = new MimeEncodeInputStream();
            in.addTo("bob@example.com");
            in.setBodyText("Hello Bob");
            // sendWithRetry(1) allows one retry, so the failed first POST is followed by exactly
            // one more.
            new WmapRequest("http://127.0.0.1:" + http.getAddress().getPort() + "/wmap/send", "s1", in).sendWithRetry(1);
        } finally {
            http.stop(0);
        }
        assertEquals(2, posts.size());
        // The retry must send the full message again. The body is form-encoded, so the space in
        // the text appears as a plus sign.
        assertTrue(posts.get(1).contains("Hello+Bob"));
    }

    /**
     * Turns on one verification option for the message, sends it encrypted and returns send's
     * result code.
     */
    private int sendEncrypted(String to, int option) throws Exception {
        String id = compose(to);
        applet.setVerificationOptions(id, option, true);
        return applet.send(id, SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY);
    }

    @Test
    public void verifiesTheChainUnderTheTrustedRoot() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        // The test CA is set as the trusted chain root, so the recipient's certificate verifies
        // and the message is delivered.
        applet.setAppletParameter("applet.trust.chain.rootca", TestPki.base64("ca"));
        assertEquals(SMIMEAppletAPI.SUCCESS, sendEncrypted("bob@example.com", SMIMEAppletAPI.VERIFY_RECIPIENTCERT));
        assertTrue(Files.exists(data.resolve("mail/bob@example.com/INBOX/1.eml")));
    }

    @Test
    public void revokedRecipientThroughTheServersCrlCheck() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        // crl.request.url points at the server's /wmap/crl.msc, where this recipient's certificate
        // is expected to be listed as revoked; toCertVerifyString turns the result code into its
        // name.
        startApplet("http", "s1", "crl.request.url", url("/wmap/crl.msc"));
        int result = sendEncrypted("carol@example.com", SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT);
        assertEquals("RECIPIENT_CERT_REVOKED", SMIMEAppletAPI.toCertVerifyString(result));
    }

    @Test
    public void revokedSignerThroughTheFetchedCrl() throws Exception {
        // The applet runs in session s2, so it reads as the second user listed.
        startServer("server.p12", "s1,alice@example.com", "s2,bob@example.com");
        startApplet("http", "s2", "crl.request.url", url("/wmap/crl"));
        applet.setAppletParameter("applet.trust.chain.rootca", TestPki.base64("ca"));
        // Builds a message signed with another test user's key and stores it directly as UID 7 in
        // the reader's INBOX, without going through send.
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Signed by carol");
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("carol@example.com"));
        m.setContent(ReadMessageTest.signed(body, "carol"));
        m.setSentDate(new Date());
        m.saveChanges();
        Files.createDirectories(data.resolve("mail/bob@example.com/INBOX"));
        try (OutputStream out = Files.newOutputStream(data.resolve("mail/bob@example.com/INBOX/7.eml"))) {
            m.writeTo(out);
        }
        // The message is fetched by URL with sid=s2, so the server looks it up in that session's
        // mailbox.
        String id = applet.setMessageData(url("/mail/INBOX/7.eml?sid=s2"));
        applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
        // Signature verification and certificate status are separate results. The signature still
        // checks out, while the CRL fetched from /wmap/crl marks the signer's certificate revoked.
        assertTrue(applet.isSignatureVerified(id));
        assertEquals("SIGNING_CERT_REVOKED", SMIMEAppletAPI.toCertVerifyString(applet.isCertificateVerified(id)));
    }

    @Test
    public void readsBackWhatTheServerStored() throws Exception {
        startServer("server.p12", "s1,alice@example.com", "s2,bob@example.com");
        startApplet("http", "s1");
        applet.send(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        // The message sent through session s1 is read back through the recipient's session s2, at
        // UID 1 as the first message in that INBOX.
        String id = applet.setMessageData(url("/mail/INBOX/1.eml?sid=s2"));
        assertEquals(0, applet.getLastErrorNumber());
        assertEquals("Minutes", applet.getSubject(id));
        assertEquals("alice@example.com", applet.getFrom(id));
        assertTrue(applet.getMessageBody(id).contains("Hello Bob"));
    }

    @Test
    public void recipientOutsideTheTrustedRootsIsAVerifyError() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        // A user certificate, not the CA, is set as the trusted chain root, so the recipient's
        // chain cannot end in it. The send fails with RECIPIENT_CERT_VERIFY_ERROR and nothing is
        // stored.
        applet.setAppletParameter("applet.trust.chain.rootca", TestPki.base64("alice"));
        assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR,
                sendEncrypted("bob@example.com", SMIMEAppletAPI.VERIFY_RECIPIENTCERT));
        assertFalse(Files.exists(data.resolve("mail/bob@example.com")));
    }

    @Test
    public void noCrlForTheIssuerIsAnUnknownStatus() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        // Removing the issuer's CRL from the copied data leaves the CRL check without an answer,
        // which must come back as RECIPIENT_CERT_CRL_UNKNOWN.
        Files.delete(data.resolve("crls/ca.crl"));
        startApplet("http", "s1", "crl.request.url", url("/wmap/crl.msc"));
        assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_CRL_UNKNOWN,
                sendEncrypted("bob@example.com", SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT));
    }

    @Test
    public void senderWithoutCertificateIsListed() throws Exception {
        // The session's user is also the sender. With crypt.forsender the sender needs a
        // certificate too, and without one the sender is listed as the invalid recipient.
        startServer("server.p12", "s1,dave@example.com");
        startApplet("http", "s1", "crypt.forsender", "true");
        String id = compose("bob@example.com");
        applet.setFrom(id, "dave@example.com");
        assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND, applet.send(id, SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY));
        assertEquals("dave@example.com", applet.getInvalidRecipientList(id));
    }

    @Test
    public void encryptedDraftIsForTheSenderOnly() throws Exception {
        startServer("server.p12", "s1,alice@example.com");
        startApplet("http", "s1");
        // An encrypted draft goes only to the sender's Drafts folder, so it is expected to be
        // encrypted for the sender alone, even though the message has a TO recipient.
        applet.saveDraft(compose("bob@example.com"), SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY);
        assertEquals(0, applet.getLastErrorNumber());
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
                Files.newInputStream(data.resolve("mail/alice@example.com/Drafts/1.eml")));
        Collection<?> recipients = new MimePartStream(m).getRecipients().getRecipients();
        assertEquals(1, recipients.size());
        assertTrue(((BaseRecipientInfo) recipients.iterator().next()).getSelector().match(TestPki.cert("alice")));
    }

    @Test
    public void draftOverSmtpIsRefused() throws Exception {
        // With smtp as the send method, saveDraft must fail with ERR_INVALID_SENDMETHOD; no server
        // is started for this test.
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        applet.saveDraft(compose("bob@example.com"));
        assertEquals(AppletConstants.ERR_INVALID_SENDMETHOD.m_iCode, applet.getLastErrorNumber());
    }
}
