package unnamed;

import com.sun.messaging.smime.applet.X509CertWrapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

public class HostnameTrustManager implements X509TrustManager  {
	private CertPathValidator validator;
	private PKIXParameters params;

	private final String expectedHost;

	public void checkServerTrusted(X509Certificate[] chain, String authType)
		throws CertificateException {

		// Verify the host name on the certificate matches the host name of the URL
		X509Certificate serverCert = chain[0];
		// Only the CN of the subject DN is compared with the expected host, ignoring case; a
		// missing CN gives null, which never matches.
		String serverHostName = X509CertWrapper.getSubjectDNValue(serverCert, "CN");
		if (!expectedHost.equalsIgnoreCase(serverHostName)) {
			// The detailed message goes to SslConfig before throwing, so callers can show both
			// host names after the handshake fails.
			SslConfig.setLastError(new SslException(
				"Cannot verify SSL Server hostname\r\n\r\nHostname of the URL: " + expectedHost + "\r\nHostname on the certificate: " + serverHostName));
			throw new CertificateException("Cannot verify SSL Server host name");
		}

		ArrayList certs = new ArrayList();
		for (int i = 0; i < chain.length; i++) {
			certs.add(chain[i]);
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The chain is kept in the order received, server certificate first, as PKIX validation
		// expects.
		CertPath certPath = cf.generateCertPath(certs);

		try {
			// Verify CA signature and certificate; without a validator no server is trusted
			if (validator == null)
				throw new CertPathValidatorException("No trusted CA certificate");
			validator.validate(certPath, params);
		} catch (CertPathValidatorException e) {
			SslConfig.setLastError(new SslException("Cannot verify SSL Server: " + e.getMessage()));
			throw new CertificateException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			SslConfig.setLastError(new SslException("Cannot verify SSL Server: " + e.getMessage()));
			throw new CertificateException(e.getMessage());
		}

		// Cert verified
		SslConfig.setLastError(null);

	}

	/**
	 * Client chains are never checked by this manager.
	 */
	public void checkClientTrusted(X509Certificate[] cert, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		// Empty array: no acceptable issuers are advertised to the peer.
		return new X509Certificate[0];
	}

	public HostnameTrustManager(X509Certificate[] cacerts, String hostName,  boolean crlCheck)
	{
		expectedHost = hostName;

	    // Build TrustAnchors from the CA certs
		HashSet trustedCaSet = new HashSet();
		// Each CA becomes an anchor without name constraints; an empty array makes PKIXParameters
		// throw InvalidAlgorithmParameterException, caught below, and every server check then fails.
		for (int i=0; i < cacerts.length;  i++) {
			TrustAnchor trustAnchor = new TrustAnchor(cacerts[i], null);
			trustedCaSet.add(trustAnchor);
		}

		// Built-in revocation is off, so CRLs are checked only through RevocationCertPathChecker
		// when crlCheck is set.
		try {
		    // Create the parameters for the validator
		    params = new PKIXParameters(trustedCaSet);

			// Disable the builtin CRL checker
			params.setRevocationEnabled(false);

			// Add the own CRL checker if CRL checking is requested
	        if (crlCheck)
              params.addCertPathChecker(new RevocationCertPathChecker());

	        // Create the validator for the "PKIX" algorithm
	        validator = CertPathValidator.getInstance("PKIX");

		} catch (InvalidAlgorithmParameterException e) {
			System.out.println(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			System.out.println(e.getMessage());
		}
    }
}
