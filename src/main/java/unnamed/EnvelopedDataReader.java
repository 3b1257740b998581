/*
 * Parses a CMS ContentInfo that holds EnvelopedData and wraps each recipient in a decryptor
 * object, collected in a RecipientInfoStore. The byte-array and stream constructors only parse the
 * ASN.1 and then delegate to the ContentInfo constructor, which does the work. getEncoded
 * re-serialises the ContentInfo that was kept. Recipient infos that are neither key-transport nor
 * KEK are skipped silently and do not appear in the store.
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

public class EnvelopedDataReader {
    RecipientInfoStore recipients;
    ContentInfo contentInfo;

    public EnvelopedDataReader(byte[] envelopedData) throws SmimeException {
        // The byte array is wrapped in a stream so that both input forms share one parser.
        this(parseContentInfo(new ByteArrayInputStream(envelopedData)));
    }

    public EnvelopedDataReader(InputStream envelopedData) throws SmimeException {
        this(parseContentInfo(envelopedData));
    }

    public RecipientInfoStore getRecipients() {
        return recipients;
    }

    public EnvelopedDataReader(ContentInfo contentInfo) throws SmimeException {
        this.contentInfo = contentInfo;
        EnvelopedData envData = EnvelopedData.getInstance(contentInfo.getContent());
        ASN1Set recipientInfos = envData.getRecipientInfos();
        ArrayList infos = new ArrayList();
        // Every decryptor receives the same EncryptedContentInfo; only its recipient info differs.
        for (int i = 0; i != recipientInfos.size(); i++) {
            RecipientInfo info = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
            if (info.getInfo() instanceof KeyTransRecipientInfo) {
                infos.add(new KeyTransRecipientDecryptor2((KeyTransRecipientInfo) info.getInfo(), envData.getEncryptedContentInfo()));
            } else if (info.getInfo() instanceof KEKRecipientInfo) {
                infos.add(new KekRecipientDecryptor((KEKRecipientInfo) info.getInfo(), envData
                        .getEncryptedContentInfo()));
            }
        }
        // The store keys recipients by selector, so recipients with equal selectors collapse into
        // one entry.
        recipients = new RecipientInfoStore(infos);
    }

    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ASN1OutputStream aOut = new ASN1OutputStream(bOut);
        // Encodes the ContentInfo exactly as it was parsed, independent of the recipient store.
        aOut.writeObject(contentInfo);
        return bOut.toByteArray();
    }


    private static ContentInfo parseContentInfo(InputStream envelopedData) throws SmimeException {
        try {
            ASN1InputStream in = new ASN1InputStream(envelopedData);
            // Reads only the first ASN.1 object from the stream; an IOException is rethrown as
            // SmimeException.
            return ContentInfo.getInstance(in.readObject());
        } catch (IOException e) {
            throw new SmimeException("IOException reading content.", e);
        }
    }
}
