/*
 * Captures System.out around main with "-encrypt", then checks that the first line is the success
 * banner and that decrypt turns the second line back into "s3cret".
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LDAPPasswordCryptoTest {

    @Test
    public void printsTextThatDecryptsBack() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            LDAPPasswordCrypto.main(new String[] {"-encrypt", "s3cret"});
        } finally {
            System.setOut(out);
        }
        // "\\R" matches any line break, so the split works whatever line separator println used.
        String[] lines = printed.toString().split("\\R");
        assertEquals("*************Success************", lines[0]);
        assertEquals("s3cret", new LDAPPasswordCrypto().decrypt(lines[1]));
    }
}
