package com.sun.messaging.smime.security.fedcard;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;

/**
 * The tokens of all readers of a FedReader as one token. Certificates are listed from every
 * token; signing and decrypting go to the token that holds the certificate.
 */
public class FedToken extends CardToken {

    private final CardReader[] readers;
    private final CardToken[] tokens;
    private final Boolean[] status;
    private CardAdmin admin;

    FedToken(CardReader[] readers, CardToken[] tokens, CardAdmin admin) {
        super("Fed");
        this.readers = readers;
        this.tokens = tokens;
        this.status = new Boolean[tokens.length];
        this.admin = admin;
    }

    /**
     * The token whose certificates hold the given one.
     */
    private CardToken owner(X509Certificate certificate) throws CardException {
        for (int i = 0; i < tokens.length; i++) {
            if (Arrays.asList(tokens[i].getUserCertificates()).contains(certificate)) {
                return tokens[i];
            }
        }
        throw new CardException("Certificate not found on any token: "
                + certificate.getSubjectX500Principal());
    }

    /**
     * The provider of the token that holds the certificate.
     */
    public String getProviderName(X509Certificate certificate) throws CardException {
        return owner(certificate).getProviderName();
    }

    public byte[] sign(X509Certificate certificate, String algorithm, byte[] data)
            throws CardException, InvalidKeyException, SignatureException, BadPaddingException {
        return owner(certificate).sign(certificate, algorithm, data);
    }

    public byte[] decrypt(X509Certificate certificate, String algorithm, byte[] data)
            throws CardException, InvalidKeyException, BadPaddingException {
        return owner(certificate).decrypt(certificate, algorithm, data);
    }

    public X509Certificate[] getCertificateChain(X509Certificate certificate) throws CardException {
        return owner(certificate).getCertificateChain(certificate);
    }

    public X509Certificate[] getTrustedCertificates() throws CardException {
        final List certs = new ArrayList();
        for (int i = 0; i < tokens.length; i++) {
            certs.addAll(Arrays.asList(tokens[i].getTrustedCertificates()));
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
    }

    public X509Certificate[] getUserCertificates() throws CardException {
        final List certs = new ArrayList();
        for (int i = 0; i < tokens.length; i++) {
            certs.addAll(Arrays.asList(tokens[i].getUserCertificates()));
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
    }

    /**
     * The matching user certificates of the tokens of the given provider.
     */
    public X509Certificate[] getUserCertificates(X509CertSelector selector, String provider)
            throws CardException {
        final List certs = new ArrayList();
        for (int i = 0; i < tokens.length; i++) {
            if (provider.equals(tokens[i].getProviderName())) {
                certs.addAll(Arrays.asList(tokens[i].getUserCertificates(selector)));
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
    }

    /**
     * True if any token is valid. A token whose status changed since the last call is reported
     * to the admin.
     */
    public boolean isValid() throws CardException {
        boolean valid = false;
        for (int i = 0; i < tokens.length; i++) {
            final boolean tokenValid = tokens[i].isValid();
            if ((status[i] == null) || (status[i].booleanValue() != tokenValid)) {
                status[i] = Boolean.valueOf(tokenValid);
                admin.reportTokenStatus(tokenValid, tokens[i].getProviderName());
                admin.reportKeystoreChange();
            }
            valid |= tokenValid;
        }
        return valid;
    }

    /**
     * Registers the admin with every token too: the tokens report their provider errors to it.
     */
    public void registerCardAdmin(CardAdmin admin) {
        this.admin = admin;
        for (int i = 0; i < tokens.length; i++) {
            tokens[i].registerCardAdmin(admin);
        }
    }

    /**
     * Shuts down every reader, which closes its token.
     */
    public void shutdown() throws CardException {
        for (int i = 0; i < readers.length; i++) {
            readers[i].shutdown();
        }
    }
}
