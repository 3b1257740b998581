/*
 * Sends mail from the applet to an in-process GreenMail server and checks what arrives: headers,
 * recipients, body type and charset, a binary attachment, a forwarded message, and SMTP over SSL.
 * Each test calls startWithSmtp, which starts GreenMail on a free loopback port and then starts
 * the applet pointed at that port. stopSmtp shuts the server down after every test. compose builds
 * a message with one TO, one CC and one BCC recipient, and GreenMail stores one copy per
 * recipient, so most tests wait for three messages.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import unnamed.MailMessage;
import unnamed.TestPki;

public class SmtpSendTest extends AppletTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GreenMail smtp;

    /**
     * The TLS keystore properties are set before the GreenMail object is built, so an smtps server
     * can present the test server certificate. ServerSetup with port 0 and dynamicPort lets
     * GreenMail pick a free port. That port is read back from the SMTP or SMTPS service that
     * matches protocol and handed to the applet as mail.sendurl. The applet is started only once
     * the server is up.
     */
    private SMIMEAppletAPI startWithSmtp(String protocol) throws Exception {
        System.setProperty("greenmail.tls.keystore.file", new File(TestPki.DIR, "server.p12").getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", protocol).dynamicPort());
        smtp.start();
        int port = protocol.equals("smtp") ? smtp.getSmtp().getPort() : smtp.getSmtps().getPort();
        start(params("mail.sendmethod", protocol, "mail.sendurl", "localhost:" + port));
        applet.setAppletParameter("applet.trust.ssl.rootca", TestPki.base64("ca"));
        return applet;
    }

    /**
     * smtp stays null in tests that never start GreenMail, such as the unreachable-server case.
     */
    @After
    public void stopSmtp() {
        if (smtp != null) {
            smtp.stop();
        }
    }

    private String compose() throws Exception {
        String id = applet.initMessage();
        applet.setFrom(id, "alice@example.com");
        applet.addRecipient(id, "bob@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.addRecipient(id, "carol@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
        applet.addRecipient(id, "dave@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC);
        applet.setSubject(id, "Report");
        applet.setContentType(id, "text/plain");
        applet.setMessageBodyText(id, "Hello Bob");
        return id;
    }

    /**
     * Writes the part's decoded data through its DataHandler, so an attachment compares as the
     * original bytes rather than as its transfer encoding.
     */
    static byte[] content(Part part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.getDataHandler().writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void sendsWithAttachmentToEveryRecipient() throws Exception {
        startWithSmtp("smtp");
        // Seed 1 makes the 5000 random bytes the same on every run, and binary content makes the
        // attachment go through a transfer encoding.
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), data);
        String id = compose();
        applet.addAttachment(id, file.getPath());
        applet.addMimeHeader(id, "X-Mailer: page");

        applet.send(id, SMIMEAppletAPI.MSG_TYPE_MIMEONLY);
        assertEquals(0, applet.getLastErrorNumber());
        // Waits up to 5000 ms for three deliveries, one each for the TO, CC and BCC recipients.
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(3, received.length);
        // All copies hold the same message, so the first one is enough; only the TO and CC headers
        // are checked.
        MimeMessage m = received[0];
        assertEquals("Report", m.getSubject());
        assertEquals("bob@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("carol@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("page", m.getHeader("X-Mailer", null));
        // With an attachment the body arrives as a multipart, with the text part first and the
        // file second.
        Multipart parts = (Multipart) m.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("Hello Bob", parts.getBodyPart(0).getContent());
        assertEquals("data.bin", parts.getBodyPart(1).getFileName());
        assertArrayEquals(data, content(parts.getBodyPart(1)));
    }

    @Test
    public void htmlBodyKeepsItsTypeAndCharset() throws Exception {
        startWithSmtp("smtp");
        String id = compose();
        applet.setMessageBodyTextType(id, "text/html");
        // ISO-8859-1 can encode the accented e, so the text must survive the round trip unchanged
        // and the charset parameter must come back as set.
        applet.setMessageBodyCharset(id, "ISO-8859-1");
        applet.setMessageBodyText(id, "<b>caf\u00e9</b>");
        applet.send(id);
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertTrue(m.isMimeType("text/html"));
        assertEquals("ISO-8859-1", new javax.mail.internet.ContentType(m.getContentType()).getParameter("charset"));
        assertEquals("<b>caf\u00e9</b>", m.getContent());
    }

    @Test
    public void sendsOverSsl() throws Exception {
        startWithSmtp("smtps");
        applet.send(compose());
        assertEquals(0, applet.getLastErrorNumber());
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        assertEquals("Hello Bob", smtp.getReceivedMessages()[0].getContent());
    }

    @Test
    public void forwardsAReadMessage() throws Exception {
        startWithSmtp("smtp");
        // The input is a raw RFC 822 message, written with CRLF line ends and a blank line ending
        // the headers.
        File eml = folder.newFile("in.eml");
        try (FileOutputStream out = new FileOutputStream(eml)) {
            out.write(("From: carol@example.com\r\nTo: alice@example.com\r\nSubject: Original\r\n"
                    + "Content-Type: text/plain\r\n\r\nFirst text\r\n").getBytes("US-ASCII"));
        }
        // setMessageData reads the file through its URI and returns the ID of the read message;
        // setForwardMessageID then attaches that message to the new one.
        String read = applet.setMessageData(eml.toURI().toString());
        String id = compose();
        applet.setForwardMessageID(id, read);
        applet.send(id);
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        Multipart parts = (Multipart) smtp.getReceivedMessages()[0].getContent();
        // The forwarded message follows the body text as an embedded message/rfc822 part.
        assertTrue(parts.getBodyPart(1).isMimeType("message/rfc822"));
        MimeMessage forwarded = (MimeMessage) parts.getBodyPart(1).getContent();
        assertEquals("Original", forwarded.getSubject());
    }

    @Test
    public void sendsAMessageWithoutBodyText() throws Exception {
        startWithSmtp("smtp");
        // The message has only a sender and one TO recipient, with no subject or body, so only one
        // delivery is awaited.
        String id = applet.initMessage();
        applet.setFrom(id, "alice@example.com");
        applet.addRecipient(id, "bob@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
        applet.send(id);
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertEquals("", new MailMessage("m").getRawMessageBodyText());
    }

    @Test
    public void unreachableServerIsAnSmtpError() throws Exception {
        // No GreenMail is started here, and port 1 on the loopback address is expected to have no
        // listener. The connection therefore fails, and send must report ERR_SMTP_ERROR.
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:1"));
        applet.send(compose());
        assertEquals(AppletConstants.ERR_SMTP_ERROR.m_iCode, applet.getLastErrorNumber());
    }
}
