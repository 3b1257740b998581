/*
 * Tests the applet's compose side without sending: each test starts the applet and opens a fresh
 * message id. One test sets headers and body, reads them back, removes recipients and releases the
 * message. The others check attachment bookkeeping by hash and index, and the error numbers for a
 * bad address and for missing, duplicate or oversized files.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComposeTest extends AppletTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new id from initMessage for each test, so tests do not share recipients or attachments.
     */
    private String id;

    @Before
    public void newMessage() throws Exception {
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        id = applet.initMessage();
    }

    @Test
    public void composesHeadersAndBody() throws Exception {
        applet.setFrom(id, "Alice <alice@example.com>");
        assertTrue(applet.addRecipient(id, "bob@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
        // The list is separated by semicolons, so both carol and dave land in Cc.
        applet.addRecipientList(id, "carol@example.com;dave@example.com", SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
        applet.setSubject(id, "Hello");
        applet.setMessage(id, "caf%C3%A9+%26+more");
        assertTrue(applet.setDigestAlg(id, SMIMEAppletAPI.DIGEST_SHA1));
        assertEquals("Alice <alice@example.com>", applet.getFrom(id));
        assertEquals("bob@example.com", applet.getTo(id));
        assertTrue(applet.getCc(id).contains("carol@example.com"));
        assertEquals("Hello", applet.getSubject(id));
        assertEquals("caf\u00e9 & more", applet.getMessageBody(id));

        applet.removeRecipientList(id, "carol@example.com");
        assertEquals("dave@example.com", applet.getCc(id));
        applet.removeAllRecipients(id);
        assertEquals("", applet.getTo(id));
        // After release the id is invalid: getSubject fails with -326, the number LifecycleTest
        // sees for an unknown id.
        assertTrue(applet.releaseMessage(id));
        applet.getSubject(id);
        assertEquals(-326, applet.getLastErrorNumber());
    }

    @Test
    public void rejectsAnInvalidAddress() throws Exception {
        assertFalse(applet.addRecipient(id, "not an address@", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
        assertEquals(AppletConstants.ERR_INVALID_EMAILADDRESS.m_iCode, applet.getLastErrorNumber());
    }

    @Test
    public void addsListsAndRemovesAttachments() throws Exception {
        File a = folder.newFile("a.txt");
        Files.write(a.toPath(), "12345".getBytes());
        File b = folder.newFile("b.bin");
        Files.write(b.toPath(), new byte[300]);
        // Only addAttachmentN returns the hash code. The order of the two attachments is not fixed
        // by the test, so the hash is matched against both indexes.
        int hashA = applet.addAttachmentN(id, a.getPath());
        applet.addAttachment(id, b.getPath());
        assertEquals(2, applet.getAttachmentCount(id));
        assertTrue(applet.getAttachmentList(id).contains("a.txt"));
        // Size by path is the file's byte count: "12345" gives 5.
        assertEquals(5, applet.getAttachmentSize(id, a.getPath()));
        assertEquals(300, applet.getFileSize(b.getPath()));
        assertTrue(hashA == applet.getAttachmentHashCode(id, 0) || hashA == applet.getAttachmentHashCode(id, 1));

        // Removal works both by hash code and by index; after b.bin was the only one left, index 0
        // refers to it.
        applet.removeAttachmentN(id, hashA);
        assertEquals(1, applet.getAttachmentCount(id));
        assertEquals("b.bin", applet.getAttachmentList(id));
        applet.removeAttachment(id, 0);
        assertEquals(0, applet.getAttachmentCount(id));
    }

    @Test
    public void attachmentErrors() throws Exception {
        File a = folder.newFile("a.txt");
        Files.write(a.toPath(), new byte[1000]);
        applet.addAttachment(id, new File(folder.getRoot(), "missing.txt").getPath());
        assertEquals(AppletConstants.ERR_NONEXISTENT_FILE.m_iCode, applet.getLastErrorNumber());
        applet.addAttachment(id, a.getPath());
        // Attaching the same path a second time is refused with ERR_FILE_ALREADY_ATTACHED.
        applet.addAttachment(id, a.getPath());
        assertEquals(AppletConstants.ERR_FILE_ALREADY_ATTACHED.m_iCode, applet.getLastErrorNumber());

        // A second message avoids the duplicate error. With a 500-byte post limit, the 1000-byte
        // file is over the post size; once that limit is raised to 100000, the 500-byte message
        // limit is the one that trips.
        String other = applet.initMessage();
        applet.setAppletParameter("service.http.maxpostsize", "500");
        applet.addAttachment(other, a.getPath());
        assertEquals(AppletConstants.ERR_OVER_MAX_POST_SIZE.m_iCode, applet.getLastErrorNumber());
        applet.setAppletParameter("service.http.maxpostsize", "100000");
        applet.setAppletParameter("service.http.maxmessagesize", "500");
        applet.addAttachment(other, a.getPath());
        assertEquals(AppletConstants.ERR_OVER_MAX_MESSAGE_SIZE.m_iCode, applet.getLastErrorNumber());
    }
}
