/*
 * Exposes mail-composing and reading operations to page script and passes each one on to an
 * implementation object, m_applet, which init creates. Most public methods wrap the call in a
 * small PrivilegedAction, run it through AccessController.doPrivileged, and receive a typed
 * ActionReturn that records m_applet's last error number at the moment it is built. The caller
 * copies that number into m_iErrorCode. On a negative number it also copies m_applet's error text
 * and, only when throw mode is on, raises an SMIMEAppletException built from the result. The init,
 * start and stop methods schedule script callbacks on the Swing event thread. init must run before
 * any other call because it is the only place m_applet is assigned.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.message.TempFile;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;

import javax.activation.MimeType;
import javax.mail.Header;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.bouncycastle.crypto.digests.MD5Digest;

import unnamed.MailMessage;

/**
 * Applet API called from the page scripts for composing, sending and
 * reading S/MIME messages. The work is delegated to a card applet
 * implementation; privileged operations run through PrivilegedAction
 * wrappers.
 */
public class SMIMEAppletAPI extends Applet {

    private static final long serialVersionUID = -7860703855740393554L;

    /**
     * Parameter names are lowercased by setAppletParameter before comparison. These names are all
     * lowercase, so they match no matter how the page spells the case. PARAM_THROW and the two
     * timeout names are handled in this class; every other name is forwarded to m_applet.
     */
    public final static String PARAM_TIMESTAMP   = "applet.timestamp";
    public final static String PARAM_WMAP_SSLPORT   = "service.http.sslport";
    public final static String  PARAM_WMAPSID    = "wmap.sid";
    public final static String PARAM_COOKIE      = "wmap.cookie";
    public final static String PARAM_MAX_MSGSIZE = "service.http.maxmessagesize";

    public final static String PARAM_IMAGE       = "image";
    public final static String PARAM_COLOR       = "color";
    /**
     * Read only in init. An absent value, or "true" in any letter case, continues with the card
     * implementation. Any other value, including "yes" or "1", makes Boolean.valueOf return false,
     * and init then aborts with a RuntimeException.
     */
    public final static String CARD_APPLET       = "card.applet";

    public final static String PARAM_ENCRYPT_SENDER = "crypt.forsender";

    public final static String PARAM_SSL_ROOTCA_CERTS =
            "applet.trust.ssl.rootca";
    /**
     * Callers must use these exact strings, spelling included, because setAppletParameter compares
     * against them literally after lowercasing. Their values must parse as an int and replace the
     * JVM-wide defaults set in the static initializer.
     */
    public final static String PARAM_URL_CONNECT_TIMEOUT =
            "url.connect.timout";
    public final static String PARAM_URL_READ_TIMEOUT =
            "url.read.timout";

    /**
     * False by default. While it is false, a failing call only records m_iErrorCode and
     * m_sErrorText and returns its fallback value (0, false, "", null or whatever the result
     * holds). It is set from the applet tag in init and can be switched later through
     * setAppletParameter("throw", ...).
     */
    private boolean m_bThrowException = false;
    /**
     * Holds the code of the most recent call only, because nearly every public method overwrites
     * it; a negative value means failure. m_sErrorText is written only on failure, so after a
     * success it may still hold the text of an earlier error.
     */
    private int m_iErrorCode = 0;
    private String m_sErrorText = null;
    /**
     * Cached script window. JSInvoker fetches it lazily, and start and stop fetch it again, so
     * whichever runs first fills it.
     */
    private JSObject mainWindow;

    /**
     * Passed unchanged to m_applet.setMessageType. Sign-and-encrypt is 2 and encrypt-only is 3, so
     * the numbers do not rise with the amount of protection. send(id, type) treats
     * MSG_TYPE_MIMEONLY specially.
     */
    public final static int MSG_TYPE_MIMEONLY    = 0;
    public final static int MSG_TYPE_SIGNONLY    = 1;
    public final static int MSG_TYPE_ENCRYPTONLY = 3;
    public final static int MSG_TYPE_SIGNENCRYPT = 2;

    /**
     * Passed as the type argument of addRecipient and addRecipientList.
     */
    public final static int RCPT_TYPE_EMAIL_TO         = 1;
    public final static int RCPT_TYPE_EMAIL_CC         = 2;
    public final static int RCPT_TYPE_EMAIL_BCC        = 3;

    public final static String CONTENT_PLAIN  = "text/plain";
    public final static String CONTENT_HTML = "text/html";

    public final static String DIGEST_SHA1 = "SHA1";
    public final static String DIGEST_MD5 = "MD5";

    /**
     * These share one number space with the certificate result codes below: 0, 1 and 2, then
     * signing codes 3..10, recipient codes 11..17, decryption codes 18..23, and FAILED at 24.
     * isCertificateVerified returns values from this space, and toCertVerifyString names them.
     */
    public final static int SUCCESS            = 1;
    public final static int  TOBE_VERIFIED      = 0;
    public final static int  FAILED             = 24;


    // certificate verification options

    public final static int VERIFY_NONE         = 0;  // no verification
    /**
     * Passed as iOption to setVerificationOptions together with a flag that sets or clears the
     * option. They overlap numerically with the result codes (4, 5, 6), so never feed them to
     * toCertVerifyString.
     */
    public final static int VERIFY_SIGNINGCERT  = 4;  // signing certificate verify
    public final static int VERIFY_RECIPIENTCERT = 5; // recipient certificate verify
    public final static int VERIFY_DECRYPTIONCERT = 6; // decryption certificate verify


    // verify return values

    public final static int NO_CERTS         = 2;  //no signing/recipients certificate found
    /**
     * These CRL_CHECK values are not among the cases handled by toCertVerifyString, so passing one
     * there gives a name from the result-code space or "unknown".
     */
    public final static int CRL_CHECK_SIGNINGCERT = 0x1; // crl check for the signing certificate
    public final static int CRL_CHECK_RECIPIENTCERT = 0x2; //crl check for recipients
    public final static int CRL_CHECK_DECRYPTIONCERT  = 0x3; // crl check for the decryption certificate


    /**
     * Every result value must stay unique because toCertVerifyString uses them all as case labels.
     * Giving a new code a value that is already taken makes that switch fail to compile with a
     * duplicate label.
     */
    public final static int SIGNING_CERT_VERIFY_FAILED   = 0x3;  // sign cert verify failed
    public final static int SIGNING_CERT_VERIFY_ERROR = 0x4;  // sign cert verify error
    public final static int SIGNING_CERT_REVOKED     = 5;    // sign cert revoked
    public final static int SIGNING_CERT_CRL_ERROR   = 6;    // sign cert crl error
    public final static int SIGNING_CERT_CRL_UNKNOWN = 7;    // sign cert crl unknown
    public final static int SIGNING_CERT_NOTFOUND    = 8;    // no signing certificate found
    public final static int SIGNING_CERT_MISMATCH    = 9;    // Signing cert mismatch
    public final static int SIGNING_CERT_TOOMANY     = 10;   // sign cert too many


    public final static int RECIPIENT_CERT_VERIFY_FAILED   = 11;  // recp cert verify failed
    public final static int RECIPIENT_CERT_NOTFOUND        = 12;  // no recp  certificate found
    public final static int RECIPIENT_CERT_VERIFY_ERROR    = 13;  // recp cert verify error
    public final static int RECIPIENT_CERT_REVOKED         = 14;  //recp cert revoked
    public final static int RECIPIENT_CERT_CRL_ERROR       = 15;  // recp cert crl error
    public final static int RECIPIENT_CERT_CRL_UNKNOWN     = 16;  // recp cert crl unknown
    public final static int RECIPIENT_CERT_TOOMANY             = 17;  // recp cert too many


    public final static int DECRYPTION_CERT_VERIFY_FAILED    = 18;  // decryption cert verify failed
    public final static int DECRYPTION_CERT_VERIFY_ERROR     = 19;  // decryption cert verify error
    public final static int DECRYPTION_CERT_REVOKED          = 20;  // decryption cert revoked
    public final static int DECRYPTION_CERT_CRL_ERROR        = 21;  // decryption cert crl error
    public final static int DECRPYTION_CERT_CRL_UNKNOWN      = 22;  // decryption cert crl unknown
    public final static int DECRYPTION_CERT_NOTFOUND         = 23;   //no decryption certificate found


    /**
     * Not handled here. setAppletParameter lowercases these names and then hands them to m_applet,
     * so a page passing "Card.LibPath" reaches the implementation as "card.libpath".
     */
    public final static String  PARAM_MAX_POSTSIZE =
            "service.http.maxpostsize";
    public final static String PARAM_SENDMETHOD          = "mail.sendmethod";
    public final static String PARAM_SMTPAUTH            = "smtpauth";
    public final static String PARAM_SMTPNOAUTH            = "smtp.nonauth";
    public final static String PARAM_SENDURL             = "mail.sendurl";
    public final static String PARAM_LDAP                = "ldap";
    public final static String  PARAM_CERT_URL           =
            "cert.request.url";
    public final static String PARAM_CRL_URL             = "crl.request.url";
    public final static String PARAM_OCSP_URL            = "ocsp.request.url";
    public final static String PARAM_CARD_LIBPATH            =
          "card.libpath";
    public final static String PARAM_CRLCHECK_OVER_SSL   =
            "local.webmail.smime.crl.checkoverssl";
    public static final String PARAM_CARD_HTMLLOGIN      =
            "card.htmllogin";
        public final static String PARAM_CARD_TOKENPATH        =
                "card.tokenpath";
    public final static String PARAM_CARD_ADMIN        = "card.admin";
    public final static String PARAM_LOGGING            = "logging";
    public final static String PARAM_LOGIN_PROMPT       =
            "applet.login.prompt";

    public final static String  PARAM_LOGIN_CANCEL = "applet.login.cancel";
    public final static String PARAM_LOGIN_ACCEPT     = "applet.login.accept";

    /**
     * Read twice: from the applet tag in init, and by setAppletParameter whenever script passes it
     * again.
     */
    public final static String PARAM_THROW            = "throw";


    public final static String  PARAM_FINAL_INIT      = "applet.final.init";

    /* message field constants */
    private static final int fieldBody = 0;
    /**
     * Selector values switched on by GetMessageFieldAction (reads) and SetMessageFieldAction
     * (writes). fieldInvalidRecipients is used by both: it reads the list in one switch and
     * removes recipients in the other. A selector missing from a switch falls to that switch's
     * default, which yields error -1.
     */
    private static final int fieldSubject = 1;
    private static final int fieldTo = 2;
    private static final int fieldFrom = 3;
    private static final int fieldCc = 4;
    private static final int fieldSigned = 5;
    private static final int fieldEncrypted = 6;
    private static final int fieldSignatureVerified = 7;

    private static final int fieldAttachments = 8;
    private static final int fieldAddAttachment = 9;
    private static final int fieldMimeHeader = 10;

    private static final int fieldInvalidRecipients = 11;
    private static final int fieldInvalidRecipientErrors = 12;

    private static final int fieldCertVerified = 13;
    private static final int fieldVerificationOptions = 14;
    private static final int fieldDigestAlg = 15;
    private static final int fieldInitMessage = 16;

    private static final int fieldUnhandledMimeErrors = 17;


    /**
     * Package-visible numbers equal to the first six private selectors (body 0 through signed 5).
     * Keep both sets in step if either changes.
     */
    static final int fieldBodyCode = 0;
    static final int fieldSubjectCode = 1;
    static final int fieldToCode = 2;
    static final int fieldFromCode = 3;
    static final int fieldCcCode = 4;
    static final int fieldSignedCode = 5;

    static {
        // default network timeouts in milliseconds
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
        // Both are JVM-wide system properties used by the JDK's URL connections, so they affect
        // every connection in the JVM. The static block runs once when the class loads, before
        // init; setAppletParameter can overwrite either later with a validated integer string.
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
    }


    /**
     * Reads the length with java.io.File. File.length returns 0 for a missing or unreadable file,
     * so such a file yields size 0 rather than an error. The result's error number comes from
     * m_applet's state, which is why getFileSize resets that state first.
     */
    private class GetFileSizeAction implements PrivilegedAction {
        protected GetFileSizeAction(String fileName) {
            this.fileName = fileName;
        }

        public Object run() {
            long size = 0;

            File file = new File(fileName);
            size = file.length();
            return new LongActionReturn(size);
        }

        private String fileName;
    }

    /**
     * Calls the one getter of m_applet that matches the selector and wraps the value in the
     * matching typed result. The getter runs while the constructor argument is evaluated, before
     * the ActionReturn base constructor, so the error number captured in the result is the one
     * that getter left behind.
     */
    public class GetMessageFieldAction implements PrivilegedAction {
        protected GetMessageFieldAction(String strMessageID, int nField) {
            messageID = strMessageID;
            field = nField;
        }

        public Object run() {
            ActionReturn value = null;

            switch (field) {

            case fieldBody:
                value = new StringActionReturn(m_applet.getMessageBody(messageID));
                break;
            case fieldSubject:
                value = new StringActionReturn(m_applet.getSubject(messageID));
                break;
            case fieldTo:
                value = new StringActionReturn(m_applet.getTo(messageID));
                break;
            case fieldFrom:
                value = new StringActionReturn(m_applet.getFrom(messageID));
                break;
            case fieldCc:
                value = new StringActionReturn(m_applet.getCc(messageID));
                break;
            case fieldSigned:
                value = new BooleanActionReturn(m_applet.isMessageSigned(messageID));
                break;
            case fieldEncrypted:
                value = new BooleanActionReturn(m_applet.isMessageEncrypted(messageID));
                break;
            case fieldSignatureVerified:
                value = new BooleanActionReturn(m_applet.isSignatureVerified(messageID));
                break;
            case fieldInvalidRecipients:
                value = new StringActionReturn(m_applet.getInvalidRecipientList(messageID));
                break;
            case fieldInvalidRecipientErrors:
                value = new StringActionReturn(m_applet.getInvalidRecipientListErrors(messageID));
                break;
            case fieldUnhandledMimeErrors:
                value = new StringActionReturn(m_applet.getUnhandledMimePartsListErrors(messageID));
                break;

            case fieldCertVerified:
                value = new IntActionReturn(m_applet.isCertificateVerified(messageID));
                break;

            case fieldInitMessage:
                value = new StringActionReturn(m_applet.initMessage());
                break;

            // Every caller in this class passes a selector listed above, so this branch is reached
            // only by a new caller with an unlisted selector. The plain ActionReturn it returns
            // carries no value.
            default:
                value = new ActionReturn(-1, "Not a valid message field");
            }
            return value;
        }

        int field;
        String messageID;

    }

    /**
     * The string constructor serves attachments, headers, recipient removal and the digest
     * algorithm. The int-and-flag constructor serves only verification options. Fields left unset
     * by the chosen constructor keep their defaults (null, 0, false).
     */
    public class SetMessageFieldAction implements PrivilegedAction {
        protected SetMessageFieldAction(String strMessageID, int nField, String sValue) {
            messageID = strMessageID;
            value = sValue;
            field = nField;
        }

        protected SetMessageFieldAction(String strMessageID, int nField, int iValue, boolean bSet) {
            messageID = strMessageID;
            field = nField;
            intValue = iValue;
            setFlag = bSet;
        }

        public Object run() {
            ActionReturn result = null;

            switch (field) {
            // setAttachments returns nothing, so the plain ActionReturn is built after the call
            // purely to capture the error number it left.
            case fieldAttachments:
                m_applet.setAttachments(messageID, value);
                result = new ActionReturn();
                break;
            case fieldAddAttachment: {
                int ret = m_applet.addAttachment(messageID, value);
                result = new IntActionReturn(ret);
            }
            break;


            case fieldMimeHeader:
                m_applet.addMimeHeader(messageID, value);
                result = new ActionReturn();
                break;
            // The same selector that reads the invalid-recipient list here removes the given
            // recipients. The value is always null, so removeRecipientList returns null whenever
            // it does not throw.
            case fieldInvalidRecipients:
                m_applet.removeRecipientList(messageID, value);
                result = new StringActionReturn(null);
                break;
            case fieldVerificationOptions:
                m_applet.setVerificationOptions(messageID, intValue, setFlag);
                result = new ActionReturn();
                break;

            // Returns m_applet's boolean answer. setDigestAlg uses it only when the error number
            // is not negative.
            case fieldDigestAlg: {
                result = new BooleanActionReturn(m_applet.setDigestAlg(messageID, value));
            }
            break;


            default:
                result = new ActionReturn(-1, "Not a valid settable message field");
            }
            return result;
        }

        String messageID;
        int field;
        int intValue;
        String value;
        boolean setFlag;
    }


    public class GetAttachmentListAction implements PrivilegedAction {
        protected GetAttachmentListAction(String strMessageID) {
            messageID = strMessageID;
        }

        public Object run() {
            return new StringActionReturn(m_applet.getAttachmentList(messageID));
        }

        String messageID;
    }

    public class GetAttachmentCountAction implements PrivilegedAction {
        protected GetAttachmentCountAction(String strMessageID) {
            messageID = strMessageID;
        }

        public Object run() {
            return new IntActionReturn(m_applet.getAttachmentCount(messageID));
        }

        String messageID;
    }

    /**
     * Wraps whatever m_applet.getAttachments returns as a plain Object. The public getAttachments
     * method calls m_applet directly instead.
     */
    public class GetAttachmentsAction implements PrivilegedAction {
        protected GetAttachmentsAction(String strMessageID) {
            messageID = strMessageID;
        }

        public Object run() {
            return new ObjectActionReturn(m_applet.getAttachments(messageID));
        }

        String messageID;
    }

    /**
     * Passes the list and the RCPT_TYPE value through unchanged and wraps the string m_applet
     * returns for them.
     */
    public class AddRecipientListAction implements PrivilegedAction {
        protected AddRecipientListAction(String strMessageID, String recipientList, int type) {
            messageID = strMessageID;
            list = recipientList;
            this.type = type;
        }

        public Object run() {
            return new StringActionReturn(m_applet.addRecipientList(messageID, list, type));
        }

        String messageID;
        String list;
        int type;
    }

    /**
     * Has three modes chosen by the constructor: certificate id plus provider, index plus email,
     * or nothing. The no-argument form makes run return the certificate provider instead of
     * selecting anything.
     */
    public class SelectCertAction implements PrivilegedAction {
        protected SelectCertAction() {
            certId = null;
            provider = null;
            index = -1;
            email = null;
        }

        protected SelectCertAction(String idCert, String sProvider) {
            certId = idCert;
            provider = sProvider;
            index = -1;
            email = null;
        }

        protected SelectCertAction(int idxCert, String sEmail) {
            index = idxCert;
            email = sEmail;
            certId = null;
            provider = null;
        }

        public Object run() {
            ActionReturn result = null;

            if (certId != null) {
                // id has precedence over index
                result = new BooleanActionReturn(m_applet.setSignCertificate(certId, provider));
            } else if (index >= 0) {
                // Used only when certId is null and the index is 0 or more. The default index of
                // -1 keeps this branch off for the other two constructors.
                result = new StringActionReturn(m_applet.setSignCertificate(index, email));
            } else {
                // neither is set: query the certificate provider
                result = new StringActionReturn(m_applet.getCertificateProvider());
            }
            return result;
        }

        int index;
        String certId;
        String email;
        String provider;
    }


    /**
     * An empty string is treated like null, so both "" and null ask m_applet for certificates with
     * a null email.
     */
    public class GetUserCertsAction implements PrivilegedAction {
        protected GetUserCertsAction(String sEmail) {
            email = null;
            if (sEmail != null && sEmail.length() > 0)
                email = sEmail;
        }

        public Object run() {
            return new ObjectActionReturn(m_applet.getSignCertificates(email));
        }

        String email;
    }


    /**
     * Passes the configuration string through and wraps m_applet's boolean answer.
     */
    public class SetTokenCfgAction implements PrivilegedAction {
        protected SetTokenCfgAction(String sCfg) {
            config = sCfg;
        }

        public Object run() {
            return new BooleanActionReturn(m_applet.setTokenConfiguration(config));
        }

        String config;
    }


    /**
     * Releases the message through m_applet and wraps its boolean answer.
     */
    public class ReleaseMsgAction implements PrivilegedAction {
        protected ReleaseMsgAction(String sMsgID) {
            messageId = sMsgID;
        }

        public Object run() {
            return new BooleanActionReturn(m_applet.releaseMessage(messageId));
        }

        String messageId;
    }


    /**
     * super() runs first but records only m_applet's error state; the value was already computed
     * as the constructor argument. The same pattern holds in every typed subclass below.
     */
    public class StringActionReturn extends ActionReturn {
        public StringActionReturn(String sVal) {
            super();
            value = sVal;
        }

        public int getType() {
            return ActionReturn.string;
        }

        public String getValue() {
            return value;
        }

        String value;
    }

    public class IntActionReturn extends ActionReturn {
        public IntActionReturn(int iVal) {
            super();
            value = iVal;
        }

        public int getType() {
            return ActionReturn.integer;
        }

        public int getValue() {
            return value;
        }

        int value;
    }

    public class LongActionReturn extends ActionReturn {
        public LongActionReturn(long longValue) {
            super();
            value = longValue;
        }

        public int getType() {
            return ActionReturn.longValue;
        }

        public long getValue() {
            return value;
        }

        long value;
    }

    public class ObjectActionReturn extends ActionReturn {
        public ObjectActionReturn(Object objVal) {
            super();
            value = objVal;
        }

        public int getType() {
            return ActionReturn.object;
        }

        public Object getValue() {
            return value;
        }

        Object value;
    }


    public class BooleanActionReturn extends ActionReturn {
        public BooleanActionReturn(boolean bVal) {
            super();
            value = bVal;
        }

        public int getType() {
            return ActionReturn.bool;
        }

        public boolean getValue() {
            return value;
        }

        boolean value;
    }


    /**
     * Base result. The no-argument constructor snapshots m_applet's last error number, and its
     * text only when that number is negative, so it must be constructed after the operation it
     * reports on. The two-argument constructor carries an error found in this class, such as a bad
     * URL or an unknown selector.
     */
    public class ActionReturn {
        /**
         * Tags returned by getType. Each subclass overrides getType with its own tag, and the base
         * class reports nothing.
         */
        final static int nothing    = 0;
        final static int integer    = 1;
        final static int string     = 2;
        final static int bool       = 3;
        final static int object     = 4;
        final static int longValue  = 5;

        ActionReturn() {
            errorNumber = m_applet.getLastErrorNumber();
            if (errorNumber < 0)
                errorText = m_applet.getLastErrorMsgText();
        }

        ActionReturn(int nErrorCode, String sErrorText) {
            errorNumber = nErrorCode;
            errorText = sErrorText;
        }

        int getErrorNumber() {
            return errorNumber;
        }

        String getErrorText() {
            return errorText;
        }

        public int getType() {
            return nothing;
        }

        String errorText;
        int errorNumber;
    }


    /**
     * Calls a function of the page's script window.
     */
    public class JSInvoker implements Runnable {

        /**
         * Runs through SwingUtilities.invokeLater, so the script function is called on the event
         * thread after the scheduling method has returned. The args array becomes the script
         * function's arguments.
         */
        JSInvoker(String sMethod, String[] arrArgs) {
            method = sMethod;
            args = arrArgs;
        }

        public void run() {
            AppletLogger.log("Invoking " + method);
            // Needed because init schedules applet_init before start has cached the window, so
            // this may be the first place the window is fetched.
            if (mainWindow == null) {
                mainWindow = JSObject.getWindow(SMIMEAppletAPI.this);
            }

            // A JSException from the script function, for example when the page does not define
            // it, is only logged, and the "Invoked" line is still written.
            try {
                mainWindow.call(method, args);
            } catch (JSException ex) {
                AppletLogger.log(ex);
            }

            AppletLogger.log("Invoked " + method);
        }

        String method;
        String[] args;
    }



    /**
     * Stops the applet and notifies the page script.
     */

    public void stop() {
        // The steps run in order: stop the implementation, call applet_stop and applet_destroy in
        // the page, then destroy the implementation. If either script call throws, the catch is
        // reached and m_applet.destroy is not called.
        try {
            m_applet.stop();

            // Fetches the window again instead of relying on the cached one.
            mainWindow = JSObject.getWindow(this);

            mainWindow.call("applet_stop", new String[0]);
            AppletLogger.log("Invoked applet_stop");

            // The page's destroy callback and m_applet.destroy are both driven from here, because
            // the destroy method of this class has an empty body.
            mainWindow.call("applet_destroy", new String[0]);
            AppletLogger.log("Invoked applet_destroy");
            m_applet.destroy();
        } catch (Exception e) {
                AppletLogger.log("Exception occurred while STOPPING applet");
                AppletLogger.log(e);
        } catch (Throwable t) {
            // errors raised while stopping are ignored
        }
    }

    /**
     * Creates and initializes the implementation, reads throw mode from the applet tag, and then
     * tells the page. Every other public method dereferences m_applet, so they all depend on this
     * running first.
     */
    public void init() {

        // Example: "false" or "no" throws before m_applet exists, while an absent parameter or
        // "TRUE" continues.
        String useCardApplet = getParameter(CARD_APPLET);
        if (useCardApplet != null &&
                (!Boolean.valueOf(useCardApplet).booleanValue())) {
            throw new RuntimeException("NON-CARD version is not supported");
        }

        m_applet = new SMIMEAppletCard(this);
        AppletLogger.log("Using card applet");


        m_applet.init();
        // getParameter returns null for an absent tag value, and Boolean.valueOf(null) is false,
        // so throw mode stays off unless the tag says "true". This call also goes through
        // setAppletParameter's logging and error recording.
        setAppletParameter(PARAM_THROW, getParameter(PARAM_THROW));
        // The page's applet_init runs later on the event thread, after init has returned and
        // m_applet is initialized.
        SwingUtilities.invokeLater(new JSInvoker("applet_init",
                new String[0]));

    }

    public void start() {
        try {
                // Clears temporary files left by a previous session before the implementation
                // starts. An IOException is only logged, and start carries on.
                TempFile.eraseTempDirectory();
        } catch (IOException e) {
            AppletLogger.log ("Cannot erase temp dir of last session:\r\n" + e);
        }
        m_applet.start();

       // create one class from each required library so that a missing jar is reported
       String jarFileName = null;
       // jarFileName is set before each construction, so a failure message names the jar whose
       // class could not be loaded. Throwable is caught because a missing class surfaces as an
       // Error, such as NoClassDefFoundError, not as an Exception. The message goes to System.out,
       // not to AppletLogger.
       try{
  	        jarFileName = "mail.jar";
          	Header testMailClass = new Header ("asdfas", "asdf");

          	jarFileName = "bcprov-jdk14-122.jar";
          	MD5Digest testBCJarLoad = new MD5Digest();

          	jarFileName = "activation.jar";
          	MimeType testActJarLoad = new MimeType ();

          	testMailClass = null;
          	testBCJarLoad = null;
          	testActJarLoad = null;
      }catch (Throwable t) {
          System.out.println ("Error loading "+jarFileName);
      }


        // An exception while fetching the window or scheduling applet_start is logged, and start
        // still schedules the version display.
        try {
            AppletLogger.log("Creating JSObject");
            mainWindow = JSObject.getWindow(this);
            AppletLogger.log("Invoking Applet Start");
            SwingUtilities.invokeLater(new JSInvoker("applet_start",
                    new String[0]));
            AppletLogger.log("Invoked Applet Start");
        } catch (Exception e) {
            AppletLogger.log("Exception occurred while STARTING applet");
            AppletLogger.log(e);
        }

        SwingUtilities.invokeLater(new VersionDisplay());
    }

    /**
     * Intentionally empty. Teardown, including the page's applet_destroy callback and
     * m_applet.destroy, happens in stop.
     */
    public void destroy() {
    }

    /**
     * Prints version information to the Java console.
     */

    private static class VersionDisplay implements Runnable {
        /**
         * The second block catches Throwable because the capi Version class may fail to load. In
         * that case a failure line is printed and the first block's output still stands.
         */
        public void run() {
            System.out.println("");
            System.out.println(Version.LOG_MSG);
            System.out.println(
                    "version=" + Version.VERSION + "  build-timestamp=" +
                    Version.BUILD_TIMESTAMP);

            System.out.println("");
            try {
                System.out.println(com.sun.messaging.smime.security.capi.Version.LOG_MSG);
                System.out.println(
                        "version=" + com.sun.messaging.smime.security.capi.Version.VERSION + "  build-timestamp=" +
                        com.sun.messaging.smime.security.capi.Version.BUILD_TIMESTAMP);
            } catch (Throwable t) {
                System.out.println("Failure to find platform dependent support");
            }


            System.out.println("");
        }
    }


    /**
     * Sets a global applet parameter. The throw flag and the URL timeouts
     * are handled here, all other parameters are passed to the applet
     * implementation.
     *
     * @param sParam parameter name
     * @param sValue parameter value
     * @return true if the parameter was set
     */

    public boolean setAppletParameter(String sParam, String sValue) {
        // Logs the name and value exactly as given, before any lowercasing or validation.
        AppletLogger.log("Set Applet param " + sParam + " = " + sValue);
        boolean bOK = false;

        // A null name throws NullPointerException here. Example: "THROW" becomes "throw" and so
        // matches PARAM_THROW.
        sParam = sParam.toLowerCase();

        if (PARAM_THROW.equals(sParam)) {
            // Boolean.valueOf accepts "true" in any case. "yes", "1" and null all give false, and
            // the call still counts as successful.
            m_bThrowException = (Boolean.valueOf(sValue)).booleanValue();
            bOK = true;
        } else if (PARAM_URL_CONNECT_TIMEOUT.equals(sParam) || PARAM_URL_READ_TIMEOUT.equals(sParam)) {
            try {
                // The parse only validates the value; the original string is what gets stored.
                // Example: "15000" sets 15 seconds. "15s" raises NumberFormatException and reports
                // failure. "-1" parses and is accepted.
                Integer.parseInt(sValue);
                if (PARAM_URL_CONNECT_TIMEOUT.equals(sParam)) {
                    System.setProperty("sun.net.client.defaultConnectTimeout",
                            sValue);
                } else {
                    System.setProperty("sun.net.client.defaultReadTimeout",
                            sValue);
                }
                bOK = true;
            } catch (NumberFormatException exp) {
                AppletLogger.log(exp);
                bOK = false;
            }
        } else
            bOK = m_applet.setAppletParameter(sParam, sValue);

        // Only failure writes the error fields; success leaves m_iErrorCode as the previous call
        // set it.
        if (!bOK) {
            m_iErrorCode = -1;
            m_sErrorText = "Failed to set parameter " + sParam +
                    " to " + sValue;
        }

        return bOK;
    }


    /**
     * Prints the applet through print(g) alone, instead of the default printAll traversal.
     */
    public void printAll(Graphics g){
    	print(g);
    }


    /**
     * Follows the common pattern: run the action privileged, copy the result's error number, take
     * the text from m_applet, and throw only in throw mode. The thrown exception carries the text
     * captured in the result, which may differ from the text re-read here.
     */
    public int getAttachmentCount(String strMessageID)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetAttachmentCountAction(strMessageID));
        // An unknown message id returns 0 before m_iErrorCode is written, so m_iErrorCode still
        // holds the previous call's code.
        if (result.getErrorNumber() == AppletConstants.ERR_INVALID_MSGID.m_iCode) // reported as zero attachments
            return 0;

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getAttachmentCount", strMessageID,
                                result);
        }
        // GetAttachmentCountAction always returns an IntActionReturn, so the cast holds even on
        // the error path, where the count m_applet gave is returned.
        return ((IntActionReturn)result).getValue();
    }


    public String getAttachmentList(String strMessageID)
            throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetAttachmentListAction(strMessageID));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getAttachmentList", strMessageID,
                                       result);

        }
        return ((StringActionReturn)result).getValue();
    }

    /**
     * Reads m_applet directly, not m_iErrorCode. The two can differ after this class records an
     * error of its own, as getSignCertificates and setAppletParameter do.
     */
    public int getLastErrorNumber() {
        return m_applet.getLastErrorNumber();
    }

    public String getLastErrorMsgText() {
        return m_applet.getLastErrorMsgText();
    }

    /**
     * Sets the attachment list of a message.
     *
     * @param messageID an id used by the applet to reference the message
     * @param attachments the attachment list
     */

    public void setAttachments(String messageID, String attachments)
            throws SMIMEAppletException {
        // Uses the string form of SetMessageFieldAction. The result carries no value, only the
        // error number left by m_applet.setAttachments.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(messageID, fieldAttachments,
                                          attachments));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setAttachments", messageID, result);
        }
    }


    /**
     * Adds an attachment to a message.
     *
     * @param messageID an id used by the applet to reference the message
     * @param fileName the fileName of the attachment to be attached.
     * @return the value returned by the applet for the new attachment
     */

    public int addAttachmentN(String messageID, String fileName)
        throws SMIMEAppletException {
        // Shares its action with addAttachment below, but returns the int m_applet gives for the
        // new attachment instead of discarding it.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(messageID, fieldAddAttachment,
                                          fileName));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("addAttachment", messageID, result);
        }
        return ((IntActionReturn)result).getValue();
    }

    /**
     * Same privileged call as addAttachmentN; the int from m_applet is dropped.
     */
    public void addAttachment(String strMessageID, String strFilename)
            throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(strMessageID, fieldAddAttachment,
                                          strFilename));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("addAttachment", strMessageID, result);
        }

    }


    /**
     * Passes the message id, attachment hash and target file name through, and reports only the
     * error number the save leaves behind.
     */
    public class SaveAttachmentAction implements PrivilegedAction {
        protected SaveAttachmentAction(String messageID, int fileHashCode,
                                       String fileName) {
            this.messageID = messageID;
            this.fileHashCode = fileHashCode;
            this.fileName = fileName;
        }

        public Object run() {
            m_applet.saveAttachment(messageID, fileHashCode, fileName);
            return new ActionReturn();
        }

        String messageID;
        int fileHashCode;
        String fileName;
    }



    /**
     * Error handling follows the common pattern; the method returns nothing.
     */
    public void saveAttachment(String strMessageID, int fileHashCode,
                               String strFilename) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SaveAttachmentAction(strMessageID, fileHashCode,
                                         strFilename));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("saveAttachment", strMessageID, result);
        }
    }

    /**
     * The cast works because init always creates an SMIMEAppletCard. If m_applet were another
     * SMIMEAppletSpec implementation, run would throw ClassCastException.
     */
    private class SaveAttachmentActionN implements PrivilegedAction {
        protected SaveAttachmentActionN(String messageID, int fileHashCode) {
            this.messageID = messageID;
            this.fileHashCode = fileHashCode;
        }

        public Object run() {
            boolean ret = ((SMIMEAppletCard)m_applet).
                           saveAttachmentByHash(messageID, fileHashCode);

            return new BooleanActionReturn(ret);

        }

        private String messageID;
        private int fileHashCode;
    }


    /**
     * Records no error and builds no exception even though it declares one, so callers must rely
     * on the returned boolean. The cast to BooleanActionReturn holds because the action always
     * returns one.
     */
    public boolean saveAttachment(String messageID, int fileHashCode)
        throws SMIMEAppletException {

        BooleanActionReturn result = (BooleanActionReturn)AccessController.
                                     doPrivileged(new SaveAttachmentActionN(
                messageID, fileHashCode));
        return result.getValue();
    }



    /**
     * Gets the URI of an attachment.
     */
    public class GetAttachmentURIAction implements PrivilegedAction {
        /**
         * Looks up the attachment by message id and hash code and wraps the URI string m_applet
         * returns.
         */
        protected GetAttachmentURIAction(String messageID, int fileHashCode) {
            this.messageID = messageID;
            this.fileHashCode = fileHashCode;
        }

        public Object run() {
            String uri = m_applet.getAttachmentURI(messageID, fileHashCode);

            return new StringActionReturn(uri);
        }

        int fileHashCode;
        String messageID;
        String uri;
    }

    /**
     * On a negative error without throw mode, it still returns whatever URI string m_applet
     * produced.
     */
    public String getAttachmentURI (String messageID, int fileHashCode) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetAttachmentURIAction(messageID, fileHashCode));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("saveAttachment", messageID, result);
        }
        return ((StringActionReturn) result).getValue();
    }


    /**
     * Adds a mime header to a message.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param strHeader the header
     */

    public void addMimeHeader(String strMessageID, String strHeader)
        throws SMIMEAppletException {

        // Adds the header through the string form of SetMessageFieldAction; the call returns
        // nothing.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(strMessageID, fieldMimeHeader,
                                          strHeader));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("addMimeHeader", strMessageID, result);
        }
    }





    /**
     * Asks m_applet for the size of the named attachment and wraps it as a long.
     */
    public class GetAttachmentSize implements PrivilegedAction {
        protected GetAttachmentSize(String strMessageID, String sAttach) {
            messageID = strMessageID;
            attachment = sAttach;

        }

        public Object run() {

            return new LongActionReturn(m_applet.getAttachmentSize(messageID,
                    attachment));
        }

        String messageID;
        String attachment;
    }

    /**
     * Gets the size of a single attachment.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param strAttachment the attachment
     * @return the attachment size
     */

    public long getAttachmentSize(String strMessageID, String strAttachment)
        throws SMIMEAppletException {
        // Stays 0 when the call fails and throw mode is off, so callers cannot tell a failure from
        // an empty attachment without checking the error number.
        long lSize = 0;
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetAttachmentSize(strMessageID, strAttachment));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getAttachmentSize", strMessageID,
                                       result);
        } else
            lSize = ((LongActionReturn)result).getValue();
        return lSize;
    }

    /**
     * Gets the size of a local file.
     *
     * @param fileName
     * @return the file Size
     */

    public long getFileSize(String fileName) throws SMIMEAppletException {
        long lSize = 0;
        // Needed because GetFileSizeAction's result records m_applet's current error number.
        // Without the reset, an error left by an earlier call would make a plain file-size lookup
        // look failed.
        m_applet.resetError();
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetFileSizeAction(fileName));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                // Unlike the other methods, the exception carries only a fixed message, with no
                // method name, message id or error code.
                throw new SMIMEAppletException("Cannot get file size");
            }
        } else
            lSize = ((LongActionReturn)result).getValue();
        return lSize;
    }


    /**
     * Removes by attachment hash code. RemoveAttachmentAction below removes by position index
     * instead.
     */
    private class RemoveAttachmentActionN implements PrivilegedAction {
        protected RemoveAttachmentActionN(String messageID, int fileHashCode) {
            this.messageID = messageID;
            this.fileHashCode = fileHashCode;
        }

        public Object run() {
            m_applet.removeAttachmentN(messageID, fileHashCode);
            return new ActionReturn();
        }

        String messageID;
        int fileHashCode;
    }

    /**
     * Follows the common pattern; the error result names the method "removeAttachment".
     */
    public void removeAttachmentN(String messageID, int fileHashCode)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new RemoveAttachmentActionN(messageID, fileHashCode));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("removeAttachment", messageID, result);
        }
    }

    /**
     * Removes by position index in the message's attachment list.
     */
    public class RemoveAttachmentAction implements PrivilegedAction {
        protected RemoveAttachmentAction(String strMessageID, int idxRemove) {
            messageID = strMessageID;
            index = idxRemove;
        }

        public Object run() {
            m_applet.removeAttachment(messageID, index);
            return new ActionReturn();
        }

        String messageID;
        int index;
    }

    public void removeAttachment(String strMessageID, int idxRemove)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new RemoveAttachmentAction(strMessageID, idxRemove));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("removeAttachment", strMessageID,
                                       result);
        }
    }


    /**
     * MalformedURLException becomes error -1 with "Bad URL" plus the exception message. Other
     * runtime exceptions from m_applet pass out of doPrivileged to the caller.
     */
    public class SetMessageDataAction implements PrivilegedAction {
        protected SetMessageDataAction(String sURL) {
            url = sURL;
        }

        public Object run() {
            ActionReturn result = null;
            try {
                result = new StringActionReturn(m_applet.setMessageData(url));
            } catch (MalformedURLException exp) {
                result = new ActionReturn(-1, "Bad URL " + exp.getMessage());
            }
            return result;
        }

        String url;
    }


    /**
     * Loads the message data from the given URL.
     *
     * @param msgUrl the message URL
     * @return String the key of the message
     * @throws SMIMEAppletException SMIMEAppletException
     **/

    public String setMessageData(String msgUrl)
            throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageDataAction(msgUrl));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setMessageData", msgUrl, result);
        }
        // Needed because the bad-URL path returns a plain ActionReturn, and casting it would fail.
        // That case returns null.
        return (result instanceof StringActionReturn) ? ((StringActionReturn)result).getValue() : null;


    }

    /**
     * Sets the message ID of the forwarded message.
     */
    public void setForwardMessageID(String strMessageID, String strFwdMsgID)
            throws SMIMEAppletException {
        // Called directly, not through doPrivileged. The error number is read from m_applet right
        // after the call, which is the same information the ActionReturn snapshot would hold.
        m_applet.setForwardMessageID(strMessageID, strFwdMsgID);
        m_iErrorCode = m_applet.getLastErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setForwardMessageID", strMessageID);
            }
        }
    }


    /**
     * Sets a message body.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param strMessage  the URL-encoded (UTF-8) message text.
     */

    public void setMessage(String strMessageID, String strMessage)
            throws SMIMEAppletException {

        String sample = "\u0437\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0448\u0449\u0444\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e.";
        String decodedMessage;

        // URLDecoder turns '+' into a space and %XX sequences into UTF-8 bytes, so "a+b%21"
        // becomes "a b!". A malformed escape such as "%G1" raises IllegalArgumentException, which
        // is not caught here. The raw-text fallback applies only if UTF-8 were reported as
        // unsupported.
        try {
            decodedMessage = URLDecoder.decode(strMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            decodedMessage = strMessage;
        }

        this.setMessageBodyText(strMessageID, decodedMessage);
    }

    /**
     * Sets a message content-type.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param contentType  content type
     *
     */

    public void setContentType(String strMessageID, String contentType)
            throws SMIMEAppletException {

        // Equivalent to setMessageBodyTextType, including its error handling.
        setMessageBodyTextType(strMessageID, contentType);
    }



    /**
     * Set certificate verification options to be attempted on the message.
     * See also the VERIFY_* constants.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param iOption the verification option (one of VERIFY_* constants)
     * @param bSet whether the option is set
     */

    public void setVerificationOptions(String strMessageID, int iOption,
                                       boolean bSet) throws SMIMEAppletException {

        // The only caller of the int-and-flag constructor. bSet chooses whether iOption is set or
        // cleared for this message.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(strMessageID,
                                          fieldVerificationOptions, iOption,
                                          bSet));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setVerificationOptions", strMessageID,
                                       result);
        }



    }


    /**
     * Sets the digest algorithm used for signing.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param strAlg SMIMEAppletAPI.DIGEST_SHA1 or SMIMEAppletAPI.DIGEST_MD5
     * @return boolean true if success, false otherwise
     *
     * @throws SMIMEAppletException
     */

    public boolean setDigestAlg(String strMessageID, String strAlg)
        throws SMIMEAppletException {

        boolean bOK = false;
        // Returns false both when m_applet rejects the algorithm and when the call fails without
        // throw mode.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(strMessageID, fieldDigestAlg,
                                          strAlg));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setAttachments", strMessageID, result);
        } else
            bOK = ((BooleanActionReturn)result).getValue();
        return bOK;
    }


    /**
     * run passes only the message id, address and type to m_applet.
     */
    public class AddRecipientAction implements PrivilegedAction {
        protected AddRecipientAction(String strMessageID, String email,
                                     int type) {
            messageID = strMessageID;
            this.email = email;
            this.type = type;
        }

        protected AddRecipientAction(String strMessageID, String email,
                                     int type, boolean bList) {
            this(strMessageID, email, type);
            sendAsList = bList;
        }

        public Object run() {
            return new BooleanActionReturn(m_applet.addRecipient(messageID,
                    email, type));
        }

        String messageID;
        String email;
        int type;
        boolean sendAsList = false;
    }


    /**
     * Adds a single recipient of the given type (see RCPT_TYPE_* constants).
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param email  the recipient address
     * @param type the recipient type
     */

    public boolean addRecipient(String strMessageID, String email, int type)
            throws SMIMEAppletException {
        // The boolean answer is returned even on the error path when throw mode is off.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new AddRecipientAction(strMessageID, email, type));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("addRecipient", strMessageID, result);
        }
        return ((BooleanActionReturn)result).getValue();
    }


    /**
     * Adds a list of recipients of a single type (see RCPT_TYPE_* constants).
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param list the recipient addresses
     * @param type the recipient type
     * @return the string returned by the applet for the list
     */

    public String addRecipientList(String strMessageID, String list, int type)
            throws
            SMIMEAppletException {
        // Returns the string m_applet produces for the list, even on the error path when throw
        // mode is off.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new AddRecipientListAction(strMessageID, list, type));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("addRecipientList", strMessageID,
                                       result);
        }

        return ((StringActionReturn)result).getValue();
    }


    /**
     * Selects the signing certificate.
     *
     * @param idCert id of the certificate
     * @param sProvider the certificate provider
     * @return true if certificate was set successfully.
     */

    public boolean setSignCertificate(String idCert, String sProvider)
        throws SMIMEAppletException {
        // The exception carries an empty message id because this selection is not tied to a
        // message.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                        new SelectCertAction(idCert, sProvider));
        boolean bOK = false;
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setSignCertificate", "", result);
        }
        else {
        	bOK = ((BooleanActionReturn) result).getValue();
    	}
        // Logged on every return path, after any error has been recorded.
        AppletLogger.log("returning from setSignCert:API");

        return bOK;
    }

    /**
     * The no-argument SelectCertAction takes the provider-query branch. On an error without throw
     * mode, "" is returned.
     */
    public String getCertificateProvider() throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(new SelectCertAction());
        String sResult = "";

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildResultError("getCertProvider", "", result);
            }
        } else
            sResult = ((StringActionReturn)result).getValue();
        return sResult;

    }


    /**
     * Joins the certificates m_applet returns into one ';'-separated string.
     */
    public String getSignCertificates(String sEmail)
        throws SMIMEAppletException {

        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetUserCertsAction(sEmail));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("isSignatureVerified", "", result);
        }

        StringBuffer sb = new StringBuffer();
        // Assumes the action always returns an ObjectActionReturn holding an X509CertWrapper array
        // or null, which GetUserCertsAction guarantees. Each wrapper appends itself to sb, and ';'
        // goes between entries, never after the last: three certificates give "A;B;C".
        X509CertWrapper[] certs = (X509CertWrapper[])((ObjectActionReturn)result).getValue();
        if (certs != null) {
            for (int i = 0; i < certs.length; i++) {
                certs[i].toString(sb);
                if (i != (certs.length - 1))
                    sb.append(";");

            }
        } else {
            // A null array is recorded only in this class's fields, as -1 with "No certs", and
            // returns "". It never throws, even in throw mode, and m_applet's error state is left
            // unchanged.
            m_iErrorCode = -1;
            m_sErrorText = "No certs";
        }
        return sb.toString();


    }

    /**
     * Returns false when the configuration is rejected or the call fails without throw mode.
     */
    public boolean setTokenConfiguration(String sConfig)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetTokenCfgAction(sConfig));
        boolean bOK = false;
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("setTokenConfiguration", "", result);
        } else
            bOK = ((BooleanActionReturn)result).getValue();
        return bOK;
    }

    /**
     * Returns the list of invalid recipients of a message.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @return the invalid recipients
     */


    public String getInvalidRecipientList(String strMessageID)
            throws SMIMEAppletException {
        // Reads the list through the shared fieldInvalidRecipients selector, which in the setter
        // removes recipients instead.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldInvalidRecipients));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getInvalidRecipientList", strMessageID,
                                       result);
        }

        return ((StringActionReturn)result).getValue();
    }


    /**
     * Returns the errors for the invalid recipients of a message.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @return the invalid recipient errors
     */


    public String getInvalidRecipientListErrors(String strMessageID)
            throws SMIMEAppletException {
        // Same pattern as getInvalidRecipientList with its own selector.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID,
                                          fieldInvalidRecipientErrors));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getInvalidRecipientListErrors",
                                       strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();
    }

    /**
     * Returns the errors for the MIME parts of a message that could not be
     * handled.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @return the unhandled MIME part errors
     */

    public String getUnhandledMimePartsListErrors(String strMessageID)
            throws SMIMEAppletException {
        // Same pattern, reading errors for MIME parts m_applet could not handle.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID,
                                          fieldUnhandledMimeErrors));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getUnhandledMimePartsListErrors",
                                       strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();
    }


    /**
     * Removes a list of recipients from a message.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param strRecipList the recipients to remove
     * @return the string value of the action result
     */

    public String removeRecipientList(String strMessageID, String strRecipList)
            throws SMIMEAppletException {
        // Always returns null apart from a thrown exception, because the action wraps a null
        // string.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SetMessageFieldAction(strMessageID, fieldInvalidRecipients,
                                          strRecipList));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("removeRecipientList", strMessageID,
                                       result);
        }

        return ((StringActionReturn)result).getValue();
    }

    /**
     * Releases a message held by the applet.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @return the value returned by the applet
     */
    public boolean releaseMessage(String strMessageID)
        throws SMIMEAppletException {
        // The message id is passed through unchanged; m_applet's boolean answer is returned.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new ReleaseMsgAction(strMessageID));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildResultError("releaseMessage", strMessageID, result);
            }
        }
        return ((BooleanActionReturn)result).getValue();
    }


    /**
     * For methods that call m_applet directly: the number and text are read from m_applet at the
     * time the exception is built.
     */
    private SMIMEAppletException buildApiError(String sMethod, String sMsgId) {
        return buildError(sMethod, sMsgId, m_applet.getLastErrorNumber(),
                          m_applet.getLastErrorMsgText());
    }

    /**
     * For privileged calls: uses the number and text captured inside the ActionReturn when it was
     * constructed.
     */
    private SMIMEAppletException buildResultError(String sMethod, String sMsgId,
                                ActionReturn result) {
        return buildError(sMethod, sMsgId, result.getErrorNumber(),
                          result.getErrorText());
    }

    /**
     * Example: buildError("send", "42", -3, "x") gives "Error in : send, Msg ID = 42", then
     * tab-indented lines "Error num : -3" and "Error String : x". The text, number and method name
     * are also kept separately on the exception.
     */
    private SMIMEAppletException buildError(String sMethod, String sMsgId,
                                            int nErrorNum, String sErrorText) {
        StringBuffer sb = new StringBuffer();
        sb.append("Error in : ");
        sb.append(sMethod);
        sb.append(", Msg ID = ");
        sb.append(sMsgId);
        sb.append("\n\tError num : ");
        sb.append(nErrorNum);
        sb.append("\n\tError String : ");
        sb.append(sErrorText);

        return new SMIMEAppletException(sb.toString(), sErrorText, nErrorNum,
                                        sMethod);
    }


    /**
     * Walks up the container chain from the applet and returns the nearest Frame, or null when no
     * ancestor is a Frame.
     */
    private Frame findParentFrame() {
        for (Container c = SMIMEAppletAPI.this; c != null;
             c = c.getParent()) {
            if (c instanceof Frame) {
                return (Frame)c;
            }
        }

        return null;
    }


    /**
     * Same pattern with the fieldSigned selector; the boolean is returned even on the error path.
     */
    public boolean isMessageSigned(String strMessageID) throws
            SMIMEAppletException {
        ActionReturn result =
                (ActionReturn)AccessController.doPrivileged(new
                GetMessageFieldAction(strMessageID, fieldSigned));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildResultError("isMessageSigned", strMessageID,
                                       result);
            }
        }
        return ((BooleanActionReturn)result).getValue();
    }

    /**
     * Calls m_applet directly, not through doPrivileged, and builds any exception from m_applet's
     * current error state.
     */
    public Enumeration getAttachments (String strMessageID)
            throws SMIMEAppletException {

        Enumeration attachments = m_applet.getAttachments (strMessageID);
        m_iErrorCode = m_applet.getLastErrorNumber ();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText ();
            if (m_bThrowException)
                throw buildApiError ("getAttachments", strMessageID);
        }
        return attachments;

    }

    /**
     * Sends only if setting the type left an error number of exactly 0. A positive code also skips
     * the send.
     */
    public int send(String strMessageID, int iMsgType)
            throws SMIMEAppletException {
        int iResult = 0;
        setMessageType(strMessageID, iMsgType);

        if (getLastErrorNumber() == 0) {
            iResult = send(strMessageID);
        }
        // Plain MIME messages have nothing to verify, so TOBE_VERIFIED (0) is reported as SUCCESS
        // (1). For example, a 0 result stays 0 for MSG_TYPE_SIGNONLY but becomes 1 for
        // MSG_TYPE_MIMEONLY.
        if (iResult == TOBE_VERIFIED && iMsgType == SMIMEAppletAPI.MSG_TYPE_MIMEONLY) {
            iResult = SUCCESS;
        }

        return iResult;
    }

    /**
     * Returns -1 when setting the type leaves a nonzero error number, so no draft is attempted.
     */
    public int saveDraft(String strMessageID, int iMsgType)
            throws SMIMEAppletException {
        int iResult = -1;

        setMessageType(strMessageID, iMsgType);

        if (getLastErrorNumber() == 0) {
            iResult = saveDraft(strMessageID);
        }
        return iResult;
    }

    /**
     * SendAction with the draft flag set calls m_applet.saveDraft. SendAction always returns an
     * IntActionReturn, so the -1 default is replaced by m_applet's value.
     */
    public int saveDraft(String strMessageID) throws SMIMEAppletException {
        int iResult = -1;
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SendAction(strMessageID, true));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildResultError("saveDraft", strMessageID, result);
            }
        }

        if (result instanceof IntActionReturn) {
            iResult = ((IntActionReturn)result).getValue();
        }

        return iResult;
    }


    /**
     * Reads the subject with the fieldSubject selector under the common error pattern.
     */
    public String getSubject(String strMessageID)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldSubject));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getSubject", strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();
    }


    /**
     * Called directly, not through doPrivileged, like the other setters that use buildApiError.
     */
    public void setSubject(String strMessageID, String strSubject)
        throws SMIMEAppletException {

        m_applet.setSubject(strMessageID, strSubject);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setSubject", strMessageID);
            }
        }
    }

    /**
     * Reads the To field with the fieldTo selector under the common error pattern.
     */
    public String getTo (String strMessageID) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldTo));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getTo", strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();
    }

    public String getFrom (String strMessageID) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldFrom));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getFrom", strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();

    }

    public void setFrom(String strMessageID, String strFrom)
        throws SMIMEAppletException {

        m_applet.setFrom(strMessageID, strFrom);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setFrom", strMessageID);
            }
        }
    }


    public String getCc (String strMessageID) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldCc));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getCc", strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();

    }

    /**
     * Returns the int m_applet.send gives; send(id, type) may then remap that value.
     */
    public int send(String strMessageID) throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new SendAction(strMessageID, false));

        int iResult = 0;

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildResultError("send", strMessageID, result);
            }
        }

        if (result instanceof IntActionReturn) {
            iResult = ((IntActionReturn)result).getValue();
        }

        return iResult;
    }


    /**
     * The draft flag decides whether run calls m_applet.saveDraft or m_applet.send.
     */
    public class SendAction implements PrivilegedAction {
        protected SendAction(String strMessageID, boolean bDraft) {
            messageID = strMessageID;
            draft = bDraft;
        }

        public Object run() {
            ActionReturn result = null;

            if (draft) {
                result = new IntActionReturn(m_applet.saveDraft(messageID));
            } else {
                result = new IntActionReturn(m_applet.send(messageID));
            }

            return result;
        }

        String messageID;
        boolean draft;
    }

    /**
     * Called directly. send and saveDraft both call it first and then check m_applet's error
     * number before going on.
     */
    public void setMessageType(String strMessageID, int iMessageType)
        throws SMIMEAppletException {

        m_applet.setMessageType(strMessageID, iMessageType);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setMessageType", strMessageID);
            }
        }
    }

    /**
     * Returns m_applet's signature check for the message; see isCertificateVerified for the
     * detailed result code.
     */
    public boolean isSignatureVerified(String strMessageID)
        throws SMIMEAppletException {

        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldSignatureVerified));

        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("isSignatureVerified", strMessageID,
                                       result);
        }

        return ((BooleanActionReturn)result).getValue();
    }

    public boolean isMessageEncrypted (String strMessageID)
            throws SMIMEAppletException {
            ActionReturn result = (ActionReturn)AccessController.doPrivileged(
            new GetMessageFieldAction (strMessageID, fieldEncrypted));
            m_iErrorCode = result.getErrorNumber ();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText ();
            if (m_bThrowException)
                throw buildResultError ("isMessageEncrypted", strMessageID, result);
        }
        return ((BooleanActionReturn)result). getValue ();

    }


    public void setMessageBodyText(String strMessageID, String strMessage)
            throws SMIMEAppletException {
        m_applet.setMessageBodyText(strMessageID, strMessage);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setMessageBodyText", strMessageID);
            }
        }
    }


    /**
     * All values, including the float time-zone offset, are passed through unchanged.
     */
    public void setWMAPParameters(
        String strMessageID,
        float tzoffset,
        String copy,
        String receipt,
        String priority)
            throws SMIMEAppletException {

        m_applet.setWMAPParameters(strMessageID, tzoffset, copy, receipt, priority);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("setWMAPParameters", strMessageID);
            }
        }
    }


    public void addWMAPParameter(
        String strMessageID,
        String sParam,
        String sValue) throws SMIMEAppletException {

        // Called directly. The exception names the method "addWMAPParameters".
        m_applet.addWMAPParameter (strMessageID, sParam, sValue);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("addWMAPParameters", strMessageID);
            }
        }

    }


    /**
     * Reads the body text with the fieldBody selector.
     */
    public String getMessageBody (String strMessageID)
        throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldBody));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("getMessageBody", strMessageID, result);
        }

        return ((StringActionReturn)result).getValue();
    }

    public String getMessageBodyTextType (String strMessageID)
            throws SMIMEAppletException {
        // Unlike the other methods, any negative error throws regardless of throw mode. The
        // exception is built directly, with the message id as its first argument.
        String textType = m_applet.getMessageBodyTextType (strMessageID);
        m_iErrorCode = m_applet.getLastErrorNumber ();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText ();
            throw new SMIMEAppletException (strMessageID,
                                            m_sErrorText, m_iErrorCode, "getMessageBodyTextType");
        }
        return textType;
    }



    /**
     * Sets a message content-type.
     *
     * @param strMessageID an id used by the applet to reference the message
     * @param contentType  content type
     *
     */
    public void setMessageBodyTextType (String strMessageID, String contentType)
            throws SMIMEAppletException {
           // Called directly with the same pattern as setMessageBodyText; setContentType routes
           // here.
           m_applet.setMessageBodyTextType (strMessageID, contentType);
           m_iErrorCode = m_applet.getLastErrorNumber ();
           if (m_iErrorCode < 0) {
               m_sErrorText = m_applet.getLastErrorMsgText ();
               if (m_bThrowException)
                   throw buildApiError ("setMessageBodyTextType", strMessageID);
           }

    }

    public void setMessageBodyCharset (String strMessageID, String charset)
            throws SMIMEAppletException {
           // Passes the charset name unchanged; error handling matches the other direct setters.
           m_applet.setMessageBodyCharset (strMessageID, charset);
           m_iErrorCode = m_applet.getLastErrorNumber ();
           if (m_iErrorCode < 0) {
           m_sErrorText = m_applet.getLastErrorMsgText ();
           if (m_bThrowException)
                throw buildApiError ("setMessageBodyCharset", strMessageID);
        }

     }


    /**
     * Maps each result code to its constant's name. Example: 14 gives "RECIPIENT_CERT_REVOKED",
     * and any value not listed, such as 25 or -1, gives "unknown".
     */
    public static String toCertVerifyString(int iCertVerify) {
        String sRtn = "unknown";

        switch (iCertVerify) {
        case TOBE_VERIFIED:
            sRtn = "TOBE_VERIFIED";
            break;

        case SUCCESS:
            sRtn = "SUCCESS";
            break;

        case NO_CERTS:
            sRtn = "NO_CERTS";
            break;

        case SIGNING_CERT_VERIFY_FAILED:
            sRtn = "SIGNING_CERT_VERIFY_FAILED";
            break;

        case SIGNING_CERT_VERIFY_ERROR:
            sRtn = "SIGNING_CERT_VERIFY_ERROR";
            break;


        case SIGNING_CERT_REVOKED:
            sRtn = "SIGNING_CERT_REVOKED";
            break;

        case SIGNING_CERT_CRL_ERROR:
            sRtn = "SIGNING_CERT_CRL_ERROR";
            break;

        case SIGNING_CERT_CRL_UNKNOWN:
            sRtn = "SIGNING_CERT_CRL_UNKNOWN";
            break;

        case SIGNING_CERT_NOTFOUND:
            sRtn = "SIGNING_CERT_NOTFOUND";
            break;


        case SIGNING_CERT_MISMATCH:
            sRtn = "SIGNING_CERT_MISMATCH";
            break;

        case SIGNING_CERT_TOOMANY:
            sRtn = "SIGNING_CERT_TOOMANY";
            break;

        case RECIPIENT_CERT_VERIFY_FAILED:
            sRtn = "RECIPIENT_CERT_VERIFY_FAILED";
            break;

        case RECIPIENT_CERT_NOTFOUND:
            sRtn = "RECIPIENT_CERT_NOTFOUND";
            break;

        case RECIPIENT_CERT_VERIFY_ERROR:
            sRtn = "RECIPIENT_CERT_VERIFY_ERROR";
            break;

        case RECIPIENT_CERT_REVOKED:
            sRtn = "RECIPIENT_CERT_REVOKED";
            break;

        case RECIPIENT_CERT_CRL_ERROR:
            sRtn = "RECIPIENT_CERT_CRL_ERROR";
            break;

        case RECIPIENT_CERT_CRL_UNKNOWN:
            sRtn = "RECIPIENT_CERT_CRL_UNKNOWN";
            break;

        case RECIPIENT_CERT_TOOMANY:
            sRtn = "RECIPIENT_CERT_TOOMANY";
            break;

        case DECRYPTION_CERT_VERIFY_FAILED:
            sRtn = "DECRYPTION_CERT_VERIFY_FAILED";
            break;

        case DECRYPTION_CERT_VERIFY_ERROR:
            sRtn = "DECRYPTION_CERT_VERIFY_ERROR";
            break;

        case DECRYPTION_CERT_REVOKED:
            sRtn = "DECRYPTION_CERT_REVOKED";
            break;

        case DECRYPTION_CERT_CRL_ERROR:
            sRtn = "DECRYPTION_CERT_CRL_ERROR";
            break;

        case DECRPYTION_CERT_CRL_UNKNOWN:
            sRtn = "DECRPYTION_CERT_CRL_UNKNOWN";
            break;

        case DECRYPTION_CERT_NOTFOUND:
            sRtn = "DECRYPTION_CERT_NOTFOUND";
            break;

        case FAILED:
            sRtn = "FAILED";
            break;
        }

        return sRtn;
    }



    /**
     * Shows a modal PIN dialog owned by the applet's enclosing frame and blocks the calling thread
     * until it closes. It returns null when the user cancels or a JSException escapes the dialog,
     * and the dialog is disposed in every case.
     */
    public String getLogin(
        String providerId,
        String prompt) {
        String sPassWord = null;

        PINDialog pinDialog = new PINDialog(this.findParentFrame(), providerId);

        try
        {
            sPassWord = pinDialog.getPIN();
        }

        catch(JSException ex)
        {
           AppletLogger.log(ex);
        }

        pinDialog.dispose();
        AppletLogger.log("Invoked PINDialog");
        return sPassWord;
    }




    /*
     * Passes a UI parameter name/value pair on to be set.
     *    @param  paramName  parameter name
     *    @param  paramValue parameter value
     *    @return 0 if successful, -1 otherwise
     */

    public int setUIParam ( String paramName, String paramValue) {
        // Stores the pair through MailMessage's static setParameter, so it affects every use of
        // that class in the JVM. Any Exception is logged and reported as -1.
        try
        {
            MailMessage.setParameter(paramName, paramValue);
            AppletLogger.log("SET " + paramName + " : " + paramValue);
            return 0;
        }
        catch(Exception e){
          AppletLogger.log("Unable to set param '" + paramName +
                                        "' to value = '" + paramValue +
                                        "' due to...\nException:" + e);
              return -1;
          }
    }

    public void reportTokenStatus(boolean tokenAvailable, String message) {
        // The boolean is sent as the string "true" or "false". Both report methods call the page
        // later on the event thread, not synchronously.
        SwingUtilities.invokeLater(new JSInvoker("applet_reportTokenStatus",
                new String[]{Boolean.toString(tokenAvailable), message}));
    }

    public void reportProviderError(String providerId, String message) {
        SwingUtilities.invokeLater(new JSInvoker("applet_reportProviderError",
                new String[]{providerId, message}));
    }

    /**
     * Delegates to m_applet with no error bookkeeping.
     */
    public boolean validateAppletParameters() {
        return m_applet.validateAppletParams();
    }

    public String initMessage() throws SMIMEAppletException {
        // Passes a null message id because this call is not tied to an existing message; the
        // string from m_applet.initMessage is returned.
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(null, fieldInitMessage));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("initMessage", "", result);
        }
        return ((StringActionReturn)result).getValue();
    }

    /**
     * Returns an int from the shared result-code space, such as SUCCESS or SIGNING_CERT_REVOKED,
     * which toCertVerifyString can name.
     */
    public int isCertificateVerified(String strMessageID)
            throws SMIMEAppletException {
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetMessageFieldAction(strMessageID, fieldCertVerified));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw buildResultError("isCertificateVerified", strMessageID,
                                       result);
        }
        return ((IntActionReturn)result).getValue();
    }

    /**
     * Casts to SMIMEAppletCard for the same reason as SaveAttachmentActionN, and returns the hash
     * of the attachment at the given index.
     */
    private class GetAttachmentHashCodeAction implements PrivilegedAction {
        protected GetAttachmentHashCodeAction(String messageID, int index) {
            this.messageID = messageID;
            this.index = index;
        }

        public Object run() {
            int hashCode = ((SMIMEAppletCard)m_applet).getAttachmentHashCode(messageID, index);
            return new IntActionReturn(hashCode);
        }

        private String messageID;
        private int index;
    }

    public int getAttachmentHashCode(String messageID, int index)
            throws SMIMEAppletException {
        // Returns 0 when the lookup fails without throw mode. The exception in throw mode has a
        // fixed message without an error code.
        int hashCode = 0;
        ActionReturn result = (ActionReturn)AccessController.doPrivileged(
                new GetAttachmentHashCodeAction(messageID, index));
        m_iErrorCode = result.getErrorNumber();
        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw new SMIMEAppletException("Cannot get attachment hashcode");
            }
        } else
            hashCode = ((IntActionReturn)result).getValue();
        return hashCode;
    }

    public void removeAllRecipients(String strMessageID)
            throws SMIMEAppletException {
        // Called directly, not through doPrivileged, under the direct-call error pattern.
        m_applet.removeAllRecipients(strMessageID);
        m_iErrorCode = m_applet.getLastErrorNumber();

        if (m_iErrorCode < 0) {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException) {
                throw buildApiError("removeAllRecipients", strMessageID);
            }
        }
    }

    /**
     * Delegates to m_applet with no error bookkeeping.
     */
    public int getLastUID() {
        return m_applet.getLastUID();
    }


    /**
     * Modal dialog asking for the PIN of a token provider.
     */
    public static class PINDialog extends Dialog {
        /**
         * These static texts are shared by every dialog and read when initComponents builds the
         * label and buttons, so assign them before constructing a dialog. The instance setters
         * change the texts of one dialog only.
         */
        static String promptText;
        static String okText;
        Button cancelButton;
        TextField pinField;
        static String cancelText;
        /**
         * Starts false, so a dialog closed only by Enter reports the typed PIN.
         */
        boolean cancelled;
        Button okButton;
        Label promptLabel;

        /**
         * Passing true makes the dialog modal, which is what lets getPIN block until the dialog is
         * disposed.
         */
        public PINDialog(Frame owner, String providerId) {
            super(owner, "Enter PIN for: " + providerId, true);
            initComponents();
        }

        public void setLabelText(String text) {
            promptLabel.setText(text);
        }

        /**
         * Shows the dialog and blocks until it is closed.
         *
         * @return the entered PIN, or null if the dialog was cancelled
         */
        public String getPIN() {
            // setVisible(true) on a modal dialog returns only after dispose, so cancelled and the
            // field text are final when read.
            showCentered();
            return cancelled ? null : pinField.getText();
        }

        private void showCentered() {
            // The owner must be a showing Frame: getLocationOnScreen throws
            // IllegalComponentStateException for a component that is not on screen.
            Frame parent = (Frame) getParent();
            parent.requestFocus();
            Dimension dim = parent.getSize();
            Point loc = parent.getLocationOnScreen();
            Dimension size = getSize();
            loc.x += (dim.width - size.width) / 2;
            loc.y += (dim.height - size.height) / 2;
            if (loc.x < 0) {
                loc.x = 0;
            }
            if (loc.y < 0) {
                loc.y = 0;
            }
            Dimension screen = getToolkit().getScreenSize();
            // Example: a 2000-pixel-wide dialog on a 1280-pixel screen is cut to 1280 wide and
            // ends up at x 0.
            if (size.width > screen.width) {
                size.width = screen.width;
            }
            if (size.height > screen.height) {
                size.height = screen.height;
            }
            // the dialog is finally placed in the middle of the screen
            loc.x = (screen.width - size.width) / 2;
            // Example: a 400x150 dialog on a 1280x1024 screen lands at (440, 437).
            loc.y = (screen.height - size.height) / 2;
            setBounds(loc.x, loc.y, size.width, size.height);
            setVisible(true);
        }

        public boolean operationCancelled() {
            return cancelled;
        }

        public void setOKText(String text) {
            okButton.setLabel(text);
        }

        public void setCancelText(String text) {
            cancelButton.setLabel(text);
        }

        /**
         * Lays out a fixed 400x150 dialog in three grid rows: prompt, PIN field, and buttons.
         * Typed characters are echoed as '*'.
         */
        private void initComponents() {
            GridBagLayout gbLayout = new GridBagLayout();
            GridBagConstraints gbConstraints = new GridBagConstraints();
            setLayout(gbLayout);
            setSize(400, 150);
            setResizable(false);
            promptLabel = new Label(promptText);
            gbConstraints.anchor = GridBagConstraints.LINE_START;
            gbConstraints.gridy = 0;
            gbLayout.setConstraints(promptLabel, gbConstraints);
            add(promptLabel);
            pinField = new TextField(15);
            pinField.setEchoChar('*');
            // The constraints object is reused, so weightx, fill and gridwidth set here also apply
            // to the button row. GridBagLayout.setConstraints stores a copy, so the earlier label
            // keeps its own settings.
            gbConstraints.weightx = 1.0;
            gbConstraints.fill = GridBagConstraints.HORIZONTAL;
            gbConstraints.gridwidth = 2;
            gbConstraints.gridy = 1;
            gbLayout.setConstraints(pinField, gbConstraints);
            add(pinField);
            Panel buttons = new Panel();
            gbConstraints.gridy = 2;
            // Adds 20 pixels above the button row to separate it from the PIN field.
            gbConstraints.insets.top = 20;
            gbConstraints.gridwidth = 2;
            gbLayout.setConstraints(buttons, gbConstraints);
            add(buttons);
            okButton = new Button(okText);
            buttons.add(okButton);
            buttons.add(new Label("  "));
            cancelButton = new Button(cancelText);
            buttons.add(cancelButton);
            ActionListener listener = createActionListener();
            okButton.addActionListener(listener);
            cancelButton.addActionListener(listener);
            addWindowListener(createWindowListener());
            addFocusListener(createFocusListener());
            pinField.addKeyListener(createKeyListener());
        }

        /**
         * One listener serves both buttons. cancelled is reset on every click and set again only
         * for the cancel button, so a later OK click overrides an earlier cancel state.
         */
        private ActionListener createActionListener() {
            return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelled = false;
                    if (e.getSource() == cancelButton) {
                        cancelled = true;
                        dispose();
                    } else if (e.getSource() == okButton) {
                        dispose();
                    }
                }
            };
        }

        /**
         * Closing the window through its frame counts as a cancel, so getPIN returns null.
         */
        private WindowAdapter createWindowListener() {
            return new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancelled = true;
                    dispose();
                }
            };
        }

        /**
         * Enter closes the dialog without touching cancelled, so the typed PIN is returned.
         */
        private KeyAdapter createKeyListener() {
            return new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Enter accepts the PIN
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        dispose();
                    }
                }
            };
        }

        /**
         * Brings the dialog back in front whenever it loses focus, keeping the PIN prompt above
         * other windows.
         */
        private FocusAdapter createFocusListener() {
            return new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    toFront();
                }
            };
        }
    }

    /**
     * Assigned only in init, always to an SMIMEAppletCard. Several actions cast it to that class,
     * so other SMIMEAppletSpec implementations would break them.
     */
    SMIMEAppletSpec m_applet;

    // keys of the localized file chooser and attachment UI texts

    public final static String LOOK_IN_LABEL_TEXT = "FileChooser.lookInLabelText";
    public final static String FILENAME_LABEL_TEXT   = "FileChooser.fileNameLabelText";
    public final static String FILE_TYPE_LABEL_TEXT   = "FileChooser.filesOfTypeLabelText";
    public final static String UP_FOLDER_TOOLTIP   = "FileChooser.upFolderToolTipText";
    public final static String HOME_FOLDER_TOOLTIP   = "FileChooser.homeFolderToolTipText";
    public final static String NEW_FOLDER_TOOLTIP   = "FileChooser.newFolderToolTipText";
    public final static String LIST_VIEW_BUTTON_TOOLTIP   =  "FileChooser.listViewButtonToolTipText";
    public final static String DETAILS_VIEW_BUTTON_TOOLTIP   =
            "FileChooser.detailsViewButtonToolTipText";

    public final static  String CANCEL_BUTTON_TEXT   = "FileChooser.cancelButtonText";
    public final static  String CANCEL_BUTTON_TOOLTIP   =
               "FileChooser.cancelButtonToolTipText";
    public final static  String OPEN_BUTTON_TEXT   = "FileChooser.openButtonText";
    public final static  String OPEN_BUTTON_TOOLTIP   =
               "FileChooser.openButtonToolTipText";
    public final static  String SAVE_BUTTON_TEXT   = "FileChooser.saveButtonText";
    public final static  String OK_OPTION   = "Ok.option";
    public final static  String SAVE_BUTTON_TOOLTIP   =
               "FileChooser.saveButtonToolTipText";
    public final static  String HELP_BUTTON_TOOLTIP   = "FileChooser.helpButtonToolTipText";
    public static final  String UPDATE_BUTTON_TOOLTIP   = "FileChooser.updateButtonToolTipText";
    public static final  String UPDATE_BUTTON_TEXT   = "FileChooser.updateButtonText";
    public static final  String HELP_BUTTON_TEXT   = "FileChooser.helpButtonText";
   /**
    * Unlike the FileChooser.* entries above, these keys carry no prefix. Their string values are
    * the lookup keys, so renaming a value breaks any text table that uses it.
    */
   public final static String SAVE_ATTACH_MESSAGE  = "Save.attach.message";
   public final static String OVERWRITE_WARNING_TITLE  = "Overwrite.warning.title";
   public final static String WARN_DUP_FILE_OVERWRITE  = "Warn.dup.file.overwrite";
   public final static String FILE_CHOOSER_ERROR  = "File.chooser.error";
   public final static String FILE_CHOOSER_HEADING  = "File.chooser.heading";
   public final static String OVERWRITE_PERMISSION_DENIED  = "Overwrite.permission.denied";
   public final static String FILE_HASHCODE_NONEXISTENT  = "File.hashcode.nonexistent";
   public final static String ATTACHMENT_FAILURE = "Attachment.failure";
   /**
    * A separate name from PARAM_SSL_ROOTCA_CERTS. Like other names not handled here, it is
    * forwarded to m_applet by setAppletParameter.
    */
   public final static String PARAM_TRUSTED_ROOTCA_CERTS =
           "applet.trust.chain.rootca";
}
