/*
 * Tests the applet's life cycle and configuration. Start deletes leftover files in
 * TempFile.tempDir and calls the page's applet_init and applet_start, while stop calls applet_stop
 * and applet_destroy. "applet.final.init" locks parameters, validation needs "ldap", and an
 * unknown message id gives -326, or an SMIMEAppletException once "throw" is set.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.sun.messaging.smime.applet.message.TempFile;

public class LifecycleTest extends AppletTestBase {

    @Test
    public void startErasesLastSessionAndStopTellsThePage() throws Exception {
        // A file left in the temp folder before start must be gone after start.
        File left = new File(TempFile.tempDir, "last-session.tmp");
        left.getParentFile().mkdirs();
        assertTrue(left.createNewFile());
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        assertFalse(left.exists());
        // The page calls are read from System.out, which capturePage redirects into page during
        // start and stop.
        assertTrue(page.toString().contains("page: applet_init()"));
        assertTrue(page.toString().contains("page: applet_start()"));
        // Called directly so the stop calls can be checked; it clears applet, so the base class's
        // @After does not stop it a second time.
        stopApplet();
        assertTrue(page.toString().contains("page: applet_stop()"));
        assertTrue(page.toString().contains("page: applet_destroy()"));
    }

    @Test
    public void finalInitLocksParameters() throws Exception {
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        assertTrue(applet.setAppletParameter("service.http.maxpostsize", "10"));
        assertTrue(applet.setAppletParameter("applet.final.init", "true"));
        // Once "applet.final.init" is true, setting a parameter that was accepted a moment before
        // returns false.
        assertFalse(applet.setAppletParameter("service.http.maxpostsize", "20"));
        assertFalse(applet.setAppletParameter("no.such.parameter", "1"));
    }

    @Test
    public void validationNeedsTheLdapParameter() throws Exception {
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        // Without "ldap" validation fails with ERR_CFG_ERROR; setting it alone is enough to pass.
        assertFalse(applet.validateAppletParameters());
        assertEquals(AppletConstants.ERR_CFG_ERROR.m_iCode, applet.getLastErrorNumber());
        applet.setAppletParameter("ldap", "ldap://localhost");
        assertTrue(applet.validateAppletParameters());
    }

    @Test
    public void unknownMessageIdIsReportedOrThrown() throws Exception {
        start(params("mail.sendmethod", "smtp", "mail.sendurl", "127.0.0.1:25"));
        assertEquals("", applet.getSubject("no-such-id"));
        assertEquals(-326, applet.getLastErrorNumber());
        assertEquals("Invalid message id", applet.getLastErrorMsgText());

        // With "throw" true, the same failure raises SMIMEAppletException, and the error number is
        // still recorded.
        applet.setAppletParameter("throw", "true");
        try {
            applet.getSubject("no-such-id");
            fail();
        } catch (SMIMEAppletException e) {
            assertEquals(-326, applet.getLastErrorNumber());
        }
    }
}
