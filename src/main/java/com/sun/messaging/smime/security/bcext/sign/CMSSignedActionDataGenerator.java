/*
 * Builds a detached CMS SignedData in which each signature is made by a SignatureCipher rather
 * than by a local private key. Callers first queue signers with addSigner and certificates with
 * addCertificates, then call generate, which buffers the whole content in memory. For each signer
 * it digests the content, builds the signed attributes and hands their DER encoding to the cipher
 * to sign. It then collects the resulting SignerInfos, digest algorithms and certificates into a
 * SignedData whose content field is left empty.
 */
package com.sun.messaging.smime.security.bcext.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.PrincipalUtil;

import unnamed.ContentSource;
import unnamed.SignatureCipher;
import unnamed.SmimeException;

/**
 * Makes a detached CMS SignedData whose signatures come from a SignatureCipher
 * (the card) instead of a private key.
 */
public class CMSSignedActionDataGenerator {

    /**
     * Written as the signature algorithm of every SignerInfo, since the ciphers are always asked
     * for an RSA signature.
     */
    private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

    /**
     * Signers and certificates accumulate across calls and are read by generate in the order they
     * were added.
     */
    private List signers = new ArrayList();
    private List certificates = new ArrayList();

/**
 * Bytes written here are not stored; they only update the signature, and SignatureException is
 * rethrown as IOException to fit the OutputStream contract.
 */
static class SigOutputStream extends OutputStream {

    Signature signature;

    public void write(int b) throws IOException {
      try {
	signature.update((byte) b);
      } catch (SignatureException e) {
      	throw new IOException("signature problem: " + e);
      }
    }

    public void write(byte[] b, int off, int len) throws IOException {
      try {
	signature.update(b, off, len);
      } catch (SignatureException e) {
        throw new IOException("signature problem: " + e);
      }
    }
    
    public SigOutputStream(Signature sig) {
      super();
      signature = sig;
    }
}

    /**
     * Holds the arguments of one addSigner call until generate uses them.
     */
    private static class Signer {
        X509Certificate cert;
        String digestOid;
        AttributeTable signedAttributes;
        AttributeTable unsignedAttributes;
        SignatureCipher cipher;
    }

    /**
     * JCE name of a digest OID ("MD5", "SHA1"); other OIDs are returned as they are.
     */
    public static String getDigestName(String digestOid) {
        // For example, "1.3.14.3.2.26" becomes "SHA1", which generate uses both for MessageDigest
        // and to build "SHA1withRSA" for the cipher.
        if ("1.2.840.113549.2.5".equals(digestOid)) {
            return "MD5";
        }
        if ("1.3.14.3.2.26".equals(digestOid)) {
            return "SHA1";
        }
        // Any other OID is passed on unchanged as the algorithm name.
        return digestOid;
    }

    /**
     * The attribute tables may be null; contentType, signingTime and messageDigest are added to
     * the signed ones.
     */
    public void addSigner(X509Certificate cert, String digestOid, AttributeTable signedAttributes,
            AttributeTable unsignedAttributes, SignatureCipher cipher) {
        Signer signer = new Signer();
        signer.cert = cert;
        signer.digestOid = digestOid;
        signer.signedAttributes = signedAttributes;
        signer.unsignedAttributes = unsignedAttributes;
        signer.cipher = cipher;
        signers.add(signer);
    }

    public void addCertificates(CertStore certStore) throws CertStoreException {
        // A null selector asks the CertStore for all of its certificates; repeated calls append,
        // and duplicates are not removed.
        certificates.addAll(certStore.getCertificates(null));
    }

    /**
     * Signs the content with every signer and returns the SignedData, the content left out.
     *
     * @param provider the provider for digests and the cipher's signer, may be null
     */
    public ContentInfo generate(ContentSource content, String provider)
            throws GeneralSecurityException, IOException, SmimeException {
        // The same buffered bytes are digested once for each signer.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        content.writeTo(bOut);
        byte[] data = bOut.toByteArray();

        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for (Iterator it = signers.iterator(); it.hasNext();) {
            Signer signer = (Signer) it.next();
            String digestName = getDigestName(signer.digestOid);
            // A null provider lets the JCE pick the first provider that has the digest.
            MessageDigest digest = provider == null ? MessageDigest.getInstance(digestName)
                    : MessageDigest.getInstance(digestName, provider);

            Hashtable attrs = signer.signedAttributes == null ? new Hashtable()
                    : signer.signedAttributes.toHashtable();
            // A contentType or signingTime supplied by the caller is kept; only a missing one is
            // filled in.
            if (!attrs.containsKey(CMSAttributes.contentType)) {
                attrs.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType,
                        new DERSet(CMSObjectIdentifiers.data)));
            }
            if (!attrs.containsKey(CMSAttributes.signingTime)) {
                attrs.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime,
                        new DERSet(new Time(new Date()))));
            }
            // messageDigest is always replaced, so it matches the content actually written,
            // whatever the caller passed.
            attrs.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(digest.digest(data)))));
            // The attributes are DER-encoded as a SET, and this same object is both signed and
            // stored in the SignerInfo, so a verifier that re-encodes them sees the exact bytes
            // that were signed.
            DERSet signedAttrs = new DERSet(new AttributeTable(attrs).toASN1EncodableVector());

            // The cipher is initialised separately for each signer, because each signer may use a
            // different digest and cipher.
            signer.cipher.initSigner(digestName + "withRSA", provider);
            byte[] sig = signer.cipher.sign(signedAttrs.getEncoded());
            // A null result from the cipher would otherwise produce a SignerInfo with no
            // signature, so it is turned into an exception.
            if (sig == null) {
                throw new SignatureException("the signer gave no signature");
            }

            // The same identifier, with NULL parameters, goes into both the SignedData digest set
            // and the SignerInfo.
            AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(
                    new DERObjectIdentifier(signer.digestOid), new DERNull());
            digestAlgs.add(digAlgId);
            // The signer is identified by the issuer and serial number of its certificate;
            // unsigned attributes are left out entirely when the table is null.
            signerInfos.add(new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(
                            PrincipalUtil.getIssuerX509Principal(signer.cert),
                            signer.cert.getSerialNumber())),
                    digAlgId, signedAttrs,
                    new AlgorithmIdentifier(new DERObjectIdentifier(RSA_ENCRYPTION), new DERNull()),
                    new DEROctetString(sig),
                    signer.unsignedAttributes == null ? null
                            : new DERSet(signer.unsignedAttributes.toASN1EncodableVector())));
        }

        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (Iterator it = certificates.iterator(); it.hasNext();) {
            // Each certificate is re-parsed from its encoding into an ASN.1 object so it can go
            // into the certificates SET.
            certs.add(ASN1Object.fromByteArray(((Certificate) it.next()).getEncoded()));
        }

        // The encapsulated ContentInfo carries only the data type with no content, which makes the
        // signature detached; CRLs are left out.
        SignedData signedData = new SignedData(new DERSet(digestAlgs),
                new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(certs), null,
                new DERSet(signerInfos));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
    }
}
