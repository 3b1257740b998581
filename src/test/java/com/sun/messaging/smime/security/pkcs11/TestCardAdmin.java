package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardAdmin;

/**
 * Card admin of the tests: gives the PIN of the SoftHSM token made by scripts/make-token.sh
 * (1234) or the one it is made with, and the folder of its NSS database; records nothing.
 */
public class TestCardAdmin implements CardAdmin {

    private final String pin;

    public TestCardAdmin() {
        this("1234");
    }

    public TestCardAdmin(String pin) {
        this.pin = pin;
    }

    public String getLogin(String vendor, String msg) {
        return pin;
    }

    public void reportProviderError(String vendor, String error) {
    }

    public void reportKeystoreChange() {
    }

    public String getDllPath(String vendor) {
        return null;
    }

    public String getTokenPath(String vendor) {
        return new java.io.File("target/token/nss").getAbsolutePath();
    }

    public void reportTokenStatus(boolean status, String tokenName) {
    }
}
