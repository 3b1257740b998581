/*
 * Adds revocation checking to PKIX path validation. Each certificate that is not a configured
 * trusted root is checked by a CRL checker built from SslConfig's CRL proxy URL and wmapSid value.
 * The path is rejected when the certificate is revoked or its status cannot be determined. Only
 * reverse checking is supported.
 */
package unnamed;


import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RevocationCertPathChecker extends PKIXCertPathChecker {
    @Override // java.security.cert.PKIXCertPathChecker
    public void init(boolean forward) throws CertPathValidatorException {
        // The forward direction is refused, matching isForwardCheckingSupported returning false,
        // so PKIX must run this checker from the trust anchor toward the target.
        if (forward) {
            throw new CertPathValidatorException();
        }
    }

    @Override // java.security.cert.PKIXCertPathChecker
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override // java.security.cert.PKIXCertPathChecker
    public void check(Certificate cert, Collection unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate[] trustedCerts = SslConfig.getInstance().getTrustedRoots();
        // Trusted roots are accepted without any revocation lookup; Certificate.equals compares
        // their encoded forms.
        for (int i = 0; i < trustedCerts.length; i++) {
            if (cert.equals(trustedCerts[i])) {
                return;
            }
        }
        String crlProxyUrl = SslConfig.getInstance().getCrlProxyUrl();
        String wmapSid = SslConfig.getInstance().getWmapSid();
        CrlChecker checker = new CrlChecker(crlProxyUrl, wmapSid);
        if (!(cert instanceof X509Certificate)) {
            throw new CertPathValidatorException("Certificate is not X509");
        }
        // validate receives null for the validator and the current time as the check date.
        CertPathValidator2 validator = null;
        // Starts as unknown; validate results map as 0 good, 1 revoked, anything else unknown.
        int ret = LdapCertVerifier.STATUS_UNDETERMINED;
        try {
            CertificateWrapper w = new CertificateWrapper((X509Certificate) cert);
            try {
                ret = checker.validate(validator, w, Calendar.getInstance().getTime());
            } catch (SslException e) {
                // The SslException is not kept as the cause, while an LdapException below is.
                throw new CertPathValidatorException("Cannot check server certificate revocation status");
            }
        } catch (LdapException ex) {
            throw new CertPathValidatorException(ex);
        }
        switch (ret) {
            case 0:
                return;
            case LdapCertVerifier.STATUS_REVOKED:
                throw new CertPathValidatorException("Certificate Revoked");
            default:
                throw new CertPathValidatorException("Certificate revocation status unknown");
        }
    }

    @Override // java.security.cert.PKIXCertPathChecker, java.security.cert.CertPathChecker
    public Set getSupportedExtensions() {
        // A new set holding one OID string is built on every call.
        HashSet s = new HashSet();
        s.add("2.5.29.31");
        return s;
    }
}
