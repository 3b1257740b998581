package com.sun.messaging.smime.applet;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class X509CertWrapper
{
	public final static int	ALT_NAME_RFC822NAME			= 1;
	public static final String SUBJECT_DN_EMAIL = "EMAILADDRESS|E";
	private String			certificateId;
	private X509Certificate	certificate;
	private String 			provider;

	public String toString(StringBuffer buffer)
	{
		buffer.append(getCertificate().getSubjectDN().getName());

		buffer.append(":");
		buffer.append(" Provider=");
		buffer.append(getProvider());
		buffer.append(":");
		buffer.append(" ID=");
		buffer.append(getCertificateId());
	
		String sEmail	= X509CertWrapper.getSubjectAltName(getCertificate(), ALT_NAME_RFC822NAME);
		if (sEmail == null || sEmail.length() == 0)
		{
			sEmail = X509CertWrapper.getSubjectDNValue(getCertificate(), SUBJECT_DN_EMAIL);
		}
		buffer.append(":");
		buffer.append(" Email=");
		buffer.append((sEmail != null? sEmail : ""));
	
		return buffer.toString();
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		return toString(buffer);
	}
	
	
	/**
	 * Gets the provider.
	 * @return String
	 */
	String getProvider()
	{
		return provider;
	}

	
	
	

	/**
	 * Constructor for X509CertWrapper
	 * @param cert the certificate
	 * @param sProvider the provider
	 * @param sID the certificate id
	 */
	public X509CertWrapper(X509Certificate cert, String sProvider, String sID)
	{
		super();
		certificate		= cert;
		provider	= sProvider;
		certificateId	= sID;

	}

	/**
	 * Returns the subject alt name or null if not found
	 * @return the subject alt name or null if not found
	 */
	public static String getSubjectAltName(
		X509Certificate cert,
		int iType)
	{
		String	sName				= null;

		try
		{
			Collection	colAltNames	= cert.getSubjectAlternativeNames();

			if(colAltNames == null)
				return (sName);

			Iterator it = colAltNames.iterator();

			while(it.hasNext() == true)
			{
				List	list	= (List) it.next();

				Integer	intType	= (Integer) list.get(0);

				if(intType == null)
					continue;
				if(intType.intValue() == iType)
				{
					sName = (String) list.get(1);
					break;
				}
			}
		}
		catch(CertificateParsingException exp)
		{
			AppletLogger.log(exp);
		}
		return (sName);
	}

	/**
	 * Gets the certificate.
	 * @return X509Certificate
	 */
	X509Certificate getCertificate()
	{
		return certificate;
	}

	/**
	 * Returns the value of the first subject DN field whose name matches one of
	 * the '|' separated names, or null if none matches.
	 * @param cert
	 * @param sWanted
	 */
	public static String getSubjectDNValue(
		X509Certificate cert,
		String sWanted)
	{
		Principal pri = cert.getSubjectDN();
		String sSubjectDN = pri.toString();
		StringTokenizer	tokens	= new StringTokenizer(sSubjectDN, ",");
		String[] arrWanted;
		
		arrWanted = new String[] { sWanted }; 
		if (sWanted.indexOf("|") >= 0)
		{
			ArrayList listWant = new ArrayList();
			StringTokenizer tokWant = new StringTokenizer(sWanted, "|");
			{
				for (;tokWant.hasMoreTokens(); )
				{
					listWant.add(tokWant.nextToken().trim());
				}

				arrWanted = (String[]) listWant.toArray(new String[listWant.size()]);
			}
		}
		while(tokens.hasMoreTokens())
		{
			String	sField	= tokens.nextToken();

			StringTokenizer	tokensField	= new StringTokenizer(sField, "=");
			String	sName	= null;
			String	sValue	= null;
			if(tokensField.hasMoreTokens())
			{
				sName = tokensField.nextToken().trim();
			}
			if(tokensField.hasMoreTokens())
			{
				sValue = tokensField.nextToken().trim();
			}
			if(sName != null)
			{
				for(int idx = 0; idx < arrWanted.length; idx++)
				{
					if(sName.equalsIgnoreCase(arrWanted[idx]))
					{
						return (sValue);
					}
				}
			}
		}
		return (null);
	}


	/**
	 * Gets the certificateId.
	 * @return String
	 */
	String getCertificateId()
	{
		return certificateId;
	}

}
