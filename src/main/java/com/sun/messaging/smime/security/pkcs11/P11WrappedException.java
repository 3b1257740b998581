package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;

/**
 * Carries a PKCS11Exception out of methods that cannot throw it.
 */
public class P11WrappedException extends ProviderException {

    public P11WrappedException(PKCS11Exception cause) {
        super(cause.getMessage(), cause);
    }
}
