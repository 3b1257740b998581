package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.Key;
import java.security.PrivateKey;

/**
 * A key object on the token. Its value never leaves the card: getEncoded and getFormat give null.
 */
abstract class P11Key implements Key {

    final String type;
    final P11Token token;
    final long keyHandle;
    final String algorithm;
    final int keyLength;

    P11Key(String type, P11Session session, long keyHandle, String algorithm, int keyLength,
            CK_ATTRIBUTE[] attributes) {
        this.type = type;
        this.token = session.token;
        this.keyHandle = keyHandle;
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    /**
     * Reads the given attributes of this key from the token.
     */
    void fetchAttributes(CK_ATTRIBUTE[] attributes) {
        P11Session session = null;
        try {
            session = token.openSession();
            token.pkcs11.C_GetAttributeValue(session.getHandle(), keyHandle, attributes);
        } catch (PKCS11Exception e) {
            throw new P11WrappedException(e);
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * Makes the private key object of the given algorithm (RSA, DSA or DH) for a key on the token.
     */
    static PrivateKey createPrivateKey(P11Session session, long keyHandle, String algorithm,
            int keyLength, CK_ATTRIBUTE[] attributes) throws CardException {
        if ("RSA".equals(algorithm)) {
            return new P11RSAPrivateKey(session, keyHandle, algorithm, keyLength, attributes);
        } else if ("DSA".equals(algorithm)) {
            return new P11DSAPrivateKey(session, keyHandle, algorithm, keyLength, attributes);
        } else if ("DH".equals(algorithm)) {
            return new P11DHPrivateKey(session, keyHandle, algorithm, keyLength, attributes);
        }
        throw new CardException("Unknown key algorithm " + algorithm);
    }
}
