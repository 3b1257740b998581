/*
 * Holds process-wide SSL settings in one lazily created instance. The settings are the trusted
 * root certificates, OCSP, CRL and certificate proxy URLs, LDAP and WMAP SSL flags, a session id
 * and a cookie. A static last error is kept alongside them. createSocketFactory builds a fresh TLS
 * context on each call. The context's only trust manager is a HostnameTrustManager bound to the
 * stored roots and the given host name, with CRL checking off. setTrustedRoots must be called with
 * a non-empty array first, or factory creation throws.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The <code>SslConfig</code> singleton holds the SSL settings of the runtime environment.
 * The trusted roots are used in combination with the 
 * <code>HostnameTrustManager</code> to create SSL socket factories.
 * 
 * @see HostnameTrustManager
 */
public class SslConfig {

    /**
     * Created on the first getInstance call and shared after that; the constructor is private, so
     * getInstance is the only way in.
     */
    private static SslConfig instance;
    /**
     * The array is stored without copying, so changes to it by the caller affect later socket
     * factories.
     */
    private X509Certificate[] trustedRoots;
    private String ocspProxyUrl;
    private String crlProxyUrl;
    private String certProxyUrl;
    private boolean ldapSslEnabled = true;
    private boolean wmapSslEnabled = true;

    /**
     * Static and read or written only through synchronized methods, so a failure recorded on one
     * thread is visible to others.
     */
    private static SslException lastError = null;

    private String wmapSid;

    private static String sslProtocol = "TLS";

    private String cookie;

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setTrustedRoots(X509Certificate[] cacerts) {
        this.trustedRoots = cacerts;
    }

    public String getCertProxyUrl() {
        return certProxyUrl;
    }

    public boolean isLdapSslEnabled() {
        return ldapSslEnabled;
    }

    public boolean isWmapSslEnabled() {
        return wmapSslEnabled;
    }

    public String getWmapSid() {
        return wmapSid;
    }

    public String getOcspProxyUrl() {
        return ocspProxyUrl;
    }

    public static synchronized void setLastError(SslException e) {
        lastError = e;
    }

    private SslConfig() {
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Validates the roots before touching the JSSE API, so a missing configuration fails with
     * NO_TRUSTED_ROOT rather than a later handshake error.
     */
    private SSLContext createSslContext(String hostName, boolean checkCRL)
            throws SslException {
        SSLContext ctx = null;
        if ((trustedRoots == null) || (trustedRoots.length == 0)) {
            throw new SslException(SslException.NO_TRUSTED_ROOT);
        }
        try {
            ctx = SSLContext.getInstance(sslProtocol);
        } catch (NoSuchAlgorithmException e) {
            AppletLogger.log("Error in creating SSL Context", e);
            throw new SslException(SslException.NO_SUCH_ALGORITHM, e);
        }
        // With a single trust manager, server trust is decided only by HostnameTrustManager
        // against the stored roots and host name.
        TrustManager tm[] = new TrustManager[1];
        tm[0] = new HostnameTrustManager(trustedRoots, hostName, checkCRL);
        try {

            // Passing null key managers leaves client key selection to the provider's defaults;
            // the SecureRandom is a new instance for each context.
            ctx.init(null, tm, new SecureRandom());
        } catch (KeyManagementException e) {
            AppletLogger.log("Error in creating SSL Context", e);
            throw new SslException(SslException.KEY_MANAGEMENT_ERROR, e);
        }
        return ctx;
    }

    public SSLSocketFactory createSocketFactory(String hostName)
            throws SslException {
        // CRL checking is always off for factories made here; the flag is passed only to the trust
        // manager.
        SSLContext sslCtx = createSslContext(hostName, false);
        return sslCtx.getSocketFactory();
    }

    public static SslConfig getInstance() {
        if (instance == null) {
            instance = new SslConfig();
        }
        return instance;
    }

    public void setWmapSslEnabled(boolean wmapSslEnabled) {
        this.wmapSslEnabled = wmapSslEnabled;
    }

    public void setLdapSslEnabled(boolean ldapSslEnabled) {
        this.ldapSslEnabled = ldapSslEnabled;
    }

    public String getCrlProxyUrl() {
        return crlProxyUrl;
    }

    public void setCertProxyUrl(String certProxyUrl) {
        this.certProxyUrl = certProxyUrl;
    }

    public void setCrlProxyUrl(String crlProxyUrl) {
        this.crlProxyUrl = crlProxyUrl;
    }

    public static synchronized SslException getLastError() {
        return lastError;
    }

    public void setOcspProxyUrl(String ocspProxyUrl) {
        this.ocspProxyUrl = ocspProxyUrl;
    }

    public void setWmapSid(String wmapSid) {
        this.wmapSid = wmapSid;
    }

    public X509Certificate[] getTrustedRoots() {
        return trustedRoots;
    }
}
