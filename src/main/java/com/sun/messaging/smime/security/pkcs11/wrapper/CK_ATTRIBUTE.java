package com.sun.messaging.smime.security.pkcs11.wrapper;

import java.math.BigInteger;

/**
 * A PKCS#11 attribute: its type and value. C_GetAttributeValue fills pValue; an empty value is null.
 */
public class CK_ATTRIBUTE {

    public long type;

    public Object pValue;

    public CK_ATTRIBUTE(long type) {
        this.type = type;
    }

    public CK_ATTRIBUTE(long type, Object pValue) {
        this.type = type;
        this.pValue = pValue;
    }

    public CK_ATTRIBUTE(long type, boolean value) {
        this.type = type;
        this.pValue = Boolean.valueOf(value);
    }

    public CK_ATTRIBUTE(long type, long value) {
        this.type = type;
        this.pValue = Long.valueOf(value);
    }

    public byte[] getByteArray() {
        return (byte[]) pValue;
    }

    /**
     * The value as an unsigned big-endian number.
     */
    public BigInteger getBigInteger() {
        return new BigInteger(1, (byte[]) pValue);
    }
}
