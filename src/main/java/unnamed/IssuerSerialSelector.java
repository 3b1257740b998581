/*
 * Selects certificates by issuer and serial number, with equality and hashing based on just those
 * two values so selectors work as hash map keys.
 */
package unnamed;

import java.security.cert.X509CertSelector;

public class IssuerSerialSelector extends X509CertSelector {
    public boolean equals(Object o) {
        if (!(o instanceof IssuerSerialSelector)) {
            return false;
        }
        IssuerSerialSelector s = (IssuerSerialSelector) o;
        // A null serial or issuer on the argument is not compared, so it matches any value held
        // here.
        if (s.getSerialNumber() != null && !s.getSerialNumber().equals(getSerialNumber())) {
            return false;
        }
        if (s.getIssuerAsString() != null && !s.getIssuerAsString().equals(getIssuerAsString())) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // With neither value set the hash is 0; otherwise it is the XOR of the hashes of the
        // values that are present.
        int c = 0;
        if (getSerialNumber() != null) {
            c = 0 ^ getSerialNumber().hashCode();
        }
        if (getIssuerAsString() != null) {
            c ^= getIssuerAsString().hashCode();
        }
        return c;
    }
}
