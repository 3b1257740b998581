/*
 * A checked exception for LDAP failures, whose exact message text LdapCertVerifier maps to error
 * codes.
 */
package unnamed;

public class LdapException extends Exception {
    public LdapException(String szMessage) {
        super(szMessage);
    }

    public LdapException() {
    }

    public LdapException(String sMsg, Throwable thrown) {
        super(sMsg, thrown);
    }
}
