/*
 * STAND-IN for the web mail server's WMAP interface, the server the applet talks to with
 * mail.sendmethod=http|https (WmapRequest/WmapResponse). It is not that server: a small working
 * server for tests and runs, on the loopback address only, over HTTP and HTTPS (JDK
 * com.sun.net.httpserver). It keeps its state in a data folder:
 *   DATADIR/certs/*.pem   certificates it answers certificate queries with (by e-mail address)
 *   DATADIR/crls/*.crl    CRLs (PEM or DER) it answers CRL checks with and hands out by file name
 *   DATADIR/mail/ADDRESS/FOLDER/UID.eml   the messages it stores (INBOX, Sent, Drafts, ...)
 * scripts/make-pki.sh OUTDIR makes such a folder: OUTDIR/wmap-data.
 *
 * Start: java webmail.WmapServer DATADIR HTTPPORT HTTPSPORT KEYSTORE.p12 SID,USER[,COOKIE] ...
 *   KEYSTORE.p12 has password "changeit"; each SID,USER[,COOKIE] is a session: its id, the user's
 *   address (From of what it sends, owner of the mailbox it reads) and, if given, a text the
 *   request's Cookie header must contain. Port 0 picks a free port (HTTPS: below 32768, since the
 *   applet reads service.http.sslport as a short). It prints the ports it listens on.
 *
 * Requests (the same on both ports; replies are WMAP lines: var errno=, var errstr=, ...):
 *   POST /wmap/send      sid, to, cc, bcc, subject, copy, xpriority, receipt, smtp, draft, smime
 *                        smtp=false: a draft, stored in folder `draft` (Drafts) of the user;
 *                        else stored in each recipient's INBOX and the user's `copy` folder (Sent).
 *                        Replies errno 0 and var uid=N.
 *   POST /wmap/cert      sid, eaddr, keyusage: the certificates for eaddr, as certArray[i]='base64'
 *                        (DER), none when there are none; no errno line unless the session is wrong
 *   POST /wmap/crl.msc   sid, url, certid (hex serial), issuerDN, msgtime: CRL check by issuer;
 *                        errno 0 not revoked, 646955 revoked, 646954 ME_CRL_NOT_FOUND (no CRL)
 *   GET  /wmap/crl?crlurl=URL               the CRL file named like the URL's last segment
 *   GET  /mail/FOLDER/UID.eml?sid=SID       a stored message of the session's user
 * A wrong sid (or a missing cookie) gets errno 646858 (session time-out).
 */
package webmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class WmapServer {
    static final int ERR_SESSION = 646858, ERR_REVOKED = 646955, ERR_NO_CRL = 646954;
    static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    record Session(String user, String cookie) {}

    private final Path data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final AtomicInteger lastUid;
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server; sessions are "SID,USER[,COOKIE]". Port 0 picks a free port. */
    public static WmapServer start(Path dataDir, int httpPort, int httpsPort, Path keystore,
                                   String... sessions) throws Exception {
        WmapServer s = new WmapServer(dataDir, sessions);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.https = HttpsServer.create();
        Random random = new Random();
        for (int tries = 0; ; tries++) {   // a free port below 32768 when asked for port 0
            int port = httpsPort != 0 ? httpsPort : 20000 + random.nextInt(12000);
            try {
                s.https.bind(new InetSocketAddress(lo, port), 0);
                break;
            } catch (BindException e) {
                if (httpsPort != 0 || tries > 50) throw e;
            }
        }
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        for (HttpServer server : new HttpServer[] {s.http, s.https}) {
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int httpsPort() { return https.getAddress().getPort(); }
    public void stop() { http.stop(0); https.stop(0); }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: WmapServer DATADIR HTTPPORT HTTPSPORT KEYSTORE.p12 SID,USER[,COOKIE] ...");
            System.exit(2);
        }
        WmapServer s = start(Paths.get(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Paths.get(args[3]), java.util.Arrays.copyOfRange(args, 4, args.length));
        System.out.println("WMAP stand-in: http://localhost:" + s.httpPort()
                + "/ https://localhost:" + s.httpsPort() + "/ data " + args[0]);
    }

    private WmapServer(Path data, String[] sessionSpecs) throws IOException {
        this.data = data;
        for (String spec : sessionSpecs) {
            String[] p = spec.split(",", 3);
            sessions.put(p[0], new Session(p[1].toLowerCase(), p.length > 2 ? p[2] : null));
        }
        Files.createDirectories(data.resolve("mail"));
        try (Stream<Path> files = Files.walk(data.resolve("mail"))) {   // go on from the last uid
            lastUid = new AtomicInteger(files.map(f -> f.getFileName().toString())
                    .filter(n -> n.matches("\\d+\\.eml"))
                    .mapToInt(n -> Integer.parseInt(n.substring(0, n.length() - 4))).max().orElse(0));
        }
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            }
            log(ex.getRequestMethod() + " " + path + " " + form.keySet());
            if (path.equals("/wmap/crl")) {
                crlFile(ex, form.get("crlurl"));
            } else if (path.startsWith("/mail/")) {
                message(ex, path.substring("/mail/".length()), sessions.get(form.get("sid")));
            } else {
                Session session = sessions.get(form.get("sid"));
                String cookies = ex.getRequestHeaders().getFirst("Cookie");
                if (session == null || session.cookie() != null
                        && (cookies == null || !cookies.contains(session.cookie()))) {
                    reply(ex, ERR_SESSION, "session timed out", "");
                } else if (path.equals("/wmap/send")) {
                    send(ex, session, form);
                } else if (path.equals("/wmap/cert")) {
                    certs(ex, form.get("eaddr"));
                } else if (path.endsWith("crl.msc")) {
                    crlCheck(ex, form.get("issuerDN"), form.get("certid"));
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Stores the posted MIME entity with headers made from the form fields. */
    private void send(HttpExchange ex, Session session, Map<String, String> f) throws IOException {
        String entity = f.get("smime");
        if (entity == null) {
            reply(ex, 1, "no message", "");
            return;
        }
        StringBuilder head = new StringBuilder();
        head.append("From: ").append(session.user()).append("\r\n");
        header(head, "To", f.get("to"));
        header(head, "Cc", f.get("cc"));
        header(head, "Subject", encodeWord(f.get("subject")));
        header(head, "Date", ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME));
        int uid = lastUid.incrementAndGet();
        header(head, "Message-ID", "<" + uid + "." + System.currentTimeMillis() + "@localhost>");
        header(head, "X-Priority", f.get("xpriority"));
        if ("1".equals(f.get("receipt")) || "true".equalsIgnoreCase(f.get("receipt"))) {
            header(head, "Disposition-Notification-To", session.user());
        }
        head.append("MIME-Version: 1.0\r\n");
        byte[] message = (head + entity).getBytes(StandardCharsets.UTF_8);

        List<String> stored = new ArrayList<>();
        if ("false".equalsIgnoreCase(f.get("smtp"))) {
            stored.add(store(session.user(), orDefault(f.get("draft"), "Drafts"), uid, message));
        } else {
            for (String field : new String[] {"to", "cc", "bcc"}) {
                for (String rcpt : addresses(f.get(field))) {
                    stored.add(store(rcpt, "INBOX", uid, message));
                }
            }
            stored.add(store(session.user(), orDefault(f.get("copy"), "Sent"), uid, message));
        }
        log("uid " + uid + " stored as " + stored);
        reply(ex, 0, "", "var uid=" + uid + "\n");
    }

    private String store(String user, String folder, int uid, byte[] message) throws IOException {
        Path dir = data.resolve("mail").resolve(user).resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(uid + ".eml"), message);
        return user + "/" + folder + "/" + uid + ".eml";
    }

    /** GET /mail/FOLDER/UID.eml?sid=SID: the message from the session user's mailbox. */
    private void message(HttpExchange ex, String folderAndFile, Session session) throws IOException {
        Path file = session == null ? null : data.resolve("mail").resolve(session.user()).resolve(folderAndFile);
        if (file == null || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(session == null ? 403 : 404, -1);
            return;
        }
        send(ex, "message/rfc822", Files.readAllBytes(file));
    }

    /** Answers with every certificate of the data folder whose e-mail address is eaddr. */
    private void certs(HttpExchange ex, String eaddr) throws Exception {
        StringBuilder lines = new StringBuilder("var certArray=new Array()\n");
        int i = 0;
        for (Object o : read(data.resolve("certs"), "*.pem", false)) {
            X509Certificate cert = (X509Certificate) o;
            if (eaddr != null && eaddr.equalsIgnoreCase(email(cert))) {
                lines.append("certArray[").append(i++).append("]='")
                        .append(Base64.getEncoder().encodeToString(cert.getEncoded())).append("'\n");
            }
        }
        log("certificates for " + eaddr + ": " + i);
        // no errno line: the applet reads any errno in this reply as an error
        send(ex, "text/plain; charset=UTF-8", lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The rfc822Name of subjectAltName, else the subject's emailAddress. */
    static String email(X509Certificate cert) throws Exception {
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> name : cert.getSubjectAlternativeNames()) {
                if (Integer.valueOf(1).equals(name.get(0))) return (String) name.get(1);
            }
        }
        String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of(EMAIL_OID, "E"));
        for (Rdn rdn : new LdapName(dn).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("E")) return rdn.getValue().toString();
        }
        return null;
    }

    /** The CRL check: looks the serial up in the CRL of issuerDN (RFC 2253 string). */
    private void crlCheck(HttpExchange ex, String issuerDN, String certid) throws Exception {
        X500Principal issuer = new X500Principal(issuerDN);
        for (Object o : read(data.resolve("crls"), "*.crl", true)) {
            X509CRL crl = (X509CRL) o;
            if (crl.getIssuerX500Principal().equals(issuer)) {
                boolean revoked = crl.getRevokedCertificate(new BigInteger(certid, 16)) != null;
                log("CRL check " + certid + " of " + issuerDN + ": " + (revoked ? "revoked" : "good"));
                if (revoked) reply(ex, ERR_REVOKED, "ME_CRL_CERT_REVOKED: certificate revoked", "");
                else reply(ex, 0, "", "");
                return;
            }
        }
        log("CRL check " + certid + ": no CRL for " + issuerDN);
        reply(ex, ERR_NO_CRL, "ME_CRL_NOT_FOUND: no CRL for this issuer", "");
    }

    /** GET /wmap/crl?crlurl=URL: the CRL file of the data folder named as the URL's last segment. */
    private void crlFile(HttpExchange ex, String crlUrl) throws IOException {
        Path file = crlUrl == null ? null : data.resolve("crls").resolve(crlUrl.substring(crlUrl.lastIndexOf('/') + 1));
        if (file == null || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        send(ex, "application/pkix-crl", Files.readAllBytes(file));
    }

    /** Every certificate or CRL in the files of dir matching glob. */
    private static List<Object> read(Path dir, String glob, boolean crls) throws Exception {
        List<Object> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, glob)) {
            for (Path f : files) {
                ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(f));
                out.addAll(crls ? cf.generateCRLs(in) : cf.generateCertificates(in));
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, int errno, String errstr, String more) throws IOException {
        String body = "var errno=" + errno + "\nvar errstr='" + errstr + "'\n" + more;
        send(ex, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new HashMap<>();
        if (s == null) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** "Bob <bob@example.com>, carol@example.com" to its bare addresses, lower case. */
    static List<String> addresses(String list) {
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (String a : list.split(",")) {
            int lt = a.lastIndexOf('<');
            a = (lt >= 0 ? a.substring(lt + 1, a.indexOf('>', lt)) : a).trim();
            if (!a.isEmpty()) out.add(a.toLowerCase());
        }
        return out;
    }

    private static void header(StringBuilder head, String name, String value) {
        if (value != null && !value.isEmpty()) head.append(name).append(": ").append(value).append("\r\n");
    }

    /** RFC 2047 encoded word for a non-ASCII subject. */
    private static String encodeWord(String s) {
        if (s == null || s.chars().allMatch(c -> c < 128)) return s;
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static String orDefault(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }

    private static void log(String msg) {
        System.out.println("[wmap] " + msg);
    }
}
