package com.sun.messaging.smime.security.cardapi;

/**
 * Signals a failure of a card reader or token.  The message is never null.
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message == null ? "Card error" : message);
    }

    public CardException(String message, Throwable cause) {
        super(message == null ? "Card error" : message, cause);
    }
}
