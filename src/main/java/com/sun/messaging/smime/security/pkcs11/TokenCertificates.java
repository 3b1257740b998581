/*
 * Reads X.509 certificates, their chains, attribute values and matching RSA private keys from one
 * PKCS#11 token. Each method that touches the token opens a session from it and runs a
 * C_FindObjectsInit, C_FindObjects, C_FindObjectsFinal search with an attribute template. It then
 * reads attributes of the found handles and releases the session in a finally block.
 * getCertificateChain first reloads certEntries through loadCertEntries and then walks that list
 * in buildChain. When the library's manufacturer ID contains LITRONIC_VENDOR, certificate listing
 * and key lookup switch to a search over all objects and tolerate per-object read failures.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

class TokenCertificates implements PKCS11Constants {
    /**
     * Shared empty result, also used as the type argument for every list.toArray call here.
     */
    private static final X509Certificate[] noCertificates = new X509Certificate[0];
    
    private static final String LITRONIC_VENDOR = "Litronic";

    private final P11Token token;
    /**
     * Cap on the handles asked for in one C_FindObjects call. Matches beyond 128 in a single
     * search are not returned, because each search here calls C_FindObjects only once.
     */
    private static final int MAX_OBJECTS = 128; // 128 objects at one time
    /**
     * Set in the constructor. When false, getTrustedCertificates returns an empty array without
     * opening a session.
     */
    private final boolean trustedCertsSupported;
    
    private static final CK_ATTRIBUTE[] noAttributes = new CK_ATTRIBUTE[0];
    
    /**
     * Used only when trustedCertsSupported is true.
     */
    private static final CK_ATTRIBUTE[] trustedCertAttrs = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
            new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
            new CK_ATTRIBUTE(CKA_TRUSTED, true)
        };

    /**
     * Template for token-resident X.509 certificate objects, used by loadCertEntries,
     * getAttributeValues and the non-vendor branch of getCertificates.
     */
    private static final CK_ATTRIBUTE[] certificateFilter = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
            new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
        };

    private static final CK_ATTRIBUTE[] privateKeyFilter = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
            new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
	};

    /**
     * CertificateEntry list rebuilt by loadCertEntries and searched by buildChain. It holds
     * whatever the last load found.
     */
    private final List certEntries;
    private final CertificateFactory certFactory;

    /**
     * One CKA_ID value per certificate object, in search order, or null when the token has no
     * certificates.
     */
    byte[][] getKeyIds() throws PKCS11Exception {
        return getAttributeValues(new CK_ATTRIBUTE(CKA_ID));
    }

    private static final byte[] emptyBytes = new byte[0];
    
    /**
     * CKA_SERIAL_NUMBER of each certificate object, with the same ordering and null case as
     * getKeyIds.
     */
    byte[][] getSerialNumbers() throws PKCS11Exception {
        return getAttributeValues(new CK_ATTRIBUTE(CKA_SERIAL_NUMBER));
    }


    /**
     * Returns the chain for cert as stored on the token, leaf first. The token object is found by
     * its exact DER encoding, and its CKA_ID picks the starting entry for buildChain. If no loaded
     * entry has that ID, the result is the single-element array holding cert. Throws CardException
     * when no object carries that encoding or when encoding the certificate fails.
     */
    X509Certificate[] getCertificateChain(X509Certificate cert)
            throws PKCS11Exception, CardException {
        P11Session session = null;
        X509Certificate[] chain = null;
        try {

            // (re)load the certificate entries
            loadCertEntries();
            
            // Find the certificate object
            CK_ATTRIBUTE[] searchAttrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded())
            };

            // loadCertEntries has already released its own session, so this one serves only the
            // lookup below.
            session = token.openSession();
            
            token.pkcs11.C_FindObjectsInit(session.getHandle(), searchAttrs);
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), 1);	// only want the first one.
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (certObjects.length == 0) {
                throw new CardException("No such certificate");
            }
            long certObject = certObjects[0];
            
            // Read the certificate's key id
            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(CKA_ID)
            };
            token.pkcs11.C_GetAttributeValue(session.getHandle(), certObject, attributes);
            byte[] id = attributes[0].getByteArray();

            chain = buildChain(id);
            if (chain == null) {
                chain = new X509Certificate[] { cert };
            }
        } catch (CertificateEncodingException ce) {
            throw new CardException("Certificate error", ce);
        } finally {
            token.releaseSession(session);
        }
        return (chain);
    }

    /**
     * Find certificates with the attribute values specified in certAttrs.
     */
     private X509Certificate[] findCertificates(CK_ATTRIBUTE[] certAttrs) throws PKCS11Exception {
        P11Session session = null;
        String libVendor;
        try {
            session = token.openSession();
            
            token.pkcs11.C_FindObjectsInit(session.getHandle(), certAttrs);
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (certObjects.length == 0) {
                return (noCertificates);
            }
            
            // Each handle is read and parsed on its own, so one bad object does not lose the
            // others. Parse failures are dropped. A PKCS11Exception is dropped only when the
            // library manufacturer ID contains LITRONIC_VENDOR; otherwise it propagates and no
            // array is returned.
            List list = new ArrayList(certObjects.length);
            for (int i = 0; i < certObjects.length; i++) {
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_VALUE)
                };
                try {
                    token.pkcs11.C_GetAttributeValue(session.getHandle(), certObjects[i], attributes);
                    byte[] value = attributes[0].getByteArray();
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(value));
                    
                    list.add(cert);
                } catch (CertificateException ce) {
                    // ahh - must be rubbish on the token.  Ignore it.
                } catch (PKCS11Exception e) {
                    libVendor = new String(token.pkcs11.C_GetInfo().manufacturerID);
                    if (libVendor.indexOf(LITRONIC_VENDOR) == -1) {
                        throw e;
                    }
                    // ahh - it's a Litronic token.  Ignore it.
                }
            }
            
            return ((X509Certificate[]) list.toArray(noCertificates));

        } finally {
            // close the session
                token.releaseSession(session);
        }
     }
     
    TokenCertificates(P11Token token) throws GeneralSecurityException {
        this.token = token;
        certFactory = CertificateFactory.getInstance("X.509");
        certEntries = new ArrayList();
        // Reads the cryptoki minor version as unsigned and requires it to be above 11, so a minor
        // value of 20 gives true and 11 gives false. Only the minor byte is tested; the major
        // version is not consulted.
        trustedCertsSupported = (token.libraryInfo.info.cryptokiVersion.minor & 0xff) > 11;
    }
    
    private void loadCertEntries() throws PKCS11Exception {
        P11Session session = null;

        try {
            // Cleared before the search, so if opening the session or the search throws,
            // certEntries is left empty rather than stale.
            certEntries.clear();
            session = token.openSession();

            token.pkcs11.C_FindObjectsInit(session.getHandle(), certificateFilter);
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            
            // Objects that fail to read or parse are printed and skipped, so certEntries may hold
            // fewer entries than the handles found.
            for (int i = 0; i < certObjects.length; i++) {
                try {
                    long certObject = certObjects[i];
                    CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    	new CK_ATTRIBUTE(CKA_VALUE),
                    	new CK_ATTRIBUTE(CKA_ID),
                    };
                    token.pkcs11.C_GetAttributeValue(session.getHandle(), certObject, attributes);
                    byte[] enc = attributes[0].getByteArray();
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(enc));
                    Object idVal = attributes[1].pValue;
                    // A certificate whose CKA_ID came back without a value is stored with an empty
                    // ID instead of null.
                    byte[] id = (idVal == null) ? emptyBytes : (byte[]) idVal;
                    CertificateEntry entry = new CertificateEntry(certObject, cert, id);
                    certEntries.add(entry);
                } catch (PKCS11Exception e) {
                    e.printStackTrace();
                } catch (CertificateException ce) {
                    ce.printStackTrace();
                }
            }
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * Return the certificates present on card.
     */
    X509Certificate[] getCertificates() throws PKCS11Exception {
        // With a LITRONIC_VENDOR library, the empty template matches every object on the token,
        // and findCertificates keeps only those whose value parses as X.509. Otherwise only token
        // X.509 certificate objects are searched.
        String libVendor = new String(token.pkcs11.C_GetInfo().manufacturerID);
        if (libVendor.indexOf(LITRONIC_VENDOR) != -1) {
            return (findCertificates(noAttributes));
        } else {
            return (findCertificates(certificateFilter));
        }
    }
        
    /**
     * Returns the private key for this certificate.
     */
    PrivateKey getPrivateKey(X509Certificate cert) throws PKCS11Exception, CardException {
        PrivateKey key = null;
        P11Session session = null;
        
        // Key lookup for LITRONIC_VENDOR libraries goes through getLitronicPrivateKey, which
        // matches by issuer and serial number instead of by encoding.
        String libVendor = new String(token.pkcs11.C_GetInfo().manufacturerID);
        if (libVendor.indexOf(LITRONIC_VENDOR) != -1) {
            return (getLitronicPrivateKey(cert));
        }
        
        try {
            // Find the certificate object
            CK_ATTRIBUTE[] certAttrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded())
            };

            session = token.openSession();
            token.pkcs11.C_FindObjectsInit(session.getHandle(), certAttrs);
            // Finds the certificate object by its exact DER encoding and takes only the first
            // match.
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), 1);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (certObjects.length == 0) {
                throw new CardException("No such certificate");
            }

            CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_ID)
            };
                
            token.pkcs11.C_GetAttributeValue(session.getHandle(), certObjects[0], attributes);
            byte[] id = attributes[0].getByteArray();
                
            // Find the key
            CK_ATTRIBUTE[] keysAttrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_TOKEN, true),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                    new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
                    new CK_ATTRIBUTE(CKA_ID, id)
            };
                
            // The key must be an on-token RSA private key with the certificate's CKA_ID. Zero
            // matches and several matches both throw CardException, so an ambiguous ID never
            // selects one of the keys.
            token.pkcs11.C_FindObjectsInit(session.getHandle(), keysAttrs);
            long[] keyObjects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (keyObjects.length == 0) {
                throw new CardException("Cannot find matching key");
            } else if (keyObjects.length > 1) {
                throw new CardException("Key pair identifier not unique");
            }
               
            attributes = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(CKA_MODULUS),
                new CK_ATTRIBUTE(CKA_ID)
            };
               
            // get the modulus so we can calculate the key size
            token.pkcs11.C_GetAttributeValue(session.getHandle(), keyObjects[0], attributes);

            // RSA
            // We've got the key, so now build a key
            int keySize = attributes[0].getBigInteger().bitLength();
            // keySize is the modulus bit length; for example, a 256-byte modulus with its top bit
            // set gives 2048. createPrivateKey receives this session, the key handle and the
            // fetched modulus and ID attributes.
            key = P11Key.createPrivateKey(session, keyObjects[0], "RSA", keySize, attributes);
        } catch (CertificateEncodingException ce) {
            throw new CardException("Certificate error", ce);
        } finally {
            token.releaseSession(session);
        }
        return (key);
    }

   /**
    * Makes two passes over every object on the token. The first parses each object's CKA_VALUE as
    * X.509 and records the CKA_ID of each one whose issuer and serial number match cert, so the
    * last match wins. The second returns a key built from the first object with that CKA_ID whose
    * CKA_MODULUS can be read. Returns null when the token has no objects, no certificate matches,
    * or no object yields a key.
    */
   private PrivateKey getLitronicPrivateKey(X509Certificate cert) throws PKCS11Exception, CardException {
        P11Session session = null;
        PrivateKey key = null;
        
        try {
            session = token.openSession();
             token.pkcs11.C_FindObjectsInit(session.getHandle(), noAttributes);
            long[] objects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (objects.length == 0) {
                return (null);
            }

            byte[] keyIdentifier = null;
            X509CertSelector certSelector = new X509CertSelector();
            X509Certificate certX;
 
            try {
                certSelector.setIssuer(cert.getIssuerX500Principal().getEncoded());
                certSelector.setSerialNumber(cert.getSerialNumber());
            } catch (IOException ioe) {
                throw new CardException("Error setting X509CertSelector: " + ioe.toString());
            }
                
            for (int i = 0 ; i < objects.length ; i++) {
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_VALUE)
                };
                
                // Any Throwable from reading or parsing one object is swallowed, so objects
                // without a parsable certificate value simply drop out of the match.
                try {
                    token.pkcs11.C_GetAttributeValue(session.getHandle(), objects[i], attributes);
                    byte[] value = attributes[0].getByteArray();
                    certX = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(value));
 
                    if (certSelector.match(certX)) {
                        CK_ATTRIBUTE[] keyIdAttr = new CK_ATTRIBUTE[] {
                    		new CK_ATTRIBUTE(CKA_ID)
                        };
                         
                        token.pkcs11.C_GetAttributeValue(session.getHandle(), objects[i], keyIdAttr);
                        keyIdentifier = keyIdAttr[0].getByteArray();
                    }
                } catch (Throwable t) {
                // ahh - must be rubbish on the card.  Ignore it.
                }
            }
            
            if (keyIdentifier == null) {
                return (null);
            }
            for (int i = 0 ; i < objects.length ; i++) {
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                        new CK_ATTRIBUTE(CKA_ID)
                };
                 
                // Any failure to read this object's ID or modulus, or to build the key, is
                // swallowed and the scan moves on to the next object.
                try {
                    token.pkcs11.C_GetAttributeValue(session.getHandle(), objects[i], attributes);
                    byte[] thisKeyIdentifier = attributes[0].getByteArray();

                    if (Arrays.equals(keyIdentifier, thisKeyIdentifier)) {
                        // get this key from the card
                        CK_ATTRIBUTE[] newattributes = new CK_ATTRIBUTE[] {
                                new CK_ATTRIBUTE(CKA_MODULUS),
                                new CK_ATTRIBUTE(CKA_ID)
                        };

                        token.pkcs11.C_GetAttributeValue(session.getHandle(), objects[i], newattributes);
                      
                        // RSA
                        // We've got the key, so now build a key
                        int keySize = newattributes[0].getBigInteger().bitLength();
                        key = P11Key.createPrivateKey(session, objects[i], "RSA", keySize, newattributes);

                        return (key);
                    }
                } catch (Throwable t) {
                    // ahh - must be rubbish on the card.  Ignore it.
                }
            }
        } finally {
            token.releaseSession(session);
        }
        return (key);
    }

    /**
     * Tries to build the complete certificate chain from the certificate
     * entry with the given CKA_ID.
     */
    private X509Certificate[] buildChain(byte[] id) {
        // Starts from the first entry whose hasId accepts id. It then repeatedly appends the first
        // entry in certEntries whose subject equals the current issuer, and stops at a self-issued
        // certificate or when no entry matches. For example, a leaf issued by B, with B issued by
        // a self-issued R and all three loaded, gives [leaf, B, R]; with R absent it gives [leaf,
        // B]. Returns null when no entry has the ID.
        CertificateEntry certEntry = null;
        Iterator iter = certEntries.iterator();
        while (iter.hasNext()) {
            CertificateEntry entry = (CertificateEntry) iter.next();
            if (entry.hasId(id)) {
                certEntry = entry;
                break;
            } else {
                certEntry = null;
            }
        }
        if (certEntry == null) {
            return (null);
        } else {
            List chain = new ArrayList();
            boolean matchFound = true;
            while (matchFound) {
                X509Certificate next = certEntry.certificate;
                chain.add(next);
                X500Principal subject = next.getSubjectX500Principal();
                X500Principal issuer = next.getIssuerX500Principal();
                if (subject.equals(issuer)) {
                    break;
                }

                matchFound = false;
                Iterator innerIter = certEntries.iterator();
                while (innerIter.hasNext() && !matchFound) {
                    CertificateEntry entry = (CertificateEntry) innerIter.next();
                    X500Principal otherSubject = entry.certificate.getSubjectX500Principal();
                    if (issuer.equals(otherSubject)) {
                        matchFound = true;
                        certEntry = entry;
                    }
                }
                
            }
            return ((X509Certificate[]) chain.toArray(noCertificates));
        }
    }
    
    /**
     * Collects one attribute from every token certificate object, in search order. Returns null
     * rather than an empty array when no certificate is found, and a PKCS11Exception on any single
     * object aborts the whole call. The same CK_ATTRIBUTE instance serves as the template for each
     * object, so each value is taken right after its own read, before the next object's read.
     */
    private byte[][] getAttributeValues(CK_ATTRIBUTE attribute) throws PKCS11Exception {
        P11Session session = null;
        try {
            session = token.openSession();
            
            token.pkcs11.C_FindObjectsInit(session.getHandle(), certificateFilter);
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            if (certObjects.length == 0) {
                return (null);
            }
            byte[][] returnAttrs = new byte[certObjects.length][];
            for (int i = 0; i < certObjects.length; i++) {
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    attribute
                };
                
		token.pkcs11.C_GetAttributeValue(session.getHandle(), certObjects[i], attributes);
                byte[] value = attributes[0].getByteArray();
                returnAttrs[i] = value;
            }
            return (returnAttrs);
        } finally {
            // close the session
                token.releaseSession(session);
        }
    } 
    
    /**
     * Obtain the Trusted Certificates on this card.  Not all cards have Trusted Certificates.
     * A card without TC will return an array of 0 certificates.
     */
    X509Certificate[] getTrustedCertificates() throws PKCS11Exception {
        
        // Without trustedCertsSupported this returns empty without touching the token.
        if (!trustedCertsSupported) {
            return (noCertificates);
        }
        
        P11Session session = null;
        try {
            session = token.openSession();
            
            token.pkcs11.C_FindObjectsInit(session.getHandle(), trustedCertAttrs);
            long[] certObjects = token.pkcs11.C_FindObjects(session.getHandle(), MAX_OBJECTS);
            token.pkcs11.C_FindObjectsFinal(session.getHandle());
            
            if (certObjects.length == 0) {
                return (noCertificates);
            }
            
            List list = new ArrayList(certObjects.length);
            for (int i = 0; i < certObjects.length; i++) {
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_VALUE)
                };
                
                // Unlike findCertificates, a PKCS11Exception while reading a value is not caught
                // and ends the whole call. Only values that fail to parse are dropped.
                token.pkcs11.C_GetAttributeValue(session.getHandle(), certObjects[i], attributes);
                byte[] value = attributes[0].getByteArray();
                
                try {
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(value));
                    
                    list.add(cert);
                } catch (CertificateException ce) {
                    // ahh - must be rubbish on the card.  Ignore it.
                }
            }
            
            return ((X509Certificate[]) list.toArray(noCertificates));
        } finally {
            // close the session
                token.releaseSession(session);
        }
    }

    /**
     * CKA_ISSUER of each certificate object, with the same order and null case as getKeyIds.
     */
    byte[][] getIssuers() throws PKCS11Exception {
        return (getAttributeValues(new CK_ATTRIBUTE(CKA_ISSUER)));
    }

}
