package unnamed;

/**
 * Thrown when certificate data cannot be decoded.
 */
public class InvalidCertificateException extends LdapException {
    public InvalidCertificateException(String sMsg) {
        super(sMsg);
    }

    public InvalidCertificateException(String sMsg, Exception cause) {
        super(sMsg, cause);
    }
}
