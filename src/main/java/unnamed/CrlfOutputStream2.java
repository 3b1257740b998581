/*
 * Rewrites line endings passing through to CRLF. A CR always emits CRLF, and an LF emits CRLF
 * unless the byte before it was CR, so CRLF, a lone CR and a lone LF each become one CRLF.
 * lastByte carries the previous byte across calls, so a CR at the end of one buffer still
 * suppresses an LF at the start of the next one.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CrlfOutputStream2 extends FilterOutputStream {
    /**
     * Starts at -1 so that an LF at the very start of the stream is expanded.
     */
    protected int lastByte = -1;
    protected static byte[] CRLF;

    static {
        CRLF = new byte[2];
        CRLF[0] = 13;
        CRLF[1] = 10;
    }

    /**
     * Converts a lone CR or LF into CRLF; an LF following a CR is dropped.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        int start = off;
        // len now marks the end index. For example, "a\r\nb" writes "a" and CRLF at the CR, skips
        // the LF because lastByte is CR, and writes "b" as the tail.
        len += off;
        for (int idx = start; idx < len; idx++) {
            if (buf[idx] == '\r') {
                out.write(buf, start, idx - start);
                out.write(CRLF);
                start = idx + 1;
            } else if (buf[idx] == '\n') {
                if (lastByte != '\r') {
                    out.write(buf, start, idx - start);
                    out.write(CRLF);
                }
                start = idx + 1;
            }
            lastByte = buf[idx];
        }

        // Flushes the bytes after the last line break in one write.
        if (len - start > 0) {
            out.write(buf, start, len - start);
        }
    }

    /**
     * Constructor should take the output stream.
     */
    public CrlfOutputStream2(OutputStream stream) {
        super(stream);
    }

    /**
     * write buffer
     */
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    /*
     * Write a CRLF
     */
    public void writeCrlf() throws IOException {
        // Does not update lastByte, so an LF written next is still expanded.
        out.write(CRLF);
    }


    /**
     * writes a 'char'
     */
    public void write(int value) throws IOException {
        if (value == '\r') {
            out.write(CRLF);
        } else if (value == '\n') {
            if (lastByte != '\r') {
                out.write(CRLF);
            }
        } else {
            out.write(value);
        }
        lastByte = value;
    }
}
