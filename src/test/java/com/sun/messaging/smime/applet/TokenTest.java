/*
 * Opens a PKCS#11 token through the applet and checks what the page sees in each case. The PIN can
 * be typed into the applet's own dialog or into the page-style login dialog, or it can be supplied
 * by a card admin class. Further tests list and select signing certificates, reopen the token
 * after a stop and start, and fail on a wrong PIN or a missing module. openTypingPin answers a PIN
 * dialog from the test thread while setTokenConfiguration blocks on another thread. capturePage
 * collects what the applet reports, so tests can search page for the expected calls.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.fedcard.FedToken;
import com.sun.messaging.smime.security.pkcs11.TestCardAdmin;

/**
 * The SoftHSM token of scripts/make-token.sh (alice's key and certificate, PIN 1234) opened by the
 * page through the applet.
 */
public class TokenTest extends AppletTestBase {

    /**
     * The part before the colon is the provider name the tests expect back, and library names the
     * module to load.
     */
    static final String CONFIG = "NetSign:library=/usr/lib/softhsm/libsofthsm2.so;";

    /**
     * Calls setTokenConfiguration in the background, types the PIN into the dialog of the given
     * class that shows and presses its button labelled ok; returns what the call gave.
     */
    private boolean openTypingPin(Class<? extends Window> dialogClass, String ok, String typed)
            throws Exception {
        // setTokenConfiguration waits for the PIN, so it runs on its own thread while this thread
        // looks for the dialog.
        return capturePage(() -> {
            FutureTask<Boolean> open = new FutureTask<>(() -> applet.setTokenConfiguration(CONFIG));
            new Thread(open).start();
            Window dialog = null;
            // Polls every 100 ms, at most 100 times, for a showing window of the requested class.
            // If none appears, dialog stays null and the lookups below fail on it.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && dialogClass.isInstance(w)) {
                        dialog = w;
                    }
                }
            }
            // The first text field found is taken as the PIN field; the button is matched by its
            // label.
            TextField pin = find(dialog, TextField.class, null);
            Button button = find(dialog, Button.class, ok);
            // Setting the text and pressing the button both go through the Swing event thread, and
            // invokeAndWait returns only after both are done.
            SwingUtilities.invokeAndWait(() -> {
                pin.setText(typed);
                button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ok));
            });
            // Waits up to 10 seconds for the background call to finish and returns its result.
            return open.get(10, TimeUnit.SECONDS);
        });
    }

    /**
     * Searches c depth-first for the first component of type whose label equals label, and returns
     * null when nothing matches. A null label matches any component. A non-null label works only
     * for Button, since the child is cast to Button to read its label.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel()))) {
                return type.cast(child);
            }
            if (child instanceof Container && find((Container) child, type, label) != null) {
                return find((Container) child, type, label);
            }
        }
        return null;
    }

    /**
     * Reads the card applet's cardToken field, so a test can still use the token after the applet
     * is stopped.
     */
    private FedToken token() {
        return ((SMIMEAppletCard) applet.m_applet).cardToken;
    }

    @Test
    public void opensTheTokenWithThePinOfThePinDialog() throws Exception {
        start(params());
        assertTrue(openTypingPin(TokenPinDialog.class, "OK", "1234"));
        assertEquals(0, applet.getLastErrorNumber());
        assertTrue(page.toString().contains("page: applet_reportTokenStatus(true, NetSign)"));
        FedToken token = token();
        // Stopping the applet must shut the token down, so a later call on the token fails with a
        // CardException that mentions the shutdown.
        stopApplet();
        try {
            token.getUserCertificates();
            fail("token still open after stop()");
        } catch (CardException e) {
            assertTrue(e.getMessage().contains("shut down"));
        }
    }

    @Test
    public void opensTheTokenWithThePinOfThePage() throws Exception {
        // card.htmllogin asks for the PIN through SMIMEAppletAPI.PINDialog, whose accept button
        // takes its label from applet.login.accept.
        start(params("card.htmllogin", "true"));
        applet.setAppletParameter("applet.login.accept", "Sign in");
        assertTrue(openTypingPin(SMIMEAppletAPI.PINDialog.class, "Sign in", "1234"));
        assertEquals(1, token().getUserCertificates().length);
    }

    @Test
    public void opensTheTokenWithThePinOfTheCardAdmin() throws Exception {
        // The card.admin class supplies the PIN, so no dialog has to be answered and the call can
        // run on the test thread.
        start(params("card.admin", TestCardAdmin.class.getName()));
        assertTrue(applet.setTokenConfiguration(CONFIG));
        assertEquals(0, applet.getLastErrorNumber());
    }

    /**
     * The ID of the first certificate that getSignCertificates lists.
     */
    static String firstId(String certs) {
        // For example, for a listing holding ID=4a2f:Provider=NetSign, at points just past ID= and
        // the result is 4a2f. If certs holds no ID=, at becomes 2.
        int at = certs.indexOf("ID=") + 3;
        return certs.substring(at, certs.indexOf(':', at));
    }

    @Test
    public void listsAndSelectsTheSigningCertificate() throws Exception {
        start(params("card.admin", TestCardAdmin.class.getName()));
        applet.setTokenConfiguration(CONFIG);
        // The listing is filtered by address, so another user's address must not bring up the
        // token's certificate.
        assertFalse(applet.getSignCertificates("bob@example.com").contains("CN=alice"));
        String certs = applet.getSignCertificates("alice@example.com");
        assertTrue(certs, certs.contains("CN=alice"));
        assertTrue(certs, certs.contains("Provider=NetSign"));
        assertTrue(applet.setSignCertificate(firstId(certs), "NetSign"));
        assertEquals("NetSign", applet.getCertificateProvider());
    }

    @Test
    public void theTokenOpensAgainWhenTheAppletStartsAfterAStop() throws Exception {
        start(params("card.admin", TestCardAdmin.class.getName()));
        applet.setTokenConfiguration(CONFIG);
        String id = firstId(applet.getSignCertificates("alice@example.com"));
        // The ID taken before the stop must still select after the start, which needs the token to
        // be open again.
        capturePage(() -> { applet.stop(); applet.start(); return null; });
        assertTrue(applet.getLastErrorMsgText(), applet.setSignCertificate(id, "NetSign"));
    }

    @Test
    public void aCertificateOfAnotherProviderIsNotSelected() throws Exception {
        start(params("card.admin", TestCardAdmin.class.getName()));
        applet.setTokenConfiguration(CONFIG);
        String id = firstId(applet.getSignCertificates("alice@example.com"));
        applet.setSignCertificate(id, "NetSign");
        // Asking for the same ID under another provider fails with ERR_NO_SIGN_CERT and leaves the
        // provider of the earlier selection in place.
        assertFalse(applet.setSignCertificate(id, "NSS"));
        assertEquals(AppletConstants.ERR_NO_SIGN_CERT.m_iCode, applet.getLastErrorNumber());
        assertEquals("NetSign", applet.getCertificateProvider());
    }

    @Test
    public void aWrongPinFailsAfterTheRightOneAndTheRightOneAfterIt() throws Exception {
        start(params());
        assertTrue(openTypingPin(TokenPinDialog.class, "OK", "1234"));
        // A wrong PIN after a successful login must still fail and report the PKCS#11
        // CKR_PIN_INCORRECT code to the page. It must not block the right PIN afterwards, and the
        // next successful open resets the error number to 0.
        assertFalse(openTypingPin(TokenPinDialog.class, "OK", "0000"));
        assertEquals(AppletConstants.ERR_CARD_ERROR.m_iCode, applet.getLastErrorNumber());
        assertTrue(page.toString(), page.toString().contains("page: applet_reportProviderError(NetSign, CKR_PIN_INCORRECT"));
        assertTrue(openTypingPin(TokenPinDialog.class, "OK", "1234"));
        assertEquals(0, applet.getLastErrorNumber());
    }

    @Test
    public void aMissingModuleIsADllLoadErrorReportedToThePage() throws Exception {
        start(params());
        // A library path with no file behind it makes loading fail. The error number is
        // ERR_DLL_LOAD_ERROR, and the page gets the provider's DLL Load failed report.
        assertFalse(capturePage(() -> applet.setTokenConfiguration("NetSign:library=/nonexistent/libnone.so;")));
        assertEquals(AppletConstants.ERR_DLL_LOAD_ERROR.m_iCode, applet.getLastErrorNumber());
        assertTrue(page.toString(), page.toString().contains("page: applet_reportProviderError(NetSign, DLL Load failed"));
    }
}
