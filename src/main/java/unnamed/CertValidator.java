/*
 * Declares the contract for a certificate validator: on/off switches for self-signed trust and for
 * chain, path, key-usage and CRL checks, lists of trusted and retrieval lookup sources, a
 * certificate cache, and two checks that turn a certificate and a date into an int status. The
 * status values are the int constants declared here.
 */
package unnamed;

import java.util.Date;

public interface CertValidator {

    /**
     * STATUS_NONE and STATUS_ALL sit apart from the result codes below, which run from 0x01 to
     * 0x06.
     */
    int STATUS_NONE = 0x00;
    int STATUS_ALL = 0x07;

    int STATUS_GOOD = 0x01;
    int STATUS_PARTIAL = 0x02;
    int STATUS_ERROR = 0x03;
    int STATUS_FAILED = 0x04;

    int STATUS_UNKNOWN = 0x05;
    int STATUS_REVOKED_PENDING = 0x06;

    void setTrustSelfSigned(boolean flag);

    void setChainCheckEnabled(boolean flag);

    void addRetrieval(CertificateLookup lookup) throws LdapException;

    void setPathValidationEnabled(boolean flag);

    /**
     * The returned int is meant to be compared with the STATUS_ constants; failures of lookups or
     * connections surface as LdapException or SslException instead.
     */
    int checkRevocationStatus(CertificateWrapper certificate, Date when) throws LdapException, SslException;

    void setCrlValidator(SignatureValidator validator);

    void setKeyUsageCheckEnabled(boolean flag);

    boolean isKeyUsageCheckEnabled();

    boolean isPathValidationEnabled();

    boolean isCrlCheckEnabled();

    boolean isCachedTrusted(CertificateWrapper certificate);

    void cacheCert(CertificateWrapper cert);

    boolean isChainCheckEnabled();

    int validateChain(CertificateWrapper certificate, Date dt) throws LdapException, SslException;

    void addTrustedSource(CertificateLookup lookup);

    boolean isTrustSelfSigned();

    void setCrlCheckEnabled(boolean flag);

    boolean hasRevocationChecker();

    void removeTrustedSource(CertificateLookup lookup);

    void uncacheCert(CertificateWrapper certificate);

    void removeRetrieval(CertificateLookup lookup) throws LdapException;
}
