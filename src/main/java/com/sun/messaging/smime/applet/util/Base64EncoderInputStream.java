package com.sun.messaging.smime.applet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the underlying stream base64 encoded, in lines of 76 characters
 * separated by CRLF.  No line ending follows the last line.
 */
public class Base64EncoderInputStream extends FilterInputStream {

    private static final int LINE_LENGTH = 76;

    private final byte[] line = new byte[LINE_LENGTH + 2];
    private int pos = 0;
    private int count = 0;
    private boolean firstLine = true;

    public Base64EncoderInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        if (pos == count && !fill()) {
            return -1;
        }
        return line[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        for (int c; n < len && (c = read()) >= 0; n++) {
            b[off + n] = (byte) c;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    public int available() {
        return count - pos;
    }

    /**
     * Encodes the next line; false at the end of the input.
     */
    private boolean fill() throws IOException {
        byte[] raw = new byte[LINE_LENGTH / 4 * 3];
        int n = 0;
        for (int r; n < raw.length && (r = in.read(raw, n, raw.length - n)) > 0; ) {
            n += r;
        }
        if (n == 0) {
            return false;
        }
        byte[] encoded = new byte[n];
        System.arraycopy(raw, 0, encoded, 0, n);
        encoded = org.bouncycastle.util.encoders.Base64.encode(encoded);
        count = 0;
        if (!firstLine) {
            line[count++] = '\r';
            line[count++] = '\n';
        }
        firstLine = false;
        System.arraycopy(encoded, 0, line, count, encoded.length);
        count += encoded.length;
        pos = 0;
        return true;
    }

    /**
     * The number of bytes that encoding length bytes gives, in lines of
     * lineLen characters separated by CRLF.
     */
    public long getEncodedLength(long length, int lineLen) {
        long chars = (length + 2) / 3 * 4;
        long lines = (chars + lineLen - 1) / lineLen;
        return chars + (lines > 0 ? 2 * (lines - 1) : 0);
    }
}
