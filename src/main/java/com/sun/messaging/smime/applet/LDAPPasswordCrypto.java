package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.util.Base64;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LDAPPasswordCrypto
{

	private static String	encryptFlag	= "-encrypt";
	private static byte[] addParity(byte[] in){
		byte[] result = new byte[8];
		// Keeps track of the bit position in the result
		int resultIx = 1;
		// Used to keep track of the number of 1 bits in each 7-bit chunk
		int bitCount = 0;

		// Process each of the 56 bits
		for (int i=0; i<56; i++) {
			boolean bit = (in[6-i/8]&(1<<(i%8))) > 0;
			if (bit) {
				// Set bit
				result[7-resultIx/8]|=(1<<(resultIx%8)) & 0xFF;
				bitCount++;
			}
			if (((i+1)%7) == 0) {
				if ((bitCount%2)==0) {
					// Set parity bit
					result[7-resultIx/8]|=1;
				}
				// Reset bit counter for next 7-bit chunk
				bitCount = 0;
				// Skip parity bit position
				resultIx++;
			}
			 resultIx++;

		}
		return result;
	}
	private byte keySeed[] = { 
		(byte)0x00, 
		(byte)0x00, 
		(byte)0x00, 
		(byte)0x00, 
		(byte)0x00, 
		(byte)0x00, 
		(byte)0x00 };



	public static void usage()
	{
		System.out.println("LDAPPasswordCrypto " + LDAPPasswordCrypto.encryptFlag + " texttoencrypt");
	}

	/**
	 * @return the DES key built from the key seed
	 * @throws InvalidKeyException
	 */
	private SecretKey getKey() throws InvalidKeyException
	{
		byte keyBytes[] = addParity(keySeed);
		return new SecretKeySpec(keyBytes, "DES");
	}

	/**
	 * @param args
	 */
	public static void main(String[] args)
		throws Exception
	{
		if(args.length < 2)
		{
			LDAPPasswordCrypto.usage();
			System.exit(0);
		}

		LDAPPasswordCrypto	crypto	= new LDAPPasswordCrypto();
		String				sResult	= null;
		if(args[0].equals(LDAPPasswordCrypto.encryptFlag))
			sResult = crypto.encrypt(args[1]);
		else
			LDAPPasswordCrypto.usage();
		if(sResult != null)
		{
			System.out.println("*************Success************");
			System.out.println(sResult);
		}
		else
			System.out.println("*************Failed************");
	}

	private String encrypt(String sText)
	throws Exception
	{
		Cipher crypto = Cipher.getInstance("DES");
		SecretKey key = getKey();
		crypto.init(Cipher.ENCRYPT_MODE, key);
		byte utf8Text[] = sText.getBytes("UTF8");
		byte encBytes[]  = crypto.doFinal(utf8Text);
		return Base64.encode(encBytes);
	}

	/**
	 * @param sText the Base64 encoded encrypted text
	 * @return the decrypted text
	 */
 	String decrypt(String sText)
		throws Exception
	{
		Cipher crypto = Cipher.getInstance("DES");
		SecretKey key = getKey();
		crypto.init(Cipher.DECRYPT_MODE, key);
		byte encBytes[]  =  Base64.decode(sText);
		byte utf8Bytes[] = crypto.doFinal(encBytes);
		return new String(utf8Bytes, "UTF8");
	}


}
