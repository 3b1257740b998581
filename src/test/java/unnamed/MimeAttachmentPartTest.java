/*
 * Reads a MimeAttachmentPart byte by byte and parses the result with JavaMail, then parses folded
 * headers with InternetHeaders.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.mail.internet.MimeBodyPart;

import org.junit.Test;

public class MimeAttachmentPartTest {

    @Test
    public void partDecodesBackToTheFileAndHasTheComputedSize() throws Exception {
        byte[] data = new byte[1000];
        new Random(3).nextBytes(data);
        MimeAttachmentPart part = new MimeAttachmentPart(new ByteArrayInputStream(data),
                "data.bin", data.length, null);
        // The size is computed before any read and must equal the count of bytes read() yields
        // until it returns a negative value.
        long size = part.computeSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = part.read()) >= 0; ) {
            out.write(c);
        }
        assertEquals(size, out.size());

        // Parsing the output as a MIME body part checks that the file name and the decoded content
        // match the original 1000 bytes.
        MimeBodyPart read = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("data.bin", read.getFileName());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        read.getDataHandler().writeTo(content);
        assertArrayEquals(data, content.toByteArray());
    }

    @Test
    public void headersUnfoldAndKeepALoneCarriageReturn() throws Exception {
        InternetHeaders headers = new InternetHeaders(new ByteArrayInputStream(
                "Content-Description: two\r\n words\r\nX-Note: a\rb\r\n\r\n".getBytes("US-ASCII")));
        assertEquals("two words", ((HeaderField) headers.getHeader("Content-Description").nextElement()).getValue());
        assertEquals("a\rb", ((HeaderField) headers.getHeader("X-Note").nextElement()).getValue());
    }
}
