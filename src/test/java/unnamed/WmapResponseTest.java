/*
 * Feeds WMAP reply text to WmapResponse and checks what it extracts, including how it handles
 * repeats, missing fields and array elements.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class WmapResponseTest {

    private static WmapResponse parse(String reply) throws Exception {
        return new WmapResponse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
    }

    @Test
    public void readsErrnoUidAndCertificates() throws Exception {
        WmapResponse r = parse("var errno=0\nvar errstr='ok'\nvar uid=42\n"
                + "var certArray=new Array()\ncertArray[0]='QUJD'\ncertArray[1]='REVG'\n");
        assertEquals(0, r.getErrno());
        assertEquals(42, r.getUid());
        assertEquals(Arrays.asList("QUJD", "REVG"), r.getCerts());
        assertEquals(2, r.getCertCount());
        // The error value is expected to be null here even though errstr is 'ok'.
        assertNull(r.getErrorValue());
    }

    @Test
    public void keepsFirstValuesAndDropsElementsBeforeTheArray() throws Exception {
        // An element line that comes before the "new Array()" line is dropped, which leaves no
        // certificate list; of two errno lines the first wins, and without a uid line getUid gives
        // -1.
        WmapResponse r = parse("certArray[0]='QUJD'\nvar errno=646858\nvar errno=0\n");
        assertEquals(646858, r.getErrno());
        assertEquals(-1, r.getUid());
        assertNull(r.getCerts());
    }
}
