/*
 * Writes strings as one byte per char, each followed by a carriage return and line feed pair, to
 * the wrapped stream and turns any write failure into a MessagingException.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;

class CrlfOutputStream extends FilterOutputStream {
    private static byte[] crlf = new byte[2];

    static {
        crlf[0] = 13;
        crlf[1] = 10;
    }

    public CrlfOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Keeps only the low eight bits of each char, so U+0141 (321) becomes byte 65, the same byte
     * as 'A'.
     */
    private static byte[] stringToBytes(String s) {
        char[] sc = s.toCharArray();
        byte[] b = new byte[sc.length];
        int l = sc.length;
        int i = 0;
        while (i < l) {
            b[i] = (byte) sc[i];
            i++;
        }
        return b;
    }

    public void writeLine(String s) throws MessagingException {
        try {
            byte[] b = stringToBytes(s);
            // Writes go straight to the underlying stream, not through this filter's own write
            // methods.
            this.out.write(b);
            this.out.write(crlf);
        } catch (Exception e) {
            throw new MessagingException("IOException", e);
        }
    }

    public void writeCrlf() throws MessagingException {
        try {
            this.out.write(crlf);
        } catch (Exception e) {
            throw new MessagingException("IOException", e);
        }
    }
}
