/*
 * Decrypts CMS enveloped content for one key-transport recipient in two stages: the wrapped
 * content key is unwrapped, then used to decrypt the encrypted content. The constructor fills the
 * inherited selector from the recipient identifier, so callers can match the recipient's
 * certificate. An optional single SignatureCipher listener takes over the key unwrap; without one,
 * a JCE Cipher with the caller's key is used.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/*******************************************************************************
 * Recipient information for a key transport recipient: decrypts the content
 * encryption key and then the enveloped content.
 *
 * there is no setter methods exposed for these classes as we see no reason why
 * this would be needed
 ******************************************************************************/
public class KeyTransRecipientDecryptor2
extends BaseRecipientInfo
implements Listenable {
	/**
	 * Compared with the content algorithm parameters, so an encoded ASN.1 NULL counts as no
	 * parameters.
	 */
	private static ASN1Null             nullParams = new DERNull();

	private KeyTransRecipientInfo       recipientInfo;
	private EncryptedContentInfo encryptedContentInfo;
	private SignatureCipher listener;

	public void addListener(SignatureCipher listener) {
		// Only one listener is allowed at a time; a second add throws until removeListener clears
		// the first.
		if (this.listener != null) throw new RuntimeException("Only one listener supported");
		this.listener = listener;
	}

	/**
	 * decrypt the content key (through the listener if one is set, else with a
	 * JCE cipher) and return the decrypted content
	 */
	@Override
	public byte[] decryptContent(
			Key key, String provider) throws SmimeException, NoSuchProviderException {
		try {
			byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();

			AlgorithmIdentifier keyEncAlg = AlgorithmIdentifier.getInstance(recipientInfo.getKeyEncryptionAlgorithm());

			AppletLogger.log("KeyTransRecipientInformationCardActor encoded using " + keyEncAlg.getObjectId().getId());

			byte[] keyBytes = null;

			// With a listener, the key argument is ignored: the listener is initialised with the
			// key algorithm OID and provider, then decrypts the wrapped key.
			if (listener != null) {
				listener.initCipher(keyEncAlg.getObjectId().getId(), provider);
				keyBytes = listener.decrypt(encryptedKey);
			} else {
				AppletLogger.log("JCE Cipher " + keyEncAlg.getObjectId().getId());
				// The key algorithm's OID string is used as the cipher name, so the provider has
				// to resolve it.
				Cipher keyCipher = Cipher.getInstance(keyEncAlg.getObjectId().getId(), provider);
				keyCipher.init(Cipher.DECRYPT_MODE, key);
				keyBytes = keyCipher.doFinal(encryptedKey);
			}
			byte[] enc = encryptedContentInfo.getEncryptedContent().getOctets();
			AlgorithmIdentifier aid = encryptedContentInfo.getContentEncryptionAlgorithm();
			String              alg = aid.getObjectId().getId();
			String sAlgName = null;
			
			try{			
				// E.g. a mapped name like "DESede/CBC/PKCS5Padding" makes the full transformation
				// the cipher name and "DESede" the key and parameter algorithm. A name without '/'
				// serves all three roles, and a null, empty or failed mapping leaves the OID
				// string in use.
				String sJCEAlg = JceAlgorithmMap.mapOidToAlgorithm(alg);
				if (sJCEAlg != null && sJCEAlg.length() > 0) {
					alg = sJCEAlg;
					if (sJCEAlg.indexOf("/") > 0){
						sAlgName = sJCEAlg.substring(0, sJCEAlg.indexOf("/"));
					}
				}
			} catch (GeneralSecurityException exp) {
				exp.printStackTrace();
			}
			

			SecretKey sKey = null;
			if (sAlgName != null){					
				sKey = new SecretKeySpec(keyBytes, sAlgName);
			} else {
				sKey = new SecretKeySpec(keyBytes, alg);
			}
			
			Cipher              cipher = Cipher.getInstance(alg, provider);
			AppletLogger.log("JCE Cipher " + alg + " prov = " + cipher.getProvider().getName());
			DEREncodable        sParams = aid.getParameters();

			AppletLogger.log("Message encoded using " + alg);
			// Parameters that are present and not NULL are DER-encoded again and loaded into
			// AlgorithmParameters in ASN.1 form, so the cipher gets them as they appear in the
			// message.
			if (sParams != null && !nullParams.equals(sParams) ) {
				AlgorithmParameters     params = AlgorithmParameters.getInstance((sAlgName != null ? sAlgName : alg), provider);
				ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
				ASN1OutputStream        aOut = new ASN1OutputStream(bOut);
				aOut.writeObject(aid.getParameters());
				params.init(bOut.toByteArray(), "ASN.1");
				cipher.init(Cipher.DECRYPT_MODE, sKey, params); 
			}
			else if(alg.equals("1.2.840.113549.3.7")	||
					alg.equals("1.3.6.1.4.1.188.7.1.1.2")||
					alg.equals("1.2.840.113533.7.66.10"))
            {
				// Three listed algorithm identifiers without parameters still get an explicit IV
				// spec; every other algorithm is initialised with the key alone.
				cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(new byte[8]));
			}
			else{
				cipher.init(Cipher.DECRYPT_MODE, sKey); 
			}
			
			// Padding, block-size and key failures surface as SmimeException through the catches
			// below, while a NoSuchProviderException from getInstance propagates unchanged.
			return cipher.doFinal(enc);
		}
		catch (NoSuchAlgorithmException e) {
			throw new SmimeException(
					"can't find algorithm.", e);    
		}
		catch (IllegalBlockSizeException e) {
			throw new SmimeException(
					"illegal blocksize in message.", e);
		}
		catch (InvalidKeyException e) {
			throw new SmimeException(
					"key invalid in message.", e);
		}
		catch (NoSuchPaddingException e) {
			throw new SmimeException(
					"required padding not supported.", e);
		}
		catch (BadPaddingException e) {
			throw new SmimeException(
					"bad padding in message.", e);
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new SmimeException(
					"algorithm parameters invalid.", e);
		}
		catch (IOException e) {
			throw new SmimeException(
					"error decoding algorithm parameters.", e);
		}
	}

	public void removeListener(SignatureCipher listener) {
		// Only the registered instance is cleared; passing any other listener does nothing.
		if (this.listener == listener) this.listener = null;
	}

	/**
	 * create a recipientInformationCardActor object that uses the given data and rid.
	 */
	public KeyTransRecipientDecryptor2(
			KeyTransRecipientInfo           info,
			EncryptedContentInfo            data) {
		recipientInfo = info;
		// Replaces the selector created by the base class field initialiser.
		selector = new KeyIdCertSelector();
		encryptedContentInfo = data;
		RecipientIdentifier r = info.getRecipientIdentifier();
		try {
			// A tagged identifier carries a subject key identifier. An untagged one carries issuer
			// and serial number, with the issuer name stored in DER-encoded form.
			if (r.isTagged()) {
				ASN1OctetString octs = ASN1OctetString.getInstance(r.getId());

				selector.setSubjectKeyIdentifier(octs.getOctets());
			}
			else {
				IssuerAndSerialNumber iAnds = IssuerAndSerialNumber.getInstance(r.getId());
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ASN1OutputStream aOut = new ASN1OutputStream(bOut);
				aOut.writeObject(iAnds.getName());
				selector.setIssuer(bOut.toByteArray());
				selector.setSerialNumber(iAnds.getSerialNumber().getValue());
			}
		}
		catch (java.io.IOException e) {
			// An unreadable identifier makes construction fail with an IllegalArgumentException,
			// so no object is built with an empty selector.
			throw new IllegalArgumentException(
					"invalid rid in KeyTransRecipientInformationCardActor");
		}
	}
}
