/*
 * Checked SSL error built either from a free-text message or from a numeric code that messageFor
 * turns into fixed text, with or without a cause.
 */
package unnamed;

public class SslException extends Exception {

    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_TRUSTED_ROOT = 1;
    public static final int NO_SUCH_ALGORITHM = 2;
    public static final int KEY_MANAGEMENT_ERROR = 3;
    /**
     * Entries at indices 0 to 2 match the code constants of the same value.
     */
    private static final String[] MESSAGES = { "Unknown SSL Error",
            "No trusted root CA certificate for SSL Context",
            "Cannot create SSL context, no such algorithm error" };

    public SslException(int errorCode, Exception cause) {
        super(messageFor(errorCode), cause);
    }

    public SslException(int errorCode) {
        super(messageFor(errorCode));
    }

    public SslException(String message) {
        super(message);
    }

    public SslException(String message, Exception cause) {
        super(message, cause);
    }

    // Codes without a message of their own fall back to the unknown error text.
    private static String messageFor(int errorCode) {
        // E.g. code -1 or 7 falls outside the table and yields "Unknown SSL Error", while code 1
        // yields the no-trusted-root text.
        if (errorCode < 0 || errorCode >= MESSAGES.length) {
            return MESSAGES[UNKNOWN_ERROR];
        }
        return MESSAGES[errorCode];
    }
}
