package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * A PKCS#11 mechanism without parameters.
 */
public class CK_MECHANISM extends sun.security.pkcs11.wrapper.CK_MECHANISM {

    public CK_MECHANISM(long mechanism) {
        super(mechanism);
    }
}
