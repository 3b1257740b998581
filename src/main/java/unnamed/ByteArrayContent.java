/*
 * Wraps a byte array as content: copy returns a clone of the array, and writeTo writes all of its
 * bytes in one call.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayContent implements ContentSource {

    private byte[] bytes;
    
    public ByteArrayContent(byte[] bytes) {
        this.bytes = bytes;
    }
    
    public Object copy() {
        return bytes.clone();
    }
    
    public void writeTo(OutputStream out) throws IOException, SmimeException {
        out.write(bytes);
    }
    
}
