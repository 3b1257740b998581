/*
 * Wraps one Bouncy Castle SignerInfo together with the content it signs, and turns its
 * issuer-and-serial signer identifier into an IssuerSerialSelector for finding the signer's
 * certificate. verify checks, in order, the certificate's validity at the signing time, the
 * content digest against the signed messageDigest attribute, and the RSA signature over the signed
 * attributes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.Time;

import com.sun.messaging.smime.security.bcext.sign.CMSSignedActionDataGenerator;

/**
 * One signer of a SignedData, selected by issuer and serial number.
 */
public class SignerInfo {
    private org.bouncycastle.asn1.cms.SignerInfo info;
    private ContentSource content;
    private IssuerSerialSelector selector = new IssuerSerialSelector();

    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info, ContentSource content) {
        this.info = info;
        this.content = content;
        // The signer identifier is read only in its issuer-and-serial form.
        IssuerAndSerialNumber iAnds = IssuerAndSerialNumber.getInstance(info.getSID().getId());
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The issuer name is given to the selector as its encoded bytes.
            new ASN1OutputStream(bOut).writeObject(iAnds.getName());
            selector.setIssuer(bOut.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid issuer in SignerInfo");
        }
        selector.setSerialNumber(iAnds.getSerialNumber().getValue());
    }

    public IssuerSerialSelector getSelector() {
        return selector;
    }

    /**
     * True when the content matches the signed message digest and the signature over the signed
     * attributes is good for the certificate, which must be valid at the signing time.
     */
    public boolean verify(X509Certificate cert, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, SmimeException,
            CertificateExpiredException, CertificateNotYetValidException {
        AttributeTable attrs = new AttributeTable(info.getAuthenticatedAttributes());
        Attribute time = attrs.get(CMSAttributes.signingTime);
        // Without a signingTime attribute the certificate's validity is not checked at all.
        if (time != null) {
            // Only the first value of the attribute is used; checkValidity throws the expired or
            // not-yet-valid exception declared by this method.
            cert.checkValidity(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate());
        }

        // The digest name taken from the algorithm OID is used both for the content digest and to
        // build the signature algorithm name below.
        String digestName = CMSSignedActionDataGenerator.getDigestName(
                info.getDigestAlgorithm().getObjectId().getId());
        MessageDigest digest = MessageDigest.getInstance(digestName, provider);
        try {
            // The whole content is streamed through the digest without being held in memory here.
            content.writeTo(new MessageDigestOutputStream(digest));
        } catch (IOException e) {
            throw new SmimeException("can't process content.", e);
        }
        byte[] signedDigest = ASN1OctetString.getInstance(
                attrs.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
        // A digest mismatch returns false without checking the signature.
        if (!MessageDigest.isEqual(digest.digest(), signedDigest)) {
            return false;
        }

        try {
            // Only RSA signatures are handled: a digest name D gives the algorithm "DwithRSA".
            Signature sig = Signature.getInstance(digestName + "withRSA", provider);
            sig.initVerify(cert.getPublicKey());
            // The signature covers the DER encoding of the signed attribute set; the content is
            // bound only through the messageDigest attribute checked above.
            sig.update(info.getAuthenticatedAttributes().getDEREncoded());
            // A bad signature returns false; key or signature format errors are thrown as
            // SmimeException.
            return sig.verify(info.getEncryptedDigest().getOctets());
        } catch (InvalidKeyException | SignatureException e) {
            throw new SmimeException("can't verify signature.", e);
        }
    }
}
