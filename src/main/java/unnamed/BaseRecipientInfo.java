/*
 * Base for recipient entries of enveloped data: subclasses decrypt the content using a key and
 * provider name, and expose a selector that identifies the recipient's certificate.
 */
package unnamed;

import java.security.Key;
import java.security.NoSuchProviderException;

public abstract class BaseRecipientInfo
{
    protected KeyIdCertSelector selector = new KeyIdCertSelector();

    public abstract byte[] decryptContent(Key key, String provider) throws SmimeException, NoSuchProviderException;

    /**
     * Return the RecipientInfoCardActor's associated X.509 selector
     */
    public KeyIdCertSelector getSelector() { return selector; }
}
