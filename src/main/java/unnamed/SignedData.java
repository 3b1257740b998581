/*
 * Parses a DER-encoded CMS ContentInfo and keeps the SignedData it holds, wrapping each signer
 * info as a SignerInfo bound to one shared content source so each signer can later be verified
 * against it. The content comes from the caller for a detached signature or from the encapsulated
 * octets otherwise. getCertStore builds a CertStore from the certificates embedded in the
 * SignedData.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * A parsed CMS SignedData: its signed content, certificates and signer infos.
 */
public class SignedData {
    private ContentSource signedContent;
    private org.bouncycastle.asn1.cms.SignedData signedData;
    private SignerInfoStore signerInfos;

    /**
     * Detached signature: the content comes apart from the SignedData; with null, the
     * encapsulated content is used.
     */
    public SignedData(ContentSource signedContent, InputStream sigData) throws SmimeException {
        // Reads one ASN.1 object from the stream; the ContentInfo's content is read as a
        // SignedData.
        signedData = org.bouncycastle.asn1.cms.SignedData.getInstance(
                readContentInfo(sigData).getContent());
        if (signedContent == null) {
            // The encapsulated content is an OCTET STRING; its octets become the content that the
            // signers are checked against.
            signedContent = new ByteArrayContent(ASN1OctetString.getInstance(
                    signedData.getEncapContentInfo().getContent()).getOctets());
        }
        this.signedContent = signedContent;

        // One SignerInfo per element, in the set's order, all sharing the same content source.
        ArrayList infos = new ArrayList();
        ASN1Set set = signedData.getSignerInfos();
        for (int i = 0; i != set.size(); i++) {
            infos.add(new SignerInfo(
                    org.bouncycastle.asn1.cms.SignerInfo.getInstance(set.getObjectAt(i)), signedContent));
        }
        signerInfos = new SignerInfoStore(infos);
    }

    /**
     * Encapsulated content: copy() of the signed content gives its bytes.
     */
    public SignedData(InputStream sigData) throws SmimeException {
        this(null, sigData);
    }

    private static ContentInfo readContentInfo(InputStream in) throws SmimeException {
        try {
            // Only the first ASN.1 object of the stream is read; a decoding IOException becomes an
            // SmimeException.
            return ContentInfo.getInstance(new ASN1InputStream(in).readObject());
        } catch (IOException e) {
            throw new SmimeException("IOException reading content.", e);
        }
    }

    public ContentSource getSignedContent() {
        return signedContent;
    }

    public SignerInfoStore getSignerInfos() {
        return signerInfos;
    }

    /**
     * A CertStore of the certificates carried in the SignedData.
     */
    public CertStore getCertStore(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, SmimeException {
        ArrayList certs = new ArrayList();
        try {
            ASN1Set set = signedData.getCertificates();
            // With no certificates field, the store is built from an empty list.
            if (set != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
                for (Enumeration e = set.getObjects(); e.hasMoreElements();) {
                    // Each element is re-encoded as DER and parsed by the X.509 factory.
                    byte[] enc = ((DEREncodable) e.nextElement()).getDERObject().getEncoded();
                    certs.add(cf.generateCertificate(new ByteArrayInputStream(enc)));
                }
            }
            // The type must be a CertStore type that accepts CollectionCertStoreParameters, such
            // as "Collection".
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certs), provider);
        } catch (CertificateException | InvalidAlgorithmParameterException | IOException e) {
            throw new SmimeException("can't read certificates.", e);
        }
    }
}
