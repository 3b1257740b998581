/*
 * Opens the PKCS#11 token of one provider. getToken loads the module named by the "library"
 * parameter, picks a slot, builds a P11Token and logs in with a PIN obtained from the admin, then
 * caches the token until shutdown. The admin must be registered before getToken, because getToken
 * asks it for the library directory, the PIN and the NSS config directory.
 */
package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;

/**
 * Reader of a PKCS#11 module, named by the parameter "library": an absolute path, or a file in
 * the admin's library directory. The module is loaded by getToken, which opens the token in the
 * first slot holding one (for NSS its key-storage slot, the second) and logs the user in with the
 * PIN the admin gives.
 */
public final class P11Reader extends CardReader {

    private final CardParameters params;
    private CardAdmin admin;
    private P11Token token;

    public P11Reader(CardParameters params) {
        super(params.getProviderName());
        this.params = params;
    }

    public void registerCardAdmin(CardAdmin impl) {
        this.admin = impl;
    }

    public synchronized CardToken getToken() throws CardException {
        if (token != null) {
            return token;
        }
        final String provider = getType();
        // The "library" parameter is required; without it, getToken fails before any module is
        // loaded.
        String library = (String) params.getParameters().get("library");
        if (library == null) {
            throw new CardException("No library configured for " + provider);
        }
        final String dllPath = admin.getDllPath(provider);
        // A relative name is resolved against the admin's library directory: "libx.so" with
        // "/opt/lib" becomes "/opt/lib/libx.so". An absolute path, or a null directory, leaves it
        // as it is.
        if (!new File(library).isAbsolute() && dllPath != null) {
            library = new File(dllPath, library).getPath();
        }
        String reserved = null;
        // Only NSS gets an init string: its config directory from the admin, opened read-only.
        if (CardAdmin.PROVIDER_NSS.equals(provider)) {
            reserved = "configdir='" + admin.getTokenPath(provider)
                    + "' certPrefix='' keyPrefix='' secmod='secmod.db' flags=readOnly";
        }

        P11Token newToken = null;
        try {
            final PKCS11 pkcs11;
            try {
                pkcs11 = PKCS11.getInstance(library, reserved);
            } catch (IOException e) {
                admin.reportProviderError(provider, "DLL Load failed: " + e.getMessage());
                throw new CardException("DLL Load failed: " + e.getMessage(), e);
            }
            // Passing true lists only the slots that hold a token.
            final long[] slots = pkcs11.C_GetSlotList(true);
            if (slots.length == 0) {
                throw new InvalidCardException("No token present");
            }
            // NSS keeps its keys in the second slot when there is more than one; every other
            // provider uses the first slot.
            final long slot = (CardAdmin.PROVIDER_NSS.equals(provider) && slots.length > 1)
                    ? slots[1] : slots[0];
            newToken = new P11Token(provider, pkcs11, slot);
            newToken.registerCardAdmin(admin);
            final sun.security.pkcs11.wrapper.CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(slot);
            // The PIN is asked for only when the token requires a login; a null or empty answer is
            // treated as a cancel.
            if ((info.flags & CKF_LOGIN_REQUIRED) != 0) {
                final String pin = admin.getLogin(provider,
                        "Enter the PIN for " + new String(info.label).trim());
                if ((pin == null) || (pin.length() == 0)) {
                    throw new CardException("Login cancelled");
                }
                newToken.login(pin.toCharArray());
            }
            // The token is cached only after login succeeds; until then the field stays null.
            token = newToken;
            return token;
        } catch (PKCS11Exception e) {
            admin.reportProviderError(provider, e.getMessage());
            // An incorrect PIN gets its own message; every PKCS#11 failure is reported to the
            // admin first.
            if (e.getErrorCode() == CKR_PIN_INCORRECT) {
                throw new CardException("Incorrect PIN for " + provider, e);
            }
            throw new CardException(e.getMessage(), e);
        } finally {
            // If anything after construction threw, the half-opened token's sessions are closed,
            // so a failed attempt leaves nothing open.
            if ((token == null) && (newToken != null)) {
                newToken.shutdown();
            }
        }
    }

    public synchronized void shutdown() throws CardException {
        if (token != null) {
            // The field is cleared before the close, so a later getToken builds a fresh token even
            // if the close throws.
            final P11Token closing = token;
            token = null;
            closing.shutdown();
        }
    }
}
