package unnamed;

/**
 * Looks up certificates matching a search string.
 *
 */
public interface CertificateLookup {
        /**
         * Returns the certificates matching search; lookup failures surface as SslException.
         */
        public CertificateWrapper []findCertificates(String search)throws SslException;
}
