/*
 * Decrypts CMS content for a recipient identified by a key-encryption-key identifier. The
 * constructor points the inherited selector at that identifier. decryptContent then unwraps the
 * content key with the caller's key and decrypts the content with it. Cryptographic and parameter
 * failures become SmimeException with a short reason, and an unknown provider passes through as
 * NoSuchProviderException. One listener at a time can be registered through the Listenable
 * methods.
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

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KEKIdentifier;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KekRecipientDecryptor extends BaseRecipientInfo implements Listenable {
    private EncryptedContentInfo encryptedContentInfo;
    private SignatureCipher listener;
    private KEKRecipientInfo recipientInfo;

    @Override
    public void removeListener(SignatureCipher listener) {
        // Only the registered instance clears the slot; passing any other listener leaves it
        // unchanged.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public KekRecipientDecryptor(KEKRecipientInfo recipientInfo, EncryptedContentInfo encryptedContentInfo) {
        this.recipientInfo = recipientInfo;
        // The selector field comes from BaseRecipientInfo; setting its key identifier from the KEK
        // identifier octets lets callers match this recipient to the right key.
        this.selector = new KeyIdCertSelector();
        this.encryptedContentInfo = encryptedContentInfo;
        KEKIdentifier kekId = recipientInfo.getKekid();
        this.selector.setKeyIdentifier(kekId.getKeyIdentifier().getOctets());
    }

    @Override
    public void addListener(SignatureCipher listener) {
        // A second registration fails even when it is the same instance, so removeListener must be
        // called before a replacement.
        if (this.listener != null) {
            throw new RuntimeException("Only one listener supported");
        }
        this.listener = listener;
    }

    /**
     * The key must be the one that matches the selector, and provider names the JCE provider used
     * for both cipher lookups and the parameter lookup; the result is the decrypted content bytes.
     */
    public byte[] decryptContent(Key key, String provider) throws SmimeException, NoSuchProviderException {
        try {
            byte[] encryptedKey = this.recipientInfo.getEncryptedKey().getOctets();
            AlgorithmIdentifier keyEncAlg = AlgorithmIdentifier.getInstance(this.recipientInfo.getKeyEncryptionAlgorithm());
            AppletLogger.log("JCE Cipher " + keyEncAlg.getObjectId().getId());
            // The key-encryption algorithm OID string is used directly as the JCE transformation
            // name, so the provider must accept that OID as an algorithm name.
            Cipher keyCipher = Cipher.getInstance(keyEncAlg.getObjectId().getId(), provider);
            // Unwrap mode makes unwrap below return a Key object rather than raw bytes.
            keyCipher.init(Cipher.UNWRAP_MODE, key);
            byte[] encrypted = this.encryptedContentInfo.getEncryptedContent().getOctets();
            AlgorithmIdentifier aid = this.encryptedContentInfo.getContentEncryptionAlgorithm();
            String keyAlgorithm = aid.getObjectId().getId();
            // The content algorithm OID names both the unwrapped key and the content cipher.
            Key sKey = keyCipher.unwrap(encryptedKey, keyAlgorithm, Cipher.SECRET_KEY);
            Cipher cipher = Cipher.getInstance(keyAlgorithm, provider);
            AppletLogger.log("JCE Cipher " + keyAlgorithm);
            // Present parameters, such as an IV, are re-encoded to ASN.1 bytes for
            // AlgorithmParameters.
            if (aid.getParameters() != null) {
                AlgorithmParameters params = AlgorithmParameters.getInstance(keyAlgorithm, provider);
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                ASN1OutputStream aOut = new ASN1OutputStream(bOut);
                aOut.writeObject(aid.getParameters());
                params.init(bOut.toByteArray(), "ASN.1");
                cipher.init(Cipher.DECRYPT_MODE, sKey, params);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, sKey);
            }
            // doFinal decrypts all of the encrypted content in a single call.
            return cipher.doFinal(encrypted);
        } catch (NoSuchAlgorithmException e) {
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
            // This comes from encoding the parameters with ASN1OutputStream or from params.init.
            throw new SmimeException("error decoding algorithm parameters.", e);
        }
    }
}
