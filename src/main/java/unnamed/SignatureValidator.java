/*
 * Declares validation of a signer certificate at a signing time through a CertPathValidator2,
 * returning an int level for which four LEVEL constants exist.
 */
package unnamed;

import java.util.Date;

public interface SignatureValidator {
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_PARTIAL = 1;
	public static final int LEVEL_FULL = 2;
	public static final int LEVEL_EXTENDED = 3;

	public abstract int validate(CertPathValidator2 certPathValidator,
			CertificateWrapper signer, Date sigTime) throws LdapException,
			SslException;

}
