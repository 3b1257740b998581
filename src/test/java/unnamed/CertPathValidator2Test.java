/*
 * Checks CertPathValidator2 against the test PKI and against a self-signed certificate built here.
 * validate loads the trusted certificates into the shared LdapCertRetrieval instance, then has a
 * new validator check the chain at the current time. clearTrust empties that instance after each
 * test, so trust never carries into the next test. The other tests call the validator's trust
 * cache and the CertificateWrapper methods directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Test;

public class CertPathValidator2Test {

    static CertificateWrapper load(String name) throws Exception {
        return new CertificateWrapper(TestPki.cert(name));
    }

    /**
     * A self-signed certificate of one name and no extensions (version 1), with alice's key.
     */
    private static CertificateWrapper selfSigned() throws Exception {
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=Self Signed"));
        gen.setSubjectDN(new X500Principal("CN=Self Signed"));
        // The validity runs from one minute ago to one hour ahead, so the check at new Date() in
        // validate falls inside it.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(TestPki.cert("alice").getPublicKey());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // The certificate is signed with alice's private key, and its public key is alice's, so
        // the signature verifies against the certificate itself.
        return new CertificateWrapper(gen.generate(TestPki.key("alice")));
    }

    private static int validate(CertificateWrapper[] trusted, CertificateWrapper cert) throws Exception {
        LdapCertRetrieval.getInstance().setCerts(trusted);
        CertPathValidator2 validator = new CertPathValidator2();
        validator.setChainCheckEnabled(true);
        validator.addTrustedSource(LdapCertRetrieval.getInstance());
        return validator.validateChain(cert, new Date());
    }

    @After
    public void clearTrust() {
        LdapCertRetrieval.getInstance().setCerts(null);
    }

    @Test
    public void chainUnderTrustedRootIsValid() throws Exception {
        assertEquals(1, validate(new CertificateWrapper[] {load("ca")}, load("alice")));
    }

    @Test
    public void chainWithoutItsRootHasNoCa() throws Exception {
        // Only bob is trusted here, so alice's chain has no trusted root and the test expects 3.
        assertEquals(3, validate(new CertificateWrapper[] {load("bob")}, load("alice")));
    }

    @Test
    public void selfSignedCertificateIsValidOnlyWhenTrusted() throws Exception {
        CertificateWrapper self = selfSigned();
        assertEquals(3, validate(new CertificateWrapper[] {load("ca")}, self));
        // Trusting the certificate itself turns the same check from 3 to 1.
        assertEquals(1, validate(new CertificateWrapper[] {self}, self));
    }

    @Test
    public void uncachedSignerIsNoLongerTrusted() throws Exception {
        CertPathValidator2 validator = new CertPathValidator2();
        CertificateWrapper ca = load("ca");
        validator.cacheCert(ca);
        assertTrue(validator.isCachedTrusted(ca));
        validator.uncacheCert(ca);
        assertFalse(validator.isCachedTrusted(ca));
    }

    @Test
    public void wrapperWithoutExtensionsOrCertificateHasNoDistributionPoints() throws Exception {
        assertFalse(selfSigned().hasCrlDistPoints());
        // A wrapper made with no certificate must also answer false.
        assertFalse(new CertificateWrapper().hasCrlDistPoints());
    }

    @Test
    public void wrappersOfOneCertificateMatchItsIssuerAndHashAlike() throws Exception {
        CertificateWrapper alice = load("alice");
        assertTrue(alice.matchesIssuer(alice.getCertificate().getIssuerX500Principal().getEncoded()));
        // Two wrappers of separately loaded copies collapse to one set entry, so equals and
        // hashCode must go by the certificate, not by the wrapper instance.
        assertEquals(1, new HashSet<>(Arrays.asList(alice, load("alice"))).size());
    }
}
