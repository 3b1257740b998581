/*
 * Decryption runs in two stages over the structures given to the constructor. First, the wrapped
 * content key is opened with a cipher named by the key-encryption algorithm OID. Then the
 * resulting bytes become a SecretKeySpec for the content algorithm. The constructor only records
 * both structures and fills the inherited selector, and decryptContent builds fresh ciphers on
 * each call, so it can be called repeatedly with different keys. The listed checked JCE and
 * encoding failures surface as SmimeException with the original attached, while
 * NoSuchProviderException passes through.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Decrypts for one CMS key-transport recipient. decryptContent unwraps the content key with the
 * recipient's key, then decrypts the whole encrypted content with it. The constructor sets up a
 * certificate selector from the recipient identifier.
 */
public class KeyTransRecipientDecryptor
    extends BaseRecipientInfo
{
    /**
     * A shared encoded NULL that marks algorithm parameters as present but empty, so they are
     * handled the same as absent ones.
     */
    private static ASN1Null       derNull = new DERNull();

    private KeyTransRecipientInfo recipientInfo;
    private EncryptedContentInfo  encryptedContent;

    /**
     * decrypt the content and return it
     * @throws SmimeException
     * @throws NoSuchProviderException
     *
     */
    public byte[] decryptContent(
        Key    key,
        String prov)
        throws SmimeException, NoSuchProviderException
    {
        try
        {
            byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();
            AlgorithmIdentifier keyEncAlg = AlgorithmIdentifier.getInstance(recipientInfo.getKeyEncryptionAlgorithm());
            AppletLogger.log("Key encoded using " + keyEncAlg.getObjectId().getId());

            // The cipher is looked up by the raw OID string, so the provider named by prov has to
            // map that OID or NoSuchAlgorithmException is raised.
            Cipher keyCipher = Cipher.getInstance(keyEncAlg.getObjectId().getId(), prov);

            keyCipher.init(Cipher.DECRYPT_MODE, key);
            // The whole wrapped key goes through doFinal at once. A key that does not match can
            // fail here as BadPaddingException or InvalidKeyException, each rethrown below.
            byte[] keyBytes = keyCipher.doFinal(encryptedKey);

            byte[] enc = encryptedContent.getEncryptedContent().getOctets();
            AlgorithmIdentifier            aid = encryptedContent.getContentEncryptionAlgorithm();
            String                         alg    = aid.getObjectId().getId();

            // The key is labelled with the OID string rather than an algorithm name and is used
            // only with the content cipher from the same provider.
            SecretKey sKey = new SecretKeySpec(keyBytes, alg);
            Cipher cipher = Cipher.getInstance(alg, prov);

            DEREncodable              sParams       = aid.getParameters();

            AppletLogger.log("Message encoded using " + alg);
            // Missing or NULL parameters mean the message carries no IV.
            if (sParams == null || derNull.equals(sParams))
            {
                // For these three algorithm identifiers the cipher gets an IV of eight zero bytes.
                // Any other algorithm is initialised with the key alone.
                if (alg.equals("1.2.840.113549.3.7")
                    || alg.equals("1.3.6.1.4.1.188.7.1.1.2") 
                    || alg.equals("1.2.840.113533.7.66.10"))
                {
                    cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(new byte[8]));
                }
                else
                {
                    cipher.init(Cipher.DECRYPT_MODE, sKey);
                }
            }
            else
            {
                // The parameters are serialised back to ASN.1 bytes and passed to
                // AlgorithmParameters in ASN.1 form, so the provider decodes the IV and similar
                // fields itself.
                AlgorithmParameters      params   = AlgorithmParameters.getInstance(alg, prov);
                ByteArrayOutputStream    bOut     = new ByteArrayOutputStream();
                ASN1OutputStream         aOut     = new ASN1OutputStream(bOut);

                aOut.writeObject(aid.getParameters());
                params.init(bOut.toByteArray(), "ASN.1");

                cipher.init(Cipher.DECRYPT_MODE, sKey, params);
            }

            // The entire content is decrypted in one call, so the whole ciphertext and plaintext
            // are held in memory together.
            return cipher.doFinal(enc);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SmimeException("can't find algorithm.", e);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SmimeException("illegal blocksize in message.", e);
        }
        catch (InvalidKeyException e)
        {
            throw new SmimeException("key invalid in message.", e);
        }
        catch (NoSuchPaddingException e)
        {
            throw new SmimeException("required padding not supported.", e);
        }
        catch (BadPaddingException e)
        {
            throw new SmimeException("bad padding in message.", e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new SmimeException("algorithm parameters invalid.", e);
        }
        catch (IOException e)
        {
            throw new SmimeException("error decoding algorithm parameters.", e);
        }
    }

    /**
     * @param info
     * @param data
     */
    public KeyTransRecipientDecryptor(
        KeyTransRecipientInfo info,
        EncryptedContentInfo  data)
    {
        this.recipientInfo = info;
        selector = new KeyIdCertSelector();
        encryptedContent = data;

        RecipientIdentifier r = recipientInfo.getRecipientIdentifier();

        try
        {
            // A tagged identifier carries a subject key identifier, and an untagged one carries an
            // issuer name and serial number.
            if (r.isTagged())
            {
                ASN1OctetString octs = ASN1OctetString.getInstance(r.getId());
                selector.setSubjectKeyIdentifier(octs.getOctets());
            }
            else
            {
                IssuerAndSerialNumber iAnds = IssuerAndSerialNumber.getInstance(r.getId());
                ByteArrayOutputStream         bOut = new ByteArrayOutputStream();
                ASN1OutputStream              aOut = new ASN1OutputStream(bOut);

                // Only the issuer name is encoded to bytes for the selector. The serial number is
                // passed as its BigInteger value.
                aOut.writeObject(iAnds.getName());

                selector.setIssuer(bOut.toByteArray());
                selector.setSerialNumber(iAnds.getSerialNumber().getValue());
            }
        }
        catch (IOException e)
        {
            // An encoding failure becomes an unchecked exception, so construction fails instead of
            // returning an object with an unset selector.
            throw new IllegalArgumentException("invalid rid in KeyTransRecipientInformation");
        }
    }
}
