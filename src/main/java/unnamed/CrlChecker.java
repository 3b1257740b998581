/*
 * Checks whether a certificate is revoked by asking a WmapRequest, built from the stored url and
 * sid, to check the CRL at each of the certificate's distribution points whose scheme is http,
 * https or ldap. Points are tried in list order, and the first one that reports revoked or 0 ends
 * the loop. URL and I/O failures become LdapException. The result codes come from
 * LdapCertVerifier, not from the CertValidator constants.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A validator using CRL.
 */
public class CrlChecker implements SignatureValidator {
    private String sid;
    private String url;

    /**
     * Constructor.
     */
    public CrlChecker(String url, String sid) {
        this.sid = sid;
        this.url = url;
    }

    /**
     * Checks the certificate's serial number against the CRLs of its
     * supported distribution points. Returns 2 if no point gave a result,
     * otherwise the first result of 1 or 0.
     */
    public int validate(CertPathValidator2 validator, CertificateWrapper cert, Date dateCRL) throws LdapException, SslException {
        AppletLogger.log("Crl check " + cert.getSubject());
        WmapRequest request = new WmapRequest(url, sid);
        List listSupported = new ArrayList();
        listSupported.add("http");
        listSupported.add("https");
        listSupported.add("ldap");

        // The issuer name goes with the serial number into each CRL check.
        String issuerDN = cert.getCertificate().getIssuerX500Principal().getName();
        List listDist = cert.getCrlDistributionPoints(listSupported);

        BigInteger bigSerial = cert.getSerialNumber();
        // Stays undetermined if the list is empty or if every point returns some other value.
        int nResult = LdapCertVerifier.STATUS_UNDETERMINED;
        try {
            for (Iterator itDist = listDist.iterator(); itDist.hasNext(); ) {
                // Any value other than revoked or 0 falls through to the next distribution point.
                int nVal = request.checkCrl((String) itDist.next(), bigSerial, dateCRL, issuerDN);
                if (nVal == LdapCertVerifier.STATUS_REVOKED) {
                    nResult = LdapCertVerifier.STATUS_REVOKED;
                    break;
                } else if (nVal == 0) {
                    nResult = 0;
                    break;
                }
            }
        } catch (MalformedURLException exp) {
            throw new LdapException("Bad CRL WMAP cmd ", exp);
        } catch (IOException exp) {
            throw new LdapException("CRL check error ", exp);
        }

        return nResult;
    }
}
