/*
 * Signs a MIME body part and returns it together with its detached signature as a
 * multipart/signed. addSigner registers each signer with the inherited CMS generator and adds its
 * digest name to the micalg parameter; generate then canonicalizes the content, signs those bytes
 * through the inherited generate and builds the two-part result. Signers must be added before
 * generate, since both the signer list and micalg are read there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.cms.AttributeTable;

import com.sun.messaging.smime.security.bcext.sign.CMSSignedActionDataGenerator;

/**
 * Makes a multipart/signed of a body part, signed through SignatureCipher.
 */
public class SignatureBuilder extends CMSSignedActionDataGenerator {
    /**
     * The first signer sets it to its lowercase digest name; each later one appends a comma and
     * its own name, keeping the order in which signers were added.
     */
    private String micalg = "";

    public void addSigner(X509Certificate cert, String digestOid, AttributeTable signedAttributes,
            AttributeTable unsignedAttributes, SignatureCipher cipher) {
        super.addSigner(cert, digestOid, signedAttributes, unsignedAttributes, cipher);
        String name = getDigestName(digestOid).toLowerCase();
        micalg = micalg.length() == 0 ? name : micalg + "," + name;
    }

    /**
     * The content's headers are completed and its lines ended with CRLF first; the multipart
     * holds these bytes, so what is signed is what is sent.
     *
     * @param provider for digests and signing, may be null
     */
    public MimeMultipart generate(MimeBodyPart content, String provider)
            throws GeneralSecurityException, IOException, MessagingException, SmimeException {
        // A throwaway message without a session: saveChanges makes JavaMail update the headers of
        // the parts it contains, here the content's.
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setContent(new MimeMultipart(content));
        msg.saveChanges();

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The bytes are written with CRLF line ends into data, which is both signed and placed in
        // the first part.
        new BodyPartDataSource(this, content).writeTo(new CrlfOutputStream2(bOut));
        byte[] data = bOut.toByteArray();
        byte[] sig = generate(new ByteArrayContent(data), provider).getEncoded();

        MimeMultipart mm = new MimeMultipart(
                "signed; protocol=\"application/pkcs7-signature\"; micalg=\"" + micalg + "\"");
        // Parsing the first part from data keeps its headers and body exactly as digested, instead
        // of letting JavaMail write them again.
        mm.addBodyPart(new MimeBodyPart(new ByteArrayInputStream(data)));
        MimeBodyPart sigPart = new MimeBodyPart();
        sigPart.setDataHandler(new DataHandler(
                new ByteArrayDataSource(sig, "application/pkcs7-signature; name=smime.p7s")));
        // The DER signature is binary, so it is sent base64-encoded.
        sigPart.setHeader("Content-Transfer-Encoding", "base64");
        sigPart.setDisposition("attachment");
        sigPart.setFileName("smime.p7s");
        mm.addBodyPart(sigPart);
        return mm;
    }
}
