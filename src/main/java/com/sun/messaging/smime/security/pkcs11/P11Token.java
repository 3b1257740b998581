/*
 * Represents the token in one slot of a loaded PKCS#11 module. Its constructor builds the session
 * factory, the certificate index and the decryptor, then opens the login session. sign digests the
 * data in Java, prepends the DER DigestInfo prefix, and has the card apply PKCS#1 v1.5 padding and
 * the RSA key. decrypt goes through TokenDecryptor. Failed PKCS#11 calls are reported to the
 * registered admin, and after shutdown every public operation throws InvalidCardException.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardToken;
import com.sun.messaging.smime.security.pkcs11.wrapper.CK_MECHANISM;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;

/**
 * The token in one slot of a PKCS#11 module. It signs and decrypts with the private key that
 * shares its CKA_ID with the given certificate.
 */
public final class P11Token extends CardToken {

    /**
     * DER of the DigestInfo before the digest, for each digest of "&lt;digest&gt;withRSA".
     */
    private static final String[][] DIGESTS = {
        { "MD5", "MD5", "3020300c06082a864886f70d020505000410" },
        { "SHA1", "SHA-1", "3021300906052b0e03021a05000414" },
        { "SHA256", "SHA-256", "3031300d060960864801650304020105000420" },
    };

    /**
     * Decryption accepts this OID as well as the names "RSA" and "RSA/ECB/PKCS1Padding".
     */
    private static final String RSA_ENCRYPTION_OID = "1.2.840.113549.1.1.1";

    /**
     * Holds the module information read by C_GetInfo when the token is built.
     */
    static final class LibraryInfo {
        final sun.security.pkcs11.wrapper.CK_INFO info;

        LibraryInfo(sun.security.pkcs11.wrapper.CK_INFO info) {
            this.info = info;
        }
    }

    final PKCS11 pkcs11;
    final LibraryInfo libraryInfo;
    private final long slot;
    private final TokenSessionFactory sessionFactory;
    private final TokenCertificates certificates;
    private final TokenDecryptor decryptor;
    /**
     * The field is volatile, so a shutdown in one thread is seen by calls already running in other
     * threads.
     */
    private volatile boolean active = true;
    private CardAdmin admin;

    P11Token(String providerName, PKCS11 pkcs11, long slot) throws PKCS11Exception, CardException {
        super(providerName);
        this.pkcs11 = pkcs11;
        this.slot = slot;
        this.libraryInfo = new LibraryInfo(pkcs11.C_GetInfo());
        // The session factory is assigned before the helpers that receive this, so openSession
        // already works if they call it.
        this.sessionFactory = new TokenSessionFactory(this, slot);
        try {
            this.certificates = new TokenCertificates(this);
        } catch (GeneralSecurityException e) {
            throw new CardException("Cannot read certificates", e);
        }
        this.decryptor = new TokenDecryptor(this);
        // Opening the login session here means login can use it straight away.
        sessionFactory.getLoginSession();
    }

    P11Session openSession() throws PKCS11Exception {
        return sessionFactory.getSession();
    }

    void releaseSession(P11Session session) {
        sessionFactory.releaseSession(session);
    }

    /**
     * Throws if the token has been shut down.
     */
    void checkActive() {
        // Unlike ensureActive, this throws an unchecked ProviderException, for callers that cannot
        // declare CardException.
        if (!active) {
            throw new ProviderException("Token has been shut down");
        }
    }

    /**
     * Logs the user in on the persistent session.
     */
    void login(char[] pin) throws PKCS11Exception {
        try {
            pkcs11.C_Login(sessionFactory.getLoginSession().getHandle(), CKU_USER, pin);
        } catch (PKCS11Exception e) {
            // An "already logged in" reply counts as success, so calling login again is harmless.
            if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                throw e;
            }
        }
    }

    /**
     * Closes all sessions of the token, which logs the user out.
     */
    void shutdown() throws CardException {
        // The flag is cleared first, so new calls fail fast while the sessions are being closed.
        active = false;
        try {
            sessionFactory.closeAll();
        } catch (PKCS11Exception e) {
            throw providerError(e);
        }
    }

    private void ensureActive() throws InvalidCardException {
        if (!active) {
            throw new InvalidCardException("Token has been shut down");
        }
    }

    public byte[] sign(X509Certificate certificate, String algorithm, byte[] data)
            throws CardException, InvalidKeyException, SignatureException {
        ensureActive();
        String[] digest = null;
        // Example: "SHA1withRSA" upper-cases to "SHA1WITHRSA", where WITHRSA starts at 4. The part
        // before it, "SHA1", matches a row whose JCE name is "SHA-1", so a 20-byte hash is
        // appended to that row's prefix.
        int with = algorithm.toUpperCase().indexOf("WITHRSA");
        // When with is 0 or -1 (a bare "withRSA", or no WITHRSA at all), the loop does not run and
        // the algorithm is rejected.
        for (int i = 0; with > 0 && i < DIGESTS.length; i++) {
            if (DIGESTS[i][0].equalsIgnoreCase(algorithm.substring(0, with))) {
                digest = DIGESTS[i];
            }
        }
        if (digest == null) {
            throw new SignatureException("Unsupported signature algorithm " + algorithm);
        }
        byte[] hash;
        try {
            hash = MessageDigest.getInstance(digest[1]).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException(e);
        }
        // toByteArray drops leading zero bytes and adds a sign byte when the top bit is set, so a
        // prefix round-trips unchanged only if it starts with a nonzero byte below 0x80.
        byte[] prefix = new java.math.BigInteger(digest[2], 16).toByteArray();
        byte[] digestInfo = new byte[prefix.length + hash.length];
        System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
        System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);

        P11Session session = null;
        try {
            // The key must be a P11Key because only its handle can be passed to C_SignInit.
            PrivateKey key = certificates.getPrivateKey(certificate);
            if (!(key instanceof P11Key)) {
                throw new InvalidKeyException("No private key for the certificate");
            }
            session = openSession();
            // CKM_RSA_PKCS makes the token add PKCS#1 v1.5 padding to the prepared DigestInfo and
            // apply the RSA key to the result.
            pkcs11.C_SignInit(session.getHandle(), new CK_MECHANISM(CKM_RSA_PKCS), ((P11Key) key).keyHandle);
            return pkcs11.C_Sign(session.getHandle(), digestInfo);
        } catch (PKCS11Exception e) {
            throw providerError(e);
        } finally {
            // The session is released even when signing fails.
            releaseSession(session);
        }
    }

    public byte[] decrypt(X509Certificate certificate, String algorithm, byte[] data)
            throws CardException, InvalidKeyException, BadPaddingException {
        ensureActive();
        // The OID must match exactly; the two names are compared ignoring case.
        if (!RSA_ENCRYPTION_OID.equals(algorithm) && !"RSA".equalsIgnoreCase(algorithm)
                && !"RSA/ECB/PKCS1Padding".equalsIgnoreCase(algorithm)) {
            throw new CardException("Unsupported decryption algorithm " + algorithm);
        }
        try {
            return decryptor.decrypt(certificates.getPrivateKey(certificate), data);
        } catch (PKCS11Exception e) {
            // Invalid or wrong-length ciphertext becomes BadPaddingException, so callers treat it
            // like a failed unpadding; other errors are reported as provider errors.
            if (e.getErrorCode() == CKR_ENCRYPTED_DATA_INVALID
                    || e.getErrorCode() == CKR_ENCRYPTED_DATA_LEN_RANGE) {
                throw new BadPaddingException(e.getMessage());
            }
            throw providerError(e);
        }
    }

    public X509Certificate[] getCertificateChain(X509Certificate certificate) throws CardException {
        ensureActive();
        try {
            return certificates.getCertificateChain(certificate);
        } catch (PKCS11Exception e) {
            throw providerError(e);
        }
    }

    public X509Certificate[] getTrustedCertificates() throws CardException {
        ensureActive();
        try {
            return certificates.getTrustedCertificates();
        } catch (PKCS11Exception e) {
            throw providerError(e);
        }
    }

    public X509Certificate[] getUserCertificates() throws CardException {
        ensureActive();
        try {
            return certificates.getCertificates();
        } catch (PKCS11Exception e) {
            throw providerError(e);
        }
    }

    /**
     * True while the slot holds the token and the token answers.
     */
    public boolean isValid() throws CardException {
        ensureActive();
        try {
            // A token that has been pulled from the slot reports not valid without raising an
            // error.
            if ((pkcs11.C_GetSlotInfo(slot).flags & CKF_TOKEN_PRESENT) == 0) {
                return false;
            }
            // The token-info query serves only as a check that the token still answers; any
            // PKCS#11 error here means not valid and is not reported.
            pkcs11.C_GetTokenInfo(slot);
            return true;
        } catch (PKCS11Exception e) {
            return false;
        }
    }

    /**
     * Reports a failed PKCS#11 call to the admin; returns the exception to throw.
     */
    private CardException providerError(PKCS11Exception e) {
        // Before any admin is registered, the failure is only thrown, not reported.
        if (admin != null) {
            admin.reportProviderError(getProviderName(), e.getMessage());
        }
        return new CardException(e.getMessage(), e);
    }

    /**
     * The admin that failed PKCS#11 calls are reported to.
     */
    public void registerCardAdmin(CardAdmin admin) {
        this.admin = admin;
    }
}
