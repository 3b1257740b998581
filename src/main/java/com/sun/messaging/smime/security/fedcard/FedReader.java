/*
 * Turns one token configuration string into a card configuration per provider entry, registers
 * those configurations with CardReader, and keeps the readers that CardReader then returns.
 * getToken opens every reader's token once and wraps them all in a single FedToken. The admin
 * given to registerCardAdmin is passed to each reader and to the FedToken, so it should be
 * registered before getToken is called.
 */
package com.sun.messaging.smime.security.fedcard;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardConfiguration;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader of all tokens of a token configuration such as
 * <code>NetSign:library=/usr/lib/softhsm/libsofthsm2.so;</code>: one or more entries
 * <code>PROVIDER:key=value;key=value;...</code>. NSS, NetSign and ActiveCard are PKCS#11 modules
 * (key <code>library</code>); CAPI is not available here.
 */
public class FedReader extends CardReader {

    private static final String P11_READER =
            "com.sun.messaging.smime.security.pkcs11.P11Reader";

    private final CardReader[] readers;
    private CardAdmin admin;
    private FedToken token;

    public FedReader(String configuration) throws CardException {
        super("Fed");
        final List configs = new ArrayList();
        CardParameters params = null;
        // Example: "NetSign:library=C:\x.dll;slot=1" splits into two items. In the first, the
        // colon comes before the '=', so it starts a NetSign entry with library set to "C:\x.dll".
        // The second item has no colon, so slot=1 is added to that same entry.
        final String[] items = configuration.split(";");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            int colon = item.indexOf(':');
            int equals = item.indexOf('=');
            // A colon counts as a provider prefix only when it comes before any '='. This lets a
            // value such as a Windows path contain ':' without starting a new entry.
            if ((colon >= 0) && ((equals < 0) || (colon < equals))) {
                if (params != null) {
                    configs.add(new CardConfiguration(params));
                }
                final String provider = item.substring(0, colon).trim();
                params = new CardParameters(provider);
                params.setReaderClassName(readerFor(provider));
                item = item.substring(colon + 1).trim();
                equals = item.indexOf('=');
            }
            // Empty items, such as the one after a trailing ';', are skipped.
            if (item.length() == 0) {
                continue;
            }
            // A key=value item that comes before any provider, or an item with no '=', rejects the
            // whole configuration.
            if ((params == null) || (equals < 0)) {
                throw new CardException("Invalid token configuration: " + configuration);
            }
            params.addParameter(item.substring(0, equals).trim(), item.substring(equals + 1).trim());
        }
        if (params != null) {
            configs.add(new CardConfiguration(params));
        }
        // The configuration has to be set in CardReader's shared state before getCards is called,
        // because getCards builds the readers from it.
        CardReader.setConfiguration((CardConfiguration[]) configs.toArray(new CardConfiguration[0]));
        this.readers = CardReader.getCards();
    }

    /**
     * NSS, NetSign and ActiveCard all map to the PKCS#11 reader class; any other provider name
     * throws.
     */
    private static String readerFor(String provider) throws CardException {
        if (CardAdmin.PROVIDER_NSS.equals(provider) || CardAdmin.PROVIDER_NETSIGN.equals(provider)
                || CardAdmin.PROVIDER_ACTIVECARD.equals(provider)) {
            return P11_READER;
        }
        throw new CardException("Unsupported token provider " + provider + ": not available");
    }

    public void registerCardAdmin(CardAdmin impl) throws CardException {
        this.admin = impl;
        for (int i = 0; i < readers.length; i++) {
            readers[i].registerCardAdmin(impl);
        }
    }

    /**
     * Opens the token of every configured reader.
     */
    public synchronized CardToken getToken() throws CardException {
        // The FedToken is built only once. If any reader's getToken throws, nothing is cached, and
        // the next call tries all readers again.
        if (token == null) {
            final CardToken[] tokens = new CardToken[readers.length];
            for (int i = 0; i < readers.length; i++) {
                tokens[i] = readers[i].getToken();
            }
            token = new FedToken(readers, tokens, admin);
        }
        return token;
    }

    /**
     * Shutting down goes through the FedToken, which shuts down each reader.
     */
    public synchronized void shutdown() throws CardException {
        if (token != null) {
            token.shutdown();
        }
    }
}
