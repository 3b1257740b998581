/*
 * An OutputStream that feeds every written byte into the given MessageDigest and stores nothing,
 * so stream-writing code can be used for hashing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

class MessageDigestOutputStream2 extends OutputStream
{
    MessageDigest digest;

    public MessageDigestOutputStream2(MessageDigest dig)
    {
        digest = dig;
    }

    public void write(int b) throws IOException
    {
        digest.update((byte) b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        digest.update(b, off, len);
    }
}
