package com.sun.messaging.smime.applet;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameters that can be set as part of argument to the applet
 */
public class AppletParameters
{

	private boolean					decryptForward			= true;
	private HashSet					trustedSSLRootCerts;
	private short					wmapSSLPort				= 443;
	private static AppletParameters	instance;
	private File					attachmentSaveDir;
	private boolean					crlCheckOverSSL		= true;

	public void setCrlCheckOverSSL(boolean crlCheckOverSSL)
	{
		this.crlCheckOverSSL = crlCheckOverSSL;
	}
	private AppletParameters()
	{
	}

	/**
	 * Sets the wmap ssl port.
	 * @param wmapSSLPort The wmapSSLPort to set
	 */
	public void setWmapSSLPort(short wmapSSLPort)
	{
		this.wmapSSLPort = wmapSSLPort;
	}

	/**
	 * Gets the trustedSSLRootCerts.
	 * @return HashSet
	 */
	public Set getTrustedSSLRootCerts()
	{
		return trustedSSLRootCerts;
	}

	public synchronized File getAttachmentSaveDir()
	{
		return attachmentSaveDir;
	}

	public void addRootCertForSSL(X509Certificate cert)
	{
		if(trustedSSLRootCerts == null)
			trustedSSLRootCerts = new HashSet();
		trustedSSLRootCerts.add(cert);
	}

	/**
	 * Gets the crlCheckOverSSL.
	 * @return the crlCheckOverSSL
	 */
	public boolean getCrlCheckOverSSL()
	{
		return this.crlCheckOverSSL;
	}

	/**
	 * Gets the wmapSSLPort.
	 * @return short
	 */
	public short getWmapSSLPort()
	{
		return wmapSSLPort;
	}

	/**
	 * Sets the decryptForward.
	 * @param decryptForward The decryptForward to set
	 */
	public void setDecryptForward(boolean decryptForward)
	{
		this.decryptForward = decryptForward;
	}

	/**
	 * Returns the instance.
	 * @return AppletParameters
	 */
	public static AppletParameters getInstance()
	{
		if(instance == null)
			instance = new AppletParameters();
		return instance;
	}

	/**
	 * Sets the attachmentSaveDir.
	 * @param attachmentSaveDir The attachmentSaveDir to set
	 */
	public synchronized void setAttachmentSaveDir(File attachmentSaveDir)
	{
		this.attachmentSaveDir = attachmentSaveDir;
	}

	public boolean isDecryptForward()
	{
		return this.decryptForward;
	}
}
