package unnamed;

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
	 * policy for S/MIME message processing
	 */
	private final MailMessage policy;

	/**
	 * the recipient address as originally given
	 */
	private String original;

	String getOriginal() {
		return original;
	}

	/**
	 * constructor
	 * @param behavior message policy
	 * @param rcpt address of the recipient
	 * @param origAddr original address of the recipient
	 */
	RecipientEntry(MailMessage behavior,Address rcpt, String origAddr) {
		policy = behavior;
		state = 0;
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
		if ((policy.getMessageType() == 2) ||
			(policy.getMessageType() == 3)){
			validAddress = state==0 || state == 1;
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
