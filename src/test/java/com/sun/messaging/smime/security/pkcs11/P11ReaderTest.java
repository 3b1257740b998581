/*
 * Opens the PKCS#11 token through FedReader with a TestCardAdmin that supplies the PIN. It then
 * signs and decrypts with the user's key and checks both results with the JCA public-key
 * operations. A wrong PIN and a missing module must each make open throw, and shutdown closes any
 * reader a test opened.
 */
package com.sun.messaging.smime.security.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.fedcard.FedReader;
import com.sun.messaging.smime.security.fedcard.FedToken;

import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;

/**
 * The SoftHSM token of scripts/make-token.sh (SOFTHSM2_CONF must name its softhsm2.conf), opened
 * through FedReader.
 */
public class P11ReaderTest {

    private static final String CONFIG = "NetSign:library=/usr/lib/softhsm/libsofthsm2.so;";

    private FedReader reader;

    /**
     * The card admin is registered before getToken, so the PIN it holds is available when the
     * token is opened.
     */
    private FedToken open(String config, String pin) throws CardException {
        reader = new FedReader(config);
        reader.registerCardAdmin(new TestCardAdmin(pin));
        return (FedToken) reader.getToken();
    }

    @After
    public void shutdown() throws CardException {
        if (reader != null) {
            reader.shutdown();
        }
    }

    @Test
    public void signsAndDecryptsWithAlicesKey() throws Exception {
        FedToken token = open(CONFIG, "1234");
        assertTrue(token.isValid());
        X509Certificate[] certs = token.getUserCertificates();
        assertEquals(1, certs.length);
        X509Certificate alice = certs[0];
        assertTrue(alice.getSubjectX500Principal().getName().indexOf("CN=alice") >= 0);
        assertEquals("NetSign", token.getProviderName(alice));

        byte[] data = "signed attributes".getBytes("UTF-8");
        // The token signs with the private key behind the certificate, and the JCA verifies the
        // signature with the certificate's public key.
        byte[] signature = token.sign(alice, "SHA1withRSA", data);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(alice.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        // A 24-byte secret is encrypted with the public key under PKCS#1 v1.5 padding and must
        // come back unchanged from the token. The OID passed to decrypt is the one for RSA
        // encryption.
        byte[] secret = "0123456789abcdefghijklmn".getBytes("US-ASCII");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, alice.getPublicKey());
        assertArrayEquals(secret, token.decrypt(alice, "1.2.840.113549.1.1.1", cipher.doFinal(secret)));
    }

    @Test
    public void wrongPinFails() {
        try {
            open(CONFIG, "0000");
            fail("logged in with a wrong PIN");
        } catch (CardException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Incorrect PIN") >= 0);
        }
    }

    @Test
    public void missingModuleFails() {
        try {
            open("NetSign:library=/nonexistent/libnone.so;", "1234");
            fail("opened a missing module");
        } catch (CardException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("DLL Load failed") >= 0);
        }
    }
}
