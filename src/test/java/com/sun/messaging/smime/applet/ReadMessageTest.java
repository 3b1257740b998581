/*
 * Feeds messages built with JavaMail to the applet's reading side through file URIs and checks
 * what it reports: headers and escaped body, signature verification on intact and altered mail,
 * and attachments saved by path or through the Swing file chooser. The chooser tests run
 * saveAttachment on a separate thread and drive the dialogs from the test through showing and
 * find. signed and withAttachment are static so other tests can build the same messages.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.messaging.smime.applet.message.TempFile;

import unnamed.SignatureBuilder;
import unnamed.TestPki;

public class ReadMessageTest extends AppletTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only used to build messages; no transport is opened through it.
     */
    private final Session session = Session.getInstance(new Properties());

    @Before
    public void startApplet() throws Exception {
        // CertStore.getInstance in signed names "BC", which needs this provider installed.
        Security.addProvider(new BouncyCastleProvider());
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
    }

    /**
     * Sets fixed headers; a String becomes a text body and a MimeMultipart becomes the content.
     * saveChanges adds the MIME headers and a Message-ID before the message is written out.
     */
    private MimeMessage message(Object content) throws Exception {
        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress("alice@example.com"));
        m.setRecipients(Message.RecipientType.TO, "bob@example.com");
        m.setRecipients(Message.RecipientType.CC, "carol@example.com");
        m.setSubject("Quarterly");
        if (content instanceof MimeMultipart) {
            m.setContent((MimeMultipart) content);
        } else {
            m.setText((String) content);
        }
        m.saveChanges();
        return m;
    }

    private String url(MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return url(out.toByteArray());
    }

    /**
     * Writes the raw bytes to a new temporary file and returns its file: URI; the byte form lets a
     * test alter the mail before it is read.
     */
    private String url(byte[] mail) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), mail);
        return f.toURI().toString();
    }

    /**
     * The body signed with the software key of the given user of the test PKI.
     */
    static MimeMultipart signed(MimeBodyPart body, String signer) throws Exception {
        SignatureBuilder builder = new SignatureBuilder();
        builder.addSigner(TestPki.cert(signer), "1.3.14.3.2.26", null, null,
                new CryptoEngine(TestPki.key(signer), null));
        // The signer's own certificate travels inside the signature, so the applet can verify it
        // without another source.
        builder.addCertificates(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(TestPki.cert(signer))), "BC"));
        return builder.generate(body, null);
    }

    /**
     * A text followed by a file attached.
     */
    static MimeMultipart withAttachment(String text, String fileName, byte[] data) throws Exception {
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text);
        mixed.addBodyPart(textPart);
        MimeBodyPart attached = new MimeBodyPart();
        attached.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
        attached.setFileName(fileName);
        mixed.addBodyPart(attached);
        return mixed;
    }

    @Test
    public void readsAPlainMessage() throws Exception {
        String id = applet.setMessageData(url(message("Plain <b>text</b>")));
        assertEquals(0, applet.getLastErrorNumber());
        assertEquals("Quarterly", applet.getSubject(id));
        assertEquals("alice@example.com", applet.getFrom(id));
        assertEquals("bob@example.com", applet.getTo(id));
        assertEquals("carol@example.com", applet.getCc(id));
        // The text is HTML-escaped in the body: "<b>" comes back as "&lt;b&gt;".
        assertTrue(applet.getMessageBody(id).contains("Plain &lt;b&gt;text&lt;/b&gt;"));
        assertFalse(applet.isMessageSigned(id));
        assertFalse(applet.isMessageEncrypted(id));
    }

    @Test
    public void verifiesASignedMessageAndNotATamperedOne() throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Signed words");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message(signed(body, "alice")).writeTo(out);
        byte[] mail = out.toByteArray();

        String id = applet.setMessageData(url(mail));
        assertTrue(applet.isMessageSigned(id));
        assertTrue(applet.isSignatureVerified(id));
        assertTrue(applet.getMessageBody(id).contains("Signed words"));

        // Decoding as US-ASCII keeps one char per byte, so the text's index is also its byte
        // index. Changing "S" to "s" leaves the signature in place but no longer matching the
        // content.
        mail[new String(mail, "US-ASCII").indexOf("Signed words")] = 's';
        String tampered = applet.setMessageData(url(mail));
        assertTrue(applet.isMessageSigned(tampered));
        assertFalse(applet.isSignatureVerified(tampered));
    }

    @Test
    public void savesTheAttachmentsOfAReadMessage() throws Exception {
        byte[] data = new byte[3000];
        // Seed 2 makes the 3000 bytes the same on every run.
        new Random(2).nextBytes(data);
        MimeMultipart mixed = withAttachment("See attached", "report.bin", data);

        String id = applet.setMessageData(url(message(mixed)));
        assertEquals(1, applet.getAttachmentCount(id));
        assertEquals("report.bin", applet.getAttachmentList(id));
        assertEquals(data.length, applet.getAttachmentSize(id, "report.bin"));
        int hash = applet.getAttachmentHashCode(id, 0);
        assertTrue(applet.getAttachmentURI(id, hash).endsWith("report.bin"));

        // The "out" folder does not exist yet, so the save must create it for the exact-bytes
        // check to pass.
        File saved = new File(folder.getRoot(), "out/report.bin");
        applet.saveAttachment(id, hash, saved.getPath());
        assertEquals(0, applet.getLastErrorNumber());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void showsATextAttachmentWithoutFileNameInTheBody() throws Exception {
        // The part is marked as an attachment but has no file name; its text must still appear in
        // the body.
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart unnamed = new MimeBodyPart();
        unnamed.setText("Unnamed notes");
        unnamed.setDisposition(MimeBodyPart.ATTACHMENT);
        mixed.addBodyPart(unnamed);
        String id = applet.setMessageData(url(message(mixed)));
        assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
        assertTrue(applet.getMessageBody(id).contains("Unnamed notes"));
    }

    @Test
    public void savesAnAttachmentThroughTheFileChooser() throws Exception {
        File target = new File(folder.getRoot(), "chosen.txt");
        FutureTask<Boolean> save = chooseFile(target);
        // chooseFile has already approved the chooser, so this only waits up to 10 seconds for the
        // save to finish and return true.
        assertTrue(save.get(10, TimeUnit.SECONDS));
        assertEquals("chosen text", new String(Files.readAllBytes(target.toPath()), "US-ASCII"));
    }

    @Test
    public void closingTheOverwriteQuestionKeepsTheFile() throws Exception {
        File target = folder.newFile("chosen.txt");
        Files.write(target.toPath(), "old".getBytes("US-ASCII"));
        FutureTask<Boolean> save = chooseFile(target);
        // The target exists, so the applet asks before overwriting. Closing that question's window
        // with WINDOW_CLOSING must keep the old content; the save's result is not checked, only
        // that it finishes.
        Window question = SwingUtilities.getWindowAncestor(showing(JOptionPane.class));
        SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
        save.get(10, TimeUnit.SECONDS);
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), "US-ASCII"));
    }

    /**
     * Reads a message with one attachment, asks to save it and picks the target in the file chooser.
     */
    private FutureTask<Boolean> chooseFile(File target) throws Exception {
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart attached = new MimeBodyPart();
        attached.setText("chosen text");
        attached.setFileName("notes.txt");
        mixed.addBodyPart(attached);
        String id = applet.setMessageData(url(message(mixed)));
        int hash = applet.getAttachmentHashCode(id, 0);

        // saveAttachment without a path opens the file chooser and blocks until it closes, so it
        // runs on its own thread while the test finds and answers the dialog.
        FutureTask<Boolean> save = new FutureTask<>(() -> applet.saveAttachment(id, hash));
        new Thread(save).start();
        JFileChooser found = showing(JFileChooser.class);
        // Swing components are changed only on the event thread, through invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            found.setSelectedFile(target);
            found.approveSelection();
        });
        return save;
    }

    /**
     * The component of the given type in a dialog that shows, waited for up to 10 seconds.
     */
    private static <T extends Component> T showing(Class<T> type) throws Exception {
        // Polls 100 times at 100 ms, about 10 seconds, searching the content pane of each showing
        // JDialog. It returns null on timeout, so the caller then fails with a
        // NullPointerException.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && find(((JDialog) w).getContentPane(), type) != null) {
                    return find(((JDialog) w).getContentPane(), type);
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // Searches depth first and returns the first match in component order.
            if (child instanceof Container && find((Container) child, type) != null) {
                return find((Container) child, type);
            }
        }
        return null;
    }

    @Test
    public void keepsTheTempFolderOfAMessageIdOfDots() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message(withAttachment("See attached", "report.bin", new byte[10])).writeTo(out);
        // Replaces the Message-ID with "<..>", an id made only of dots. The assertion then
        // requires the saved attachment to lie exactly two folder levels below TempFile.tempDir.
        String mail = out.toString("US-ASCII").replaceFirst("Message-ID: <[^>]*>", "Message-ID: <..>");
        String id = applet.setMessageData(url(mail.getBytes("US-ASCII")));
        File saved = new File(applet.getAttachmentURI(id, applet.getAttachmentHashCode(id, 0)));
        assertEquals(new File(TempFile.tempDir).getCanonicalFile(), saved.getParentFile().getParentFile().getCanonicalFile());
    }

    @Test
    public void unreadableUrlIsAReadError() throws Exception {
        // A file URI that points to no file must leave a negative error number.
        applet.setMessageData(new File(folder.getRoot(), "missing.eml").toURI().toString());
        assertTrue(applet.getLastErrorNumber() < 0);
    }
}
