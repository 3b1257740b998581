/*
 * Card exception type for a card judged invalid, with "Invalid Card" as the default message.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;

public class InvalidCardException extends CardException {

	public InvalidCardException() {
		this("Invalid Card");
	}

	public InvalidCardException(String message) {
		super(message);
	}
}
