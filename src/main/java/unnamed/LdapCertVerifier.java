/*
 * Checks a certificate for a given email by validating its chain against the configured LDAP
 * certificate servers and a trusted source, then optionally checks revocation with a CRL checker.
 * verifyCert returns only true or false. The reason for a false result is left in an error code
 * and message that callers read afterwards through the getters. With chain verification off,
 * verifyCert returns false and skips the CRL step. Messages go to the applet logger and, when
 * enabled in the constructor, to a file in the temp directory.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.util.FileLogger;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class LdapCertVerifier {
    private boolean inBrowser = false;
    /**
     * These are the CRL checker's validate results, with 0 meaning not revoked;
     * RevocationCertPathChecker reads them too.
     */
    public static final int STATUS_REVOKED = 1;
    public static final int STATUS_UNDETERMINED = 2;
    private static final String SEARCH_FAILED_PREFIX = "LDAP cert search failed: ";
    /**
     * This starts at 0 and verifyCert writes it only on failure, so a successful call leaves
     * whatever value an earlier call stored.
     */
    private int errorCode;
    private String errorMessage;
    private boolean logging = false;
    private String logFile = null;
    private String ldapServer = null;
    private Vector trustedLdapServers = null;
    private Vector certLdapServers = null;
    private boolean verifyChain = false;
    private SignatureValidator crlChecker = null;
    private String userCertFilter = null;
    private String loginDn = "";
    private String loginPassword = "";

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    private void logMessage(String msg) {
        // Every message carries the current error code and message, so those fields are set before
        // a failure is logged.
        AppletLogger.log(msg + "[" + getErrorCode() + ", " + getErrorMessage() + "]");
    }

    private void debugLog(String msg) {
        if (this.logging) {
            // A new FileLogger is created for each message; logFile is non-null here because the
            // constructor sets it whenever logging is true.
            FileLogger fw = new FileLogger(this.logFile, this.inBrowser);
            fw.logToFile(msg + "[" + getErrorCode() + ", " + getErrorMessage() + "]");
        }
    }

    public void setVerifyChain(boolean b) {
        this.verifyChain = b;
    }

    public void setUserCertFilter(String userCertFilter) {
        this.userCertFilter = userCertFilter;
    }

    public void setTrustedLdapServers(Vector v) {
        this.trustedLdapServers = v;
    }

    public void setCertLdapServers(Vector v) {
        this.certLdapServers = v;
    }

    /**
     * This logs and returns null whatever the arguments are.
     */
    public List getCertificateFromLdap(String email, String crlRequestURL) {
        logMessage("getCertificateFromLDAP: not supported");
        return null;
    }

    private CertificateWrapper[] findCertificates(String ldapserver, String email) {
        return null;
    }

    public LdapCertVerifier(boolean inBrowser, boolean logging, String loginDn, String loginPassword) {
        this.errorMessage = "";
        this.errorCode = 0;
        this.inBrowser = inBrowser;
        this.logging = logging;
        this.loginDn = loginDn;
        this.loginPassword = loginPassword;
        if (this.logging) {
            // The log path is set only when logging is on; otherwise logFile stays null and
            // debugLog never reads it.
            this.logFile = new java.io.File(System.getProperty("java.io.tmpdir"), "ldapapplet.log").getPath();
        }
        debugLog("Creating LDAPApplet object [" + inBrowser + "]");
    }

    public void setCrlChecker(SignatureValidator crlChecker) {
        this.crlChecker = crlChecker;
    }

    /**
     * Returns true only when chain validation yields 1 and, if a CRL checker is set, that checker
     * yields 0.
     */
    public boolean verifyCert(CertificateWrapper certificate, String email) throws SslException {
        boolean bVerified = false;
        CertValidator validator = new CertPathValidator2();
        validator.setKeyUsageCheckEnabled(false);
        if (this.verifyChain) {
            debugLog("verifyCert: Verifying the certificate chain");
            debugLog("verifyCert: Loading LDAP List");
            // certLdapServers must be set before this runs with chain verification on; a null
            // vector throws here, outside any catch.
            Enumeration servers = this.certLdapServers.elements();
            while (servers.hasMoreElements()) {
                String strLdap = (String) servers.nextElement();
                debugLog("verifyCert: Creating CertRetrieval for LDAP: " + strLdap);
                try {
                    // A server that fails to load records -805 and the loop moves on, so later
                    // servers are still added and a later failure can overwrite the code.
                    validator.addRetrieval(new LdapCertRetrieval(strLdap, this.loginDn, this.loginPassword));
                } catch (Exception e) {
                    this.errorCode = -805;
                    this.errorMessage = "Exception encountered adding certificate ldap server for " + email;
                    logMessage("verifyCert: Exception encountered: " + e.getMessage());
                }
            }
            debugLog("verifyCert: Loading Trusted List");
            try {
                validator.addTrustedSource(LdapCertRetrieval.getInstance());
            } catch (Exception e) {
                this.errorCode = -806;
                this.errorMessage = "Exception encountered adding certificate ldap server for " + email;
                logMessage("verifyCert: Exception encountered: " + e.getMessage());
            }
            debugLog("verifyCert: Verifying the certificate");
            try {
                // Only a result of 1 counts as valid; any other value records -807.
                if (validator.validateChain(certificate, null) == 1) {
                    debugLog("verifyCert: Certificate chain verified");
                    bVerified = true;
                } else {
                    this.errorCode = -807;
                    this.errorMessage = "Certificate was revoked for " + email;
                    debugLog("verifyCert: Certificate chain was invalid for " + email);
                }
            } catch (Exception e) {
                this.errorCode = -808;
                this.errorMessage = "Exception encountered verifying certificate chain for " + email;
                logMessage("verifyCert: Exception encountered: " + e.getMessage());
            }
        }
        // This runs only after a verified chain, and bVerified is cleared first so that only a 0
        // result turns it back on.
        if (this.crlChecker != null && bVerified) {
            bVerified = false;
            debugLog("verifyCert: Checking Certificate against CRL");
            try {
                // The cast holds because validator was created as a CertPathValidator2 above.
                switch (this.crlChecker.validate((CertPathValidator2) validator, certificate, null)) {
                    // Results other than 0, 1 and 2 match no case, leaving bVerified false and the
                    // error fields unchanged.
                    case 0:
                        debugLog("verifyCert: The certificate was not in the CRL");
                        bVerified = true;
                        break;
                    case STATUS_REVOKED:
                        this.errorCode = -814;
                        this.errorMessage = "Certificate was revoked for " + email;
                        logMessage("verifyCert: Certificate was revoked for " + email);
                        break;
                    case STATUS_UNDETERMINED:
                        this.errorCode = -809;
                        this.errorMessage = "Unable to verify signature for CRL, status undetermined " + email;
                        logMessage("verifyCert: Unable to verify signature for CRL, status undetermined " + email);
                        break;
                }
            } catch (LdapException le) {
                // The reason is picked by exact message text: "Failed to connect to LDAP Server"
                // gives -811, and any other text falls through to -812.
                if (le.getMessage().equals("Parsing LDAP URL failed")) {
                    this.errorCode = -810;
                    this.errorMessage = "Failed to parse LDAP Server URL for CRL verification";
                    logMessage("verifyCert: (" + this.errorCode + ") " + this.errorMessage);
                } else if (le.getMessage().equals("Failed to connect to LDAP Server")) {
                    this.errorCode = -811;
                    this.errorMessage = "Failed to connect to LDAP Server for CRL verification";
                    logMessage("verifyCert: (" + this.errorCode + ") " + this.errorMessage);
                } else {
                    this.errorCode = -812;
                    this.errorMessage = "Certificate validation failed for " + email;
                    logMessage("verifyCert: Exception encountered: " + le.getMessage());
                }
            }
        }
        return bVerified;
    }
}
