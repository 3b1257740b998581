package com.sun.messaging.smime.applet;

import java.net.MalformedURLException;
import java.util.Enumeration;

/**
 * Operations of the SMIME applet.
 * The value of the parameter messageId is defined by the implementation of this interface.
 */
public interface SMIMEAppletSpec
{
	/**
	 * Releases the message.
	 * @param messageId the message id
	 */
	public boolean releaseMessage(String messageId);

	/**
	 * Adds a recipient to the message.
	 * @return boolean true if the recipient was added successfully else false
	 * @param messageId the message id
	 * @param type identifies the type of the recipient. Could be To, Bcc, Cc.
	 * @param email the address of the recipient
	 */
	public boolean addRecipient(String messageId, String email, int type);

	/**
	 * Returns the implementation specific message id of a new message.
	 */
	public String initMessage();

	/**
	 * Adds a MIME header.
	 * Does not throw an exception.
	 * @param messageId the message being addressed to
	 * @param header the header line
	 */
	public void addMimeHeader(String messageId, String header);

	/**
	 * Sets the named applet parameter.
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public boolean setAppletParameter(String name, String value);

	/**
	 * Validates the applet parameters.
	 * @return true if the applet has valid parameters i.e certificates, stores etc
	 */
	public boolean validateAppletParams();

	/**
	 * Sets the WMAP options for this message.
	 * @param messageId the message being addressed to
	 * @param tzoffset the time zone offset
	 */
	public void setWMAPParameters(
		String messageId,
		float tzoffset,
		String copy,
		String receipt,
		String priority);
	
	/**
	 * Returns the total count of attachments for a message
	 * @return the total count of attachments for a message
	 */
	public int getAttachmentCount(String messageId);

	/**
	 * Sets the body contents for this message.
	 * @param messageId the message being addressed to
	 * @param body the message body
	 */
	public void setMessageBodyText(String messageId, String body);

	/**
	 * @param messageId the message being addressed to
	 * @param textType
	 */
	public void setMessageBodyTextType(String messageId, String textType);

	/**
	 * Returns the errors of the invalid recipients.
	 * @param messageId the message being addressed to
	 */
	public String getInvalidRecipientListErrors(String messageId);

	/**
	 * Removes all recipients of the message.
	 * @param messageId
	 */
	public void removeAllRecipients(String messageId);

	/**
	 * Adds a new list to the existing list of recipients. Each call corresponds to adding a new list.
	 * @param recipientList a string represenation of a list of recipients
	 * @param messageId the message being addressed to
	 * @param type the type of the recipients
	 */
	public String addRecipientList(
		String messageId,
		String recipientList,
		int type);
	/**
	 * Removes the specified recipient list from the master list of all recipients
	 * @param recipientList a string representation of the recepient list
	 * @param messageId the message being addressed to
	 */
	public void removeRecipientList(String messageId, String recipientList);

	/**
	 * Returns the uri (e.g. CID) of the given attachment.
	 * @param messageId the message being addressed to
	 * @param fileHashCode the hash code of the attachment
	 */
	public String getAttachmentURI(String messageId, int fileHashCode);

	/**
	 * Sets the digest algorithm to be used for signatures
	 * @param digestAlg the digets algorithm
	 * @param messageId the message being addressed to
	 */
	public boolean setDigestAlg(String messageId, String digestAlg);

	/**
	 * Returns a list of erroneous mime parts
	 * @param messageId the message being addressed to
	 * @return a list of erroneous mime parts
	 */
	public String getUnhandledMimePartsListErrors(String messageId);

	public void removeAttachmentN(String messageId, int fileHashCode);
	/**
	 * Returns the sent status as an integer.
	 * @param messageId the message being addressed to
	 */
	public int send(String messageId);

	/**
	 * @param forwardId the id of the message to forward
	 * @param messageId the message being addressed to
	 */
	public void setForwardMessageID(String messageId, String forwardId);

	/**
	 * Returns the subject of this message
	 * @param messageId the message being addressed to
	 * @return the subject of this message
	 */
	public String getSubject(String messageId);


	/**
	 * Sets or overrides the current subject for this message
	 * @param messageId The messageId to set
	 * @param subject The subject to set
	 */
	public void setSubject(String messageId, String subject);

	/**
	 * Stops the applet.
	 */
	public void stop();
	/**
	 * Returns the last error number.
	 */
	public int getLastErrorNumber();

	/**
	 * Returns the sign certificates of the given address, or all of them when it is null.
	 */
	public X509CertWrapper[] getSignCertificates(String email);

	/**
	 * Sets the sign certificate.
	 * @param certId the certificate id: issuer DN and hex serial number separated by '|'
	 * @param provider the certificate provider
	 */
	public boolean setSignCertificate(String certId, String provider);

	/**
	 * Sets the sign certificate by its index among the sign certificates of the given address.
	 * @param certIndex the index of the certificate
	 * @param email the address
	 */
	public String setSignCertificate(int certIndex, String email);

	/**
	 * Sepcifies which attachments numbers are chosen as the attachments to include in the outgoing message.
	 * Each chosen attachment is represented by its ordininal in the attachment list
	 * @param messageId the message being addressed to
	 * @param attachments list of ordinals
	 */
	public void setAttachments(String messageId, String attachments);

	/**
	 * Returns the list of attachments in this message
	 * @param messageId the message being addressed to
	 * @return the list of attachments in this message
	 */
	public Enumeration getAttachments(String messageId);

	/**
	 * Returns a list of attachments in the message
	 * @return a list of attachments in the message
	 */
	public String getAttachmentList(String messageId);

	/**
	 * Returns the last error text
	 * @return String
	 */
	public String getLastErrorMsgText();
	/**
	 * Sets the type of the message to the given type. 
	 * @param messageId the message being addressed to
	 * @param type the message type
	 */
	public void setMessageType(String messageId, int type);
	public void setFrom(String messageId, String from);
	/**
	 * Saves the message to draft and returns a draft uid
	 * @param messageId the message being addressed to
	 * @return int draftUid
	 */
	public int saveDraft(String messageId);

	/**
	 * Returns the sender of the message
	 * @param messageId the message being addressed to
	 * @return the sender of the message
	 */
	public String getFrom(String messageId);

	/**
	 * Returns the recipient list
	 * @param messageId the message being addressed to
	 * @return the recipient list
	 */
	public String getTo(String messageId);

	/**
	 * Returns the CC list
	 * @param messageId the message being addressed to
	 * @return the CC list
	 */
	public String getCc(String messageId);
	/**
	 * Resets the last error.
	 */

	public void resetError();
	/**
	 * Returns the last Message UID
	 */
	public int getLastUID();

	/**
	 * Sets the token configuration.
	 * @param config the token configuration
	 * @return boolean
	 */
	public boolean setTokenConfiguration(String config);

	/**
	 * Returns the provider as a string
	 * @return the provider as a string
	 */
	public String getCertificateProvider();

	/**
	 * Reads the message at the given url and returns its message id
	 * @param fetchUrl the fetch url
	 */
	public String setMessageData(String fetchUrl)
		throws MalformedURLException;
		
	/**
	 * Starts any service listeners
	 */
	public void start();

	/**
	 * Destroy all the objects and uninitialize
	 */
	public void destroy();
	
	public void init();

	/**
	 * Adds a WMAP parameter for the message.
	 * @param messageId the message being addressed to
	 * @param extension the parameter name
	 * @param extensionValue the parameter value
	 */
	public void addWMAPParameter(String messageId, String extension, String extensionValue);
	/**
	 * Saves the attachment with the given hash code into a file
	 * @param messageId the message being addressed to
	 * @param fileHashCode the hash code of the attachment
	 * @param fullPath the path of the file
	 */
	public void saveAttachment(String messageId, int fileHashCode, String fullPath);

	/**
	 * Returns the number of bytes in the specified attachment
	 * @param messageId the message being addressed to
	 * @param attachPath the attachment path
	 * @return the number of bytes in the attachment
	 */
	public long getAttachmentSize(String messageId, String attachPath);

	/**
	 * Returns the status of the message verification
	 * @param messageId the message being addressed to
	 * @return the status of the message verification
	 */
	public boolean isSignatureVerified(String messageId);

	/**
	 * @param messageId the message being addressed to
	 */
	public int isCertificateVerified(String messageId);

	/**
	 * Returns true if this message is signed
	 * @param messageId the message being addressed to
	 * @return  true if this message is signed
	 */
	public boolean isMessageSigned(String messageId);

	/**
	 * Sets verification flags
	 * @param messageId the message being addressed to
	 * @param option
	 * @param set
	 */
	public void setVerificationOptions(
		String messageId,
		int option,
		boolean set);

	/**
	 * Sets the body encoding to be used wrt this message.
	 * @param messageId the message being addressed to
	 * @param encoding the character encoding to be used
	 */
	public void setMessageBodyCharset(String messageId, String encoding);

	/**
	 * Gets the messageBodyTextType attribute of the SMIMEApplet object
	 * @param messageId the message being addressed to
	 * @return The messageBodyTextType attribute for a message
	 */
	public String getMessageBodyTextType(String messageId);

	/**
	 * Returns true if this message is encrypted
	 * @param messageId the message being addressed to
	 * @return  true if this message is encrypted
	 */
	public boolean isMessageEncrypted(String messageId);

	/**
	 * Adds an attachment to the message
	 * @param messageId the message being addressed to
	 * @param fileName the file to attach
	 */
	public int addAttachment(String messageId, String fileName);

	/**
	 * @param messageId the message being addressed to
	 */
	public String getInvalidRecipientList(String messageId);

	/**
	 * Removes an attachment from an existing message
	 * @param attachPosition the attachment position
	 * @param messageId the message being addressed to
	 */
	public void removeAttachment(String messageId, int attachPosition);

	/**
	 * Returns the body of the message
	 * @param messageId the message being addressed to
	 * @return the body of the message
	 */
	public String getMessageBody(String messageId);

}
