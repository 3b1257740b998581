package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.fedcard.FedReader;
import com.sun.messaging.smime.security.fedcard.FedToken;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;

import unnamed.WrappedException;
import unnamed.AttachmentException;
import unnamed.WmapResponse;
import unnamed.RecipientInfoStore;
import unnamed.SignatureBuilder;
import unnamed.SslConfig;
import unnamed.SslException;
import unnamed.CertificateWrapper;
import unnamed.MailMessage;
import unnamed.SmimeMessageParser;
import unnamed.SmimeException;
import unnamed.UniqueIdGenerator;
import unnamed.WmapRequest;
import unnamed.EncryptedFileOutputStream;
import unnamed.Listenable;
import unnamed.SignerInfo;
import unnamed.BaseRecipientInfo;
import unnamed.EnvelopeBuilder;
import unnamed.MimePartStream;

/**
 * Most methods are more or less simple delegates to the MailMessage object
 * corresponding to the message ID to do the work
 */
public class SMIMEAppletCard extends SMIMEAppletBase
        implements SMIMEAppletSpec, AppletConstants {
	 /**
	  * Maps each message ID string to its MailMessage. initMessage and setMessageData add entries
	  * and only releaseMessage removes them, so an ID handed to a caller stays valid, with all its
	  * temporary state, until it is released.
	  */
	 HashMap messages = new HashMap();
    /**
     * Fully qualified class name from the card.admin parameter. When it is set, getCardToken loads
     * it with loadCardAdmin and wraps it in DelegatedCardAdmin; when it is null, the wrapper
     * answers every callback itself through the owner applet.
     */
    private String cardAdminClassName;
    private static final int SIGN_ENCRYPT_TYPE = 2;
    /**
     * Returned by DelegatedCardAdmin.getTokenPath only when no delegate admin is configured; it is
     * set from the card.tokenpath parameter.
     */
    private String tokenPath;
    /**
     * When true, encryptForRecipients also looks up the sender's certificate and adds it as a
     * recipient of the envelope. Drafts get this regardless of the setting.
     */
    private boolean encryptForSender;
    /**
     * Provider name of the chosen sign certificate. Both setSignCertificate overloads set it, and
     * buildSignedPart passes it to findSignCertificate, where a null or empty value means the
     * lookup is not limited to one provider.
     */
    private String certificateProvider;
    private Session mailSession;
    private String libPath;
    private static final int SIGN_NONE_TYPE = 0;
    /**
     * Cached result of getSignCertificates for the address held in signCertificatesEmail.
     * DelegatedCardAdmin sets it to null on token status or keystore changes, so the next call
     * reads the token again.
     */
    private X509CertWrapper[] signCertificates;
    private String signCertificatesEmail; // the address signCertificates holds the certificates of
    /**
     * HTML line break used in the header block written for forwarded messages and in the text of
     * signed receipts, which is added with a text/html content type.
     */
    private static final String LINE_BREAK_TAG = "<br>";

    /**
     * Token opened lazily by getCardToken and shut down and cleared by stop. It is package-visible
     * and stays null until a token configuration exists and the token has been obtained.
     */
    FedToken cardToken;
    /**
     * Configuration string passed to FedReader. While it is null, getCardToken returns null
     * instead of opening a token, so card operations need setTokenConfiguration to have been
     * called first.
     */
    private String tokenConfiguration;
    /**
     * Issuer and serial number of the explicitly selected sign certificate. When it is non-null,
     * buildSignedPart looks the certificate up by it instead of matching the From address.
     */
    private IssuerAndSerialNumber signIssuerAndSerial;
    /**
     * Applet whose parameters init reads and whose SMIMEAppletAPI callbacks DelegatedCardAdmin
     * uses; init replaces a null owner with this instance.
     */
    private Applet owner;
    /**
     * In DelegatedCardAdmin.getLogin without a delegate, chooses between asking the owner page for
     * the PIN (true) and showing a TokenPinDialog (false).
     */
    private boolean htmlLogin = false;
    private static final int SIGN_ONLY_TYPE = 1;
    /**
     * Admin that getCardToken registers with the FedReader. It is always a DelegatedCardAdmin,
     * either wrapping the configured class or standing alone.
     */
    private CardAdmin cardAdmin;

    public void setMessageBodyCharset(final String strMessageID,
                                      final String charset) {
        resetError();
        // Same lookup as the other per-message setters: an unknown ID leaves every message
        // untouched and records ERR_INVALID_MSGID after resetError has cleared the previous error.
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.setCharset(charset);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * Returns the certificate provider for the sign certificate selected by
     * the user.
     */
    public String getCertificateProvider() {
        resetError();
        // Null until a sign certificate has been chosen through one of the setSignCertificate
        // overloads.
        return this.certificateProvider;
    }

    /**
     * Turns the message's body parts into one object for signing, encryption or sending. A single
     * part is returned as it is, while two or more are added, in order, to a new MimeMultipart.
     * Callers test which of the two they got and wrap a MimeMultipart in a MimeBodyPart when they
     * need a part. An empty list makes list.get(0) throw IndexOutOfBoundsException.
     */
    private Object buildBodyPart(final MailMessage mail)
            throws MessagingException, IOException {
        Object part = null;

        final List list = mail.getBodyParts();
        if (list.size() > 1) {
            final MimeMultipart mpWrap = new MimeMultipart();
            for (int idx = 0; idx < list.size(); idx++) {
                // The cast requires every entry of the body-part list to be a MimeBodyPart; any
                // other element type fails here with ClassCastException.
                mpWrap.addBodyPart((MimeBodyPart) list.get(idx));
            }
            part = mpWrap;
        } else {
            part = list.get(0);
        }
        return part;
    }

    /**
     * Registers a fresh, empty MailMessage under a newly generated ID. That ID is the handle every
     * other per-message method expects, and it stays registered until releaseMessage.
     */
    public String initMessage() {
        resetError();
        final String sMsgID = new UniqueIdGenerator().toString();
        final MailMessage mail = new MailMessage(sMsgID);
        this.messages.put(sMsgID, mail);
        return sMsgID;
    }

    /**
     * Handles the card-related keys, comparing names without regard to case, and passes any other
     * key to the base class. A null value is ignored and returns false, which lets init forward
     * absent applet parameters without effect.
     */
    public boolean setAppletParameter(final String sParam, final String sValue) {
        boolean bOK = false;
        resetError();
        AppletLogger.log("Set Applet param " + sParam + " = " + sValue);
        if (sValue != null) {
            if ("card.admin".equalsIgnoreCase(sParam)) {
                this.cardAdminClassName = sValue;
                AppletLogger.log("Card Admin = " + this.cardAdminClassName);
                bOK = true;
            } else if ("crypt.forsender".equalsIgnoreCase(sParam)) {
                // Boolean.valueOf yields true only for "true" in any letter case, so values such
                // as "yes" or "1" turn the option off.
                this.encryptForSender = Boolean.valueOf(sValue).booleanValue();
                AppletLogger.log("Encrypt for sender = "
                                 + this.encryptForSender);
                bOK = true;
            } else if ("card.libpath".equalsIgnoreCase(sParam)) {
                this.libPath = sValue;
                bOK = true;
            } else if ("card.tokenpath".equalsIgnoreCase(sParam)) {
                this.tokenPath = sValue;
                bOK = true;
            } else if ("card.htmllogin".equalsIgnoreCase(sParam)) {
                this.htmlLogin = Boolean.valueOf(sValue).booleanValue();
                bOK = true;
            } else {
                bOK = super.setAppletParameter(sParam, sValue);
            }
        }
        return bOK;
    }

    public String getSubject(final String strMessageID) {
        resetError();
        String sSubject = "";
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            sSubject = mail.getSubject();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sSubject;
    }

    public SMIMEAppletCard() {
        // Registers the Bouncy Castle provider that the "BC" provider name refers to in the cert
        // store, decryption and encryption calls. Security.addProvider returns -1 and adds nothing
        // when a provider with the same name is already installed, so creating several instances
        // registers it only once.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Testing method - prints the CRL distribution points of the sign
     * certificates.
     */
    public static boolean testCRLs(final SMIMEAppletSpec applet)
            throws Exception {
        System.out.println(" BEGIN CRL TESTING ");
        boolean bPassed = true;

        // Passing null asks getSignCertificates for every certificate on the token whose key usage
        // allows signing, whatever its e-mail address.
        final X509CertWrapper[] arrWrappers =
                applet.getSignCertificates(null);
        for (int idx = 0; idx < arrWrappers.length; idx++) {
            final CertificateWrapper certWrapper =
                    new CertificateWrapper(arrWrappers[idx].getCertificate());
            System.out.println("Dist points for "
                               + certWrapper.getSubject() + ", "
                               + arrWrappers[idx].getProvider());
            if (certWrapper.hasCrlDistPoints()) {
                final List list =
                        certWrapper.getCrlDistributionPoints(null);
                // A certificate that declares distribution points but yields none counts as a
                // failure; one without the extension only prints None.
                if (list.size() <= 0) {
                    System.out.println("\tFaield");
                    bPassed = false;
                } else {
                    for (int idxDist = 0; idxDist < list.size(); idxDist++) {
                        System.out.println("\t"
                                           + list.get(idxDist).toString());
                    }
                }
            } else {
                System.out.println("\tNone");
            }
        }
        System.out.println(" END CRL TESTING ");

        return bPassed;
    }

    public void removeAttachment(final String strMessageID, final int index) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.removeAttachmentAt(index);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public void setMessageBodyTextType(final String strMessageID,
                                       final String contentType) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.setContentType(contentType);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public boolean isSignatureVerified(final String strMessageID) {
        // verifySignatures sets this flag only when the message had at least one signer and every
        // signer's signature checked out.
        return checkMessageFlag(strMessageID, MailMessage.FLAG_SIGNATURE_VERIFIED);
    }

    /**
     * Returns the X509CertWrappers that match email. If sEmail is null, all
     * certs that can sign are returned.
     */
    public X509CertWrapper[] getSignCertificates(final String sEmail) {
        resetError();
        // The cache is reused only when an earlier lookup produced a non-null array for the same
        // address; Objects.equals treats two nulls as equal, so repeated null lookups also hit the
        // cache. When the token throws, the address is recorded but the array stays null, so the
        // next call for that address asks the token again.
        if ((this.signCertificates == null)
            || !Objects.equals(sEmail, this.signCertificatesEmail)) {
            this.signCertificates = null;
            this.signCertificatesEmail = sEmail;
            try {
                final X509Certificate[] arrCerts =
                        getCardToken().getUserCertificates();
                // With bSign true and bKeyEncrypt false, the selector in findCertWrappers requires
                // the digitalSignature and nonRepudiation key-usage bits, and the provider name is
                // read from the token for each certificate.
                this.signCertificates =
                        findCertWrappers(sEmail, arrCerts, true, false, null);
            } catch (final CardException exp) {
                AppletLogger.log(exp);
                this.setError(ERR_CARD_ERROR);
            }
        }
        return this.signCertificates;
    }

    /**
     * Saves an attachment part to a temporary file and adds the file to the
     * mail.
     *
     * @param part part to save
     * @param mail containing mail object
     */
    private void saveAttachmentPart(final Part part,
                                    final MailMessage mail)
            throws MessagingException, IOException {
        // Copy buffer size: reads that fill all 8192 bytes are written with one writeRange call,
        // and shorter reads are written byte by byte.
        final int BUF_SIZE = 8192;
        try {
            File fileAttached = null;
            String fileName;
            try {
                // MimeUtility.decodeWord decodes an RFC 2047 encoded word such as a
                // =?charset?B?...?= file name; it throws for a name that is not in that form, and
                // the catch then keeps the raw name.
                fileName = MimeUtility.decodeWord(part.getFileName());
            } catch (final Exception e) {
                fileName = part.getFileName();
            }

            // Sanitizing before the File is built keeps the name inside the attachment directory,
            // because path components supplied by the sender are dropped and '?' characters are
            // replaced.
            fileName = sanitizeFileName(fileName);
            // The file goes into the directory MailMessage chooses for this name; deleteOnExit
            // then asks the JVM to remove it when the JVM terminates normally.
            fileAttached =
                    new File(mail.getUniqueAttachmentDir(fileName),
                             fileName);
            fileAttached.deleteOnExit();

            final EncryptedFileOutputStream out =
                    new EncryptedFileOutputStream(fileAttached);
            // The DataHandler stream gives the attachment bytes after JavaMail has undone the
            // content transfer encoding, so the file holds the decoded content.
            final InputStream attachIn = part.getDataHandler().getInputStream();

            int numRead = 0;
            byte[] buf = new byte[BUF_SIZE];
            numRead = attachIn.read(buf);
            while (numRead >= 0) {
                // Worked example: a 20000-byte attachment read in full chunks arrives as 8192 and
                // 8192 bytes, each written with writeRange, then 3616 bytes written one at a time,
                // and the next read returns -1 to end the loop. Shorter reads before the end take
                // the byte-wise path too.
                if (numRead == BUF_SIZE) {
                    out.writeRange(buf, 0, numRead);
                } else {
                    for (int k = 0; k < numRead; k++) {
                        out.writeByte(buf[k]);
                    }
                }
                // A new buffer is allocated for every read, so the writer is never handed an array
                // that the next read overwrites.
                buf = new byte[BUF_SIZE];
                numRead = attachIn.read(buf);
            }
            out.flush();
            // finish runs after flush and before attachFile, so the encrypted file is complete by
            // the time the message refers to it.
            out.finish();
            attachIn.close();
            AppletLogger.log("Tmp save attachment " + fileAttached);
            mail.attachFile(fileAttached);
        } catch (final Exception e) {
            // Every failure, runtime ones included, is rethrown as an IOException that carries
            // only the original message, so decodePart and its callers see it as an I/O error.
            throw new IOException(e.getMessage());
        }
    }

    public void saveAttachment(final String messageID, final int fileHashCode,
                               final String fileName) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(messageID);
        if (mail != null) {
            try {
                // Attachments are addressed by the hash code that getAttachmentHashCode reports,
                // not by index; an IOException from the message is logged and reported as
                // ERR_ATTACH_SAVE_ERROR.
                mail.saveAttachment(fileHashCode, fileName);
            } catch (final IOException exp) {
                this.setError(ERR_ATTACH_SAVE_ERROR, exp);
                AppletLogger.log(exp);
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }


    public void setWMAPParameters(final String strMessageID,
                                               final float tzoffset,
                                               final String copy,
                                               final String receipt,
                                               final String priority) {
        resetError();

        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // send removes each of these four attributes from the message and passes it as a WMAP
            // request parameter; saveDraft removes the copy type without sending it. The offset is
            // stored as a boxed Float.
            mail.setAttribute(MailMessage.TIME_ZONE_ID, new Float(tzoffset));
            mail.setAttribute(MailMessage.COPY_TYPE, copy);
            mail.setAttribute(MailMessage.RECEIPT_KEY, receipt);
            mail.setAttribute(MailMessage.PRIORITY_KEY, priority);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    private X509Certificate findSignCertificate(
            final IssuerAndSerialNumber issAndSerial, final FedToken card,
            final String sProvider) throws IOException, CardException {
        // Looks a certificate up on the token by issuer DN and serial number, limited to one
        // provider when a non-empty provider name is given. The first match is returned; no match
        // sets ERR_NO_SIGN_CERT and returns null.
        X509Certificate found = null;

        final X509CertSelector selector = new X509CertSelector();
        // X509CertSelector.setIssuer parses the DN string and throws IOException for one it cannot
        // parse, which setSignCertificate reports as ERR_INVALID_ISSUER_SERIAL.
        selector.setIssuer(issAndSerial.getName().toString());
        selector.setSerialNumber(issAndSerial.getSerialNumber().getValue());
        X509Certificate[] certs = null;
        if ((sProvider != null) && (sProvider.length() > 0)) {
            certs = card.getUserCertificates(selector, sProvider);
        } else {
            certs = card.getUserCertificates(selector);
        }
        if ((certs == null) || (certs.length < 1)) {
            this.setError(ERR_NO_SIGN_CERT);
        } else {
            found = certs[0];
        }
        return found;
    }

    public String getInvalidRecipientList(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        String sInvalid = "";
        if (mail != null) {
            // false selects the list of failed addresses; getInvalidRecipientListErrors passes
            // true for the matching error codes, which testSend splits on ';' and parses as
            // integers.
            sInvalid = mail.getFailedAddresses(false);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sInvalid;
    }

    public void setVerificationOptions(final String strMessageID, int iOption,
                                       boolean bSet) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // options 1..6 map to the message flags 7..12; 0 clears them all
            switch (iOption) {
                case SMIMEAppletAPI.VERIFY_NONE:
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_SIGNING_CERT, false);
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_RECIPIENT_CERT, false);
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_DECRYPTION_CERT, false);
                    mail.setFlag(MailMessage.FLAG_VERIFY_SIGNING_CERT, false);
                    mail.setFlag(MailMessage.FLAG_VERIFY_RECIPIENT_CERT, false);
                    mail.setFlag(MailMessage.FLAG_VERIFY_DECRYPTION_CERT, false);
                    break;
                case SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT:
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_SIGNING_CERT, bSet);
                    break;
                case SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT:
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_RECIPIENT_CERT, bSet);
                    break;
                case SMIMEAppletAPI.CRL_CHECK_DECRYPTIONCERT:
                    mail.setFlag(MailMessage.FLAG_CRL_CHECK_DECRYPTION_CERT, bSet);
                    break;
                case SMIMEAppletAPI.VERIFY_SIGNINGCERT:
                    mail.setFlag(MailMessage.FLAG_VERIFY_SIGNING_CERT, bSet);
                    break;
                case SMIMEAppletAPI.VERIFY_RECIPIENTCERT:
                    mail.setFlag(MailMessage.FLAG_VERIFY_RECIPIENT_CERT, bSet);
                    break;
                case SMIMEAppletAPI.VERIFY_DECRYPTIONCERT:
                    mail.setFlag(MailMessage.FLAG_VERIFY_DECRYPTION_CERT, bSet);
                    break;
                // An unrecognised option only records ERR_INVALID_VERIFY_OPTION; the state below
                // is still reset.
                default:
                    this.setError(ERR_INVALID_VERIFY_OPTION);
            }
            // Any change of options, valid or not, puts the message back to TOBE_VERIFIED, so the
            // next isCertificateVerified call runs verifyCertificates again with the new flags
            // instead of returning a stored state.
            mail.setState(SMIMEAppletAPI.TOBE_VERIFIED);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public long getAttachmentSize(final String strMessageID,
                                  final String strAttachment) {
        resetError();
        // -1 marks an unknown message ID here, and testSend treats any negative size as a failed
        // attachment.
        long lSize = -1;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            lSize = mail.getAttachmentSize(strAttachment);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return lSize;
    }

    /**
     * Sets the digest algorithm used for signing.
     */
    public boolean setDigestAlg(final String strMessageID, final String strAlg) {
        resetError();
        boolean bOK = false;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // The result of MailMessage.setDigestAlgorithm is returned as it is; this method sets
            // no error code when the algorithm is rejected.
            bOK = mail.setDigestAlgorithm(strAlg);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return bOK;
    }

    public void destroy() {
        // Only clears the last error: the token is shut down in stop, and registered messages stay
        // in the map.
        resetError();
    }

    private int getNoOpStatus(final MailMessage mail) {
        return 0;
    }

    private int getNoOpCount(final MailMessage mail) {
        return 0;
    }

    /**
     * Joins the addresses with ';' and no trailing separator, so two addresses give "a@x;b@y".
     * InternetAddress.toString keeps any personal name in its RFC 822 form, while other Address
     * types use their own toString. A null array throws NullPointerException at arrAddr.length.
     */
    private String addressesToString(final Address[] arrAddr) {
        final StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < arrAddr.length; idx++) {
            if (buffer.length() > 0) {
                buffer.append(";");
            }
            if (arrAddr[idx] instanceof InternetAddress) {
                final InternetAddress rfc822Addr =
                        (InternetAddress) arrAddr[idx];
                buffer.append(rfc822Addr.toString());
            } else {
                buffer.append(arrAddr[idx].toString());
            }
        }
        return buffer.toString();
    }

    public void stop() {
        // Shutdown errors are only logged, and the reference is dropped whether or not shutdown
        // succeeded.
        if (this.cardToken != null) {
            try {
                this.cardToken.shutdown();
            } catch (final CardException e) {
                AppletLogger.log("Error in shuting down crypto token: " + e);
            }
            this.cardToken = null; // getCardToken opens it again
        }
        resetError();
    }

    public String getUnhandledMimePartsListErrors(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // Returns the errors that decodePart recorded through addError for MIME parts it could
            // not handle, or null for an unknown ID.
            return mail.getErrors();
        } else {
            this.setError(ERR_INVALID_MSGID);
            return null;
        }
    }

    public int addAttachment(final String strMessageID,
                             final String strFilename) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        // Returns the key MailMessage assigns to the new attachment; every failure path returns 0
        // and leaves the reason in the last error.
        if (mail == null) {
            this.setError(ERR_INVALID_MSGID);
            return 0;
        }
        try {
            return mail
                    .addAttachment(strFilename, this.maxPostSize,
                                   this.maxMessageSize).getKey();
        } catch (final AttachmentException attachExp) {
            // AttachmentException codes 1 to 5 map in order to missing file, unreadable file,
            // post-size limit, message-size limit and duplicate attachment; code 3, for example,
            // becomes ERR_OVER_MAX_POST_SIZE. Any other code is only logged and leaves no error
            // set, though 0 is still returned.
            switch (attachExp.getErrorCode()) {
                case 1:
                    this.setError(ERR_NONEXISTENT_FILE);
                    break;
                case 2:
                    this.setError(ERR_CANNOT_READ_FILE);
                    break;
                case 3:
                    this.setError(ERR_OVER_MAX_POST_SIZE);
                    break;
                case 4:
                    this.setError(ERR_OVER_MAX_MESSAGE_SIZE);
                    break;
                case 5:
                    this.setError(ERR_FILE_ALREADY_ATTACHED);
                    break;
                default:
                    AppletLogger
                            .log("Unprocessed exception from addAttachment");
                    AppletLogger.log(attachExp);
            }
        }
        return 0;
    }

    /**
     * Testing method - sends a series of plain, signed and encrypted messages.
     */
    public static boolean testSend(final SMIMEAppletSpec applet,
                                   final boolean bSMTP) {
        System.out.println(" BEGIN SEND TESTING ");

        boolean bPassed = false;
        // Each row drives one send: its first element is parsed back into the message type, and an
        // empty attachment path skips the attachment step.
        final String[][] arrMsgData = new String[][]{
                // type, subject, body, attachment
                new String[]{Integer.toString(SMIMEAppletAPI.MSG_TYPE_MIMEONLY),
                             "Attached-mime", "<b>Body for Attached mime</b>",
                             "C:\\Documents and Settings\\tester\\My Documents\\My Pictures\\test.zip"},
                new String[]{Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNONLY),
                             "Signed", "<b>Body for Signed</b>", ""},
                new String[]{Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNONLY),
                             "Signed-Attachment", "<b>Body for Signed Attachment</b>",
                             "C:\\Documents and Settings\\tester\\My Documents\\My Pictures\\test.zip"},
                new String[]{
                        Integer.toString(SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY),
                        "Encrypted", "<b>Body for Encrypted</b>", ""},
                new String[]{
                        Integer.toString(SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY),
                        "EncryptedAttach", "<b>Body for EncryptedAttach</b>",
                        "C:\\Documents and Settings\\tester\\My Documents\\My Pictures\\test.zip"},

                new String[]{Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT),
                             "SignEncrypted", "<b>Body for SignEncrypted</b>", ""},
                new String[]{Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT),
                             "SignEncryptedAttach", "<b>Body for SignEncryptedAttach</b>",
                             "C:\\Documents and Settings\\tester\\My Documents\\My Pictures\\test.zip"}
        };

        int idx = 0;
        for (idx = 0; idx < arrMsgData.length; idx++) {
            System.out.println("\n\n\n---Sending " + arrMsgData[idx][1]
                               + " --------");
            // Every row uses a fresh message ID, released at the end of a successful iteration.
            final String sMsgID = applet.initMessage();
            final int iMsgType = Integer.valueOf(arrMsgData[idx][0]);
            applet.setMessageType(sMsgID, iMsgType);
            applet.setFrom(sMsgID, "sender@mail.example");
            applet.addRecipient(sMsgID, "recipient@mail.example", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
            applet.setSubject(sMsgID, arrMsgData[idx][1]);
            applet.setMessageBodyText(sMsgID, arrMsgData[idx][2]);
            applet.setMessageBodyTextType(sMsgID, "text/html");

            // Turns on path verification and CRL checking for both signing and recipient
            // certificates; each call also resets the message state to TOBE_VERIFIED.
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_RECIPIENTCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);

            if (arrMsgData[idx][3].length() > 0) {
                applet.addAttachment(sMsgID, arrMsgData[idx][3]);
                if (applet.getAttachmentSize(sMsgID, arrMsgData[idx][3]) < 0) {
                    System.out.println("Invalid attachment size "
                                       + arrMsgData[idx][3]);
                    break; // Test failed
                }

            }
            applet.setWMAPParameters(sMsgID, 0.0F, "Sent", "0",
                                                   "normal");

            // Sets the digest algorithm explicitly, so the signed rows are signed with MD5
            // whatever default MailMessage holds.
            applet.setDigestAlg(sMsgID, "MD5"); // Explicit signed digest alg

            final int iSend = applet.send(sMsgID);

            // NO_CERTS and TOBE_VERIFIED count as successful sends along with SUCCESS, matching
            // the states send itself accepts before posting.
            if ((iSend != SMIMEAppletAPI.SUCCESS)
                && (iSend != SMIMEAppletAPI.NO_CERTS)
                && (iSend != SMIMEAppletAPI.TOBE_VERIFIED)) {
                System.out.println("Failed to send " + arrMsgData[idx][1]
                                   + " error " + SMIMEAppletAPI.toCertVerifyString(iSend));

                if ((iSend == SMIMEAppletAPI.RECIPIENT_CERT_CRL_ERROR)
                    || (iSend == SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND)
                    || (iSend == SMIMEAppletAPI.RECIPIENT_CERT_REVOKED)
                    || (iSend == SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR)
                    || (iSend == SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_FAILED)) {
                    System.out.println("Invalid recipients "
                                       + applet
                            .getInvalidRecipientList(sMsgID));
                    final StringBuffer buff = new StringBuffer();
                    final String sErrors =
                            applet.getInvalidRecipientListErrors(sMsgID);
                    // Error codes come back separated by ';' when several recipients failed; a
                    // single code has no separator and is parsed on its own. Each code is turned
                    // into text with toCertVerifyString.
                    if (sErrors.indexOf(";") >= 0) {
                        for (StringTokenizer tokens =
                                new StringTokenizer(sErrors, ";");
                             tokens.hasMoreTokens();) {
                            final int iError =
                                    Integer.parseInt(tokens.nextToken().trim());
                            buff.append(SMIMEAppletAPI.toCertVerifyString(iError));
                            buff.append(", ");
                        }
                    } else {
                        final int iError =
                                Integer.parseInt(sErrors.trim());
                        buff.append(SMIMEAppletAPI.toCertVerifyString(iError));
                    }
                    System.out.println("Errors " + buff.toString());
                }
                idx--;
                break; // Test failed
            } else if (applet.getLastErrorNumber() < 0) {
                // Test Failed
                idx--;
                break;
            }
            applet.releaseMessage(sMsgID);
            System.out.println("---Done " + arrMsgData[idx][1]
                               + " --------\n\n\n");
        }
        // The test passes only if the loop ran through every row, because any break leaves idx
        // below the array length.
        bPassed = (idx == arrMsgData.length);
        System.out.println(" END SEND TESTING ");
        return bPassed;
    } 

    public void setAttachments(final String strMessageID,
                               final String strAttachments) {
        resetError();
        AppletLogger.log("Set attachements " + strAttachments);
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);

        if (mail != null) {
            // File.pathSeparator is ':' on Unix-like systems and ';' on Windows, so the list
            // format depends on the platform running the applet. Each file is added separately: a
            // failing file records its error and the loop goes on with the rest.
            for (final StringTokenizer tokens =
                    new StringTokenizer(strAttachments, File.pathSeparator); tokens
                    .hasMoreTokens();) {
                final String sAttach = tokens.nextToken();
                try {
                    mail.addAttachment(sAttach, this.maxPostSize,
                                       this.maxMessageSize);
                } catch (final AttachmentException attachExp) {
                    switch (attachExp.getErrorCode()) {
                        case 1:
                            this.setError(ERR_NONEXISTENT_FILE);
                            break;
                        case 2:
                            this.setError(ERR_CANNOT_READ_FILE);
                            break;
                        case 3:
                            this.setError(ERR_OVER_MAX_POST_SIZE);
                            break;
                        case 4:
                            this.setError(ERR_OVER_MAX_MESSAGE_SIZE);
                            break;
                        case 5:
                            this.setError(ERR_FILE_ALREADY_ATTACHED);
                            break;
                        default:
                            AppletLogger.log(
                                    "Unprocessed exception from addAttachment");
                            AppletLogger.log(attachExp);
                    }
                }
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * Writes an HTML block describing a forwarded message into the mail through addPartHeader: a
     * horizontal rule, From, Sent, To, CC and BCC when present, then Subject followed by a blank
     * line. The caller checks that the part's content is a MimeMessage. Any exception, such as the
     * NullPointerException from a message without a Date header, is logged and stops the remaining
     * lines.
     */
    private void addMailHeaders(final Part message, final MailMessage mail) {
        try {
            final MimeMessage mimeMsg = (MimeMessage) message.getContent();
            mail.addPartHeader(LINE_BREAK_TAG + LINE_BREAK_TAG
                               + "<hr style=\"width: 100%; height: 2px;\">"
                               + LINE_BREAK_TAG);
            final Address[] arrFrom = mimeMsg.getFrom();
            mail.addPartHeader("From: " + addressesToString(arrFrom) + LINE_BREAK_TAG);
            final String sSentDate = mimeMsg.getSentDate().toString();
            mail.addPartHeader("Sent: " + sSentDate + LINE_BREAK_TAG);
            final Address[] arrTo =
                    mimeMsg.getRecipients(MimeMessage.RecipientType.TO);
            if ((arrTo != null) && (arrTo.length > 0)) {
                mail.addPartHeader("To: " + addressesToString(arrTo)
                                   + LINE_BREAK_TAG);
            }

            final Address[] arrCC =
                    mimeMsg.getRecipients(MimeMessage.RecipientType.CC);
            if ((arrCC != null) && (arrCC.length > 0)) {
                mail.addPartHeader("CC: " + addressesToString(arrCC)
                                   + LINE_BREAK_TAG);
            }

            final Address[] arrBCC =
                    mimeMsg.getRecipients(MimeMessage.RecipientType.BCC);
            if ((arrBCC != null) && (arrBCC.length > 0)) {
                mail.addPartHeader("BCC: " + addressesToString(arrBCC)
                                   + LINE_BREAK_TAG);
            }

            mail.addPartHeader("Subject: " + mimeMsg.getSubject()
                               + LINE_BREAK_TAG + LINE_BREAK_TAG);
        } catch (final Exception e) {
            AppletLogger.log("Error adding mail headers: " + e);
        }
    }

    /**
     * Stores the message as a draft through a WMAP request. SMTP and SMTPS configurations get
     * ERR_INVALID_SENDMETHOD and a result of -1 without anything being built.
     */
    public int saveDraft(final String strMessageID) {
        int iResult = -1;
        resetError();
        if ((this.m_sendMethod != SEND_SMTP)
            && (this.m_sendMethod != SEND_SMTPS)) {
            final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
            if (mail != null) {
                // The draft flag makes encryptForRecipients encrypt only for the sender, so a
                // draft of an encrypted message is built without recipient certificates; send
                // clears the flag again.
                mail.enableFlag(MailMessage.FLAG_DRAFT);
                Object msgParts = null;
                try {
                    msgParts = buildMimePart(mail);
                } catch (final Exception exp) {
                    AppletLogger.log(exp);
                    this.setError(ERR_MIME_ERROR);
                }
                // The message state after building is returned unless posting fails. If
                // buildMimePart failed, nothing is posted and the state is returned with
                // ERR_MIME_ERROR set.
                iResult = mail.getState();
                AppletLogger.log("Saving draft");
                if (msgParts != null) {
                    // Send
                    final WmapRequest request =
                            new WmapRequest(this.m_strSendURL, this.m_wmapSid,
                                            msgParts);
                    request.addParameter(WmapRequest.toParam,
                                         mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
                    request.addParameter(WmapRequest.ccParam,
                                         mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                    request.addParameter(WmapRequest.bccParam,
                                         mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                    request.putParameter(WmapRequest.subjectParam,
                                         mail.getSubject());
                    // The copy type is dropped without being sent, and the other three attributes
                    // are removed from the message as they are passed, so this request consumes
                    // them.
                    mail.removeAttribute(MailMessage.COPY_TYPE);
                    request.addParameter(WmapRequest.priorityParam,
                                         mail.removeAttribute(MailMessage.PRIORITY_KEY));
                    request.addParameter(WmapRequest.receiptParam,
                                         mail.removeAttribute(MailMessage.RECEIPT_KEY));
                    request.addParameter(WmapRequest.tzOffsetParam,
                                         mail.removeAttribute(MailMessage.TIME_ZONE_ID));
                    // Every draft is posted with smtp=false. The folder parameter defaults to
                    // Drafts unless the message already carries an attribute under the draft
                    // parameter name, which addAllParams then posts instead.
                    request.putParameter(WmapRequest.smtpParam,
                                         "false");
                    if (mail.getAttribute(WmapRequest.draftParam) == null) {
                        request
                                .putParameter(WmapRequest.draftParam,
                                              "Drafts");
                    }
                    request.addAllParams(mail.getAttributes());
                    try {
                        // sendWithRetry receives a retry count of 3. A non-zero errno becomes the
                        // last error with the server's text, any exception becomes ERR_HTTP_ERROR,
                        // and both turn the result into FAILED.
                        final WmapResponse response =
                                request.sendWithRetry(3);
                        if (response.getErrno() != 0) {
                            this.setError(response.getErrno(),
                                          response.getErrorText());
                            iResult = SMIMEAppletAPI.FAILED;
                        }
                        final int nuid = response.getUid();
                        // A UID of -1 is not stored; any other value is passed to setLastUID.
                        if (nuid != -1) {
                            setLastUID(nuid);
                        }
                    } catch (final Exception exp) {
                        AppletLogger.log(exp);
                        this.setError(ERR_HTTP_ERROR);
                        iResult = SMIMEAppletAPI.FAILED;
                    }
                }
            } else {
                this.setError(ERR_INVALID_MSGID);
            }
        } else {
            this.setError(ERR_INVALID_SENDMETHOD);
        }
        return iResult;
    }

    private boolean checkMessageFlag(final String sMsgID, final int iFlag) {
        // Shared by the flag queries such as isMessageSigned. It resets the error itself, and an
        // unknown ID yields false with ERR_INVALID_MSGID set.
        resetError();
        boolean bFlag = false;
        final MailMessage mail = (MailMessage) this.messages.get(sMsgID);
        if (mail != null) {
            bFlag = mail.isFlagSet(iFlag);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return bFlag;
    }

    public boolean addRecipient(final String strMessageID,
                                final String email, final int type) {
        resetError();
        boolean bValid = false;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // MailMessage decides validity; a rejected address is passed to setError so the error
            // can name it.
            bValid = mail.addRecipient(email, type);
            if (!bValid) {
                this.setError(ERR_INVALID_EMAILADDRESS, email);
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return bValid;
    }

    private boolean decryptIfNeeded(final MailMessage mail)
            throws Exception {
        // Flag 0 is enabled at the end of decodeSignedPart and after a successful
        // decryptEnvelopedPart, and this method returns it; once it is set, the message is not
        // decoded a second time.
        if (mail.isFlagSet(0)) {
            return true;
        }

        final MimeMessage msg = mail.getMimeMessage();
        AppletLogger.log(msg.getContentType());

        // The top-level content type is checked before decoding, so FLAG_ENCRYPTED reflects the
        // outer envelope; nested enveloped parts do not set this flag.
        if (isEnvelopedType(msg.getContentType())) {
            mail.enableFlag(MailMessage.FLAG_ENCRYPTED);
            AppletLogger.log("Decrypt enveloped message");
        }

        // decodePart walks the whole tree, filling body text, attachments and flags. For an
        // enveloped top level it returns the decrypted part; otherwise it returns the message
        // itself.
        final Part decodedPart = decodePart(msg, mail);

        // For an enveloped top level, the decrypted part's content and headers replace those of
        // the envelope, so the stored MimeMessage holds the plaintext message. saveChanges then
        // recomputes derived headers such as Message-ID and MIME-Version.
        if (isEnvelopedType(msg.getContentType())) {
            msg.setDataHandler(decodedPart.getDataHandler());
            replaceMessageHeaders(msg, decodedPart);
            AppletLogger.log(
                    "replaceMessageContent called: explicit setDataHandler!!!!!!!!!!!!!!!!");
        }
        msg.saveChanges();

        // A plain message that was neither signed nor encrypted never gets flag 0, so this returns
        // false for it; setMessageData ignores the result.
        return mail.isFlagSet(0);
    }

    private Session getMailSession() throws SslException {
        // The session is built once and cached, so SMTP server, port or send-method changes after
        // the first use do not reach it. Only SMTPS turns on SSL, using a socket factory that
        // SslConfig creates for the configured server, and no Authenticator is given to the
        // session.
        if (null == this.mailSession) {
            final Properties props = new Properties();
            if (this.m_strSMTPServer != null) {
                props.put("mail.smtp.host", this.m_strSMTPServer);
            }
            props.put("mail.smtp.port", String.valueOf(this.m_nSMTPPort));
            if (this.m_sendMethod == SEND_SMTPS) {
                props.put("mail.smtp.ssl.enable", "true");
                props.put("mail.smtp.ssl.socketFactory",
                        SslConfig.getInstance().createSocketFactory(this.m_strSMTPServer));
            }
            this.mailSession = Session.getInstance(props, null);
        }
        return this.mailSession;
    }

    public void init() {
        // With no owner given, this applet is its own owner; an instance built with an owner keeps
        // it, and that owner's parameters are read below.
        if (this.owner == null) {
            this.owner = this;
        }

        // super.init runs before the card parameters are read. Absent parameters arrive as null
        // and are ignored by setAppletParameter.
        super.init();

        setAppletParameter("crypt.forsender",
                           getOwner().getParameter("crypt.forsender"));
        setAppletParameter("card.admin",
                           getOwner().getParameter("card.admin"));
        setAppletParameter("card.libpath",
                           getOwner().getParameter("card.libpath"));
        setAppletParameter("card.tokenpath",
                           getOwner().getParameter("card.tokenpath"));
        setAppletParameter("card.htmllogin",
                           getOwner().getParameter("card.htmllogin"));
        
        // Clears any error left by the parameter calls, so init does not leave an error behind.
        resetError();
    }

    private boolean encryptForRecipients(final MailMessage mail,
                                         final EnvelopeBuilder encryptor)
            throws AddressException, CertificateException {
        
        // Collects encryption certificates into encryptor and verifies each one, returning true
        // only when every required certificate was found exactly once and verified with result 0
        // or 1. Failures record per-address states and the message state, which send returns and
        // getInvalidRecipientList reports.
        boolean bOK = true;

        int iVerify = 0;

        /* If this is requested, find the sender's public cert (by looking it up
           just like we do for any recipient) and add it to the CMS.
         */
        if (mail.isFlagSet(MailMessage.FLAG_DRAFT) || encryptForSender) {
            AppletLogger.log("Encrypt for sender");
            // The From address must be an InternetAddress. lookupCert receives its bare address,
            // and findCertWrappers keeps only the certificates matching it whose key usage allows
            // key encipherment, labelling them with the provider name LDAP instead of asking the
            // token.
            final Address addrfrom = mail.getFrom();
            final X509Certificate[] certs = lookupCert(((InternetAddress) addrfrom).getAddress());
            X509CertWrapper[] wrappers = null;

            if (null != certs) {
                wrappers = findCertWrappers(((InternetAddress) addrfrom).getAddress(), certs, false,
                                            true, "LDAP");
            }

            // Exactly one matching certificate is required: none gives RECIPIENT_CERT_NOTFOUND and
            // two or more give RECIPIENT_CERT_TOOMANY, set as both the sender state and the
            // message state.
            if ((null != wrappers) && (wrappers.length == 1)) {
                try {
                    // Verification uses the recipient-certificate flags, passes no e-mail address
                    // to compare, and judges the certificate at the current time.
                    iVerify =
                            verifyCertificate(new CertificateWrapper(
                                    wrappers[0].getCertificate()),
                                              mail.isFlagSet(MailMessage.FLAG_VERIFY_RECIPIENT_CERT),
                                              mail.isFlagSet(MailMessage.FLAG_CRL_CHECK_RECIPIENT_CERT),
                                              null,
                                              Calendar.getInstance().getTime());

                    // Result 1 maps to SUCCESS and 0 to TOBE_VERIFIED, and both let the
                    // certificate be used; any other result keeps the sender out of the envelope
                    // and marks the whole operation as failed.
                    if ((iVerify == 1)
                        || (iVerify == 0)) {
                        encryptor.addRecipient(wrappers[0].getCertificate());
                    } else {
                        mail.setSenderState(mapVerifyResult(iVerify, 1));
                        setError(
                                ERR_RECIPIENT_CERT_VERIFY);
                        bOK = false;
                    }
                    // The message state is set from the sender's result even on success; a result
                    // of 0, for example, becomes TOBE_VERIFIED.
                    mail.setState(mapVerifyResult(iVerify, 1));
                } catch (final Exception exp) {
                    AppletLogger.log(exp);
                    this.setError(-422,
                                  "Failed to verify "
                                  + exp.getMessage());
                    mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR);
                    mail.setSenderState(3);
                    bOK = false;
                }
            } else {
                AppletLogger.log("!!Failed during sender cert find!!"
                                 + addrfrom.toString());
                if ((null != wrappers) && (wrappers.length > 1)) {
                    AppletLogger.log("!! number of certs found="
                                     + wrappers.length);
                    mail.setSenderState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                    mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                } else {
                    mail.setSenderState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                    mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                }
                bOK = false;
            }
        }

        // Drafts are encrypted only for the sender, and recipients are skipped once the sender
        // step has failed.
        if ((!mail.isFlagSet(MailMessage.FLAG_DRAFT)) && (bOK)) {

            final Address[] arrTo = mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
            final Address[] arrCC = mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
            final Address[] arrBCC = mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC);

            // idxType + 1 gives 1, 2 and 3 for the To, Cc and Bcc arrays, which setRecipientState
            // receives as the recipient type.
            final Address[][] types = new Address[][]{arrTo, arrCC, arrBCC};

            for (int idxType = 0; idxType < types.length; idxType++) {

                for (int idx = 0; idx < types[idxType].length; idx++) {
                    // Each recipient must be an InternetAddress; the lookup uses the bare address
                    // without a personal name.
                    String sEmailAddress = ((InternetAddress) types[idxType][idx]).getAddress();

                    int plusIndex = sEmailAddress.indexOf("+");

                    // drop the "+folder" part of a shared folder address
                    if (plusIndex >= 0) {
                    	AppletLogger.log("!!Found shared folder!!"+sEmailAddress);
                    	// Worked example: "team+shared@host" has '+' at index 4, so the lookup
                    	// address becomes "team" plus "@host", that is "team@host".
                    	int atIndex = sEmailAddress.indexOf("@");
                    	String domainPart = sEmailAddress.substring(atIndex);                    
                        sEmailAddress = sEmailAddress.substring(0,plusIndex)+domainPart;                        
                    }

                    final X509Certificate[] certs = lookupCert(sEmailAddress);

                    X509CertWrapper[] wrappers = null;

                    if (null != certs) {
                        wrappers =
                                findCertWrappers(sEmailAddress, certs, false,
                                                 true, "LDAP");
                    }

                    if ((null != wrappers) && (wrappers.length == 1)) {
                        AppletLogger.log("!!Found recipient cert!!"+ sEmailAddress);
                        final X509Certificate cert =
                                        wrappers[0].getCertificate();
                        try {

                            iVerify =
                                    verifyCertificate(
                                            new CertificateWrapper(cert.getEncoded()),
                                            mail.isFlagSet(MailMessage.FLAG_VERIFY_RECIPIENT_CERT),
                                            mail.isFlagSet(MailMessage.FLAG_CRL_CHECK_RECIPIENT_CERT),
                                            null,
                                            Calendar.getInstance().getTime());
                            // The mapped result is recorded for this recipient even when the
                            // certificate is accepted, so every checked address gets a state.
                            mail.setRecipientState(types[idxType][idx],
                                                           idxType + 1,
                                                           mapVerifyResult(
                                                                   iVerify, 1));

                            // After a failure the loop goes on, so every recipient is checked and
                            // given a state; the message state ends up as the mapped result of the
                            // last failure.
                            if ((iVerify == 1)
                                || (iVerify == 0)) {
                                encryptor.addRecipient(cert);
                            } else {
                                mail.setState(mapVerifyResult(
                                                   iVerify, 1));
                                setError(
                                        ERR_RECIPIENT_CERT_VERIFY);
                                bOK = false;
                            }

                        } catch (final Exception exp) {
                            AppletLogger.log(exp);
                            this.setError(-422,
                                          "Failed to verify "
                                          + exp.getMessage());
                            mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR);
                            mail.setRecipientState(
                                    types[idxType][idx], idxType + 1, 3);
                            bOK = false;
                        }

                    } else {
                        AppletLogger.log("!!Failed during recipient cert find!!" + sEmailAddress);
                        // As for the sender, no match and several matches are told apart, and both
                        // the address state and the message state record which one occurred.
                        if ((null != wrappers) && (wrappers.length > 1)){
                        	AppletLogger.log("!! number of certs found="+wrappers.length);

                        	mail
                        	.setRecipientState(types[idxType][idx],
                                    idxType + 1,
                                    SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                        	mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                        }
                        else{
                        	mail
                            .setRecipientState(types[idxType][idx],
                                    idxType + 1,
                                    SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                        mail.setState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                        }
                        bOK = false;
                    }
                }
            }
        }

        // When every certificate passed, the message state becomes the raw result of the last
        // verifyCertificate call, 0 or 1, and it is 0 when no certificate was checked.
        if (bOK) {
            mail.setState(iVerify);
        }
        return bOK;
    }

    public void removeAttachmentN(final String messageID,
                                  final int fileHashCode) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(messageID);
        if (mail != null) {
            mail.removeAttachment(fileHashCode);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }


    public void setSubject(final String strMessageID,
                           final String strSubject) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.setSubject(strSubject);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public String getAttachmentList(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        String sResult = "";
        if (mail != null) {
            sResult = mail.getAttachmentNames();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sResult;
    }

    /**
     * Builds the MIME parts of the message and sends them by SMTP or WMAP.
     */
    public int send(final String strMessageID) {
        resetError();
        int iResult = SMIMEAppletAPI.FAILED;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // Clears a draft flag left by saveDraft, so buildMimePart encrypts for the recipients
            // and not only for the sender.
            mail.setFlag(MailMessage.FLAG_DRAFT, false);
            final long estimatedSize = mail.estimateMessageSize();
            // 500 bytes are reserved on top of the estimate for the post limit only. Worked
            // example: with maxPostSize 1000000, an estimate of 999600 gives 1000100 and is
            // rejected, while the message-size limit is compared with the bare estimate. Both
            // checks return FAILED before anything is built.
            if (estimatedSize + 500 > this.maxPostSize) {
                this.setError(ERR_OVER_MAX_POST_SIZE);
                return iResult;
            } else if (estimatedSize > this.maxMessageSize) {
                this.setError(ERR_OVER_MAX_MESSAGE_SIZE);
                return iResult;
            }

            try {
                Object msgParts = null;
                try {
                    msgParts = buildMimePart(mail);
                } catch (final Exception exp) {
                    AppletLogger.log(exp);
                    this.setError(ERR_MIME_ERROR);
                }
                // The state left by buildMimePart through certificate lookup and verification
                // decides whether to send. Only NO_CERTS, TOBE_VERIFIED and SUCCESS are sent, and
                // any certificate failure state is returned as it is.
                iResult = mail.getState();
                if ((null != msgParts)
                    && ((iResult == SMIMEAppletAPI.NO_CERTS)
                        || (iResult == SMIMEAppletAPI.TOBE_VERIFIED)
                        || (iResult == SMIMEAppletAPI.SUCCESS))) {
                    // Send
                    try {
                        switch (this.m_sendMethod) {
                            case SEND_HTTP:
                            case SEND_HTTPS:
                                AppletLogger.log("Sending WMAP");
                                // HTTP and HTTPS post the built parts to the configured send URL
                                // with the WMAP session ID, and the request is given both size
                                // limits.
                                final WmapRequest request =
                                        new WmapRequest(this.m_strSendURL,
                                                        this.m_wmapSid,
                                                        msgParts);
                                request.setMaxPostSize(this.maxPostSize);
                                request.setMaxMsgSize(this.maxMessageSize);

                                request
                                        .addParameter(WmapRequest.toParam,
                                                      mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
                                request
                                        .addParameter(WmapRequest.ccParam,
                                                      mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                                request
                                        .addParameter(WmapRequest.bccParam,
                                                      mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                                request
                                        .putParameter(WmapRequest.subjectParam,
                                                      mail.getSubject());
                                // The four attributes set by setWMAPParameters are removed from
                                // the message as they are passed; anything stored through
                                // addWMAPParameter is posted by addAllParams.
                                request
                                        .addParameter(WmapRequest.copyParam,
                                                      mail.removeAttribute(MailMessage.COPY_TYPE));
                                request
                                        .addParameter(WmapRequest.priorityParam,
                                                      mail.removeAttribute(MailMessage.PRIORITY_KEY));
                                request
                                        .addParameter(WmapRequest.receiptParam,
                                                      mail.removeAttribute(MailMessage.RECEIPT_KEY));
                                request
                                        .addParameter(WmapRequest.tzOffsetParam,
                                                      mail.removeAttribute(MailMessage.TIME_ZONE_ID));
                                request.addAllParams(mail.getAttributes());
                                final WmapResponse response =
                                        request.sendWithRetry(3);

                                // An error value in the response takes precedence over its errno;
                                // a non-zero errno goes through setError(WmapResponse), which maps
                                // the known codes.
                                if (response.getErrorValue() != null) {
                                    this.setError(response.getErrorValue());
                                    iResult = SMIMEAppletAPI.FAILED;
                                } else if (response.getErrno() != 0) {
                                    setError(response);
                                    iResult = SMIMEAppletAPI.FAILED;
                                }
                                break;

                            case SEND_SMTPS:
                            case SEND_SMTP:
                                // An SMTP failure is logged and recorded as ERR_SMTP_ERROR, but
                                // iResult keeps the message state, so callers must check the last
                                // error as well as the return value.
                                try {
                                    final Address[] to =
                                            mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);

                                    // getMailSession can throw SslException while it creates the
                                    // SMTPS socket factory; like any exception in this block, it
                                    // ends as ERR_SMTP_ERROR.
                                    final MimeMessage email =
                                            new MimeMessage(getMailSession());

                                    email.setFrom(mail.getFrom());
                                    email.setRecipients(Message.RecipientType.TO, to);
                                    email.setRecipients(Message.RecipientType.CC, mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                                    email.setRecipients(Message.RecipientType.BCC, mail.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                                    email.setSubject(mail.getSubject());

                                    // The extra headers are added with addHeaderLine as raw header
                                    // lines, after the standard ones set above.
                                    final List listHeaders =
                                            mail.getHeaders();
                                    for (Iterator it =
                                            listHeaders.iterator(); it
                                            .hasNext();) {
                                        email.addHeaderLine(it.next()
                                                .toString());
                                    }

                                    // A single MimeBodyPart has its content and content type
                                    // copied into the message, while a multipart result becomes
                                    // the message content directly.
                                    if (msgParts instanceof MimeBodyPart) {
                                        email.setContent(((MimeBodyPart)
                                                msgParts).getContent(), ((MimeBodyPart) msgParts)
                                                .getContentType());
                                    } else {
                                        email.setContent((MimeMultipart) msgParts);
                                    }

                                    email.saveChanges();

                                    Transport.send(email);
                                } catch (final Exception exp) {

                                    AppletLogger.log(exp);

                                    this.setError(ERR_SMTP_ERROR);
                                }
                                break;
                            default:
                                break;
                        }

                    } catch (final Exception exp) {
                        AppletLogger.log(exp);
                        this.setError(ERR_HTTP_ERROR);
                        iResult = SMIMEAppletAPI.FAILED;
                    }

                } else if ((iResult == SMIMEAppletAPI.NO_CERTS) || (iResult == SMIMEAppletAPI.TOBE_VERIFIED) || (iResult == SMIMEAppletAPI.SUCCESS)) {
                    // no certificate failure, yet nothing to send: the build failed
                    iResult = SMIMEAppletAPI.FAILED;
                }
            } catch (final OutOfMemoryError errmem) {
                // Running out of memory while building or posting large messages is reported as
                // ERR_SEND_MEMORY_ERROR, and System.gc asks the JVM to reclaim the abandoned
                // objects; iResult keeps the value it had.
                AppletLogger.log(errmem);
                this.setError(ERR_SEND_MEMORY_ERROR);
                System.gc();
            } catch (final Error err) {
                // Other Errors are told apart by their cause: an SslException cause gets its own
                // code with the SSL message, anything else a general code, and the return value
                // then becomes 0.
                final Throwable t = err.getCause();
                if ((t != null) && (t instanceof SslException)) {
                    AppletLogger.log(t);
                    this.setError(-5500, t.getMessage());
                } else {
                    AppletLogger.log(err);
                    this.setError(-5000, err.getMessage());
                }
                iResult = 0;
            }

        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return iResult;
    }

        public String getMessageBody(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        String sBody = "";
        if (mail != null) {
            sBody = mail.getMessageBodyText();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sBody;
    }

    public int getAttachmentHashCode(final String messageID,
                                     final int index) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(messageID);
        int hashCode = 0;
        if (mail != null) {
            hashCode = mail.getAttachmentHashCode(index);
        } else {
            // An unknown ID here is reported as ERR_ATTACH_GET_HASHCODE_ERROR rather than
            // ERR_INVALID_MSGID, and 0 is returned.
            this.setError(ERR_ATTACH_GET_HASHCODE_ERROR);
        }
        return hashCode;
    }

    /**
     * Decodes signed content, either multipart/signed with a detached signature or an opaque pkcs7
     * signed-data part, adding its text or decoding its parts into the mail, and verifies the
     * signatures at the top level. The lock taken first stops nested decodePart calls from
     * replacing parts of the signed tree, whose bytes the signature covers. Flag 0 and releaseLock
     * come last, after verification.
     */
    private void decodeSignedPart(final Part signedContent,
                                  final MailMessage mail)
            throws MessagingException, IOException,
            MessagingException, NoSuchAlgorithmException,
            SmimeException, CertStoreException,
            WrappedException, NoSuchProviderException,
            CertificateExpiredException,
            CertificateNotYetValidException {
       
        mail.addLock();
        AppletLogger.log("Decode signed part");
        // When MailMessage reports a nested level, the signed flag, the stored parser and
        // signature verification are all skipped; only the content is decoded.
        if (mail.isTopLevel()) {
            mail.enableFlag(MailMessage.FLAG_SIGNED);
        }

        SMIMESigned signed = null;
        InputStream sigIn = null;

        SmimeMessageParser parser;

        if (signedContent.getContent() instanceof MimeMultipart) {
            final MimeMultipart mpart =
                    (MimeMultipart) signedContent.getContent();
            // Looks for a body part of type application/pkcs7-signature or
            // application/x-pkcs7-signature with an attachment disposition; if there is none, the
            // stream of the whole signed content is opened instead. Either stream is closed after
            // the content has been decoded.
            for (int i = 0; i < mpart.getCount(); i++) {
                final BodyPart bp = mpart.getBodyPart(i);
                final String fullType = bp.getContentType();
                String type = null;
                // Parameters are cut at the first ';', so "application/pkcs7-signature;
                // name=smime.p7s" becomes "application/pkcs7-signature" before the
                // case-insensitive comparison.
                if (fullType.indexOf(";") > 0) {
                    type = fullType.substring(0, fullType.indexOf(";"));
                } else {
                    type = fullType;
                }
                final String disp = bp.getDisposition();
                if ((null != type) && (null != disp)
                    && (type.toLowerCase().equals(
                        "application/x-pkcs7-signature") || type.toLowerCase()
                        .equals(
                        "application/pkcs7-signature"))
                    && (disp.toLowerCase().equals("attachment"))) {
                    
                    sigIn = bp.getInputStream();                    
                }
            }

            if (null == sigIn) {
               sigIn = signedContent.getInputStream();
            }

            parser = new SmimeMessageParser((MimeMultipart)signedContent.getContent());
            
        } else {
            parser = new SmimeMessageParser(signedContent);
            sigIn = signedContent.getInputStream();
        }

        // The parser is stored only at the top level, where verifyCertificates later reads the
        // signer infos and certificates from it again.
        if (mail.isTopLevel()) {
            mail.setSignedParser(parser);
        }
        // The signed content itself comes from the parser. A String is added as body text with its
        // content type, and a Multipart has each part decoded recursively while the lock is held.
        final MimeBodyPart content = parser.getBodyPart();
        final Object cont = content.getContent();

        if (cont instanceof String) {
            mail.addToMessageBodyText((String) cont, content.getContentType());
            
        } else if (cont instanceof Multipart) {
        	
            final Multipart mp = (Multipart) cont;
            final int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                decodePart(mp.getBodyPart(i), mail);
            }

        } else {
            AppletLogger.log("in signed decode: unprocessed object cont");
        }
        
        AppletLogger.log("Status:");

        if (sigIn != null) {
            sigIn.close();
            sigIn = null;
        }

        // verifySignatures sets FLAG_SIGNATURE_VERIFIED only when all signers verify; the
        // certificate checks are left to verifyCertificates.
        if (mail.isTopLevel()) {

            verifySignatures(parser, mail);
        }

        mail.enableFlag(0);
        mail.releaseLock();
    }

    private boolean isSignedReceipt(final String sContentType) {
        boolean bSignedReceipt = false;
        // Only the text after the first "smime-type" is searched, ignoring case:
        // "application/pkcs7-mime; smime-type=signed-receipt" gives true, and a header without
        // smime-type gives false.
        final int idxType = sContentType.toLowerCase().indexOf("smime-type");
        if (idxType >= 0) {
            final String sMimeType =
                    sContentType.substring(idxType).toLowerCase().trim();
            bSignedReceipt = (sMimeType.indexOf("signed-receipt") >= 0);
        }
        return bSignedReceipt;
    }

    public int isCertificateVerified(
            final String strMessageID) {
        resetError();
        // Messages that are neither signed nor encrypted report SUCCESS without looking at the
        // state. An unknown ID takes this path too, since both flag checks return false, but
        // ERR_INVALID_MSGID is left set by checkMessageFlag.
        if (!isMessageSigned(strMessageID)
            && !isMessageEncrypted(strMessageID)) {
            return SMIMEAppletAPI.SUCCESS;
        }
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        int iValue = 0;
        if (mail != null) {
            // Only TOBE_VERIFIED triggers verification; any other state is a stored result and is
            // returned unchanged.
            iValue = mail.getState();
            if (iValue == SMIMEAppletAPI.TOBE_VERIFIED) {
                iValue = verifyCertificates(mail);
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return iValue;
    } 

    public void addMimeHeader(final String strMessageID,
                              final String strHeader) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.addHeader(strHeader);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }


    public void setMessageBodyText(final String strMessageID,
                                   final String strMessage) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.setMessageBodyText(strMessage);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }


        /**
         * Parses an ID in the form formatCertId produces: the issuer DN and a hexadecimal serial
         * separated by '|'. Worked example: "CN=Test CA|1a2b" gives the issuer "CN=Test CA" and
         * the serial 0x1a2b = 6699. Any other number of tokens, such as an issuer that itself
         * contains '|', yields null, and a serial that is not hexadecimal makes the BigInteger
         * constructor throw NumberFormatException.
         */
        private IssuerAndSerialNumber parseIssuerAndSerial(
            final String idCert) {
        IssuerAndSerialNumber iss = null;
        final StringTokenizer tokens = new StringTokenizer(idCert, "|");
        if (tokens.countTokens() == 2) {
            final String sIssuer = tokens.nextToken().trim();
            final String sSerial = tokens.nextToken().trim();
            final BigInteger bigSerial = new BigInteger(sSerial, 16);
            final X509Name name = new X509Name(sIssuer);
            iss = new IssuerAndSerialNumber(name, bigSerial);
        }
        return iss;
    }

    /**
     * Returns certificate identifier if user wants a specific cert.
     *
     * @see SMIMEAppletSpec#getSignCertificates
     */
    public String setSignCertificate(final int idxCert, final String sEmail) {
        resetError();
        String sCertID = "";
        // The list comes from getSignCertificates, so idxCert indexes the same cached array the
        // caller was shown for this address.
        final X509CertWrapper[] arrWrappers = getSignCertificates(sEmail);

        if (arrWrappers != null) {
            if (idxCert < arrWrappers.length) {
                final X509Certificate cert =
                        arrWrappers[idxCert].getCertificate();
                final String sIssuer = cert.getIssuerDN().getName();
                final BigInteger serial = cert.getSerialNumber();
                // The returned ID round-trips through parseIssuerAndSerial, so it can later be
                // passed to the other setSignCertificate overload.
                sCertID = formatCertId(sIssuer, serial);
                AppletLogger.log("Selected cert " + sCertID + " "
                                 + cert.getSubjectDN().getName());

                try {
                    // Storing the issuer and serial makes buildSignedPart use this certificate for
                    // every later signed message, together with the provider name the token
                    // reports for it.
                    this.signIssuerAndSerial =
                            new IssuerAndSerialNumber(new X509Name(sIssuer),
                                                      serial);
                    this.certificateProvider =
                            getCardToken().getProviderName(cert);
                } catch (final CardException exp) {
                    AppletLogger.log(exp);
                    this.setError(ERR_CARD_ERROR, exp);
                }
            } else {
                this.setError(ERR_INVALID_CERT_INDEX);
            }
        }
        AppletLogger.log("in setSignCertificate:returning string");
        return sCertID;
    }


    /**
     * Replaces '?' characters with '_' and drops any directory part, so that
     * only the last name component is kept.
     *
     * @param fileName File name to save with
     * @return Sanitized version of filename
     */
    private String sanitizeFileName(final String fileName) {
        String result = fileName;
        final int idx = result.indexOf("?");
        if (idx >= 0) {
            result = result.replace('?', '_');
            AppletLogger.log("attachment filename renamed:"+ result);
        }
        // Cuts at whichever separator comes last, '/' or '\'. Worked example: "..\docs/a?b.txt"
        // first becomes "..\docs/a_b.txt" and then "a_b.txt"; a name that ends in a separator
        // becomes empty.
        final int idxSep = Math.max(result.lastIndexOf('/'),
                                    result.lastIndexOf('\\'));
        if (idxSep >= 0) {
            result = result.substring(idxSep + 1);
            AppletLogger.log("attachment filename renamed:"+ result);
        }
        return result;
    }

    public boolean isMessageSigned(final String strMessageID) {
        AppletLogger
                .log("Is Message signed "
                     + checkMessageFlag(strMessageID, MailMessage.FLAG_SIGNED));
        return checkMessageFlag(strMessageID, MailMessage.FLAG_SIGNED);
    }

    public void removeRecipientList(final String strMessageID,
                                    final String recipientList) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // Several addresses are split on ';' and trimmed, while a single address without ';'
            // is passed as given, without trimming.
            if (recipientList.indexOf(";") >= 0) {
                for (final StringTokenizer tokens =
                        new StringTokenizer(recipientList, ";"); tokens
                        .hasMoreTokens();) {
                    mail.removeRecipient(tokens.nextToken().trim());
                }
            } else {
                mail.removeRecipient(recipientList);
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public String getFrom(final String strMessageID) {
        resetError();
        String sAddress = null;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // Returns null, not an empty string, when no From address is set.
            if (mail.getFrom() != null) {
                sAddress = mail.getFrom().toString();
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sAddress;
    }

    public String getMessageBodyTextType(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            return mail.getContentType();
        } else {
            this.setError(ERR_INVALID_MSGID);
            return null;
        }
    }

    /**
     * Loads the admin class through this class's loader, or through Class.forName when that loader
     * is the bootstrap one, and instantiates it with its public no-argument constructor. The three
     * reflective failures become CardException, while a class that does not implement CardAdmin
     * fails the cast with ClassCastException.
     */
    private CardAdmin loadCardAdmin(final String sAdmin)
            throws CardException {
        try {
            final ClassLoader cl = getClass().getClassLoader();
            Class clazz;

            //  If null, we are the bootstrap classloader.
            //i.e. the loader for java's own classes.
            if (cl == null) {
                clazz = Class.forName(sAdmin);
            } else {
                clazz = cl.loadClass(sAdmin);
            }
            return (CardAdmin) clazz.newInstance();
        } catch (final IllegalAccessException exp) {
            throw new CardException(
                    "CardAdmin class not public " + sAdmin, exp);
        } catch (final ClassNotFoundException exp) {
            throw new CardException(
                    "CardAdmin class not found " + sAdmin, exp);
        } catch (final InstantiationException exp) {
            throw new CardException(
                    "CardAdmin class could not be constructed " + sAdmin,
                    exp);
        }
    }

    public void setForwardMessageID(final String strMessageID,
                                    final String strFwdMsgID) {

        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        final MailMessage forwardMail =
                (MailMessage) this.messages.get(strFwdMsgID);
        try {
            // Both IDs must be registered, so the forwarded message must already have been loaded,
            // for example through setMessageData; a MessagingException while attaching it is
            // reported with the forwarded ID.
            if ((mail != null) && (forwardMail != null)) {
                mail.setForwardMessage(forwardMail);
            } else {
                this.setError(ERR_INVALID_MSGID);
            }
        } catch (final MessagingException exp) {
            AppletLogger.log(exp);
            this.setError(ERR_READ_ERROR_MIME, strFwdMsgID);
        }
    }

    private boolean isEnvelopedType(final String contentType) {
        boolean ret = false;

        // With an smime-type parameter, the result depends on "enveloped-data" appearing after it;
        // without one, any pkcs7-mime or x-pkcs7-mime type counts as enveloped. Worked examples:
        // "application/pkcs7-mime; smime-type=signed-data" gives false, and
        // "application/pkcs7-mime; name=smime.p7m" finds "pkcs7-mime" at index 12 and gives true.
        final int index = contentType.toLowerCase().indexOf("smime-type");

        if (index >= 0) {
            final String sMimeType =
                    contentType.substring(index).toLowerCase().trim();
            ret = (sMimeType.indexOf("enveloped-data") >= 0);
        } else {
            final int idxXPkcs7 =
                    contentType.toLowerCase()
                            .indexOf("x-pkcs7-mime");
            final int idxPkcs7 =
                    contentType.toLowerCase().indexOf("pkcs7-mime");
            // The index must be above 0, which holds for any type that carries a media-type prefix
            // such as "application/".
            if ((idxXPkcs7 > 0) || (idxPkcs7 > 0)) {
                ret = true;
            }
        }
        return ret;
    }

    public void setMessageType(final String strMessageID, final int iMessageType) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // The value chooses the branch in buildMimePart; a type that none of its cases handles
            // produces no parts, and send then returns FAILED.
            mail.setMessageType(iMessageType);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * Testing method - reads a series of test messages from a local server.
     */
    public static boolean testRead(final SMIMEAppletSpec applet)
            throws Exception {
        System.out.println(" BEGIN READ TESTING ");
        boolean bPassed = false;

        final String[] arrTestMessages = new String[]{
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=Attached-mime_29-Mar-2004-16-33-49.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=EncryptedAttach_29-Mar-2004-16-33-54.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=Encrypted_29-Mar-2004-16-33-53.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=Signed-Attachment_29-Mar-2004-16-33-52.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=Signed_29-Mar-2004-16-33-52.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=SignEncryptedAttach_29-Mar-2004-16-33-54.eml",
                "http://localhost:8080/smimetest/msg.jsp?mbox=dummy&format=raw&uid=SignEncrypted_29-Mar-2004-16-33-54.eml"
        };

        int idx = 0;
        for (idx = 0; idx < arrTestMessages.length; idx++) {
            System.out.println("----Reading message-----");
            System.out.println(arrTestMessages[idx]);
            // The loop stops at the first message that fails, leaving idx below the array length.
            if (!testRead(applet, arrTestMessages[idx], idx)) {
                break;
            }
            System.out.println("----Message Done-----\n\n\n\n");
        }
        bPassed = (idx == arrTestMessages.length);
        System.out.println(" END READ TESTING ");

        return bPassed;
    }


    public boolean isMessageEncrypted(final String strMessageID) {
        // decryptIfNeeded sets FLAG_ENCRYPTED only when the top-level message is enveloped.
        return checkMessageFlag(strMessageID, MailMessage.FLAG_ENCRYPTED);
    }

    public int getAttachmentCount(final String strMessageID) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        int nResult = 0;
        if (mail != null) {
            nResult = mail.getAttachmentCount();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return nResult;

    }

    /**
     * Decrypts an enveloped part with help from the token: it picks the first recipient info whose
     * selector matches one of the token's user certificates, registers a CryptoEngine built from
     * that certificate and the token as a listener on it, calls decryptContent, and decodes the
     * decrypted MIME part recursively. Without a matching certificate, the state becomes
     * DECRYPTION_CERT_NOTFOUND and the encrypted part is returned unchanged.
     */
    private Part decryptEnvelopedPart(final Part envelopedPart,
                                      final MailMessage mail)
            throws MessagingException, IOException, MessagingException,
            NoSuchAlgorithmException, SmimeException, CertStoreException,
            WrappedException, NoSuchProviderException,
            CertificateExpiredException,
            CertificateNotYetValidException {

        AppletLogger.log("Decrypt envoloped part");

        Part decryptedPart = envelopedPart;

        if (!(envelopedPart instanceof MimePart)) {
            throw new MessagingException("Envoloped Part is not MimePart");
        }

        final RecipientInfoStore store =
                new MimePartStream((MimePart) envelopedPart)
                        .getRecipients();

        BaseRecipientInfo selected = null;
        X509Certificate cert = null;

        X509Certificate[] matchingCerts;
        // Recipient infos are tried in order; a card error on one is logged and the next one is
        // tried.
        for (final Iterator it = store.getRecipients().iterator();
             it.hasNext();) {
            final BaseRecipientInfo candidate = (BaseRecipientInfo) it.next();
            try {
                matchingCerts =
                        getCardToken().getUserCertificates(
                                candidate.getSelector());
                if ((matchingCerts != null) && (matchingCerts.length > 0)) {
                    selected = candidate;
                    cert = matchingCerts[0];
                    // The chosen certificate is kept on the message, so verifyCertificates can
                    // later check the decryption certificate.
                    mail.setCertificate(cert);
                    break;
                }
            } catch (final CardException e) {
                AppletLogger.log("Error getting encryption cert for"
                                 + candidate + e);
            }
        }

        byte[] arrDecrypted = null;
        if (selected != null) {
            try {
                final CryptoEngine engine =
                        new CryptoEngine(cert, getCardToken());
                ((Listenable) selected).addListener(engine);

            } catch (final CardException e) {
                AppletLogger.log("Failed to create CardCrypto");
                this.setError(ERR_DECODE_CERT);
            }
            // decryptContent is given no key argument and the "BC" provider; the decrypted bytes
            // are then parsed into a MimeBodyPart, and a parse failure is rethrown as
            // SmimeException.
            arrDecrypted = selected.decryptContent(null, "BC");

            final MimeBodyPart mimeBodyPart;
            try {
                mimeBodyPart = SMIMEUtil.toMimeBodyPart(arrDecrypted);
            } catch (final org.bouncycastle.mail.smime.SMIMEException e) {
                throw new SmimeException("Cannot read decrypted part", e);
            }
            // The decrypted part is decoded like any other, so signed content inside the envelope
            // is verified and its text and attachments are collected; the part decodePart returns
            // becomes the result.
            decryptedPart = decodePart(mimeBodyPart, mail);

            // Flag 0 is set here too, so a message whose envelope held no signature still counts
            // as decoded for decryptIfNeeded and verifyCertificates.
            mail.enableFlag(0);
        } else {
            mail.setState(SMIMEAppletAPI.DECRYPTION_CERT_NOTFOUND);
            AppletLogger.log("Failed to find recipient info for cert");
            this.setError(ERR_DECODE_CERT);
        }
        return decryptedPart;
    }

    protected void setError(final WmapResponse response) {
        // Three server errno values map to ERR_WMAP_MSG_TOLARGE, ERR_WMAP_FILE_TOLARGE and
        // ERR_WMAP_SESSIONTIMOUT; any other value is reported as ERR_WMAP_UNKNOWN with the
        // server's own text.
        switch (response.getErrno()) {
            case 646957:
                this.setError(ERR_WMAP_MSG_TOLARGE);
                break;
            case 27:
                this.setError(ERR_WMAP_FILE_TOLARGE);
                break;
            case 646858:
                this.setError(ERR_WMAP_SESSIONTIMOUT);
                break;
            default:
                this.setError(ERR_WMAP_UNKNOWN,
                              response.getErrorText());
        }
    }

    private String formatCertId(final String sIssuerDN,
                                final BigInteger serial) {
        final StringBuffer buffer = new StringBuffer();
        // Worked example: the issuer "CN=Test CA" with serial 6699 gives "CN=Test CA|1a2b".
        // BigInteger.toString(16) writes lowercase hex without leading zeros, which
        // parseIssuerAndSerial reads back with radix 16.
        buffer.append(sIssuerDN).append("|").append(serial.toString(16));
        return buffer.toString();
    }

    private Object buildMimePart(final MailMessage mail)
            throws Exception {
        Object mimePart = null;
        // Chooses the MIME structure from the message type. The signing and encryption branches
        // record certificate states on the message, which send reads next, and an unknown type
        // returns null.
        switch (mail.getMessageType()) {
            case SMIMEAppletAPI.MSG_TYPE_MIMEONLY:
                mimePart = buildBodyPart(mail);
                break;
            case SMIMEAppletAPI.MSG_TYPE_SIGNONLY:
                mimePart = buildSignedPart(mail);
                break;
            case SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT:
                mimePart = buildEncryptedSignedPart(mail);
                break;
            case SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY:
                mimePart = buildEncryptedPart(mail);
                break;
            default:
                break;
        }
        return mimePart;
    }

    private boolean certMatchesEmail(final X509Certificate cert,
                                     final String email)
            throws CertificateParsingException {
        boolean bFound = false;
        // The RFC 822 subject alternative name is preferred, and the e-mail attribute of the
        // subject DN is used only when that is missing or empty. The comparison ignores case, and
        // a certificate with neither value never matches.
        String sMail =
                X509CertWrapper.getSubjectAltName(cert, X509CertWrapper.ALT_NAME_RFC822NAME);
        if ((sMail == null) || (sMail.length() == 0)) {
            sMail = X509CertWrapper.getSubjectDNValue(cert,
                                                                    X509CertWrapper.SUBJECT_DN_EMAIL);
        }
        return email.equalsIgnoreCase(sMail);
    }

    public String addRecipientList(final String strMessageID,
                                   final String list, final int type) {
        resetError();
        final MailMessage mail =
                (MailMessage) this.messages.get(strMessageID);
        String sInvalid = "";
        if (mail != null) {
            // Worked example: "a@x; bad ;b@y" is split on ';' and each entry trimmed; if "bad" is
            // rejected, the method returns "bad" with ERR_INVALID_EMAILADDRESS set, and the valid
            // entries are still added. A list without ';' is tried whole and untrimmed.
            if (list.indexOf(";") >= 0) {
                final StringBuffer bufInvalid = new StringBuffer();
                for (final StringTokenizer tokens = new StringTokenizer(list, ";"); tokens
                        .hasMoreTokens();) {
                    final String sAddress = tokens.nextToken().trim();
                    if (!mail.addRecipient(sAddress, type)) {
                        if (bufInvalid.length() > 0) {
                            bufInvalid.append(";");
                        }
                        bufInvalid.append(sAddress);
                    }
                }
                sInvalid = bufInvalid.toString();
            } else if (!mail.addRecipient(list, type)) {
                sInvalid = list;
            }

            if (sInvalid.length() > 0) {
                this.setError(ERR_INVALID_EMAILADDRESS);
            }

        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sInvalid;
    }

    /**
     * This is done to overwrite all of the SMIME specific headers in the
     * top-level message that will be retrieved from an enveloped message
     */
    private void replaceMessageHeaders(final MimeMessage message,
                                       final Part newContent) throws Exception {
        final Enumeration headers = newContent.getAllHeaders();
        // Removing Content-Disposition first means the message keeps one only if the new content
        // supplies it; setHeader then replaces each header the new content names, and the outer
        // message's other headers stay.
        message.removeHeader("Content-Disposition");
        while (headers.hasMoreElements()) {
            final Header header = (Header) headers.nextElement();
            message.setHeader(header.getName(), header.getValue());
        }
        message.saveChanges();
    }

    /**
     * Builds the signed multipart of the message with the selected sign
     * certificate.
     */
    private MimeMultipart buildSignedPart(final MailMessage mail)
            throws Exception {
        // getCardToken returns null when no token configuration has been set.
        final FedToken card = getCardToken();

        X509Certificate certSign = null;

        MimeMultipart mmSigned = null;
        // An explicitly selected certificate, given by issuer and serial, takes precedence.
        // Otherwise the From address must match exactly one signing certificate on the token; with
        // none or several, certSign stays null and the method ends with ERR_NO_SIGN_CERT.
        if (this.signIssuerAndSerial != null) {
            certSign =
                    findSignCertificate(this.signIssuerAndSerial,
                                        card, this.certificateProvider);
        } else {
            
            final X509CertWrapper[] arrCerts =
                    getSignCertificates(((InternetAddress) mail.getFrom()).getAddress());
            if (arrCerts != null && arrCerts.length == 1) {
                certSign = arrCerts[0].getCertificate();
            } else {
                mail.setState(SMIMEAppletAPI.SIGNING_CERT_TOOMANY);
            }
        }

        if (certSign != null) {
            final CertificateWrapper certWrapper =
                    new CertificateWrapper(certSign);

            final Address fromAddress = mail.getFrom();
            String rfc822FromAddress = null;
            if (fromAddress instanceof InternetAddress) {
                rfc822FromAddress =
                        ((InternetAddress) fromAddress).getAddress();
            } else {
                rfc822FromAddress = fromAddress.toString();
            }

            // The From address is passed to verifyCertificate only in the signing checks, here and
            // in verifyCertificates, which are also the only kind for which mapVerifyResult
            // accepts result 7 (SIGNING_CERT_MISMATCH).
            final int iVerify =
                    verifyCertificate(certWrapper,
                                      mail.isFlagSet(MailMessage.FLAG_VERIFY_SIGNING_CERT),
                                      mail.isFlagSet(MailMessage.FLAG_CRL_CHECK_SIGNING_CERT),
                                      rfc822FromAddress,
                                      Calendar.getInstance().getTime());
            mail.setState(mapVerifyResult(iVerify, 0));

            // Only results 0 and 1 let signing go ahead; any other result leaves mmSigned null,
            // sets ERR_SIGN_CERT_VERIFY, and keeps the mapped state already stored on the message.
            if ((iVerify == 1)
                 || (iVerify == 0)) {

                // The collection store holds only the signing certificate and is handed to the
                // signer with addCertificates.
                final ArrayList certList = new ArrayList();
                certList.add(certSign);
                final CertStore certsAndcrls =
                        CertStore.getInstance("Collection",
                                              new CollectionCertStoreParameters(certList),
                                              "BC");

                // The S/MIME capabilities attribute lists triple DES, 128-bit RC2 and DES, in that
                // order, as the ciphers advertised to recipients.
                final SMIMECapabilityVector caps =
                        new SMIMECapabilityVector();
                caps.addCapability(SMIMECapability.dES_EDE3_CBC);
                caps.addCapability(SMIMECapability.rC2_CBC, 128);
                caps.addCapability(SMIMECapability.dES_CBC);
                final ASN1EncodableVector signedAttrs =
                        new ASN1EncodableVector();
                signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
                final Principal issuer =
                        certSign.getIssuerDN();
                final X509Name issuerName = new X509Name(issuer.toString());
                final IssuerAndSerialNumber issAndSer =
                        new IssuerAndSerialNumber(issuerName,
                                                  certSign.getSerialNumber());

                // The encryption key preference attribute names the signer's own certificate by
                // issuer and serial, telling recipients which certificate to encrypt to.
                signedAttrs
                        .add(new SMIMEEncryptionKeyPreferenceAttribute(
                                issAndSer));

                final SignatureBuilder signer = new SignatureBuilder();
                // The signer receives the message's digest OID, the signed attributes and a
                // CryptoEngine built from the certificate and the token.
                signer.addSigner(certSign,
                                 mail.getDigestOid(),
                                 new AttributeTable(signedAttrs),
                                 null,
                                 new CryptoEngine(certSign, card));

                signer.addCertificates(certsAndcrls);

                // A body with several parts is wrapped in a MimeBodyPart, since the signer takes a
                // single part.
                final Object part = buildBodyPart(mail);
                MimeBodyPart partWrapper;
                if (part instanceof MimeMultipart) {
                    partWrapper = new MimeBodyPart();
                    partWrapper.setContent((MimeMultipart) part);
                } else {
                    partWrapper = (MimeBodyPart) part;
                }

                mmSigned = signer.generate(partWrapper, null);
            } else {
                this.setError(ERR_SIGN_CERT_VERIFY);
            }
        } else {
            this.setError(ERR_NO_SIGN_CERT);
            mail.setState(SMIMEAppletAPI.SIGNING_CERT_NOTFOUND);
        }
        return mmSigned;
    }

    /**
     * Runs the certificate checks for a received message once it has been decoded (flag 0) and
     * while its state is TOBE_VERIFIED; otherwise the stored state is returned unchanged. Unsigned
     * and unencrypted messages get NO_CERTS. Signers are checked first, then the decryption
     * certificate, and each step writes its mapped result into the message state.
     */
    private int verifyCertificates(final MailMessage mail) {

        if ((mail.getState() == SMIMEAppletAPI.TOBE_VERIFIED)
            && (mail.isFlagSet(0))) {
            if ((!mail.isFlagSet(MailMessage.FLAG_SIGNED))
                && (!mail.isFlagSet(MailMessage.FLAG_ENCRYPTED))) {
                mail.setState(SMIMEAppletAPI.NO_CERTS);
            } else {
                if (mail.isFlagSet(MailMessage.FLAG_SIGNED)) {
                    try {
                        final SmimeMessageParser parser =
                                mail.getSignedParser();
                        final CertStore certs =
                                parser.getCertStore("Collection",
                                                    "BC");

                        final Collection signers =
                                parser.getSignerInfos()
                                        .getSignerInfos();
                        int iVerify = 0;

                        // only the first certificate of each signer is checked
                        for (final Iterator it = signers.iterator();
                             it.hasNext();) {
                            final SignerInfo signerInfo =
                                    (SignerInfo) it.next();
                            // certIt.next() expects the store to hold a certificate for every
                            // signer; when it has none, NoSuchElementException is thrown and the
                            // catch turns it into SIGNING_CERT_VERIFY_ERROR.
                            final Collection certCollection =
                                    certs.getCertificates(signerInfo
                                            .getSelector());
                            final Iterator certIt =
                                    certCollection.iterator();
                            final X509Certificate x509Cert =
                                    (X509Certificate) certIt
                                            .next();
                            final CertificateWrapper wrapper =
                                    new CertificateWrapper(
                                            x509Cert);

                            final Address fromAddress =
                                    mail.getFrom();
                            String rfc822FromAddress = null;
                            if (fromAddress instanceof InternetAddress) {
                                rfc822FromAddress =
                                        ((InternetAddress)
                                                fromAddress).getAddress();
                            } else {
                                rfc822FromAddress =
                                        fromAddress.toString();
                            }

                            // The signing flags and the From address are used, with the time
                            // getMessageTime gives for this message instead of the current time
                            // used when sending.
                            iVerify =
                                    verifyCertificate(wrapper,
                                                      mail.isFlagSet(MailMessage.FLAG_VERIFY_SIGNING_CERT),
                                                      mail.isFlagSet(MailMessage.FLAG_CRL_CHECK_SIGNING_CERT),
                                                      rfc822FromAddress,
                                                      getMessageTime(
                                                              mail));
                            // The first result other than 1 stops the loop and becomes the state;
                            // with no signers, the initial 0 maps to TOBE_VERIFIED.
                            if (iVerify != 1) {
                                break;
                            }
                        }

                        mail.setState(mapVerifyResult(iVerify, 0));
                    } catch (final Exception exp) {
                        AppletLogger.log(exp);
                        this.setError(-422,
                                      "Failed to verify "
                                      + exp.getMessage());
                        mail.setState(SMIMEAppletAPI.SIGNING_CERT_VERIFY_ERROR);
                    }
                }

                // The decryption certificate is checked only when a decryption option is on, the
                // message was encrypted with a certificate recorded by decryptEnvelopedPart, and
                // the signing step left TOBE_VERIFIED or SUCCESS. Worked example: a signer result
                // of 4 gives SIGNING_CERT_REVOKED, this block is skipped, and the revoked state is
                // kept.
                if ((mail.isFlagSet(MailMessage.FLAG_VERIFY_DECRYPTION_CERT)
                     || mail
                        .isFlagSet(MailMessage.FLAG_CRL_CHECK_DECRYPTION_CERT))
                    && (mail.isFlagSet(MailMessage.FLAG_ENCRYPTED) && (mail.getCertificate() != null))
                    && (mail.getState() == SMIMEAppletAPI.TOBE_VERIFIED
                        || mail.getState() == SMIMEAppletAPI.SUCCESS)) {
                    try {
                        final X509Certificate cert =
                                mail.getCertificate();
                        final int iVerify =
                                verifyCertificate(new CertificateWrapper(cert),
                                                  mail.isFlagSet(MailMessage.FLAG_VERIFY_DECRYPTION_CERT),
                                                  mail.isFlagSet(MailMessage.FLAG_CRL_CHECK_DECRYPTION_CERT),
                                                  null,
                                                  getMessageTime(mail));
                        mail.setState(mapVerifyResult(iVerify, 2));
                    } catch (final Exception exp) {
                        AppletLogger.log(exp);
                        this.setError(-422,
                                      "Failed to verify "
                                      + exp.getMessage());
                        mail.setState(SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_ERROR);
                    }
                }
            }
        }
        AppletLogger.log("Verify certificates " + mail.getState());
        return mail.getState();
    }

    protected Applet getOwner() {
        return this.owner;
    }

    public String getTo(final String strMessageID) {
        return getAddressList(strMessageID, SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
    }

    public void start() {
        resetError();
    }

    public boolean setSignCertificate(final String idCert,
                                      final String sProvider) {
        resetError();
        // Parses the ID, confirms the certificate exists on the token, and only then stores the ID
        // and provider, so a failed call keeps the previous selection. An unparsable issuer DN and
        // a malformed ID both report ERR_INVALID_ISSUER_SERIAL, and the result is true only when a
        // certificate was found.
        X509Certificate certSign = null;
        final IssuerAndSerialNumber certID = parseIssuerAndSerial(idCert);
        if (certID != null) {
            try {
                final FedToken token = getCardToken();
                certSign = findSignCertificate(certID, token, sProvider);
                if (certSign != null) {
                    this.signIssuerAndSerial = certID;
                    this.certificateProvider = sProvider;
                }
            } catch (final CardException exp) {
                this.setError(ERR_CARD_ERROR, exp);
            } catch (final IOException exp) {
                this.setError(ERR_INVALID_ISSUER_SERIAL, exp);
            }
        } else {
            this.setError(ERR_INVALID_ISSUER_SERIAL);
        }
        AppletLogger.log("in setSignCertificate:returning boolean");
        return certSign != null;
    }

    /**
     * Builds the token on first use when a configuration exists: a FedReader for the
     * configuration, and a DelegatedCardAdmin around the configured admin class or standing alone,
     * registered before getToken is called. The token is cached until stop, and isValid is only
     * logged.
     */
    private FedToken getCardToken()
            throws CardException {
        if ((this.cardToken == null) && (this.tokenConfiguration != null)) {
            
            final FedReader reader =
                    new FedReader(this.tokenConfiguration);
            if (this.cardAdminClassName != null) {
                final CardAdmin delegate =
                        loadCardAdmin(this.cardAdminClassName);
                this.cardAdmin = new DelegatedCardAdmin(delegate);
            } else {
                this.cardAdmin = new DelegatedCardAdmin();
            }
            reader.registerCardAdmin(this.cardAdmin);
            this.cardToken = (FedToken) reader.getToken();

            if (this.cardToken.isValid()) {
                AppletLogger.log("Valid Token present");
            }
        }
        return this.cardToken;
    }

    boolean saveAttachmentByHash(final String messageID,
                                 final int fileHashCode) {
        boolean result;
        resetError();
        // An unknown ID reaches saveAttachmentWithDialog through a null reference; the resulting
        // NullPointerException lands in the catch like any other save failure, giving
        // ERR_ATTACH_SAVE_ERROR and false.
        final MailMessage mail = (MailMessage) this.messages.get(messageID);
        try {
            mail
                    .saveAttachmentWithDialog(fileHashCode);
            result = true;
        } catch (final Exception e) {
            AppletLogger.log(e.getMessage(), e.getCause());
            this.setError(ERR_ATTACH_SAVE_ERROR);
            result = false;
        }
        return result;
    }

 
    /**
     * Add any message dependent wmap parameter.
     *
     * @param strMessageID Message to bind parameter to
     * @param sParam       param name
     * @param sValue       String value
     */
    public void addWMAPParameter(final String strMessageID,
                                 final String sParam, final String sValue) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // Stored values are posted with every later send or saveDraft through addAllParams; a
            // value stored under the draft parameter name replaces saveDraft's Drafts default.
            mail.setAttribute(sParam, sValue);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    private boolean isSignedDataType(final String sContentType) {
        boolean bSignedData = false;
        // Same scan as isSignedReceipt, looking for "signed-data" after "smime-type".
        final int idxType = sContentType.toLowerCase().indexOf("smime-type");
        if (idxType >= 0) {
            final String sMimeType =
                    sContentType.substring(idxType).toLowerCase().trim();
            bSignedData = (sMimeType.indexOf("signed-data") >= 0);
        }
        return bSignedData;
    }

    public String getAttachmentURI(final String messageID,
                                   final int fileHashCode) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(messageID);
        if (mail == null) {
            this.setError(ERR_INVALID_MSGID);
            return null;
        }
        return mail.getAttachmentPath(
                fileHashCode);
    }

    private String getAddressList(final String sMsgID, final int iType) {
        resetError();
        final MailMessage mail = (MailMessage) this.messages.get(sMsgID);
        String sAddress = "";
        if (mail != null) {
            // An unknown ID gives an empty string; known recipients are joined by
            // addressesToString.
            sAddress = addressesToString(mail.getRecipients(iType));
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sAddress;
    }

    /**
     * Testing method - runs the CRL, send and read tests.
     */
    public static void main(final String[] args) throws Exception {
        
        System.setProperty("jcealg_map.path",
                           "/dev/example/smime/Sun1/src/jcealg_map.conf");

        // Built without an owner and without init, so the settings below are passed directly
        // instead of being read from applet parameters.
        final SMIMEAppletSpec applet = new SMIMEAppletCard(null);
        
        applet.setAppletParameter("logging", "true");
        applet.setAppletParameter("throw", "true");

        applet.setAppletParameter("wmap.sid", System.getProperty("WMAP_SID"));
        applet.setAppletParameter(
                "ldap",
                "file:///C:/dev/example/smime/Sun1/smimetest/ldap.conf");
        applet.setAppletParameter(
                "crl.request.url",
                "http://ims.mail.example/smimetest/crl.msc");
        applet
                .setAppletParameter(
                        "card.libpath",
                        "/dev/example/smime/Sun1/capibridge/Debug");
        applet.setAppletParameter("crypt.forsender", "true");
        
        // Sets the JDK's default connect timeout for URL connections to 5000 ms.
        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");

        applet.setTokenConfiguration(
                "CAPI:library=capibridge.dll;");

        // Constant switches choose which tests run and whether mail goes over SMTP or WMAP HTTP.
        final boolean bTestCrl = false;
        final boolean bTestSend = true;
        final boolean bTestRead = true;
        final boolean bSmtp = false;

        
        if (bSmtp) {
        	
        	applet.setAppletParameter("mail.sendurl",
            "mailhost");
            applet.setAppletParameter("mail.sendmethod", "smtp");
        } else {            
            applet.setAppletParameter("mail.sendmethod", "http");
            applet.setAppletParameter("mail.sendurl",
                                      "http://ims.mail.example/msg.msc");
        }

        // The tests run in sequence: a CRL failure skips both others, and a send failure skips the
        // read test.
        if (bTestCrl && !testCRLs(applet)) {
            System.out
                    .println(" CRL FAILED CRL FAILED CRL FAILED CRL FAILED ");
        } else {
            if (bTestSend && !testSend(applet, bSmtp)) {
                System.out
                        .println(" SEND FAILED SEND FAILED SEND FAILED SEND FAILED ");
                System.out.println("Last error = "
                                   + applet.getLastErrorMsgText());

            } else if (bTestRead && !testRead(applet)) {
                System.out
                        .println(" READ FAILED READ FAILED READ FAILED READ FAILED ");
                System.out.println("Last error = "
                                   + applet.getLastErrorMsgText());

            }
        }
    }

    /**
     * Reads one message through setMessageData, turns on the signing and decryption certificate
     * checks, prints its fields, and recurses into attachments ending in .eml. Those names go back
     * to setMessageData, which resolves names of the form ID_name.eml against the saved
     * attachments of the loaded message with that ID.
     */
    public static boolean testRead(final SMIMEAppletSpec applet,
                                   final String sUrl, final int idxMsg)
            throws Exception {
        boolean bPassed = false;
        final String sMsgID = applet.setMessageData(sUrl);
        // Any error while loading fails the test without further checks.
        if (applet.getLastErrorNumber() == 0) {
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
            applet
                    .setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
            applet
                    .setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_DECRYPTIONCERT, true);
            applet
                    .setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_DECRYPTIONCERT, true);
            // The certificate check runs after all four options are set, since each option call
            // resets the state to TOBE_VERIFIED.
            final int iVerified = applet.isCertificateVerified(sMsgID);

            System.out.println("\n\nMessage data");
            System.out.println("Subject:\n\t" + applet.getSubject(sMsgID));
            System.out.println("Body:\n\t" + applet.getMessageBody(sMsgID));
            System.out.println("Signed:\n\t"
                               + Boolean.toString(applet.isMessageSigned(sMsgID)));
            System.out.println("Encrypted:\n\t"
                               + Boolean.toString(applet.isMessageEncrypted(sMsgID)));

            System.out
                    .println("Verified:\n\t"
                             + Boolean.toString(applet.isSignatureVerified(sMsgID)));

            System.out.println("Cert Verified:\n\t"
                               + SMIMEAppletAPI.toCertVerifyString(iVerified));
            System.out.println("To:\n\t" + applet.getTo(sMsgID));
            System.out.println("From:\n\t" + applet.getFrom(sMsgID));
            System.out.println("CC:\n\t" + applet.getCc(sMsgID));

            final Enumeration enumAttached =
                    applet.getAttachments(sMsgID);
            final int nAttached = applet.getAttachmentCount(sMsgID);

            if (nAttached > 0) {
                System.out.println("Attachments:");
            }
            boolean bAttachmentsOK = false;
            int idxAttach = 0;
            for (idxAttach = 0; idxAttach < nAttached; idxAttach++) {
                final String sAttach = enumAttached.nextElement().toString();
                if (sAttach.endsWith(".eml")) {
                    System.out.println("----Reading attached message-----");
                    if (!testRead(applet, sAttach, idxMsg)) {
                        break;
                    }
                    System.out.println("----Attached message done-----");
                } else {
                    final long lLen =
                            applet.getAttachmentSize(sMsgID,
                                                     sAttach);
                    final File filePath =
                            new File("attachments" + File.separator
                                     + sAttach + idxMsg);
                    System.out.println("\t"
                                       + filePath.getAbsolutePath()
                                       + " length = " + lLen);
                }
            }
            bAttachmentsOK = (idxAttach == nAttached);
            // The message is released before the verdict, which counts SUCCESS, NO_CERTS and
            // TOBE_VERIFIED as passes.
            applet.releaseMessage(sMsgID);
            if ((iVerified == SMIMEAppletAPI.SUCCESS)
                || (iVerified == SMIMEAppletAPI.NO_CERTS)
                || (iVerified == SMIMEAppletAPI.TOBE_VERIFIED)) {
                bPassed = true;
            } else {
                bPassed = false;
            }
        }
        return bPassed;
    } 

    public boolean setTokenConfiguration(final String sConfig) {
    	
        boolean bLoaded = false;
        // A null or empty configuration changes nothing and returns false. Otherwise the old token
        // is shut down and a new one opened at once, so configuration errors appear now; a
        // CardException whose message contains "DLL Load failed" becomes ERR_DLL_LOAD_ERROR.
        if ((sConfig != null) && (sConfig.length() > 0)) {
        	
            this.tokenConfiguration = sConfig;
            stop(); // shuts the old token down and clears the last error
            this.cardToken = null;
            try {
                bLoaded = (getCardToken() != null);
            } catch (final CardException exp) {
                AppletLogger.log(exp);
                if (exp.getMessage().indexOf("DLL Load failed") >= 0) {
                    this.setError(ERR_DLL_LOAD_ERROR, exp);
                } else {
                    this.setError(ERR_CARD_ERROR, exp);
                }
            }
        }
        return bLoaded;
    }

    /**
     * Central recursive decoder: it dispatches on the part's MIME type, adding text to the body,
     * saving attachments, recursing into multiparts and attached messages, and handing signed and
     * enveloped parts to decodeSignedPart and decryptEnvelopedPart. It returns the part to use in
     * the parent's place, which differs from the input only when an envelope was decrypted.
     * Unhandled types are recorded with addError and can be read through
     * getUnhandledMimePartsListErrors.
     */
    private Part decodePart(final Part part, final MailMessage mail) throws MessagingException, IOException, MessagingException, NoSuchAlgorithmException, SmimeException, CertStoreException, WrappedException, NoSuchProviderException, CertificateExpiredException, CertificateNotYetValidException {
        Part decodedPart = part;
        if (part.isMimeType("text/plain")
            || part.isMimeType("text/html")) {
            // Text parts with an attachment disposition and a file name are only saved; inline
            // ones with a file name are saved and also added as body text; anything else,
            // including an attachment without a file name, becomes body text.
            final String disposition = part.getDisposition();
            if ((disposition != null)
                && (disposition
                    .equalsIgnoreCase("attachment"))
                && (part.getFileName() != null)) {
                saveAttachmentPart(part, mail);
            } else if ((disposition != null)
                       && (disposition
                        .equalsIgnoreCase("inline"))) {
                final String fileName = part.getFileName();
                if (fileName != null) {
                    saveAttachmentPart(part, mail);
                }
                // handle the inline body
                mail.addToMessageBodyText((String) part.getContent(),
                                      part.getContentType());
            } else {
                mail.addToMessageBodyText((String) part.getContent(),
                                      part.getContentType());
            }

        } else if (part.isMimeType("multipart/mixed")
                   || part.isMimeType("multipart/related")
                   || part
                   .isMimeType("multipart/alternative")) {
            // Every alternative of a multipart/alternative is decoded as well, so each
            // representation is passed to addToMessageBodyText.
            final Multipart mp = (Multipart) part.getContent();
            final int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                final BodyPart bodyPart = mp.getBodyPart(i);
                final Part decoded = decodePart(bodyPart, mail);
                // A decoded child replaces the original at the same index, with removal followed
                // by insertion keeping the order, but only while the message is unlocked, so parts
                // inside signed content stay unchanged.
                if ((null != decoded)
                    && (decoded instanceof BodyPart)
                    && (mail.isUnlocked())) {
                    mp.removeBodyPart(i);
                    mp.addBodyPart((BodyPart) decoded, i);
                }
            }
            // The rebuilt multipart is set back and its Content-Type copied to the header, so the
            // header matches the new content.
            if (mail.isUnlocked()) {
                part.setContent(mp);
                part.setHeader("Content-Type", mp.getContentType());
            }
        } else if ((part.isMimeType("multipart/signed"))
                   || (part
                   .isMimeType("application/pkcs7-signature"))
                   || (part
                   .isMimeType("application/x-pkcs7-signature"))) {
            // For signed content, decodedPart stays the original part, so the signed structure is
            // kept as it is.
            decodeSignedPart(part, mail);

        } else if (part.isMimeType("application/pkcs7-mime")
                   || part
                   .isMimeType("application/x-pkcs7-mime")) {
            final String content_type = part.getContentType();
            // signed-data and enveloped-data are tested before signed-receipt, and a pkcs7-mime
            // type without an smime-type parameter counts as enveloped in isEnvelopedType, so the
            // final else is reached only for an smime-type value that is none of the three.
            if (isSignedDataType(content_type)) {
                decodeSignedPart(part, mail);
            } else if (isEnvelopedType(content_type)) {
                decodedPart = decryptEnvelopedPart(part, mail);
            } else if (isSignedReceipt(content_type)) {

                decodeSignedPart(part, mail);

                // The receipt summary takes the first To, Subject and Date header values of the
                // receipt part and is added as HTML body text after the receipt's signature has
                // been decoded.
                final String[] to = part.getHeader("To");
                final String[] sub = part.getHeader("Subject");
                final String[] datesent = part.getHeader("Date");

                final String receipt =
                        "Your Secure Receipt:<br><br>To: "
                        + to[0] + LINE_BREAK_TAG + "Subject:"
                        + " " + sub[0] + LINE_BREAK_TAG
                        + LINE_BREAK_TAG + "was sent "
                        + datesent[0];

                mail.addToMessageBodyText(receipt, "text/html");
            } else {
                mail.addError("Cannot process pkcs7: "
                                   + content_type,
                                   "application/pkcs7-mine");
            }
        } else if (part.isMimeType("message/rfc822")) {
            if (part.getContent() instanceof MimeMessage) {
                // beginPart and endPart bracket the nested message's header block and its decoded
                // content, and the header block is written before the content is decoded.
                mail.beginPart();

                addMailHeaders(part, mail);

                final MimeMessage mimeMsg =
                        (MimeMessage) part.getContent();
                final Part decoded = decodePart(mimeMsg, mail);

                // When unlocked, the nested message takes the headers of its decoded form and is
                // stored back as an 8bit message/rfc822 attachment, so a forwarded encrypted
                // message is kept in decrypted form; failures here are only logged.
                if ((decoded != null) && (mail.isUnlocked())) {
                    try {
                        replaceMessageHeaders(mimeMsg,
                                                   decoded);
                        part.setContent(mimeMsg,
                                        "message/rfc822");

                        part
                                .setHeader("Content-Type",
                                           "message/rfc822");
                        part
                                .setHeader(
                                        "Content-Transfer-Encoding",
                                        "8bit");
                        part
                                .setHeader("Content-Disposition",
                                           "attachment");
                    } catch (final Exception e) {
                        AppletLogger
                                .log("Cannot remove envolope because "
                                     + e);
                    }
                }
                mail.endPart();
            } else {
                mail.addError(
                        "MIME content message/rfc822 is not MimeMessage instance",
                        "message/rfc822");
            }

        } else if (part.isMimeType("image/*")) {
            // Image parts are only logged; they are neither saved as attachments nor recorded as
            // errors.
            final String msg =
                    "image part found: " + part.getContentType();

            AppletLogger.log(msg);

        } else {
            final String disposition = part.getDisposition();

            // Other types are saved when they are marked attachment or inline and have a file
            // name; a disposition without a name, or no recognised disposition, is recorded as an
            // unhandled part.
            if ((disposition != null)
                && (disposition.equalsIgnoreCase("attachment") || disposition.equalsIgnoreCase("inline"))) {
                final String fileName = part.getFileName();
                if (fileName != null) {
                    saveAttachmentPart(part, mail);
                } else {
                    mail.addError(
                            "Cannot handle disposition:" + disposition,
                            "disposition");
                }
            } else {
                final String msg = "Cannot handle " + part.getContentType();
                mail.addError(msg, "unknown");
            }
        }
        return decodedPart;
    }

    public String getCc(final String strMessageID) {
        return getAddressList(strMessageID, SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
    }

    /**
     * Loads a message from a URL, registers it under a new ID and decodes it at once. Failures can
     * still return a non-null string, so callers must check the last error before using the
     * result, as testRead does.
     */
    public String setMessageData(final String msgUrl) {
        AppletLogger.log("setMessageData " + msgUrl);
        resetError();
        String sMsgID = null;
        String msg_url = msgUrl;

        try {
            // Validated the URL throws MEUE if there is a failure
            try {
                new URL(msg_url);
            } catch (final MalformedURLException exp) {
                // only test for *.eml
                if (msg_url.endsWith(".eml") && msg_url.indexOf("_") > 0) {
                    final StringTokenizer toks = new StringTokenizer(msg_url, "_");
                    sMsgID = toks.nextToken().trim();
                    final MailMessage mail = (MailMessage) this.messages.get(sMsgID);
                    if (mail == null) {
                        // An unknown message or a missing attachment rethrows the original
                        // MalformedURLException, which is reported as ERR_READ_ERROR_URL.
                        throw exp;
                    }
                    final File fileMsg = mail.findAttachment(msg_url);
                    if (fileMsg == null) {
                        throw exp;
                    }
                    msg_url = "file:///" + fileMsg.getAbsolutePath();
                }
            }

            sMsgID = new UniqueIdGenerator().toString();
            final MailMessage mail = new MailMessage(msg_url, getMailSession(), sMsgID);
            // The message is registered before decoding, so a decoding failure still leaves it in
            // the map under the returned ID.
            this.messages.put(sMsgID, mail);

            // Decode the message now, decrypting it if it is enveloped.
            decryptIfNeeded(mail);

        } catch (final MalformedURLException exp) {
            AppletLogger.log(exp);
            this.setError(ERR_READ_ERROR_URL, exp);
        } catch (final UnsupportedEncodingException exp) {
            // UnsupportedEncodingException is caught before IOException because it is a subclass,
            // and the compiler rejects the reverse order.
            AppletLogger.log(exp);
            this.setError(ERR_ENCODING_ERROR_IO, exp);
        } catch (final IOException exp) {
            AppletLogger.log(exp);
            this.setError(ERR_READ_ERROR_IO, exp);
        } catch (final MessagingException exp) {
            AppletLogger.log(exp);
            this.setError(ERR_READ_ERROR_MIME, exp);
        } catch (final OutOfMemoryError memerror) {
            AppletLogger.log(memerror);
            this.setError(ERR_READ_MEMORY_ERROR);
            System.gc();
        } catch (final Exception exp) {
            AppletLogger.log(exp);
            this.setError(ERR_DECODE_ERROR, exp);
        }
        return sMsgID;
    }

    // iType 0: signing certificate, 1: recipient certificate, 2: decryption certificate
    private int mapVerifyResult(
            final int iCertVerify, final int iType) {
        // Turns a verifyCertificate result into an API state for the given kind of certificate.
        // Worked example: result 4 with iType 1 gives RECIPIENT_CERT_REVOKED. Results 0 and 1
        // ignore the kind, 7 is accepted only for signing certificates and throws RuntimeException
        // for the others, and any other result or kind leaves 0.
        int iResult = 0;
        switch (iCertVerify) {
            case 0:
                iResult = SMIMEAppletAPI.TOBE_VERIFIED;
                break;
            case 1:
                iResult = SMIMEAppletAPI.SUCCESS;
                break;
            case 2:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_VERIFY_FAILED;
                        break;
                    case 1:
                        iResult = SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_FAILED;
                        break;
                    case 2:
                        iResult = SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_FAILED;
                        break;
                }
                break;
            case 3:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_VERIFY_ERROR;
                        break;
                    case 1:
                        iResult = SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR;
                        break;
                    case 2:
                        iResult = SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_ERROR;
                        break;
                }
                break;
            case 4:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_REVOKED;
                        break;
                    case 1:
                        iResult = SMIMEAppletAPI.RECIPIENT_CERT_REVOKED;
                        break;
                    case 2:
                        iResult = SMIMEAppletAPI.DECRYPTION_CERT_REVOKED;
                        break;
                }
                break;
            case 5:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_CRL_ERROR;
                        break;
                    case 1:
                        iResult = SMIMEAppletAPI.RECIPIENT_CERT_CRL_ERROR;
                        break;
                    case 2:
                        iResult = SMIMEAppletAPI.DECRYPTION_CERT_CRL_ERROR;
                        break;
                }
                break;
            case 6:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_CRL_UNKNOWN;
                        break;
                    case 1:
                        iResult = SMIMEAppletAPI.RECIPIENT_CERT_CRL_UNKNOWN;
                        break;
                    case 2:
                        iResult = SMIMEAppletAPI.DECRPYTION_CERT_CRL_UNKNOWN;
                        break;
                }
                break;
            case 7:
                switch (iType) {
                    case 0:
                        iResult = SMIMEAppletAPI.SIGNING_CERT_MISMATCH;
                        break;
                    default:
                        throw new RuntimeException("Invalid use of cert verify, email shoould only be" + " checked for siging certs");
                }
        }

        return iResult;
    }

    public boolean releaseMessage(final String strMessageID) {
        resetError();
        boolean bRemoved = false;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            // cleanup runs before removal; afterwards the ID is unknown, and later calls with it
            // report ERR_INVALID_MSGID.
            mail.cleanup();
            this.messages.remove(strMessageID);
            bRemoved = true;
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return bRemoved;
    }

    /**
     * Verifies the signature produced from the signed data.
     */
    private void verifySignatures(final SmimeMessageParser parser,
                                  final MailMessage mail)
            throws NoSuchAlgorithmException, CertStoreException,
            NoSuchProviderException, SmimeException,
            CertificateExpiredException, CertificateNotYetValidException {
        final CertStore certs =
                parser.getCertStore("Collection", "BC");

        final Collection signers =
                parser.getSignerInfos().getSignerInfos();

        // Starts false, so a message without signers is not marked verified; the loop stops at the
        // first signature that fails, so every signer must pass for the flag.
        boolean bVerified = false;
        for (final Iterator it = signers.iterator(); it.hasNext();) {
            final SignerInfo signerInfo = (SignerInfo) it.next();
            final Collection certCollection =
                    certs.getCertificates(signerInfo.getSelector());
            final Iterator certIt = certCollection.iterator();
            // Only the first certificate matching each signer is used; if none matches, next
            // throws NoSuchElementException out of the decoding.
            final X509Certificate cert =
                    (X509Certificate) certIt.next();

            if (!signerInfo.verify(cert, "BC")) {
                bVerified = false;
                AppletLogger.log("Signature NOT verified "
                                 + cert.getSubjectDN().getName());
                break;
            }
            bVerified = true;
            AppletLogger.log("Signature verified "
                             + cert.getSubjectDN().getName());
        }
        if (bVerified) {
            mail.enableFlag(MailMessage.FLAG_SIGNATURE_VERIFIED);
        }

    }

    /**
     * Runs the full recipient lookup and verification against a separate builder only to size the
     * result, so it also updates recipient and message states; 0 is returned when any certificate
     * fails.
     */
    private int getEncryptedSize(final MailMessage mail,
                                 final int nUnencryptedSize) throws Exception {
        int nSize = 0;
        final EnvelopeBuilder builder = new EnvelopeBuilder();
        if (encryptForRecipients(mail, builder)) {
            // Uses the same algorithm OID string and provider as the two encrypt calls, so the
            // estimate is made for the same cipher.
            nSize =
                    builder.getEncryptedSize(nUnencryptedSize,
                                             "1.2.840.113549.3.7", "BC");
        }
        return nSize;
    }

    /**
     * Signs first and then encrypts the signed multipart, wrapped in a MimeBodyPart, for the
     * recipients. The result is null when signing yields nothing or any recipient certificate
     * fails, and exceptions become ERR_MIME_ERROR instead of propagating.
     */
    private MimeBodyPart buildEncryptedSignedPart(final MailMessage mail) {
        MimeBodyPart encryptedBody = null;
        try {
            final MimeMultipart signedPart = buildSignedPart(mail);
            if (signedPart != null) {
                final EnvelopeBuilder encryptor =
                        new EnvelopeBuilder();
                if (encryptForRecipients(mail, encryptor)) {
                    final MimeBodyPart partWrapper = new MimeBodyPart();
                    partWrapper.setContent(signedPart);
                    encryptedBody =
                            encryptor.encrypt(partWrapper,
                                              "1.2.840.113549.3.7", "BC");
                }
            }
        } catch (final Exception exp) {
            AppletLogger.log(exp);
            this.setError(ERR_MIME_ERROR);
        }
        return encryptedBody;
    }

    public SMIMEAppletCard(final Applet owner) {
        // A null owner is allowed here; init replaces it with this instance.
        if (owner == null) {
            this.owner = null;

        } else {
            this.owner = owner;
        }

        // Same provider registration as the no-argument constructor.
        Security.addProvider(new BouncyCastleProvider());
    }

    private MimeBodyPart buildEncryptedPart(final MailMessage mail)
            throws Exception {
        MimeBodyPart encryptedBody = null;
        final EnvelopeBuilder encryptor = new EnvelopeBuilder();
        // Recipient certificates are checked before the body is built, so nothing is built when
        // any recipient lacks a usable certificate; the body is then wrapped and enveloped with
        // the "BC" provider.
        if (encryptForRecipients(mail, encryptor)) {
            final Object part = buildBodyPart(mail);
            MimeBodyPart partWrapper;
            if (part instanceof MimeMultipart) {
                partWrapper = new MimeBodyPart();
                partWrapper.setContent((MimeMultipart) part);
            } else {
                partWrapper = (MimeBodyPart) part;
            }

            encryptedBody =
                    encryptor.encrypt(partWrapper, "1.2.840.113549.3.7",
                                      "BC");
        }
        return encryptedBody;
    }

    private X509CertWrapper[] findCertWrappers(
            final String sEmailAddress,
            final X509Certificate[] arrCerts, final boolean bSign,
            final boolean bKeyEncrypt, final String sProvider) {
        X509CertWrapper[] arrCertWrappers = null;
        final X509CertSelector selector = new X509CertSelector();

        // The array follows the X.509 keyUsage bit order: digitalSignature, nonRepudiation,
        // keyEncipherment, then six more left false. X509CertSelector requires only the bits set
        // to true, and a certificate without a keyUsage extension passes. Worked example: signing
        // lookups (bSign true) need the first two bits, and recipient lookups (bKeyEncrypt true)
        // need the third.
        final boolean[] arrUsage =
                new boolean[]{bSign, bSign, bKeyEncrypt, false, false,
                              false, false, false, false};

        selector.setKeyUsage(arrUsage);

        final List listCerts = Arrays.asList(arrCerts);

        try {
            final CertStore certStore =
                    CertStore.getInstance("Collection",
                                          new CollectionCertStoreParameters(
                                                  listCerts), "BC");

            final Collection colSigning =
                    certStore.getCertificates(selector);

            final ArrayList listWrappers = new ArrayList();
            for (final Iterator itCerts = colSigning.iterator(); itCerts
                    .hasNext();) {
                final X509Certificate cert = (X509Certificate) itCerts.next();

                // With a null address, every certificate passing the key-usage test is kept;
                // otherwise only those whose e-mail matches, ignoring case.
                if ((sEmailAddress != null)
                    && !certMatchesEmail(cert, sEmailAddress)) {
                    continue;
                }
                final String sCertID =
                        formatCertId(cert.getIssuerDN().getName(),
                                     cert.getSerialNumber());

                // A given provider name labels every wrapper, otherwise the token is asked for
                // each certificate's provider; each wrapper also carries the ID from formatCertId.
                final X509CertWrapper wrapper =
                        new X509CertWrapper(cert,
                                                          (sProvider != null) ? sProvider : getCardToken()
                                                                  .getProviderName(cert),
                                                          sCertID);
                listWrappers.add(wrapper);
            }
            arrCertWrappers =
                    (X509CertWrapper[]) listWrappers
                            .toArray(new X509CertWrapper[listWrappers
                            .size()]);

        } catch (final Exception exp) {
            // Any failure, including a CardException from the token, yields null with
            // ERR_JCE_ERROR, and the callers treat null as no certificates found.
            AppletLogger.log(exp);
            this.setError(ERR_JCE_ERROR, " Loading certs into certstore");
        }
        return arrCertWrappers;
    }

    public Enumeration getAttachments(final String strMessageID) {
        resetError();
        Enumeration enumAttachments = null;
        final MailMessage mail = (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            enumAttachments = mail.getAttachments();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return enumAttachments;
    }

    /**
     * Searches the token's user certificates for the first one whose e-mail
     * address matches the specified one.
     */
    private X509Certificate findCertByEmail(final String email,
                                            final FedToken card) throws
            CardException, CertificateParsingException {
        AppletLogger.log("Looking for cerdentials for " + email);
        final X509Certificate[] certs = card.getUserCertificates();
        X509Certificate found = null;

        // Returns the first certificate on the token whose address matches, or null when none
        // does.
        for (int idx = 0; idx < certs.length; idx++) {
            final X509Certificate cert = certs[idx];
            if (certMatchesEmail(cert, email)) {
                found = cert;
            }
            if (found != null) {
                break;
            }
        }

        return found;
    }

    /**
     * {@inheritDoc}
     * @param strMessageID {@inheritDoc}
     * @param strFrom {@inheritDoc}
     */
    public void setFrom(final String strMessageID, final String strFrom) {
        resetError();
        final MailMessage mail =
                (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            try {
                // An address MailMessage cannot parse is reported with the address itself as the
                // error detail.
                mail.setFrom(strFrom);
            } catch (final AddressException exp) {
                AppletLogger.log(exp);
                this.setError(ERR_INVALID_EMAILADDRESS, strFrom);
            }
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    public String getInvalidRecipientListErrors(final String strMessageID) {
        resetError();
        String sList = "";
        final MailMessage mail =
                (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            sList = mail.getFailedAddresses(true);
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
        return sList;
    }

    public void removeAllRecipients(final String strMessageID) {
        resetError();
        final MailMessage mail =
                (MailMessage) this.messages.get(strMessageID);
        if (mail != null) {
            mail.clearRecipients();
        } else {
            this.setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * Wraps an optional CardAdmin: each callback goes to the delegate when there is one, and is
     * otherwise answered from the enclosing applet's settings or forwarded to its owner, which
     * must then implement SMIMEAppletAPI. The fallback paths of reportTokenStatus and
     * reportKeystoreChange also clear the applet's cached sign certificates, so the next
     * getSignCertificates reads the token again.
     */
    public class DelegatedCardAdmin implements CardAdmin {

        protected CardAdmin m_delegatedAdmin;
		/**
		 * Explicit reference to the enclosing instance, set by both constructors.
		 */
		private final SMIMEAppletCard applet;

        /**
         * Forwards all calls to the given CardAdmin.
         *
         * @param deleg
         */
        public DelegatedCardAdmin(final CardAdmin deleg) {
        	 this.applet= SMIMEAppletCard.this;
            this.m_delegatedAdmin = deleg;
        }

        public void reportTokenStatus(final boolean tokenAvailable,
                                      final String message) {
            // With a delegate, only the delegate is told; the cache is cleared only on the
            // fallback path.
            if (this.m_delegatedAdmin != null) {
                this.m_delegatedAdmin
                        .reportTokenStatus(tokenAvailable, message);
            } else {
                this.applet.signCertificates = null;
                ((SMIMEAppletAPI) this.applet.getOwner())
                        .reportTokenStatus(tokenAvailable, message);
            }
        }

        public String getDllPath(final String providerId) {
            if (this.m_delegatedAdmin != null) {
                return this.m_delegatedAdmin.getDllPath(providerId);
            } else {
                // Without a delegate, the card.libpath value is returned for every provider ID.
                return this.applet.libPath;
            }
        }

        public void reportProviderError(final String providerId,
                                        final String message) {
            if (this.m_delegatedAdmin != null) {
                this.m_delegatedAdmin.reportProviderError(providerId,
                                                          message);
            } else {
                ((SMIMEAppletAPI) this.applet.getOwner())
                        .reportProviderError(providerId, message);
            }
        }

        public String getLogin(final String providerId,
                               final String prompt) {
            String sPass = null;
            // The PIN comes from one of three sources, in this order: the delegate, the owner page
            // when card.htmllogin is true, or a TokenPinDialog parented to a new Frame that is
            // never shown and is hidden again once the password has been read.
            if (this.m_delegatedAdmin != null) {
                sPass =
                        this.m_delegatedAdmin
                                .getLogin(providerId, prompt);
            } else if (this.applet.htmlLogin) {
                sPass = ((SMIMEAppletAPI) this.applet.getOwner())
                        .getLogin(providerId, prompt);
            } else {
                final Frame frm = new Frame();
                final TokenPinDialog dlg =
                        new TokenPinDialog(frm, providerId, prompt);
                sPass = dlg.getPassword();
                frm.setVisible(false);
            }
            return sPass;
        }

        public void reportKeystoreChange() {
            if (this.m_delegatedAdmin != null) {
                this.m_delegatedAdmin.reportKeystoreChange();
            } else {
                this.applet.signCertificates = null;
            }
        }

        public DelegatedCardAdmin() {
        	this.applet=SMIMEAppletCard.this;
            this.m_delegatedAdmin = null;
        }

        public String getTokenPath(final String providerId) {
            if (this.m_delegatedAdmin != null) {
                return this.m_delegatedAdmin
                        .getTokenPath(providerId);
            } else {
                // Without a delegate, the card.tokenpath value is returned for every provider ID.
                return this.applet.tokenPath;
            }
        }
    }


}
