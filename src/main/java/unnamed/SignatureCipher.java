package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * initSigner must run before sign, and initCipher must run before decrypt; each takes the
 * algorithm and the provider.
 */
public interface SignatureCipher {
    // Initializes signing
    void initSigner(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException;

    // Signs the given data
    byte[] sign(byte[] b) throws SignatureException;

    // Initializes the decrypting cipher
    void initCipher(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException;

    // Decrypts the given data
    byte[] decrypt(byte[] b) throws IllegalBlockSizeException, BadPaddingException;
}
