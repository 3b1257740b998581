/*
 * Checks that a FedReader configuration naming the CAPI provider cannot be opened: the constructor
 * must throw a CardException whose message says the provider is not available.
 */
package com.sun.messaging.smime.security.fedcard;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.messaging.smime.security.cardapi.CardException;

import org.junit.Test;

public class FedReaderTest {

    @Test
    public void capiIsNotAvailable() {
        try {
            new FedReader("CAPI:library=capibridge.dll;");
            fail("CAPI opened");
        } catch (CardException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("not available") >= 0);
        }
    }
}
