/*
 * Exception raised by applet operations; besides message and cause it can carry an error number,
 * error text and method name, set only through the four-argument constructor.
 */
package com.sun.messaging.smime.applet;

public class SMIMEAppletException extends Exception
{

	/**
	 * Other constructors leave these defaults: number -1, text and method empty.
	 */
	int		appletErrorNum	= -1;
	String	appletErrorText	= "";
	String	appletMethod	= "";

	/**
	 * Gets the appletErrorNum.
	 * @return int
	 */
	public int getAppletErrorNum()
	{
		return appletErrorNum;
	}


	/**
	 * Gets the appletErrorText.
	 * @return String
	 */
	public String getAppletErrorText()
	{
		return appletErrorText;
	}



	/**
	 * Takes no cause, so getCause returns null unless initCause is called later.
	 */
	public SMIMEAppletException(String sMessage, String sErrorText, int iErrorNum, String sMethod)
	{
		super(sMessage);
		appletErrorNum	= iErrorNum;
		appletErrorText	= sErrorText;
		appletMethod	= sMethod;
	}

	/**
	 * Gets the appletMethod.
	 * @return String
	 */
	public String getAppletMethod()
	{
		return appletMethod;
	}


	/**
	 * Constructor for SMIMEAppletException
	 */
	public SMIMEAppletException()
	{
		super();
	}

	public SMIMEAppletException(String message)
	{
		super(message);
		
	}

	public SMIMEAppletException(String message, Throwable cause)
	{
		super(message, cause);
		
	}

	public SMIMEAppletException(Throwable cause)
	{
		super(cause);
	}
}
