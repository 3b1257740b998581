/*
 * Validates an X.509 certificate against CA certificates from registered trusted sources, climbing
 * the issuer chain by recursion and optionally asking a pluggable checker about revocation.
 * validateChain is the entry point. It finds candidate signers by issuer DN through
 * findTrustedCerts, verifies the signature with verifyCertSignature and checks the signer's key
 * usage. It then validates the signer in turn, unless the signer is cached or the certificate is
 * its own signer. CA certificates that pass are stored in certCache, so later chains stop at them.
 * Setter flags switch the chain, key-usage and self-signed-trust behaviour, and most outcomes come
 * back as small integer codes rather than exceptions.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public  class CertPathValidator2 implements CertValidator{

/*******************************************************************************
 * Class Variables
 *
 ******************************************************************************/

protected Vector certRetrievals = null;//defines a list of Cert lookup objects
/**
 * Maps an issuer encoding, turned into a String with the platform charset, to one verified CA
 * certificate; caching a second certificate with the same issuer replaces the first.
 */
protected Hashtable certCache =null;
/**
 * CertificateLookup objects searched in insertion order for candidate signers; null until
 * addTrustedSource is first called.
 */
protected Vector trustedSources = null;
/**
 * When null, validateChain skips revocation entirely on both the chain and the no-chain paths.
 */
protected SignatureValidator revocationChecker = null;
protected boolean pathValidationEnabled = true;
protected boolean crlCheckEnabled = true;
protected boolean chainCheckEnabled = true;
protected boolean keyUsageCheckEnabled = true;
/**
 * When true, isCachedTrusted accepts any certificate whose issuer and subject strings match
 * ignoring case.
 */
protected boolean trustSelfSigned = false;

	public boolean isTrustSelfSigned() {

		return trustSelfSigned;

	}

	public void setCrlCheckEnabled(boolean flag) { crlCheckEnabled = flag; }

/**
 * DN(s) are made up of <FIELD><EQUALITY><VALUE><COMMA> groups.  Ie:
 *
 * cn=Example Org,c=US,o=EX
 * cn=Example Org
 */
private String extractField(String sField, String sAllFields){
    String sFoundValue = null;
    // Comma-separated input is scanned field by field, and the value of the last field whose name
    // matches sField ignoring case wins; e.g. "cn=Example Org,c=US,o=EX" with "c" gives "US". A
    // single name=value pair is matched on its own, a string with neither ',' nor '=' is returned
    // whole, and no match gives null.
    if(sAllFields.indexOf(",")>=0){
    	java.util.StringTokenizer tokens = new java.util.StringTokenizer(sAllFields, ",");

	    while(tokens.hasMoreTokens()){
    	    String sFullField = tokens.nextToken();
        	String name_value[] = splitNameValue(sFullField);
        	if(name_value[0] != null){
        	    if(name_value[0] != null){
        	        if(name_value[0].equalsIgnoreCase(sField)){
        	            sFoundValue = name_value[1];
        	        }
        	    }
        	}
	    }
	}
	else if(sAllFields.indexOf("=")>=0){
	    String name_value[] = splitNameValue(sAllFields);
    	if(name_value[0] != null){
    	    if(name_value[0] != null){
    	        if(name_value[0].equalsIgnoreCase(sField)){
    	            sFoundValue = name_value[1];
    	        }
    	    }
    	}
	}
	else{
	    sFoundValue = sAllFields;
	}
    return sFoundValue;
}

	public boolean isKeyUsageCheckEnabled() {

		return keyUsageCheckEnabled;

	}

	public boolean isCrlCheckEnabled() {

		return crlCheckEnabled;

	}


/*******************************************************************************
 * findTrustedCerts() - given a DN string (in standard format) returns the
 * certificates of the trusted sources that match the DN.
 *
 ******************************************************************************/
protected java.util.Enumeration findTrustedCerts(String dn) throws SslException{
    logDebug("findTrustedCert called with string " + dn);

    // Every trusted source is queried with the same DN and all hits are appended in source order;
    // the enumeration is never null, only empty when nothing matches or no source is registered.
    Vector v = new Vector();
    if(trustedSources!=null){
	    java.util.Enumeration e = trustedSources.elements();
	    while(e.hasMoreElements()){
	        CertificateLookup lookup = (CertificateLookup)(e.nextElement());
	        CertificateWrapper cs[] = lookup.findCertificates(dn);
	        if(cs==null) continue;
	        for(int i=0;i<cs.length;i++){
	              v.addElement(cs[i]);
		        AppletLogger.log("Found CA cert " + cs[i].getSubject());

	    	}
	    }
	}
	return v.elements();
}
/*******************************************************************************
 * Output a String to the console, putting a time-stamp in front of it.
 ******************************************************************************/
public void logDebug(String msg){
     SimpleDateFormat sf = new SimpleDateFormat(  "MM/dd/yyyy hh:mm:ss" );
     String strOut = "[" + sf.format( new java.util.Date() ) + "] " + msg + "\r\n";
     AppletLogger.log(strOut);

}

/*******************************************************************************
 * cacheCert() - remembers a verified certificate, keyed by its encoded issuer.
 *
 ******************************************************************************/
public void cacheCert(CertificateWrapper cert){
    // The cache is created lazily. It is keyed by the certificate's own issuer encoding, the same
    // key isCachedTrusted and uncacheCert use.
    if(certCache == null) certCache = new Hashtable();
    certCache.put(new String (cert.getEncodedIssuer()), cert);
}

public CertPathValidator2(CertificateLookup lookup) throws LdapException{
    logDebug("entered2");
	// A null lookup is rejected, so the retrieval list built here starts with a real entry.
	if(lookup==null) throw new LdapException("CertRetrieval interface is null!");
	certRetrievals = new Vector();
	certRetrievals.addElement(lookup);
}
/*******************************************************************************
 * Adds a source of trusted CA certificates.
 *
 ******************************************************************************/
public void addTrustedSource(CertificateLookup lookup){
	// Created on first use, because no constructor sets up the trusted source list.
	if(trustedSources == null) trustedSources = new Vector();

	trustedSources.addElement(lookup);
}

public void setRevocationChecker(SignatureValidator revocationChecker) {

	this.revocationChecker = revocationChecker;

}

public boolean isPathValidationEnabled() {

	return pathValidationEnabled;

}

// returns 1 = verified, 2 = bad signature, 3 = verification error
protected int verifyCertSignature(X509Certificate certToVerify, CertificateWrapper signer){
    // The result becomes 1 only when verify returns normally. A SignatureException (the key does
    // not match) gives 2 without logging, the other listed failures are logged and give 3, and
    // unlisted runtime exceptions reach the caller.
    int iVerficationState = 0;
    try {
        //verify the cert using the signer's public key
        java.security.PublicKey pubKey = signer.getPublicKey();
        certToVerify.verify(pubKey);
        iVerficationState = 1;
     } catch (java.security.NoSuchAlgorithmException e) {
        AppletLogger.log(e);
        return iVerficationState = 3;
     } catch (java.security.InvalidKeyException e) {
        AppletLogger.log(e);
        iVerficationState = 3;
     } catch (java.security.NoSuchProviderException e) {
        AppletLogger.log(e);
        iVerficationState = 3;
     } catch (java.security.SignatureException e) {
        iVerficationState = 2;
     } catch (java.security.cert.CertificateException e) {
        AppletLogger.log(e);
        iVerficationState = 3;
     }    
    return iVerficationState;
}

// maps the revocation checker's result onto the validation result codes
public int checkRevocationStatus(CertificateWrapper cert, Date dateCRL) throws LdapException, SslException{
	int iResult = 0;
    // A certificate without CRL distribution points counts as not revoked (1) and the checker is
    // not consulted. With points and no checker, or when the checker returns a value other than
    // the three handled, the result is 0. Otherwise 0 becomes 1, revoked becomes 4 and
    // undetermined becomes 6.
    if(cert.hasCrlDistPoints()){
        if(revocationChecker != null){
            switch(revocationChecker.validate(this, cert, dateCRL)){
                case 0:
                    iResult = 1;
					break;
                case LdapCertVerifier.STATUS_REVOKED:
                    iResult = 4;
					break;
                case LdapCertVerifier.STATUS_UNDETERMINED:
                    iResult = 6;
					break;
            }
        }
    }
    else{
        iResult = 1;
    }
    
    return iResult;
}

public void addRetrieval(CertificateLookup lookup) throws LdapException{
	if(lookup==null) throw new LdapException("CertRetrieval interface is null!");
	if(certRetrievals == null) certRetrievals = new Vector();
	certRetrievals.addElement(lookup);
}

public boolean hasRevocationChecker(){

	if(revocationChecker == null) return false;
	else return true;

}

public void uncacheCert(CertificateWrapper cert){
    if(certCache != null){
        // Removes whatever is stored under this certificate's issuer, even a different certificate
        // that shares the issuer.
        certCache.remove(new String(cert.getEncodedIssuer()));
    }
}

public void setTrustSelfSigned(boolean flag){        trustSelfSigned = flag;     }

public boolean isChainCheckEnabled() {

	return chainCheckEnabled;

}

public boolean isCachedTrusted(CertificateWrapper cert){
	if (trustSelfSigned){
		// With trustSelfSigned set, a certificate naming itself as issuer is trusted without any
		// cache lookup.
		if (cert.getIssuer().equalsIgnoreCase(cert.getSubject())) return true;
	}
	if(certCache != null){
		// A hit needs both the same issuer key and an equal certificate, so another certificate
		// sharing the issuer is not trusted.
		CertificateWrapper cached = (CertificateWrapper)certCache.get(new String(cert.getEncodedIssuer()));
		if(cached == null) return false;
		else {
			if(cached.equals(cert)) return true;
            else return false;
        }
    }


	return false;
}

public void removeRetrieval(CertificateLookup lookup) throws LdapException{
	if(lookup==null) throw new LdapException("CertRetrieval interface is null!");
	// If no list exists yet there is nothing to remove, so the call returns quietly.
	if(certRetrievals == null) return;
	certRetrievals.removeElement(lookup);
}

// returns 1 when the chain is valid; 2 = not valid, not a CA or expired, 3 = no CA found
public int validateChain(CertificateWrapper cert, Date dateCRL) throws LdapException, SslException{
	// Outcome codes: 0 when nothing was checked, or when candidate signers exist but none
	// verifies. 2 also comes from a failed signer key-usage check or a bad self-signature. 3 also
	// covers verification errors. 4 and 6 come from revocation checking.
	int iResult = 0;
	//if path validation enabled
	if(chainCheckEnabled){

		// A certificate that fails isCurrentlyValid ends with 2, with no signature or revocation
		// check.
		if(cert.isCurrentlyValid()){

            X509Certificate x509ToVerify = cert.getCertificate();
			CertificateWrapper signer = null;
	        //check for self signed
	        if(cert.getIssuer().equalsIgnoreCase(cert.getSubject())){
	            // Issuer and subject are compared as strings ignoring case; a match makes the
	            // certificate its own signer.
	            signer = cert;
	        }
	        //if self signed: good only when a trusted source holds this very certificate
	        if(signer == cert){
	            signer = cert;
                iResult = 3;
                // The result stays 3 unless an equal certificate is among the trusted hits; with
                // one, the result is whatever verifying the certificate with its own key gives (1,
                // 2 or 3).
                java.util.Enumeration trusted = findTrustedCerts(cert.getIssuer());
                while(trusted.hasMoreElements()){
                    if(cert.equals(trusted.nextElement())){
                        iResult = verifyCertSignature(x509ToVerify, signer);
                        break;
                    }
                }
			}

	        //not self signed
	        else{
	            // Candidates are tried in order, and the first whose key verifies the signature
	            // stays as signer. If all fail, iResult stays 0 and signer holds the last
	            // candidate tried.
	            java.util.Enumeration possibleSigners = findTrustedCerts(cert.getIssuer());
                if(possibleSigners != null && possibleSigners.hasMoreElements()){
                	while(possibleSigners.hasMoreElements()){
                		signer = (CertificateWrapper)possibleSigners.nextElement();
                        logDebug("Verify user cert against " + signer.getSubject() );
						if((verifyCertSignature(x509ToVerify, signer) == 1)){
							iResult = 1;
                            logDebug("" + x509ToVerify.getSubjectDN() + " verified against " + signer.getSubject());
                            break;
						}
					}

				}
				else{
					iResult = 3;
				}
	        }
            
	        if(iResult == 1){
	            //check for valid key usage
		        if(keyUsageCheckEnabled){
                    // A signer with no key usage data passes; one whose usage array lacks the
                    // certificate-signing bit turns the result into 2.
                    if (signer.getKeyUsage() != null && !signer.getKeyUsage()[CertificateWrapper.KU_CERT_SIGNING]){
		        		iResult = 2;
		            }
                }
            }
	        //if valid so far and chain validation enabled
            if(iResult == 1){
                if(chainCheckEnabled){
                    //unless this is us, we do not have to check again
        			if(signer != cert){
	                    if (isCachedTrusted(signer)){
                            iResult = 1;
	                    }
	                    else{
                            if(iResult == 1){
                            	// E.g. a user cert signed by a trusted root: this level verifies
                            	// the user cert (1), and the recursion on the root finds it
                            	// self-signed and in a trusted source (1). The root is then
                            	// cached, so a later chain through it stops at isCachedTrusted.
                            	iResult = validateChain(signer, dateCRL);
                                if(iResult == 1){
                                	cacheCert(signer);
                                }
                            }
                        }
                    }
                }
            }
	        //if revocation checking is enabled
	    	if(iResult == 1){

                if(revocationChecker != null){

	                // The revocation result replaces the 1, so the caller learns of revocation
	                // problems through the same return code.
	                iResult = checkRevocationStatus(cert, dateCRL);

	            }

            }
        }
		else{
			iResult = 2;
        //if not currently valid
        }

	}
	else{ //given that we don't want to verify the chain, do we want to check revokation
		// With chain checking off, the result stays 0 unless a revocation checker is set, and then
		// only revocation is judged.
		if(revocationChecker != null){ //if we want revokation check
			iResult = checkRevocationStatus(cert, dateCRL);
		}
	}

	return iResult;

}

public void setKeyUsageCheckEnabled(boolean flag) {

	keyUsageCheckEnabled = flag;

}

public void removeTrustedSource(CertificateLookup lookup){
	if(trustedSources !=null){
		trustedSources.removeElement(lookup);
	}
}

public void setPathValidationEnabled(boolean flag) {

  pathValidationEnabled = flag;

}

/*******************************************************************************
 * splitNameValue() - given a string in the format of name=value in most cases
 * this will return string[0] = name and string[1] = value
 ******************************************************************************/
private String[] splitNameValue(String sFullField){
    // StringTokenizer drops empty tokens, so only the first two non-empty '='-separated parts are
    // kept, each trimmed; e.g. " c = US " gives {"c","US"}, "cn" gives {"cn",null} and "" gives
    // {null,null}.
    java.util.StringTokenizer tokensField = new java.util.StringTokenizer(sFullField, "=");
    String sName = null;
    String sValue = null;
    String sValues[] = new String[2];
    if(tokensField.hasMoreTokens()){
        sName = tokensField.nextToken().trim();
        sValues[0] = sName;
    }
    if(tokensField.hasMoreTokens()){
        sValue = tokensField.nextToken().trim();
        sValues[1] = sValue;
    }
	return sValues;

}

public void setChainCheckEnabled(boolean flag) {

	chainCheckEnabled = flag;

}


public CertPathValidator2(){
    // Leaves certRetrievals null; addRetrieval creates the list on first use.
    logDebug("entered1");
}

public CertPathValidator2(CertificateLookup[] lookups) throws LdapException{
    logDebug("entered3");
	// Only the array itself is checked for null; its elements are added as given.
	if(lookups==null) throw new LdapException("CertRetrieval interface is null!");
	certRetrievals = new Vector();
	for(int i =0;i<lookups.length;i++){
		certRetrievals.addElement(lookups[i]);
	}
}

/**
 * Sets the same checker field as setRevocationChecker.
 */
public void setCrlValidator(SignatureValidator revocationChecker) {

	this.revocationChecker = revocationChecker;

}
}
