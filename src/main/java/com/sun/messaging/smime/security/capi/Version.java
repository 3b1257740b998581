package com.sun.messaging.smime.security.capi;

/**
 * Version of the Windows CryptoAPI bridge.  The bridge itself is native
 * Windows code and is not part of this build.
 */
public class Version
{
	public static String BUILD_TIMESTAMP
	    = "20041207-1233";

	public static String VERSION
	    = "6.2";

	public static String LOG_MSG
	    = "capibridge.dll:";

}
