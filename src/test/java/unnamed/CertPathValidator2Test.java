package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class CertPathValidator2Test {

    static CertificateWrapper load(String name) throws Exception {
        return new CertificateWrapper(TestPki.cert(name));
    }

    private static int validate(CertificateWrapper[] trusted, String user) throws Exception {
        LdapCertRetrieval.getInstance().setCerts(trusted);
        CertPathValidator2 validator = new CertPathValidator2();
        validator.setStrict(true);
        validator.addTrustedSource(LdapCertRetrieval.getInstance());
        return validator.validateChain(load(user), new Date());
    }

    @After
    public void clearTrust() {
        LdapCertRetrieval.getInstance().setCerts(null);
    }

    @Test
    public void chainUnderTrustedRootIsValid() throws Exception {
        assertEquals(1, validate(new CertificateWrapper[] {load("ca")}, "alice"));
    }

    @Test
    public void chainWithoutItsRootHasNoCa() throws Exception {
        assertEquals(3, validate(new CertificateWrapper[] {load("bob")}, "alice"));
    }
}
