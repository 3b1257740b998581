/*
 * Holds the build timestamp, version and log prefix as public static, non-final strings.
 */
package com.sun.messaging.smime.applet;

public class Version
{
	/**
	 * Constructor for Version
	 */
	public Version()
	{
		super();
	}

	public static String BUILD_TIMESTAMP
	    = "20041207-1233";
	
	public static String VERSION
	    = "6.2";
	    
	public static String LOG_MSG
	    = "SMIMEApplet.jar:";

}
