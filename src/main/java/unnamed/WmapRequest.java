package unnamed;

import com.sun.messaging.smime.applet.AppletConstants;
import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.AppletParameters;
import com.sun.messaging.smime.applet.message.MimeEncodeInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** WMAP (Web Mail Access Protocol) Message. An instances of this class can be
 * constructed with the contents of a MIME message and send to the server.
 *  <p>Only one of the send methods should be used for each message instance.
 */
public class WmapRequest {
    /** Should be inserted into the params directly */
    public static String sidParam = "sid";
    /**  Should be inserted into the params using putParams or addParams */
    public static String toParam = "to";
    /**  Should be inserted into the params using putParams or addParams */
    public static String ccParam = "cc";
    /**  Should be inserted into the params using putParams or addParams */
    public static String bccParam = "bcc";
    /**  Should be inserted into the params using putParams or addParams */
    public static String replyToParam = "replyto";
    /**  Should be inserted into the params using putParams or addParams */
    public static String subjectParam = "subject";
    /**  Should be inserted into the params using putParams or addParams */
    public static String copyParam = "copy";
    /**  Should be inserted into the params using putParams or addParams */
    public static String smtpParam = "smtp";
    /**  Should be inserted into the params using putParams or addParams */
    public static String receiptParam = "receipt";
    /**  Should be inserted into the params using putParams or addParams */
    public static String tzOffsetParam = "tzoffset";
    /**  Should be inserted into the params using putParams or addParams */
    public static String priorityParam = "priority";
    /**  Should be inserted into the params using putParams or addParams */
    public static String xPriorityParam = "xpriority";
    /**  Should be inserted into the params using putParams or addParams */
    public static String smimeParam = "smime";
    /**  Should be inserted into the params using putParams or addParams */
    public static String draftParam = "draft";
    /** Send urgent MIME message
     */
    public final static String urgentValue = "urgent";
    /** Send MIME message
     */
    public final static String normalValue = "normal";
    /** Send non-urgent MIME message
     */
    public final static String nonUrgentValue = "non-urgent";
    protected MimeEncodeInputStream inputStream;
    /** Mode for message data supplied as a MimeBodyPart or MimeMultipart.
     */
    public final static int MODE_MESSAGE = 0;
    /** Mode for message data supplied as a MimeEncodeInputStream.
     */
    public final static int MODE_STREAM = 1;
    protected int mode = MODE_MESSAGE;
    private long maxMsgSize;
    private long maxPostSize;
    /**
     * "S" is unpadded milliseconds and "Z" is a +hhmm offset, so 09:05:07.042 at UTC+1 formats as
     * "T090507.42+0100".
     */
    public static SimpleDateFormat dateFormat = new
        SimpleDateFormat("yyyyMMdd'T'HHmmss.SZ");
    protected Object message = null;

    protected Map params = new HashMap();
    /** Create a new WmapRequest.
     * @param urlStr WMAP server URL
     * @param sid User session ID (returned by login method)
     */
    public WmapRequest(String urlStr, String sid) {
	url = urlStr;
        // A null sid is not stored, so no sid parameter is sent.
        putParameter(sidParam, sid);
    }

    /** Create a new WmapRequest.
     * @param urlStr WMAP server URL
     * @param sid User session ID (returned by login method)
     * @param msg MimeBodyPart or MimeMultipart object
     */
    public WmapRequest(String urlStr, String sid, Object msg) {
        this(urlStr, sid);
	message = msg;
	mode = MODE_MESSAGE;
        setDefaults();
    }

    /** Create a new WmapRequest.
     * @param urlStr WMAP server URL
     * @param sid User session ID (returned by login method)
     * @param in InputStream to read message from
     */
    public WmapRequest(String urlStr, String sid, MimeEncodeInputStream in) {
        this(urlStr, sid);
	inputStream = in;
	mode = MODE_STREAM;
        setDefaults();

        // In stream mode the recipients, reply-to and subject are taken from the stream. Null
        // reply-to or subject values are skipped.
        addParameter(toParam, inputStream.getToElements());
        addParameter(ccParam, inputStream.getCcElements());
        addParameter(bccParam, inputStream.getBccElements());
        putParameter(replyToParam, inputStream.getReplyTo());
        putParameter(subjectParam, inputStream.getSubject());
    }

    /**
     * These defaults are applied only by the constructors that take a message. The stored results
     * are tzoffset "0.0", priority 1, xpriority 3 and smtp "true".
     */
    private void setDefaults() {
        addParameter(tzOffsetParam, new Float(0.0));
        putParameter(priorityParam, normalValue);
        putParameter(smtpParam, "true");
    }

    public boolean addParameter(String var, Object value) {
        boolean bAdded = true;
        if ( value != null ) {
            // Recipient lists are accepted only as an Enumeration or Address[]. Anything else,
            // including a String, is not stored, and the method returns false.
            if ( var.equals(toParam) || var.equals(bccParam) ||
                 var.equals(ccParam) )
            {
                if ( value instanceof Enumeration) {
                    bAdded = putParameter(var, joinEnumeration(
                        (Enumeration) value));
                } else if (value instanceof javax.mail.Address[]) {
                    bAdded = putParameter(var, joinAddresses(
                        (Address[]) value));
                } else {
                    bAdded = false;
                }
            } else if ( var.equals(priorityParam) ||
                var.equals(xPriorityParam) )
            {
                // Priority values must be Strings, otherwise the cast throws ClassCastException.
                setPriority((String)value);
            } else {
                params.put(var, value);
            }
        }

        // A null value stores nothing but still returns true.
        return bAdded;
    }

    /**
     * This also removes sid, which must be put again before another request.
     */
    public void clearParams() { params.clear(); }

    /** Reads the server response, retrying up to three times.
     * @return WmapResponse object containing response */
    private WmapResponse readResponse(URLConnection urlConnection)
        throws IOException
    {
        for (int cnt = 0; cnt < 3; cnt++) {
            try {
                return(new WmapResponse(urlConnection.getInputStream()));
            } catch (Exception exp) {
                AppletLogger.log("WMAP response attempt:" + cnt);
                AppletLogger.log("Failed to get response from server:"  +
                    exp);
                try {
                    Thread.sleep(1000 * 1);
                } catch (InterruptedException ex) {
                    AppletLogger.log("in getServerResponse:" + ex);
                }
            }
        }
        // The first three failures are logged and followed by a one-second pause. This fourth
        // attempt lets its IOException reach the caller.
        return (new WmapResponse(urlConnection.getInputStream()));
}
    /** Sends the message, retrying up to nTimes before a last attempt. */
    public WmapResponse sendWithRetry(int nTimes) throws IOException,
        MessagingException, SslException {

	for (int cnt = 0; cnt < nTimes; cnt++) {
	    try {
		return send();
	    } catch (Exception exp) {
		AppletLogger.log("WMAP send attempt:" + cnt);
		AppletLogger.log("Failed with:" + exp);
		try {
		    Thread.sleep(1000 * 1);
		} catch (InterruptedException ex) {
		    AppletLogger.log("in send_with_retry:" + ex);
		}
	    }
	}
	// nTimes attempts swallow any Exception, and this last one propagates it, so nTimes <= 0 means
	// a single attempt.
	return send();
    }
    /** Sends MIME message to WMAP server
     * @return WmapResponse response from wmap server
     * @exception IOException if error sending
     * @exception SslException if ssl config error (i.e., truststore or cert
     * store)
     */
    public WmapResponse send()
        throws IOException, MessagingException, SslException
    {
	URL myUrl = new URL(url);
	URLConnection urlConnection = null;
        if ( myUrl.getProtocol().equalsIgnoreCase("https") ) {
            int port = AppletParameters.getInstance().getWmapSSLPort();
            // For https the port in the URL is replaced by the configured WMAP SSL port. Host and
            // path are kept.
            URL sslURL = new URL("https", myUrl.getHost(), port, myUrl.getFile());
	    SSLSocketFactory sockFactory = SslConfig.getInstance().
                createSocketFactory(myUrl.getHost());
            HttpsURLConnection ssl = (HttpsURLConnection)sslURL.openConnection();
            ssl.setSSLSocketFactory(sockFactory);
	    urlConnection = ssl;
	} else {
	    // The cast to HttpURLConnection below requires the URL to be http or https.
	    urlConnection = myUrl.openConnection();
        }
	urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
	urlConnection.setUseCaches(false);

        ((HttpURLConnection)urlConnection).setRequestMethod("POST");

	// append ARFs
	ByteArrayOutputStream postStream = new ByteArrayOutputStream(512);  // smallish
	PrintWriter head = new PrintWriter(postStream, true);
	StringBuffer headerStr = new StringBuffer();
	appendParams(headerStr);
	AppletLogger.log(headerStr.toString());
	// The message body becomes the value of "smime" and must come last. It is appended after the
	// log call, so the body itself is never logged.
	headerStr.append("&smime=");
	head.print(headerStr.toString());
	head.flush();
	long headerSize = postStream.size();

	// get the couple of pages of input into the buffer
	ByteArrayOutputStream msgStream = new ByteArrayOutputStream();  // any size
	// This is only the read chunk size; msgStream grows to hold the whole message.
	byte[] buf = new byte[4096];  // block size

	switch (mode) {
	case MODE_STREAM:
	    // A retry sends again the bytes that the first attempt read.
	    if (message != null) {
		msgStream.write((byte[])message);
		break;
	    }
	    inputStream.setFullHeader(false);
	    int readCount = 0;
	    // The stream is read to end and closed, so its bytes are kept in message for a retry.
	    while ((readCount = inputStream.read(buf)) >= 0) {
		msgStream.write(buf, 0, readCount);
	    }
	    inputStream.close();
	    message = msgStream.toByteArray();

	    break;
	case MODE_MESSAGE:
	    if (message instanceof javax.mail.internet.MimeBodyPart) {
		((MimeBodyPart)message).writeTo(msgStream);
	    } else if (message instanceof javax.mail.internet.MimeMultipart) {
		String cType = ((MimeMultipart)message).getContentType();
	        cType = "Content-Type: " + cType + "\r\n\r\n";
		AppletLogger.log("wmap-send: content-type=" + cType);
		// MimeMultipart.writeTo writes only the parts, so a Content-Type header and a blank line
		// are added to make a complete MIME entity.
		msgStream.write(cType.getBytes());
		((MimeMultipart)message).writeTo(msgStream);
	    }
	    break;
	}
	// The body bytes are decoded as UTF-8 before URL-encoding, so any byte sequence that isn't
	// valid UTF-8 comes out as a replacement character. The encoded body must already be ASCII or
	// UTF-8.
	String strNotEncoded = new String(msgStream.toByteArray(), "UTF-8");
	String sURLEncoded =
                URLEncoder.encode(strNotEncoded, "UTF-8");
	head.print(sURLEncoded);
	head.flush();

	// limit POST size if a limit has been set
	if ( (maxPostSize != 0) && (postStream.size() > maxPostSize) ) {
	    String msg = "max msg size exceeded: maxpostsize=" + maxPostSize +
		" size=" + postStream.size();
	    AppletLogger.log(msg);
	    return(new WmapResponse(
		AppletConstants.ERR_OVER_MAX_POST_SIZE));
	}

	// headerSize already counts the "&smime=" prefix, so this limit applies only to the
	// URL-encoded body. A body "a b&c" is 5 bytes raw but counts as 7, because it encodes to
	// "a+b%26c".
	if ( (maxMsgSize != 0) && (postStream.size() - headerSize) > maxMsgSize ) {
	    return(new WmapResponse(
		AppletConstants.ERR_OVER_MAX_MESSAGE_SIZE));
	}

	// send
	String postLength = Integer.toString(postStream.size());
        // Header name should be: "Content-Length"
	urlConnection.setRequestProperty("Content-Length", postLength);
	urlConnection.setRequestProperty("Content-Type",
	    "application/x-www-form-urlencoded");

	// The session cookie is added only when SslConfig holds one.
	String cookie = SslConfig.getInstance().getCookie();
	if ( cookie != null ) {
	    urlConnection.setRequestProperty("Cookie", cookie);
        }
	OutputStream out = urlConnection.getOutputStream();
	postStream.writeTo(out);
	out.flush();
	out.close();

	return(readResponse(urlConnection));
    }

    /**  Check with the server whether the certificate is revoked or not
     *
     * @param urlDistPoint CRL distribution point
     * @param serialNum Serial number of the certificate that should be
     *        checked.
     * @param signTime Time to check against; <b>null</b> sends an empty time.
     * @param issuerDN
     * @return 0 == cert not revoked,
     *         1 = cert was revoked,
     *         2 = don't have revocation status for cert
     * @exception java.net.MalformedURLException
     * @exception java.io.IOException
     */
    public int checkCrl(String urlDistPoint,
	BigInteger serialNum, Date signTime, String issuerDN)
            throws MalformedURLException, IOException, SslException {
	URL myUrl = new URL(url);
        URLConnection urlConnection = null;
        // The CRL check goes over SSL either for an https URL or when configured.
        if ( (myUrl.getProtocol().equalsIgnoreCase("https")) ||
             AppletParameters.getInstance().getCrlCheckOverSSL() ) {
            int port = AppletParameters.getInstance().getWmapSSLPort();
            URL sslURL = new URL("https", myUrl.getHost(), port, myUrl.getFile());
	    SSLSocketFactory sockFactory = SslConfig.getInstance().
                createSocketFactory(myUrl.getHost());
            HttpsURLConnection ssl = (HttpsURLConnection)sslURL.openConnection();
            ssl.setSSLSocketFactory(sockFactory);
	    urlConnection = ssl;
	} else {
	    urlConnection = myUrl.openConnection();
        }
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);

        ((HttpURLConnection)urlConnection).setRequestMethod("POST");

        // append ARFs
        ByteArrayOutputStream postStream =
            new ByteArrayOutputStream(512);  // smallish
        PrintWriter head = new PrintWriter(postStream, true);
        StringBuffer headerStr = new StringBuffer();

        // These entries stay in params after the call and are sent by any later request on this
        // instance, together with sid and any defaults. A null argument adds nothing, which leaves
        // any earlier value in place.
        putParameter("url", urlDistPoint);
        // The serial number is sent as lowercase hex without leading zeros, e.g. 255 becomes "ff".
        putParameter("certid", serialNum.toString(16));
        putParameter("issuerDN", issuerDN);
        if ( signTime != null )
          putParameter("msgtime", dateFormat.format(signTime));
        else 
          putParameter("msgtime", "");
        appendParams(headerStr);
        head.print(headerStr.toString());
        head.flush();

        // send
        String postLength = Integer.toString(postStream.size());
        urlConnection.setRequestProperty("Content-Length", postLength);
        urlConnection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");

        String cookie = SslConfig.getInstance().getCookie();
        if ( cookie != null )
            urlConnection.setRequestProperty("Cookie", cookie);

        OutputStream out = urlConnection.getOutputStream();
        postStream.writeTo(out);
        out.flush();
        out.close();

        WmapResponse response = readResponse(urlConnection);

	// 2 (no revocation status) is the default and stays unless a revoked or not-revoked answer is
	// recognised below.
	int nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;

	String msgtxt = response.getErrorText();

	int colon = msgtxt.indexOf(":");
	if ( colon >= 0 ) {

	    // The first character of the error text is skipped, so text such as "?ME_CRL_BUSY: ..."
	    // yields the name "ME_CRL_BUSY".
	    String sName = msgtxt.substring(1, colon);
	    if ( sName.equals("ME_CRL_ERROR") ) {
		nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
	    }
	    else if ( sName.equals("ME_CRL_CERT_REVOKED") ) {
		nCRLResult = LdapCertVerifier.STATUS_REVOKED;
	    }
	    else if ( sName.equals("ME_CRL_NOT_FOUND") ) {
		nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
	    }
	    else if ( sName.equals("ME_CRL_BUSY") ) {
		nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
	    }
	    else {
		AppletLogger.log("Failed to parse CRL response from Webmail " +
		    "server:" + msgtxt + "   sName=" + sName);
	    }
	} else {
           // Only errno 0 gives 0 and only 646955 gives 1. The other listed codes, unknown codes
           // and negative values all leave 2.
           if ( response.getErrno() >= 0 ) {
	      switch ( response.getErrno() ) {
                case 0:
                    nCRLResult = 0;
                    break;
		case 646953:
		    nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
		    break;
		case 646954:
		    nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
		    break;
		case 646955:
		    nCRLResult = LdapCertVerifier.STATUS_REVOKED;
		    break;
		case 646956:
		    nCRLResult = LdapCertVerifier.STATUS_UNDETERMINED;
		    break;
		default:
		    AppletLogger.log("Failed to parse response from Webmail " +
			"server");
		    break;
	      }
           }
        }

        return(nCRLResult);
    }

    /**  Queries the server for the key usage of the given e-mail address.
     *  @return WmapResponse response from wmap server
     */
    public WmapResponse queryKeyUsage(String eaddr, String keyusage)
        throws IOException, MessagingException, SslException {

	URL myUrl = new URL(url);
	URLConnection urlConnection = null;
        if ( myUrl.getProtocol().equalsIgnoreCase("https") ) {
            int port = AppletParameters.getInstance().getWmapSSLPort();
            URL sslURL = new URL("https", myUrl.getHost(), port, myUrl.getFile());
	    SSLSocketFactory sockFactory = SslConfig.getInstance().
                createSocketFactory(myUrl.getHost());
            HttpsURLConnection ssl = (HttpsURLConnection)sslURL.openConnection();
            ssl.setSSLSocketFactory(sockFactory);
	    urlConnection = ssl;
	} else {
	    urlConnection = myUrl.openConnection();
        }
	urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
	urlConnection.setUseCaches(false);

        ((HttpURLConnection)urlConnection).setRequestMethod("POST");

	// append ARFs
	ByteArrayOutputStream postStream =
            new ByteArrayOutputStream(512);  // smallish
	PrintWriter head = new PrintWriter(postStream, true);
	StringBuffer headerStr = new StringBuffer();

	putParameter("eaddr", eaddr);
	putParameter("keyusage", keyusage);
	appendParams(headerStr);
	head.print(headerStr.toString());
	head.flush();

        // send
	String postLength = Integer.toString(postStream.size());
        urlConnection.setRequestProperty("Content-Length", postLength);
	urlConnection.setRequestProperty("Content-Type",
	    "application/x-www-form-urlencoded");

	String cookie = SslConfig.getInstance().getCookie();
	if ( cookie != null )
	    urlConnection.setRequestProperty("Cookie", cookie);

	OutputStream out = urlConnection.getOutputStream();
	postStream.writeTo(out);
	out.flush();
	out.close();

	return(readResponse(urlConnection));
    }

    /* Maps a priority name to the priority and xpriority parameter values.
     */
    private void setPriority(String pri) {
        if ( pri != null ) {
            // Priority names match case-insensitively. priority rises 0/1/2 with urgency, while
            // xpriority runs the other way, 5/3/1.
            if (pri.equalsIgnoreCase(nonUrgentValue)) {
                params.put(priorityParam, new Integer(0));
                params.put(xPriorityParam, new Integer(5));
            }
            else if (pri.equalsIgnoreCase(normalValue)) {
                params.put(priorityParam, new Integer(1));
                params.put(xPriorityParam, new Integer(3));
            }
            else if (pri.equalsIgnoreCase(urgentValue)) {
                params.put(priorityParam, new Integer(2));
                params.put(xPriorityParam, new Integer(1));
            }
            else {
                params.put(priorityParam, new Integer(1));
                params.put(xPriorityParam, new Integer(3));
            }
        }
    }

    /* Append ARFs to the '&'-delimited string buffer, URL-encoding the values.
     */
    private void appendParams(StringBuffer buf) {
        boolean first = true;
        // HashMap order is unspecified, so parameters may appear in any order in the body.
        Iterator it = params.entrySet().iterator();
        while ( it.hasNext() ) {
            Map.Entry key_value = (Map.Entry)it.next();
            if ( !first )
                buf.append('&');
            if ( key_value.getKey() != null ) {
                // Keys are written as they are, without URL-encoding, so they must already be
                // URL-safe.
                buf.append(key_value.getKey().toString());
                buf.append('=');
                first = false;
                // A null value still leaves "key=" in the buffer, i.e. an empty value is sent.
                if ( key_value.getValue() != null ) {
                    try {
                        buf.append(URLEncoder.encode(key_value.
                            getValue().toString(), "UTF-8"));
			first = false;
                    } catch ( UnsupportedEncodingException exp ) {
                        AppletLogger.log("ERROR: " + key_value.getKey().toString() +
                            ": " + exp.getMessage());
			AppletLogger.log(" continuing: buffer so far: " +
                            buf.toString());
                    }
                } else {
                    AppletLogger.log("ERROR: NULL parameter value for " +
                        key_value.getKey().toString());
		    AppletLogger.log(" continuing: buffer so far: " +
                        buf.toString());
                }
            } else {
		AppletLogger.log("ERROR: NULL parameter key - skipping it");
		AppletLogger.log(" continuing: buffer so far: " + buf.toString());
	    }
        }
    }

    /** Sets a parameter.
     * @param var Parameter name
     * @param value Parameter value
     */
    public boolean putParameter(String var, String value) {

        boolean bAdded = false;
        // A null value stores nothing, returns false and leaves any previous entry for the name
        // unchanged.
        if ( value != null ) {
            if ( !var.equals(priorityParam) &&
                 !var.equals(xPriorityParam) )
            {
                // Only the value given for priority or xpriority is mapped through setPriority.
                // Other names are stored as given.
                params.put(var, value);
                bAdded = true;
            } else {
                setPriority(value);
                bAdded = true;
            }
        }
        return bAdded;
    }

    /** Add all parameters to current values in a map.
     * @param values values to add to current map
     */
    public void addAllParams(Map values) {
	// putAll bypasses the priority mapping and the recipient joining, so the values are stored and
	// later sent via toString() as they are.
	params.putAll(values);
    }

    private static String joinAddresses(Address[] addr) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < addr.length; ++i) {
	    if (buf.length() > 0) {
		buf.append(", ");
	    }
	    // Addresses are joined with ", ", e.g. A and B give "A, B". An empty array gives "", which
	    // is still stored and sent.
	    buf.append(addr[i].toString());
	}
	return buf.toString();
    }

    private static String joinEnumeration(Enumeration addr) {
	StringBuffer buf = new StringBuffer();
	while (addr.hasMoreElements()) {
	    if (buf.length() > 0) {
		buf.append(", ");
	    }
	    // Elements are appended via toString(); a null element becomes "null".
	    buf.append(addr.nextElement());
	}
	return buf.toString();
    }
    public void setMaxPostSize(long sz) {
	maxPostSize = sz;
    }
    public void setMaxMsgSize(long sz) {
	maxMsgSize = sz;
    }
    protected String url = null;
} // WmapRequest class
