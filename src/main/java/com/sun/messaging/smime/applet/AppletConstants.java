/*
 * Holds the error codes and message texts the applet reports to the page, each as one ErrorValue
 * constant. The hundreds digit of a code names its group: -1xx configuration, -2xx card and
 * certificates, -3xx message building, -4xx reading and -5xx sending. The constants are shared
 * interface fields, so every class that implements or imports the interface compares against the
 * same objects. Each code is distinct, so a page can tell the errors apart by the number alone.
 */
package com.sun.messaging.smime.applet;

/**
 * Error values reported to the page through getLastErrorNumber and
 * getLastErrorMsgText.  Every code is negative: the API treats only
 * negative codes as errors.
 */
public interface AppletConstants {

    /**
     * An error code with its message text.
     */
    public static class ErrorValue {
        /**
         * Negative code handed to the page; a caller that gets a non-negative value has no error
         * to look up.
         */
        public final int m_iCode;
        /**
         * Text paired with the code, shown when the page asks for the message of the last error.
         */
        public final String m_sError;

        /**
         * Both values are fixed at construction and the fields are final, so a constant can be
         * shared by all callers.
         */
        public ErrorValue(int iCode, String sError) {
            m_iCode = iCode;
            m_sError = sError;
        }
    }

    // configuration
    ErrorValue ERR_CFG_ERROR = new ErrorValue(-101, "Configuration error");
    /**
     * Configuration group, -101 to -110; the LDAP entries cover reading, parsing and checking the
     * LDAP settings.
     */
    ErrorValue ERR_LDAP_CFG = new ErrorValue(-102, "LDAP configuration error");
    ErrorValue ERR_LDAP_CFG_IO = new ErrorValue(-103, "Cannot read LDAP configuration");
    ErrorValue ERR_LDAP_CFG_LINE = new ErrorValue(-104, "Invalid line in LDAP configuration");
    ErrorValue ERR_LDAP_CFG_PW = new ErrorValue(-105, "Invalid password in LDAP configuration");
    ErrorValue ERR_LDAP_CFG_TIME = new ErrorValue(-106, "Invalid time in LDAP configuration");
    ErrorValue ERR_LDAP_CFG_TSDELTA = new ErrorValue(-107, "Applet timestamp out of range");
    ErrorValue ERR_INVALID_SENDMETHOD = new ErrorValue(-108, "Invalid send method");
    ErrorValue ERR_INVALID_VERIFY_OPTION = new ErrorValue(-109, "Invalid verification option");
    ErrorValue ERR_JCE_ERROR = new ErrorValue(-110, "Cryptography provider error");

    // card
    ErrorValue ERR_CARD_ERROR = new ErrorValue(-201, "Card error");
    /**
     * Card group, -201 to -206: loading the card library and finding or decoding a certificate on
     * it.
     */
    ErrorValue ERR_DLL_LOAD_ERROR = new ErrorValue(-202, "Cannot load the card library");
    ErrorValue ERR_NO_SIGN_CERT = new ErrorValue(-203, "No signing certificate");
    ErrorValue ERR_INVALID_CERT_INDEX = new ErrorValue(-204, "Invalid certificate index");
    ErrorValue ERR_INVALID_ISSUER_SERIAL = new ErrorValue(-205, "Invalid certificate issuer and serial");
    ErrorValue ERR_DECODE_CERT = new ErrorValue(-206, "Cannot decode certificate");

    // certificates
    ErrorValue ERR_CERT_VERIFY = new ErrorValue(-210, "Certificate verification failed");
    /**
     * Certificate checks use -210 to -212, kept apart from the card errors in the same hundred.
     */
    ErrorValue ERR_SIGN_CERT_VERIFY = new ErrorValue(-211, "Signing certificate verification failed");
    ErrorValue ERR_RECIPIENT_CERT_VERIFY = new ErrorValue(-212, "Recipient certificate verification failed");

    // message
    ErrorValue ERR_INVALID_MSGID = new ErrorValue(-326, "Invalid message id");
    /**
     * Message group runs from -301 to -309; -326 above belongs to the same hundred.
     */
    ErrorValue ERR_INVALID_EMAILADDRESS = new ErrorValue(-301, "Invalid email address");
    ErrorValue ERR_MIME_ERROR = new ErrorValue(-302, "MIME error");
    ErrorValue ERR_NONEXISTENT_FILE = new ErrorValue(-303, "File does not exist");
    ErrorValue ERR_CANNOT_READ_FILE = new ErrorValue(-304, "Cannot read file");
    ErrorValue ERR_OVER_MAX_POST_SIZE = new ErrorValue(-305, "Over maximum post size");
    ErrorValue ERR_OVER_MAX_MESSAGE_SIZE = new ErrorValue(-306, "Over maximum message size");
    ErrorValue ERR_FILE_ALREADY_ATTACHED = new ErrorValue(-307, "File already attached");
    ErrorValue ERR_ATTACH_GET_HASHCODE_ERROR = new ErrorValue(-308, "Cannot get attachment hash code");
    ErrorValue ERR_ATTACH_SAVE_ERROR = new ErrorValue(-309, "Cannot save attachment");

    // reading
    ErrorValue ERR_READ_ERROR_URL = new ErrorValue(-401, "Cannot read message from URL");
    /**
     * Reading group, -401 to -406, split by cause: URL, I/O, MIME, memory, encoding and decoding.
     */
    ErrorValue ERR_READ_ERROR_IO = new ErrorValue(-402, "I/O error reading message");
    ErrorValue ERR_READ_ERROR_MIME = new ErrorValue(-403, "MIME error reading message");
    ErrorValue ERR_READ_MEMORY_ERROR = new ErrorValue(-404, "Out of memory reading message");
    ErrorValue ERR_ENCODING_ERROR_IO = new ErrorValue(-405, "Encoding error");
    ErrorValue ERR_DECODE_ERROR = new ErrorValue(-406, "Cannot decode message");

    // sending
    ErrorValue ERR_HTTP_ERROR = new ErrorValue(-501, "HTTP error");
    /**
     * Sending group; -504 to -507 cover refusals and failures reported by the server rather than
     * by the transport.
     */
    ErrorValue ERR_SMTP_ERROR = new ErrorValue(-502, "SMTP error");
    ErrorValue ERR_SEND_MEMORY_ERROR = new ErrorValue(-503, "Out of memory sending message");
    ErrorValue ERR_WMAP_FILE_TOLARGE = new ErrorValue(-504, "File too large for the server");
    ErrorValue ERR_WMAP_MSG_TOLARGE = new ErrorValue(-505, "Message too large for the server");
    ErrorValue ERR_WMAP_SESSIONTIMOUT = new ErrorValue(-506, "Session timed out");
    ErrorValue ERR_WMAP_UNKNOWN = new ErrorValue(-507, "Server error");
}
