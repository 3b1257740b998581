/*
 * Parses a CMS ContentInfo that holds enveloped data and wraps each of its recipient entries in a
 * decryptor object. The byte-array and stream constructors read one ASN.1 object and pass it to
 * the ContentInfo constructor, which builds the recipient list once. getRecipientInfos returns
 * that list, and encode re-serialises the stored ContentInfo.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;

public class EnvelopedDataParser{

	RecipientInfoStore recipientInfos;
	ContentInfo                          contentInfo;

	public byte[]                        encode() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream aOut = new ASN1OutputStream(bOut);
		aOut.writeObject(contentInfo);
		return bOut.toByteArray();
	}

	public EnvelopedDataParser(
			byte[] envelopedData) throws SmimeException {
		this(readContentInfo(new ByteArrayInputStream(envelopedData)));
	}

	public EnvelopedDataParser(
			InputStream envelopedData) throws SmimeException {
		this(readContentInfo(envelopedData));
	}

	/**
	 * Return the recipient information objects for this enveloped data object.
	 *
	 * @return a RecipientInfoStore of the recipients' decryptors.
	 */
	public RecipientInfoStore getRecipientInfos() {
		return recipientInfos;
	}

	public EnvelopedDataParser(ContentInfo contentInfo) throws SmimeException {
		this.contentInfo = contentInfo;
		EnvelopedData  envData = EnvelopedData.getInstance(contentInfo.getContent());
		ASN1Set recipientInfoSet = envData.getRecipientInfos();
		ArrayList infos = new ArrayList();
		// Key-transport entries become KeyTransRecipientDecryptor and KEK entries become
		// KekRecipientDecryptor2. Any other recipient kind is skipped, so the store can hold fewer
		// entries than the set. Every decryptor gets the same encrypted content.
		for (int i = 0; i != recipientInfoSet.size(); i++) {
			RecipientInfo info = RecipientInfo.getInstance(recipientInfoSet.getObjectAt(i));
			if (info.getInfo() instanceof KeyTransRecipientInfo) {
				infos.add(
						new KeyTransRecipientDecryptor((KeyTransRecipientInfo)info.getInfo(),
								envData.getEncryptedContentInfo()));
			} else if (info.getInfo() instanceof KEKRecipientInfo) {
				infos.add(
						new KekRecipientDecryptor2((KEKRecipientInfo)info.getInfo(),
								envData.getEncryptedContentInfo()));
			}
		}
		recipientInfos  = new RecipientInfoStore(infos);
	}

	private static ContentInfo readContentInfo(
			InputStream envelopedData) throws SmimeException {

		try {
			ASN1InputStream  in = new ASN1InputStream(envelopedData);
			// Only the first ASN.1 object in the stream is read, and an IOException is wrapped in
			// an SmimeException.
			return ContentInfo.getInstance(in.readObject());
		} catch (IOException e) {
			throw new SmimeException("IOException reading content.", e);
		}
	}
}
