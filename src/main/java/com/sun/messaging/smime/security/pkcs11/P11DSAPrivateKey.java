/*
 * Exposes a DSA private key held on a PKCS#11 token through the java.security DSAPrivateKey
 * interface. The private value x and the p, q, g domain parameters are fetched from the token
 * together on first use by loadAttributes, which getX, getParams and toString each call. They are
 * kept in fields afterwards.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;

/**
 * PKCS#11 token DSA private key implementation.
 *
 */
final class P11DSAPrivateKey extends P11Key implements DSAPrivateKey {

    private byte[] cachedEncoding;
    // key component values and parameters, lazy initialized
    private BigInteger x;
    private DSAParams params;

    P11DSAPrivateKey(P11Session session, long keyHandle, String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
        super("private", session, keyHandle, algorithm, keyLength, attributes);
    }

    // see JCA spec
    public DSAParams getParams() {
        loadAttributes();
        return params;
    }

    /**
     * Synchronized so concurrent first calls fetch once. token.checkActive() runs on every call,
     * before the cache check, and a non-null x marks the attributes as loaded.
     */
    private synchronized void loadAttributes() {
	this.token.checkActive();

        if (x != null) {
            return;
        }
        CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_VALUE),
            new CK_ATTRIBUTE(CKA_PRIME),
            new CK_ATTRIBUTE(CKA_SUBPRIME),
            new CK_ATTRIBUTE(CKA_BASE),
        };
        // fetch all values in one call
        fetchAttributes(attributes);
        // Indices follow the template order: value, prime, subprime and base map to x, p, q and g.
        x = attributes[0].getBigInteger();
        params = new DSAParameterSpec(
                            attributes[1].getBigInteger(),
                            attributes[2].getBigInteger(),
                            attributes[3].getBigInteger());
    }

    // see JCA spec
    @Override
    public String toString() {
        loadAttributes();
        return super.toString() + "\n  x: " + x + "\n  p: " + params.getP() + "\n  q: " + params.getQ() + "\n  g: " + params.getG();
    }

    // see JCA spec
    public BigInteger getX() {
        loadAttributes();
        return x;
    }
}
