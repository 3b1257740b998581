/*
 * Parses a WMAP server reply line by line, picking out script-style assignments to errno, errstr,
 * uid, a certArray and its elements. Each field starts at -1 or null to mean "not seen yet"; the
 * first assignment wins, and later ones are logged and ignored. The other constructor skips
 * parsing and records only an error value.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletConstants;
import com.sun.messaging.smime.applet.AppletLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WmapResponse {
    protected String errorText;
    protected int uid;
    protected int errno;
    private AppletConstants.ErrorValue errorValue;
    protected int certCount;
    protected List certs;

    /**
     * The parsed fields stay at their "not seen" markers, so callers can tell this response apart
     * by its error value.
     */
    WmapResponse(AppletConstants.ErrorValue errorValue) {
        uid = -1;
        errno = -1;
        errorText = null;
        certCount = -1;
        certs = null;
        this.errorValue = errorValue;
    }

    /**
     * errorValue stays null on this path.
     */
    protected WmapResponse(InputStream input) throws IOException {
        uid = -1;
        errno = -1;
        errorText = null;
        certCount = -1;
        certs = null;
        // Bytes are decoded with the platform's default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        boolean bDone = false;
        String line;
        while ((line = in.readLine()) != null && !bDone) {
            int equalsign = line.indexOf("=");
            // Lines without '=', or that begin with '=', are ignored.
            if (equalsign > 0) {
                String remainder = line.substring(equalsign + 1);
                // Keys match anywhere in the line and are tested in a fixed order: errno, errstr,
                // uid, array start, array element.
                if (line.indexOf("var errno") >= 0) {
                    String logmsg;
                    if (errno == -1) {
                        // Non-numeric text makes parseInt throw NumberFormatException, which is
                        // not caught here and escapes the constructor.
                        errno = Integer.parseInt(remainder.trim());
                        logmsg = "Error code = " + remainder;
                    } else {
                        logmsg = "multiple errno: " + line + " : ignored";
                    }
                    AppletLogger.log("WMAP " + logmsg);
                    continue;
                }
                if (line.indexOf("var errstr") >= 0) {
                    String logmsg;
                    if (errorText == null) {
                        // The text after '=' is kept untrimmed, with any quotes or trailing
                        // characters.
                        errorText = remainder;
                        logmsg = "Error text = " + errorText;
                    } else {
                        logmsg = "multiple errstr: " + line + " : ignored";
                    }
                    AppletLogger.log("WMAP " + logmsg);
                    continue;
                }
                if (line.indexOf("var uid") >= 0) {
                    String logmsg;
                    if (uid == -1) {
                        uid = Integer.parseInt(remainder.trim());
                        logmsg = "uid = " + remainder;
                    } else {
                        logmsg = "multiple uid: " + line + " : ignored";
                    }
                    AppletLogger.log("WMAP " + logmsg);
                    continue;
                }
                // Checked before the element test, so a line matching both counts as the array
                // start.
                if (line.indexOf("var certArray=new") >= 0) {
                    if (certCount == -1) {
                        certCount = 0;
                        certs = new ArrayList();
                        continue;
                    }
                    AppletLogger.log("WMAP multiple certArray: " + line + " : ignored");
                    continue;
                }
                if (line.indexOf("certArray[") >= 0) {
                    // Elements that appear before the array start are dropped.
                    if (certCount == -1) {
                        AppletLogger.log("WMAP no init to certArray: " + line + " : ignored");
                        continue;
                    }
                    // For certArray[0]='ABC' this takes "ABC'" and then cuts the last character,
                    // leaving "ABC".
                    String sNextCert = line.substring(line.indexOf("]='") + 3);
                    sNextCert = sNextCert.substring(0, sNextCert.length() - 1);
                    certs.add(sNextCert);
                    // certCount stays equal to certs.size() once the array has started.
                    certCount++;
                }
            }
        }
        // Closing the reader also closes the given input stream.
        in.close();
    }

    /**
     * Null, and a count of -1, when the reply never started a certArray.
     */
    public List getCerts() {
        return certs;
    }

    public int getCertCount() {
        return certCount;
    }

    public AppletConstants.ErrorValue getErrorValue() {
        return errorValue;
    }

    public int getUid() {
        return uid;
    }

    public int getErrno() {
        return errno;
    }

    public String getErrorText() {
        return errorText;
    }
}
