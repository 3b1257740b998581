/*
 * Exposes a Diffie-Hellman private key held on a PKCS#11 token through the javax.crypto
 * DHPrivateKey interface. The private value x and the prime and base are read from the token on
 * first use by loadAttributes, which every accessor and toString call first. After that they are
 * kept in fields for later calls.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * PKCS#11 token DH private key implementation.
 *
 */
final class P11DHPrivateKey extends P11Key implements DHPrivateKey {

    private byte[] cachedEncoding;
    // key component values and parameters, lazy initialized
    private BigInteger x;
    private DHParameterSpec params;

    P11DHPrivateKey(P11Session session, long keyHandle, String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
        super("private", session, keyHandle, algorithm, keyLength, attributes);
    }

    // see JCA spec
    public DHParameterSpec getParams() {
        loadAttributes();
        return params;
    }

    /**
     * Calls token.checkActive() before the cache check, so each access goes through it even after
     * loading. A non-null x marks the values as loaded and skips the token read.
     */
    private synchronized void loadAttributes() {
	this.token.checkActive();

        if (x != null) {
            return;
        }
        CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_VALUE),
            new CK_ATTRIBUTE(CKA_PRIME),
            new CK_ATTRIBUTE(CKA_BASE),
        };
        // fetch all values in one call
        fetchAttributes(attributes);
        x = attributes[0].getBigInteger();
        params = new DHParameterSpec(
                            attributes[1].getBigInteger(),
                            attributes[2].getBigInteger());
    }

    // see JCA spec
    @Override
    public String toString() {
        loadAttributes();
        return super.toString() + "\n  x: " + x + "\n  p: " + params.getP() + "\n  g: " + params.getG();
    }

    // see JCA spec
    public BigInteger getX() {
        loadAttributes();
        return x;
    }
}
