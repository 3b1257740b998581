package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * A PKCS#11 function returned an error; the message names the CKR_ code.
 */
public class PKCS11Exception extends Exception {

    private final long errorCode;

    public PKCS11Exception(long errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * The CKR_ code returned by the module.
     */
    public long getErrorCode() {
        return errorCode;
    }
}
