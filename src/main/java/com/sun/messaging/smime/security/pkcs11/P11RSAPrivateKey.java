/*
 * Exposes an RSA private key held on a PKCS#11 token as a java.security RSAPrivateKey carrying a
 * modulus and a private exponent. Both values are fetched from the token together on first use by
 * loadAttributes, which both getters and toString call, and are kept in fields afterwards.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * PKCS#11 token RSA private key implementation.
 *
 */
final class P11RSAPrivateKey extends P11Key implements RSAPrivateKey {

    private byte[] cachedEncoding;

    // key component values, lazy initialized
    private BigInteger modulus;
    private BigInteger privateExponent;

    P11RSAPrivateKey(P11Session session, long keyHandle, String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
        super("private", session, keyHandle, algorithm, keyLength, attributes);
    }

    // see JCA spec
    public BigInteger getModulus() {
        loadAttributes();
        return modulus;
    }

    // see JCA spec
    public BigInteger getPrivateExponent() {
        loadAttributes();
        return privateExponent;
    }

    /**
     * Synchronized so concurrent first calls fetch once. token.checkActive() runs on every call
     * before the cache check, and a non-null modulus marks both values as loaded.
     */
    private synchronized void loadAttributes() {
	this.token.checkActive();

        if (modulus != null) {
            return;
        }
        CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_MODULUS),
            new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT),
        };
        fetchAttributes(attributes);
        // Indices follow the template order, with the modulus first and the private exponent
        // second.
        modulus = attributes[0].getBigInteger();
        privateExponent = attributes[1].getBigInteger();
    }

    // see JCA spec
    @Override
    public String toString() {
        loadAttributes();
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("\n  modulus:          ");
        buffer.append(modulus);
        buffer.append("\n  private exponent: ");
        buffer.append(privateExponent);
        return buffer.toString();
    }
}
