package com.sun.messaging.smime.security.cardapi;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.BadPaddingException;

/**
 *  This class provides the route through which the vendor must present its
 *  services.
 *
 * As a vendor-specific security/token mechanism is detected the vendor must 
 * provide an implementation of this class to be returned by the card reader 
 * in order for this token to be listed as available.
 * 
 */
public abstract class CardToken {

    private String providerName;

    /**
     *  Constructs a representation of a card token managed by a vendor
     *
     *  @param providerName The name of the provider that the token represents.
     */
    protected CardToken(String providerName) {
        // Unlike CardReader, no null check is made, so the provider name may be null.
        this.providerName = providerName;
    }

    /**
     * Returns vendor identification information
     *
     * @return A unique identifier used by the provider to
     * identify this device
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Using this vendor token performs a sign operation on the data based on the
     * provided X509Certificate and signing algorithm.
     *
     * @param certificate An X509Certificate to be used to locate the private key on the Token       used for signing
     * @param algorithm One of the supported signature algorithms.
     * @param data The data to be signed.
     * @return Digitally signed bytes.
     */
    public abstract byte[] sign(X509Certificate certificate, String algorithm,
            byte[] data)    throws CardException, InvalidKeyException, SignatureException, BadPaddingException;

    /**
     * Using this vendor token performs a decrypt operation on the data based on the
     * provided X509Certificate and algorithm.
     *
     * @param certificate An X509Certificate to be used to locate the private key on the Token used for decrypting
     * @param algorithm The algorithm to apply to the data when decrypting it.
     * @param data The data to be decrypted.
     * @return Decrypted bytes.
     */
    public abstract byte[] decrypt(X509Certificate certificate,
            String algorithm, byte[] data) throws CardException, InvalidKeyException, BadPaddingException;

    /**
     * Retrieves the certificate chain associated with the given user certificate from the token.
     *
     * @param certificate The user certificate whose chain is requested.
     * @return Certificate chain associated with the user certificate.
     */
    public abstract X509Certificate[] getCertificateChain(
            X509Certificate certificate) throws CardException;

    /**
     * Retrieves all trusted certificates stored on the token.
     *
     * @return All trusted certificates stored on the token.
     */
    public abstract X509Certificate[] getTrustedCertificates()
            throws CardException;

    /**
     * Returns all user certificates stored on the device.
     *
     * @return all user certificates stored on the device.
     */
    public abstract X509Certificate[] getUserCertificates() throws CardException;

    /**
     * Returns all user certificates stored on the device that satisfy the 
     * selection criteria.
     *
     * @param selector An X509Certificate matcher used to compare certificates.
     * @return the matching user certificates stored on the device.
     */
    public X509Certificate[] getUserCertificates(X509CertSelector selector)
            throws CardException {
        // getUserCertificates() must not return null, or the loop throws NullPointerException. The
        // selector may be null only when there are no user certificates, since it is called once
        // per certificate.
        X509Certificate[] allUserCerts = getUserCertificates();
        // The capacity of 2 is only a starting size; the Vector grows as matches are added.
        Vector matchingCerts = new Vector(2);

        for ( int i = 0; i < allUserCerts.length; i++ ) {
            if ( selector.match(allUserCerts[i]) )
                matchingCerts.add(allUserCerts[i]);
        }

        // Matches keep the order of getUserCertificates(). Both branches return an array, so
        // callers get an empty array, never null, when nothing matches.
        if ( matchingCerts.size() > 0 )
            return (X509Certificate[]) matchingCerts.toArray(new X509Certificate[0]);
        else
            return new X509Certificate[0];
    }

    /**
     * Provides the status of the vendor token
     *
     * @return True if the current is valid and ready for reading.
     */
    public abstract boolean isValid() throws CardException;

    /**
     * Registers a call back object to receive notifications or report errors.
     *
     * @param admin CardAdmin implementation to be used.
     */
    public abstract void registerCardAdmin(CardAdmin admin);

}
