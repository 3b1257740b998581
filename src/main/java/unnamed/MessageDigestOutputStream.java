/*
 * An OutputStream that stores nothing: every written byte, whether single or in a range, only
 * updates the given digest, so content streamed through it is hashed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * an OutputStream that uses the passed in digest while writing.
 */
class MessageDigestOutputStream extends OutputStream {
    MessageDigest digest;

    public void write(int b) throws IOException {
        digest.update((byte) b);
    }

    public MessageDigestOutputStream(MessageDigest dig) {
        digest = dig;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        digest.update(b, off, len);
    }
}
