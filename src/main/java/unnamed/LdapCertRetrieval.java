package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.net.MalformedURLException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Class to look up certificates by subject. The certificates searched are
 * those loaded for the configured access type or set with setCerts().
 */
public class LdapCertRetrieval implements CertificateLookup {
    protected String url;
    protected int accessType;
    protected String[] attributeNames;
    protected String baseDn = null;
    protected String filter;
    protected String loginDn;
    public static final int LDAP_ACCESS = 0;
    protected int port = 389;
    protected String password;
    /**
     * Created on the first getInstance call with trusted-URL access; every later call returns that
     * same object.
     */
    private static LdapCertRetrieval instance;
    public static final int WMAP_ACCESS = 1;
    protected CertificateWrapper[] certs;
    protected String searchBase;
    public static final int TRUSTEDURL_ACCESS = 2;
    protected boolean verifyCerts;

    /**
     * Returns the shared instance, using trusted-URL access.
     */
    public static LdapCertRetrieval getInstance() {
        if (instance == null) {
            instance = new LdapCertRetrieval(TRUSTEDURL_ACCESS);
        }
        return instance;
    }

    /**
     * Returns the loaded certificates, or null if there are none.
     */
    protected CertificateWrapper[] loadCerts() throws SslException {
        // Only a non-null array is reused, so while no certificates are held every call runs the
        // lookup below again and logs again.
        if (certs != null) {
            return certs;
        }
        // None of the branches below adds to vCerts, so this method returns only what setCerts
        // stored, or null.
        Vector vCerts = new Vector();

        if (accessType == LDAP_ACCESS) {
            AppletLogger.log("LdapCertRetrieval::retrieve for LDAP_ACCESS not supported!!");
        } else if (accessType == WMAP_ACCESS) {
            // This is a placeholder operation for the case where
            // the retrieve method uses the webmail-based mechanism
            // of finding the certificate
            AppletLogger.log("LdapCertRetrieval::retrieve for WMAP_ACCESS!!");
        } else if (accessType == TRUSTEDURL_ACCESS) {
            // This is a placeholder operation for the case where
            // the retrieve method uses the trustedURL mechanism
            // of finding the certificate
            AppletLogger.log("LdapCertRetrieval::retrieve for TRUSTEDURL_ACCESS!!");
        } else {
            AppletLogger.log("LdapCertRetrieval::retrieve with unknown accesstype: " + accessType);
        }
        if (vCerts.size() > 0) {
            certs = (CertificateWrapper[]) vCerts.toArray(new CertificateWrapper[vCerts.size()]);
        } else {
            // An empty result is stored as null, not as an empty array.
            certs = null;
        }
        return certs;
    }

    // obsolete constructor
    public LdapCertRetrieval(String ldapUrl, String sLogin, String sPasswd) throws MalformedURLException {
        attributeNames = null;
        password = null;
        loginDn = null;
        searchBase = null;
        AppletLogger.log("Called Obsolete LdapCertRetrieval constructor");
    }

    /**
     * The array is kept as given. Null makes the next loadCerts run the lookup again, while an
     * empty array is returned as it is.
     */
    public void setCerts(CertificateWrapper[] certs) {
        this.certs = certs;
    }

    private void logMessage(String message) {
        AppletLogger.log("LdapCertRetrieval: " + message);
    }

    public LdapCertRetrieval(int accessType) {
        attributeNames = null;
        password = null;
        loginDn = null;
        searchBase = null;
        this.accessType = accessType;
    }

    /**
     * Returns the held certificates whose subject equals the given name, never null. X500Principal
     * throws IllegalArgumentException for a malformed name. Equality uses the canonical form, so
     * case and spacing differences in the name do not stop a match.
     */
    public CertificateWrapper[] findCertificates(String subject) throws SslException {
        AppletLogger.log("Subject is " + subject);
        ArrayList listFound = new ArrayList();
        CertificateWrapper[] loaded = loadCerts();
        // The "subject" argument is a distinguished name, e.g. "CN=xxxx,O=yyy,C=zzz"
        X500Principal x500Principal = new X500Principal(subject);
        CertificateWrapper[] found;
        if (loaded != null) {
            for (int idx = 0; idx < loaded.length; idx++) {
                X509Certificate x509Cert = loaded[idx].getCertificate();
                X500Principal curtX500Principal = x509Cert.getSubjectX500Principal();
                if (x500Principal.equals(curtX500Principal)) {
                    AppletLogger.log("Match! " + loaded[idx].getSubject());
                    listFound.add(loaded[idx]);
                }

            }

            found = (CertificateWrapper[]) listFound.toArray(new CertificateWrapper[listFound.size()]);
        } else {
            found = new CertificateWrapper[0];
        }
        return found;
    }
}
