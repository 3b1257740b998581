/*
 * Pairs a certificate found on the token with its object handle and its CKA_ID; hasId compares IDs
 * by their byte content.
 */
package com.sun.messaging.smime.security.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A certificate object on the token with its CKA_ID.
 */
final class CertificateEntry {

    final long handle;
    final X509Certificate certificate;
    private final byte[] id;

    CertificateEntry(long handle, X509Certificate certificate, byte[] id) {
        this.handle = handle;
        this.certificate = certificate;
        this.id = id;
    }

    /**
     * Arrays.equals is true for two equal byte arrays and also when both IDs are null.
     */
    boolean hasId(byte[] otherId) {
        return Arrays.equals(id, otherId);
    }
}
