/*
 * Round-trips random data through EncryptedFileOutputStream and FileInputReader, reading it back
 * by block and by single byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import org.junit.Test;

public class EncryptedFileOutputStreamTest {

    /**
     * Every file gets a new random counter; about one in 256 used to start with leading zero bytes.
     */
    @Test
    public void filesReadBackThroughFileInputReader() throws Exception {
        // The fixed seed repeats the same 1200 files on every run.
        Random random = new Random(7);
        for (int i = 0; i < 1200; i++) {
            byte[] data = new byte[1 + random.nextInt(100)];
            random.nextBytes(data);
            File f = File.createTempFile("enc", ".bin");
            f.deleteOnExit();
            EncryptedFileOutputStream out = new EncryptedFileOutputStream(f);
            out.writeRange(data, 0, data.length / 2);
            // Splitting at length/2 means the stream must join two writes; for one byte of data
            // the first write is empty (1/2 = 0).
            out.writeRange(data, data.length / 2, data.length - data.length / 2);
            out.finish();

            FileInputReader in = new FileInputReader(f);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            // Reads of 13 bytes cut the data at points unrelated to its length; the loop stops
            // when readBlock returns 0 or less.
            byte[] buf = new byte[13];
            for (int n; (n = in.readBlock(buf, 0, buf.length)) > 0; ) {
                back.write(buf, 0, n);
            }
            in.close();
            assertArrayEquals("file " + i, data, back.toByteArray());
        }
    }

    @Test
    public void readGivesAByteFrom0To255() throws Exception {
        File f = File.createTempFile("enc", ".bin");
        f.deleteOnExit();
        EncryptedFileOutputStream out = new EncryptedFileOutputStream(f);
        out.writeRange(new byte[] {(byte) 0xC8, 1}, 0, 2);
        out.finish();
        FileInputReader in = new FileInputReader(f);
        // As a Java byte, 0xC8 is -56; read must give 200, which keeps -1 free to mean the end, as
        // the third read checks.
        assertEquals(0xC8, in.read());
        assertEquals(1, in.read());
        assertEquals(-1, in.read());
        in.close();
    }
}
