/*
 * Decrypts CMS content for a key-encryption-key recipient. The constructor stores the recipient
 * info and the encrypted content, and sets the inherited selector to a KeyIdCertSelector holding
 * the KEK identifier bytes. decryptContent unwraps the content-encryption key with the supplied
 * key. It then decrypts the whole content with that key, using algorithm parameters from the
 * message when they are present. Checked JCE failures are rethrown as SmimeException with the
 * cause; NoSuchProviderException goes to the caller.
 */
package unnamed;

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

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KEKIdentifier;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Recipient holder for a KekRecipient
 *
 *
 */
public class KekRecipientDecryptor2 extends BaseRecipientInfo {
    private KEKRecipientInfo kekRecipientInfo;
    private EncryptedContentInfo encryptedContent;

    public KekRecipientDecryptor2(KEKRecipientInfo info,
            EncryptedContentInfo data) {
        this.kekRecipientInfo = info;
        this.selector = new KeyIdCertSelector();
        this.encryptedContent = data;
        KEKIdentifier kekId = info.getKekid();
        selector.setKeyIdentifier(kekId.getKeyIdentifier().getOctets());
    }

    /**
     * unwrap the content encryption key with the given key and decrypt the
     * encrypted content we were initialised with.
     *
     * @param key	the key to be used to recover the content encryption key.
     * @exception SmimeException
     *                    thrown if the content encryption key cannot be
     *                    recovered or the content cannot be decrypted.
     * @return the decrypted message content.
     */
    public byte[] decryptContent(Key key, String provider)
            throws SmimeException, NoSuchProviderException {
        try {
            byte[] encryptedKey = kekRecipientInfo.getEncryptedKey().getOctets();
            AlgorithmIdentifier keyEncAlg = AlgorithmIdentifier.getInstance(kekRecipientInfo.getKeyEncryptionAlgorithm());
            // OID for the KEK algorithm

            Cipher keyCipher = Cipher.getInstance(keyEncAlg.getObjectId().getId(), provider);
            // UNWRAP_MODE lets unwrap below return a ready Key object for the content cipher
            // instead of raw key bytes.
            keyCipher.init(Cipher.UNWRAP_MODE, key);
            byte[] enc = encryptedContent.getEncryptedContent().getOctets();
            AlgorithmIdentifier aid = encryptedContent.getContentEncryptionAlgorithm();
            String alg = aid.getObjectId().getId();
            // The unwrapped key is labelled with the content algorithm's OID, the same string used
            // to create the content cipher, so that cipher accepts it.
            Key sKey = keyCipher.unwrap(
                    encryptedKey, // wrapped key
                    alg, // algorithm
                    Cipher.SECRET_KEY); // type of unwrapped key

            // Ciphers here are looked up by OID string, so the named provider must map these OIDs
            // to its implementations.
            Cipher cipher = Cipher.getInstance(alg, provider);

            // Parameters such as an IV are stored as ASN.1. They are re-encoded to bytes and
            // loaded into AlgorithmParameters in "ASN.1" format, because Cipher.init needs a JCE
            // parameter object.
            if (aid.getParameters() != null) {
                AlgorithmParameters params = AlgorithmParameters.getInstance(alg, provider);
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                ASN1OutputStream aOut = new ASN1OutputStream(bOut);
                aOut.writeObject(aid.getParameters());
                params.init(bOut.toByteArray(), "ASN.1");
                cipher.init(Cipher.DECRYPT_MODE, sKey, params);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, sKey);
            }
            // The whole content is decrypted in one call and held in memory, and padding is
            // removed here.
            return cipher.doFinal(enc);

        } catch (NoSuchAlgorithmException e) {
            // Each exception type gets its own message, and the original exception is kept as the
            // cause.
            throw new SmimeException("can't find algorithm.", e);
        } catch (IllegalBlockSizeException e) {
            throw new SmimeException("illegal blocksize in message.", e);
        } catch (InvalidKeyException e) {
            throw new SmimeException("key invalid in message.", e);
        } catch (NoSuchPaddingException e) {
            throw new SmimeException("required padding not supported.", e);
        } catch (BadPaddingException e) {
            throw new SmimeException("bad padding in message.", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SmimeException("algorithm parameters invalid.", e);
        } catch (IOException e) {
            throw new SmimeException("error decoding algorithm parameters.", e);
        }
    }
}
