package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The test PKI that scripts/make-pki.sh makes in target/pki (the build runs it before the tests).
 */
public class TestPki {
    public static final File DIR = new File("target/pki");

    public static X509Certificate cert(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(DIR, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static PrivateKey key(String name) throws Exception {
        String pem = new String(Files.readAllBytes(new File(DIR, name + ".key").toPath()), "US-ASCII");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * A certificate as the applet's trust parameters take it: base64 DER on one line.
     */
    public static String base64(String name) throws Exception {
        return Base64.getEncoder().encodeToString(cert(name).getEncoded());
    }
}
