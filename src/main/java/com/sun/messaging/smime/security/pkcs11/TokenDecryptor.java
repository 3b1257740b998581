/*
 * Decrypts RSA data with a private key stored on the same PKCS#11 token. It uses the CKM_RSA_PKCS
 * mechanism in a session that is opened and released for each call.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_MECHANISM;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;

/** Class that uses a smartcard token to decrypt using RSA.
 */
final class TokenDecryptor {

    private final P11Token token;

    /** Create a TokenDecryptor using the given P11Token.
     */
    TokenDecryptor(P11Token token) {
        this.token = token;
    }

    /**
     * Rejects keys that are not a P11Key or that belong to a different token object, compared by
     * reference. Also rejects input longer than 16384 bytes.
     */
    byte[] decrypt(PrivateKey key, byte[] data) throws InvalidKeyException, PKCS11Exception, BadPaddingException {
        if(!(key instanceof P11Key))
            throw new InvalidKeyException("Key must be a P11Key");
        P11Key p11Key = (P11Key)key;
        if(p11Key.token != token)
            throw new InvalidKeyException("Key is not stored on this token");
        if(data.length > 16384)
            throw new BadPaddingException("Data too long");

        P11Session session = null;
        try {
            session = token.openSession();

            token.pkcs11.C_DecryptInit(session.getHandle(), new CK_MECHANISM(CKM_RSA_PKCS), p11Key.keyHandle);
            // The output buffer is sized to the input length, since PKCS#1 plaintext is shorter
            // than its ciphertext. For example, 256 bytes in with an outlen of 32 returns a
            // 32-byte copy.
            byte[] outbuffer = new byte[data.length];
            int outlen = token.pkcs11.C_Decrypt(session.getHandle(), data, 0, data.length, outbuffer, 0, outbuffer.length);
            byte[] plaindata = new byte[outlen];
            System.arraycopy(outbuffer, 0, plaindata, 0, outlen);
            return plaindata;
        } finally {
            token.releaseSession(session);
        }
    }
}
