/*
 * Extends the standard certificate selector with an extra raw key identifier, and gives selectors
 * value-based equality and hashing. Both use that identifier, the subject key identifier, the
 * serial number and the issuer. hashCode folds each set value into one int by XOR, and equals
 * compares them field by field, so selectors can serve as keys in hash-based collections.
 */
package unnamed;

import java.security.cert.X509CertSelector;

/**
 * Try and normalise matching for X.509 certificate selection.
 */
public class KeyIdCertSelector
    extends X509CertSelector
{
    /**
     * Raw identifier bytes held by this class alone; null means unset, and both hashCode and
     * equals then skip it.
     */
    byte[] keyIdentifier = null;
    
    /**
     * Return the hashCode
     * @return hash
     */
    public int hashCode()
    {
        int code = 0;
        
        if (this.keyIdentifier != null)
        {
            for (int i = 0; i != this.keyIdentifier.length; i++)
            {
                // Since % binds tighter than <<, each byte is shifted left by 0 to 3 bits in turn;
                // for bytes {0x01, 0x02} the code becomes 1 ^ (2 << 1) = 5.
                code ^= (this.keyIdentifier[i] & 0xff) << i % 4;
            }
        }
        
        byte[] subKeyId = this.getSubjectKeyIdentifier();
        if (subKeyId != null)
        {
            for (int i = 0; i != subKeyId.length; i++)
            {
                code ^= (subKeyId[i] & 0xff) << i % 4;
            }
        }
        
        // Serial and issuer hashes are XORed in only when set, so a selector with nothing set
        // hashes to 0.
        if (this.getSerialNumber() != null) {
        	code ^= this.getSerialNumber().hashCode();
        }
        
        if (this.getIssuerAsString() != null) {
        	code ^= this.getIssuerAsString().hashCode();
        }
        
        return code;
    }

    /**
     * Set the key identifier
     * @param keyIdentifier an array of bytes containing the keyIdentifier
     */
    public void setKeyIdentifier(byte[] keyIdentifier)
    {
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Return this <code>KeyIdCertSelector</code>'s keyIdentifier.
     * 
     * @return keyIdentifier
     */
    public byte[] getKeyIdentifier()
    {
        return this.keyIdentifier;
    }
    
    /**
     * Normalise the check.
     *
     * @param o other object to be compared
     * @return true if match, false otherwise
     */
    public boolean equals(
        Object   o)
    {
        if (!(o instanceof KeyIdCertSelector)) {
            return false;
        }
        
        KeyIdCertSelector other = (KeyIdCertSelector)o;
        
        // Each criterion is compared only when it is set on the other selector; a criterion that
        // other leaves null is ignored, whatever this selector holds.
        if (other.keyIdentifier != null) {
            if (this.keyIdentifier == null) {
                return false;
            }
            if (this.keyIdentifier.length != other.keyIdentifier.length) {
                return false;
            }
            
            for (int i = 0; i != this.keyIdentifier.length; i++) {
                if (this.keyIdentifier[i] != other.keyIdentifier[i]) {
                    return false;
                }
            }
        }
        
        if (other.getSubjectKeyIdentifier() != null) {
        	byte[] otherSubKeyId = other.getSubjectKeyIdentifier();
            byte[] subKeyId = this.getSubjectKeyIdentifier();
            if (subKeyId == null) {
                return false;
            }
            if (subKeyId.length != otherSubKeyId.length) {
                return false;
            }
            
            for (int i = 0; i != subKeyId.length; i++) {
                if (subKeyId[i] != otherSubKeyId[i]) {
                    return false;
                }
            }
        }
        
        // The serial is checked with other's equals, so a null serial on this side yields false
        // rather than an exception.
        if (other.getSerialNumber() != null) {
        	if (!other.getSerialNumber().equals(this.getSerialNumber())) {
        		return false;
        	}
        }
        
        if (other.getIssuerAsString() != null) {
        	if (!other.getIssuerAsString().equals(this.getIssuerAsString()))
        		return false;
        }
        
        return true;
    }
}
