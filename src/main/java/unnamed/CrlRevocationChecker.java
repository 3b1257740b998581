/*
 * Decides whether a certificate is revoked by fetching CRLs for each of its distribution points
 * through a configured request URL. Each CRL's signature is checked against the validator's
 * trusted certificates, and the certificate is looked up in every CRL that verifies.
 * CertPathValidator2 calls validate through its revocation checker field and translates the
 * returned status into its own codes.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;

public class CrlRevocationChecker implements SignatureValidator{
/*******************************************************************************
 * CrlRevocationChecker 
 ******************************************************************************/
    private String requestUrl = null;

    public CrlRevocationChecker(String crlRequestURL){
        // Base URL of the fetching service; each distribution point URL is passed to it as the
        // encoded crlurl query parameter.
        this.requestUrl = crlRequestURL;
    }

    // returns 0 = not revoked, 1 = revoked, 2 = CRL signature could not be verified,
    // 3 = no supported distribution point
    public int validate(CertPathValidator2 validator, CertificateWrapper cert, Date dateCRL) throws LdapException {
        int status = 0;

        try{
            //make a list of supported crl prototcols
            ArrayList listSupported = new ArrayList();
            listSupported.add("http");
            listSupported.add("https");
            listSupported.add("ldap");
            java.util.List dpURLs = cert.getCrlDistributionPoints(listSupported);
            if(dpURLs.size()>0){
                // Points are handled in order. A revoked entry stops the loop at once. An
                // unverifiable CRL sets the undetermined status, and a later CRL that verifies and
                // does not list the certificate leaves that status unchanged.
                for(int i=0;i<dpURLs.size(); i++){
                    X509CRL crl = fetchCrl((String)dpURLs.get(i));
                    if(crl != null){
                        // Signers are looked up by the CRL issuer DN string and tried until one
                        // key verifies the CRL; the four listed verify failures just move on to
                        // the next candidate.
                        java.util.Enumeration possibleSigners = validator.findTrustedCerts(crl.getIssuerDN().toString());
                        boolean bSignatureValid = false;
                        if(possibleSigners != null){
                            while(possibleSigners.hasMoreElements() && !bSignatureValid){
                                CertificateWrapper signer = (CertificateWrapper)possibleSigners.nextElement();
                                try {
                                    PublicKey pubKey = signer.getPublicKey();
                                    crl.verify(pubKey);
                                    bSignatureValid = true;
                                }
                                catch(NoSuchAlgorithmException e){

                                }
                                catch(InvalidKeyException e){

                                }
                                catch(NoSuchProviderException e){

                                }
                                catch(SignatureException e){

                                }                        
                            }
                        }
                        if(bSignatureValid){
                            //Check for revocation here
                            com.sun.messaging.smime.applet.util.FileLogger.logToConsole("Valid CRL found, checking for revoked certificate");
                            if(crl.isRevoked(cert.getCertificate()) ){
                                com.sun.messaging.smime.applet.util.FileLogger.logToConsole("Certificate has been revoked.");
                                status = LdapCertVerifier.STATUS_REVOKED;
                                break;
                            }
                            else{
                                AppletLogger.log("Cert has not been revoked");
                            }
                        }
                        else{
                            status = LdapCertVerifier.STATUS_UNDETERMINED;
                            com.sun.messaging.smime.applet.util.FileLogger.logToConsole("Unable to verify signature for CRL from " + crl.getIssuerDN());
                        }       
                    }
                }
            }
            else{ //no dp or nothing supported
                status = 3;
            }
            return status;
        }
        catch(Exception e){
            // Any other failure, such as a fetch or parse error or a CRLException from verify, is
            // logged and rethrown as an LdapException that keeps only the message.
            e.printStackTrace();
            AppletLogger.log(e);
            throw new LdapException(e.getMessage());
        }
        
    }
    
    private X509CRL fetchCrl(String crlURL)
        throws MalformedURLException,IOException,CRLException,CertificateException{
        
        X509CRL x509crl = null;
        // The point URL is encoded as UTF-8 form data, so characters such as ':' and '/' become
        // percent escapes before being appended as requestUrl?crlurl=<encoded>.
        URL url = new URL(requestUrl + "?crlurl=" + URLEncoder.encode(String.valueOf(crlURL), "UTF-8"));
        //the return value will be DER or PEM encoded crl
        URLConnection urlConn = url.openConnection();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream in =
            new BufferedInputStream(urlConn.getInputStream());
        int iRead = 0;
        // The whole response is read into memory one byte at a time, so the factory parses a
        // complete encoding.
        while ((iRead = in.read()) >= 0)
        {
            baos.write(iRead);
        }
        
        in.close();
        baos.flush();
        baos.close();
        
        ByteArrayInputStream bIn = new ByteArrayInputStream(baos.toByteArray());
        CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
        // Only the first CRL in the response is parsed.
        x509crl = (X509CRL)cFactory.generateCRL(bIn);
                
        return x509crl;
    }
}
