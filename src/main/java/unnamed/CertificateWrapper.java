/*
 * Wraps one X.509 certificate together with its encoded bytes and answers questions about it:
 * subject, issuer, serial number, public key, key usage names, validity dates and CRL distribution
 * point URLs. It is built either from encoded bytes, parsed with the JCA CertificateFactory, or
 * from an existing X509Certificate, and the certificate and encodedCert fields are kept together.
 * Equality and hash code use only the encoded bytes. The CRL distribution point bytes are read on
 * first use and cached. getCrlDistributionPoints then walks their ASN.1 structure and keeps the
 * URLs whose scheme is in an optional protocol list.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

public class CertificateWrapper implements Serializable {

    /**
     * Null after the no-argument constructor, after setEncoded(null) or after a failed parse;
     * getEncodedLength and equality read it directly.
     */
    private byte[] encodedCert = null;
    /**
     * Null in the same cases as encodedCert, which is why most getters test it first and return
     * null or false.
     */
    X509Certificate certificate;

    public CertificateWrapper(byte[] data) throws InvalidCertificateException {
        setEncoded(data);
    }

    /**
     * Counts the stored encoded bytes; with no certificate set the array is null and this throws
     * NullPointerException.
     */
    public int getEncodedLength() {
        return encodedCert.length;
    }

    public String getSubject() {
        if (certificate == null)
            return null;
        return certificate.getSubjectDN().toString();
    }

    /**
     * Bit positions of the KeyUsage extension and their display names.
     */

    public final static int KU_DIGITAL_SIGNATURE = 0;
    public final static int KU_NON_REPUDIATION = 1; // AKA Content Commitment
    public final static int KU_KEY_ENCIPHERMENT = 2;
    public final static int KU_DATA_ENCIPHERMENT = 3;
    public final static int KU_KEY_AGREEMENT = 4;
    public final static int KU_CERT_SIGNING = 5;
    public final static int KU_CRL_SIGNING = 6;
    public final static int KU_ENCIPHER_ONLY = 7;
    public final static int KU_DECIPHER_ONLY = 8;
    public final static String[] KU_NAMES = { "Digital Signature",
            "Non-Repudiation", "Key Encipherment", "Data Encipherment",
            "Key Agreement", "Certificate Signing", "Crl Signing",
            "Encipher Only", "Decipher Only" };

    /**
     * @return - String array of the key usages set in the certificate (or NULL
     *         if the certificate has no key usage)
     */
    public String[] getKeyUsageNames() throws CertiaSecurityException {
        ArrayList usageStrings = new ArrayList();
        boolean ku[] = this.getKeyUsage();
        if (ku == null)
            return null;

        // The array index is the KeyUsage bit position, so it selects the matching KU_NAMES entry;
        // e.g. bits {true, false, true} give {"Digital Signature", "Key Encipherment"}.
        for (int i = 0; i < ku.length; i++) {
            if (ku[i]) {
                usageStrings.add(KU_NAMES[i]);
            }
        }

        return (String[]) usageStrings.toArray(new String[usageStrings.size()]);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
    
    private byte[] crlDistPointBytes = null;

    private byte[] loadCrlDistPoints() {
        // The result is cached only when it is found; a certificate without the extension leaves
        // the field null, so every later call parses again.
        if (crlDistPointBytes == null) {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // so one layer is read off below to reach the CRLDistributionPoints bytes.
            byte[] arrExtValue = certificate.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());

            if (arrExtValue != null){
              ByteArrayInputStream byteIn = new ByteArrayInputStream(arrExtValue);
              ASN1InputStream aIn = new ASN1InputStream(byteIn);
              try {
                  DERObject derobj = aIn.readObject();
                  DEROctetString oct = (DEROctetString)derobj;
                  crlDistPointBytes = oct.getOctets();
              } catch (IOException exp) {
                // A read failure is only logged; the cache stays null and callers see the
                // certificate as having no distribution points.
                AppletLogger.log(exp);
              }
              
            }else{
                //CDP obtained from certificate structure.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                ASN1OutputStream aOut = new ASN1OutputStream(byteOut);
                ByteArrayInputStream bIn = new ByteArrayInputStream (encodedCert);
                DERInputStream dIn = new DERInputStream(bIn);
                
                // This fallback runs only when the JDK returned no extension value: it parses
                // encodedCert with BouncyCastle and looks the extension up in the TBS part of the
                // certificate.
                X509Extension x509Ext = null;
	            X509Extensions x509Exts = null;
	            try {
	              ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
	              X509CertificateStructure obj = new X509CertificateStructure(seq);
	              x509Exts = obj .getTBSCertificate().getExtensions();
	              if (x509Exts != null)
	                  x509Ext = x509Exts.getExtension(X509Extensions.CRLDistributionPoints);
				  } catch (IOException exp) {
				    AppletLogger.log(exp);
				  }
	
				  // If no extension is found here either, crlDistPointBytes stays null and
				  // hasCrlDistPoints reports false.
				  if (x509Ext != null){
		              ASN1OctetString asn1Oct = x509Ext.getValue();
		              this.crlDistPointBytes = asn1Oct.getOctets();
				  } 
            }
        }
        return crlDistPointBytes;
    }

    /**
     * Any exception while reading the key is logged and turned into a null result instead of being
     * passed on.
     */
    public PublicKey getPublicKey() {
        try {
            if (certificate == null) {
                return null;
            }
            return certificate.getPublicKey();
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    public String getIssuer() {
        if (certificate == null) {
            return null;
        }
        // Unlike getSubject, which uses getSubjectDN().toString(), this returns the string form
        // from X500Principal.getName(), so the two may format names differently.
        return certificate.getIssuerX500Principal().getName();
    }

    private void addDistributionPoint(List listProtocols, String distPoint, List dpURLs) {

        if (listProtocols != null) {
            AppletLogger.log("Found dist point " + distPoint);

            String sProtocol = "";

            if (distPoint.indexOf(":") > 0) {
                sProtocol = distPoint.substring(0, distPoint.indexOf(":"));
            }
            
            Iterator it = listProtocols.iterator();
            
            while (it.hasNext()) {
                Object sOneProtocol = it.next();
                if (sProtocol.equalsIgnoreCase(sOneProtocol.toString())) {
                    dpURLs.add(distPoint);
                    break;
                }
            }
        } else {
            dpURLs.add(distPoint);
        }

    }

    /**
     * Takes one distribution point sequence and follows two levels of tagging down to either a
     * sequence of names or a single tagged name, adding each extracted URL. Elements whose inner
     * object is not tagged are logged and skipped. An unexpected inner type throws a
     * RuntimeException, which getCrlDistributionPoints catches, so parsing stops there and keeps
     * the URLs already collected.
     */
    private void parseDistributionPoints(ASN1Sequence sequence,
            List listProtocols, List dpURLs) throws MalformedURLException {
        for (int index = 0; index != sequence.size(); index++) {
            // Each element must be a DERTaggedObject; any other type raises ClassCastException,
            // which ends the parse the same way.
            DERTaggedObject tag1 = (DERTaggedObject) sequence.getObjectAt(index);
            if (tag1.isEmpty() == false) {
                Object objtag1 = tag1.getObject();
                if (objtag1 instanceof DERTaggedObject) {
                    DERTaggedObject tag2 = (DERTaggedObject) objtag1;
                    if ((tag2 != null) && (tag2.isEmpty() == false)) {
                        Object objCDP = tag2.getObject();
                        if (objCDP instanceof ASN1Sequence) {
                            ASN1Sequence seq2 = (ASN1Sequence) objCDP;
                            Enumeration objects = seq2.getObjects();
                            while (objects.hasMoreElements()){
                                Object objDist = objects.nextElement();
                                if (objDist instanceof DERTaggedObject) {
                                    String sURL = extractUrl((DERTaggedObject) objDist);
                                    addDistributionPoint(listProtocols, sURL, dpURLs);
                                }
                            }
                        } else if (objCDP instanceof DERTaggedObject) {
                          String sURL = extractUrl((DERTaggedObject) objCDP);
                          addDistributionPoint(listProtocols, sURL, dpURLs);
                        } else{
                            throw new RuntimeException(
                                    "Failed to parse ASN1 CDP object " + objCDP.getClass().getName());
                        }
                    }
                } else {
                    AppletLogger.log("in getFromSequence: index=" + index + " tag1 is not a DERTaggedObject: skipping it");
                }               
            }
        } 
    }
     
    /**
     * Never returns null: with no distribution points, or on any parse failure, it returns the
     * URLs gathered so far, which may be an empty list. Every top-level object in the cached bytes
     * is read until readObject returns null. Each element of each object is handled as one
     * distribution point sequence.
     */
    public List getCrlDistributionPoints(List listProtocols) {
        ArrayList dpURLs = new ArrayList();
        try {
            byte[] arrExtValue = loadCrlDistPoints();
            if (arrExtValue != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(arrExtValue);
                ASN1InputStream asi = new ASN1InputStream(bais);
  
                DERObject object = asi.readObject();
                while (object != null) {
                    ASN1Sequence sequence = ASN1Sequence.getInstance(object);                            
                    for (int index = 0; index != sequence.size(); index++) {
                        parseDistributionPoints(ASN1Sequence.getInstance(sequence.getObjectAt(index)), listProtocols, dpURLs);            
                    }
                    object = asi.readObject();
                } 

            }
        } catch (Exception exp) {
            AppletLogger.log(exp);
            AppletLogger.log("Failure during reading of distribution point sequence");
        }
        return dpURLs;
    }

    public BigInteger getSerialNumber() {
        if (certificate == null) {
            return null;
        }
        return certificate.getSerialNumber();
    }

    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        // Classes are compared by name, so a subclass instance is never equal to a plain wrapper.
        // Two wrappers that both have null encodings compare equal, because Arrays.equals(null,
        // null) is true.
        if (!(o.getClass().toString().equals(this.getClass().toString()))) {
            return false;
        }
        return Arrays.equals(this.getEncoded(), ((CertificateWrapper) o).getEncoded());

    }

    /**
     * Hashes the same bytes that equals compares, so equal wrappers share a hash code; a null
     * encoding hashes to 0.
     */
    public int hashCode() {
        return Arrays.hashCode(this.getEncoded());
    }

    /**
     * Keeps the given certificate object and its encoding; if getEncoded fails, the failure is
     * rethrown as InvalidCertificateException with the cause attached.
     */
    public CertificateWrapper(X509Certificate cert) throws InvalidCertificateException {
        certificate = cert;
        try {
            encodedCert = cert.getEncoded();
        } catch (Exception exp) {
            throw new InvalidCertificateException("Invalid certificate", exp);
        }
    }

    /**
     * Sets encoded byte[] for certificate
     * 
     * @param data
     *            byte[] containing the BER encoded certificate or null if you
     *            want to clear the certificate
     */
    public void setEncoded(byte[] data) throws InvalidCertificateException {

        if (data == null) {
            encodedCert = null;
            certificate = null;
        } else {
            // The bytes are copied, so later changes to the caller's array do not alter the stored
            // encoding or break equality.
            encodedCert = new byte[data.length];
            System.arraycopy(data, 0, encodedCert, 0, data.length);

            try {
                ByteArrayInputStream bIn = new ByteArrayInputStream(data);
                // The X.509 CertificateFactory accepts binary DER or Base64 text with BEGIN/END
                // markers; encodedCert keeps whatever form was passed in.
                CertificateFactory cFactory = CertificateFactory
                        .getInstance("X.509");
                this.certificate = (X509Certificate) cFactory .generateCertificate(bIn);
            } catch (Exception e) {
                // Both fields are reset before throwing, so a failed parse leaves an empty wrapper
                // rather than stale bytes next to an old certificate.
                encodedCert = null;
                certificate = null;
                throw new InvalidCertificateException(
                        "Cert.setCert:  Invalid BER encoded certificate!");
            }
        }
    }

    /**
     * 
     * @return boolean indicating if cert is valid according JDK
     *         java.security.cert.Certificate checkValidity() method
     */
    public boolean isCurrentlyValid() {
        // Checks against the current time; a missing certificate counts as invalid, as does an
        // expired or not-yet-valid one.
        if (certificate == null) {
            return false;
        }
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
    }

    /**
     * Same test as isCurrentlyValid, but against the given date instead of the current time.
     */
    public boolean isValidOn(Date date) {
        if (certificate == null) {
            return false;
        }
        try {
            certificate.checkValidity(date);
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
    }

    public boolean hasCrlDistPoints() {
        if (certificate == null) {
            return false;
        }
        // Triggers the lazy load of the distribution point bytes, so the first call may parse the
        // certificate.
        return (loadCrlDistPoints() != null);
    }

    /**
     * The tag number is not checked: the tagged object's content is cast to an octet string and
     * decoded with the platform default charset. Any other content type throws ClassCastException,
     * and the caller's catch ends the parse.
     */
    private String extractUrl(DERTaggedObject tagObj){
        DEROctetString oct = (DEROctetString)tagObj.getObject();
        byte[] octets = oct.getOctets();
        return new String(octets);
    }
    
    /**
     * Returns a byte array containing the DER encoded issuer name of this
     * certificate.
     * 
     * @return byte[]
     */
    public byte[] getEncodedIssuer() {
        if (certificate == null) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The issuer's DER encoding is written as it stands in the certificate. Only the issuer
        // name is written, not the serial number.
        X509Name issuerName = new X509Name(certificate.getIssuerDN().getName());

        IssuerAndSerialNumber id = new IssuerAndSerialNumber(issuerName,
                certificate.getSerialNumber());

        DEROutputStream derOut = new DEROutputStream(byteOut);

        try {
            // Writes the issuer's DER encoding from X500Principal unchanged, so the result is
            // byte-identical to the issuer field of the certificate.
            derOut.write(certificate.getIssuerX500Principal().getEncoded());
        } catch (IOException e) {
            logError(e);
            return null;
        }
        return byteOut.toByteArray();
    }

    /**
     * Check if the DER encoded issuer name of this certificate matches the
     * given bytes.
     * 
     * @param encodedIssuer
     * @return boolean true if match
     */
    public boolean matchesIssuer(byte[] encodedIssuer) {

        if (certificate == null) {
            return false;
        }

        // The comparison is byte for byte, so the same name encoded with different string types
        // does not match.
        byte[] compare = getEncodedIssuer();
        return Arrays.equals(compare, encodedIssuer);
    }

    private void logError(Exception e) {
        AppletLogger.log(e);
    }

    /**
     * Returns the boolean array representing bits of the KeyUsage extension,
     * (OID = 2.5.29.15).
     * 
     * The key usage extension defines the purpose (e.g., encipherment,
     * signature, certificate signing) of the key contained in the certificate.
     * 
     * KeyUsage ::= BIT STRING { digitalSignature (0), nonRepudiation (1),
     * keyEncipherment (2), dataEncipherment (3), keyAgreement (4), keyCertSign
     * (5), cRLSign (6), encipherOnly (7), decipherOnly (8) }
     * 
     * @return boolean[]
     */
    public boolean[] getKeyUsage() throws CertiaSecurityException {
        // Returns null both when there is no certificate and when the certificate has no KeyUsage
        // extension; getKeyUsageNames passes that null on.
        if (certificate == null) {
            return null;
        }

        return certificate.getKeyUsage();
    }

    /**
     * Leaves both fields null until setEncoded is called.
     */
    public CertificateWrapper() {
    }

    public byte[] getEncoded() {
        return encodedCert;
    }

}
