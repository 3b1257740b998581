package unnamed;

import com.sun.messaging.smime.applet.SMIMEAppletAPI;

import javax.mail.Address;

/**
 * this class contains information about the recipients
 */
class RecipientEntry {
	/**
	 * address
	 */
	private Address address;
	/**
	 * state information of the recipient
	 */
	private int state;	

	/**
	 * the message the recipient belongs to
	 */
	private final MailMessage message;

	/**
	 * the recipient address as originally given
	 */
	private String original;

	String getOriginal() {
		return original;
	}

	/**
	 * constructor
	 * @param message message of the recipient
	 * @param rcpt address of the recipient
	 * @param origAddr original address of the recipient
	 */
	RecipientEntry(MailMessage message,Address rcpt, String origAddr) {
		this.message = message;
		state = SMIMEAppletAPI.TOBE_VERIFIED;
		if (rcpt != null)
			address = rcpt;
		original = origAddr;
	}
	
	/**
	 * return the recipient address state
	 * @return state of the address
	 */
	int getState() {
		return state;
	}
	
	/**
	 * is the recipient address valid 
	 * @return true if valid otherwise false
	 */
	boolean isValid() {
		boolean validAddress = address != null;
		if ((message.getMessageType() == SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT) ||
			(message.getMessageType() == SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY)){
			validAddress = state==SMIMEAppletAPI.TOBE_VERIFIED || state == SMIMEAppletAPI.SUCCESS;
		}
		
		return validAddress;
	}
	
	/**
	 * returns the recipient address
	 * @return address
	 */
	Address getAddress() {
		return address;
	}
	
	/**
	 * sets the state for the object
	 * @param s state
	 */	
	void setState(int s) {
		state = s;
	}
}
