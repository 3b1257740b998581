package com.sun.messaging.smime.security.cardapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages vendor tokens.  This class enumerates a device and returns it
 * as a token.
 *
 */
public abstract class CardReader {

    /**
     * The type of the CardReader.  This is normally the vendor name.
     */
    private final String type;
    /**
     * Shared by every reader; it stays null until setConfiguration succeeds and is replaced as a
     * whole on each success.
     */
    private static CardReader[] cards;

    /**
     * Constructor for initializing the card type
     */
    protected CardReader(String type) {
    	// Rejects null explicitly so type, getType and toString never see null.
    	if ( type == null )
    		throw new NullPointerException();
        this.type = type;
    }

    /**
     * Releases resources associated with the vendor
     */
    public abstract void shutdown() throws CardException;

    /**
     * Registers a callback for receiving notifications from the vendor.
     *
     * @param impl CardAdmin implementation to be used.
     */
    public abstract void registerCardAdmin(CardAdmin impl)
            throws CardException;

    /**
     * Retrieves any associated vendor tokens available from the reader
     *
     * @return The token that is available from the reader
     */
    public abstract CardToken getToken() throws CardException;

    /**
     * Utility method which returns a representation of all configured
     * <code>CardReaders</code>.
     */
    public static CardReader[] getCards() throws CardException {
        if ( cards == null )
            throw new CardException("No cards configured");
        // A copy of the array keeps callers from replacing configured entries, though the readers
        // themselves are shared.
        return cards.clone();
    }

    /**
     * Utility method for producing a <code>String</code> representation of a 
     * <code>CardReader</code>.
     */
    public String toString() {
        return type + " CardReader";
    }

    /**
     * Returns the CardReader type.
     *
     * @return The CardReader type.
     */
    public final String getType() {
        return type;
    }

    /**
     * Utility method for configuring the JKS with all available cards.
     */
    public static void setConfiguration(CardConfiguration[] config)
            throws CardException {
        List list = new ArrayList();
        // Readers are built in order; the first failing getCardReader throws and leaves the
        // previous cards untouched. Null readers are skipped, and an empty result throws instead
        // of clearing the configuration.
        for ( int i = 0; i < config.length; i++ ) {
            CardReader card = config[i].getCardReader();
            if ( card != null )
                list.add(card);
        }
        if ( list.isEmpty() )
            throw new CardException("No cards configured");
        cards = (CardReader[]) list.toArray(new CardReader[0]);
    }
}
