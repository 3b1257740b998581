package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.security.cardapi.CardToken;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import unnamed.SignatureCipher;

public class CryptoEngine implements SignatureCipher
{

	Signature			signature;
	X509Certificate		certificate;
	Cipher				cipher;
	PrivateKey			privateKey;
	CardToken			cardToken;
	String				signAlgorithm;
	String				decryptAlgorithm;

	/**
	 * Signs the given bytes with the private key, or through the card token
	 * when no private key is set.
	 * @param bytesDigest the bytes to sign
	 * @return the signature, or null if the card token failed
	 * @throws SignatureException
	 */

	public byte[] sign(byte bytesDigest[])
		throws SignatureException
	{
		byte	arrsigned[]	= null;

		if(privateKey == null)
		{
			try
			{
				AppletLogger.log("Sign " + Integer.toString(bytesDigest.length) + " bytes ");
				arrsigned = cardToken.sign(certificate, signAlgorithm, bytesDigest);
			}
			catch(Exception exp)
			{
				AppletLogger.log(exp);
			}
		}
		else
		{
			signature.update(bytesDigest);
			arrsigned = signature.sign();
		}
		return (arrsigned);
	}

	/**
	 * Prepares decryption with the given algorithm.
	 * @param sAlg the cipher algorithm
	 * @param sProvider the provider
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 */

	public void initCipher(String sAlg, String sProvider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException
	{
		AppletLogger.log("init decrypt with " + sAlg + " prov = " + sProvider);
		this.decryptAlgorithm = sAlg;
		if(privateKey == null)
		{
			AppletLogger.log("Using CardApi nothing to init");
		}
		else
		{
			cipher = Cipher.getInstance(sAlg, sProvider);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
		}
	}

	/**
	 * @param bytesEncrypted the encrypted bytes
	 * @return the decrypted bytes, or null if the card token failed
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */

	public byte[] decrypt(byte bytesEncrypted[])
		throws IllegalBlockSizeException, BadPaddingException
	{
		AppletLogger.log("Decrypt " + Integer.toString(bytesEncrypted.length) + " bytes ");
		byte	arrdecrypted[]	= null;

		if(privateKey == null)
		{
			try
			{
				arrdecrypted = cardToken.decrypt(certificate, decryptAlgorithm, bytesEncrypted);
			}
			catch(Exception exp)
			{
				AppletLogger.log(exp);
			}
		}
		else
		{
			arrdecrypted = cipher.doFinal(bytesEncrypted);
		}
		return (arrdecrypted);
	}

	/**
	 * Uses the given private key through JCE.
	 * @param pKey the private key
	 * @param token the card token
	 */

	public CryptoEngine(PrivateKey pKey, CardToken token)
	{
		this.privateKey = pKey;
		this.cardToken = token;
		AppletLogger.log("Using JCE");
	}

	/**
	 * Prepares signing with the given algorithm.
	 * @param sAlg the signature algorithm
	 * @param sProvider the provider, or null or empty for the default
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 */
	public void initSigner(String sAlg, String sProvider)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException
	{
		this.signAlgorithm = sAlg;
		AppletLogger.log("init sign with " + sAlg + " prov = " + sProvider);
		if(privateKey == null)
		{
			AppletLogger.log("Using CardApi nothing to init");
		}
		else
		{
			if(sProvider != null && sProvider.length() > 0)
				signature = Signature.getInstance(sAlg, sProvider);
			else
				signature = Signature.getInstance(sAlg);
			signature.initSign(privateKey);
		}
	}

	/**
	 * Uses the card token for the given certificate.
	 * @param certificate the certificate
	 * @param cardApi the card token
	 */

	public CryptoEngine(X509Certificate certificate, CardToken cardApi)
	{
		this.certificate = certificate;
		this.cardToken = cardApi;
		AppletLogger.log("Using Card API");
	}
}
