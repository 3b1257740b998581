/*
 * Writes diagnostic text and exceptions to standard output, gated by one static switch shared by
 * every caller; error prints regardless of it. Exception logging prints the class, message and
 * stack trace, then walks the cause chain by recursion.
 */
package com.sun.messaging.smime.applet;

import unnamed.SmimeException;

public class AppletLogger
{
	private static boolean	loggingEnabled	= true;

	public static void log(String sMsg, Throwable thrown)
	{
		// With a non-null throwable the cause label ends empty and the detail comes from
		// log(Throwable).
		log("Exception : " + sMsg + " cause: " + (thrown == null ? "none" : ""));
		if(thrown != null)
			log(thrown);
	}
	public static void error(String sText)
	{
		System.out.println(sText);
	}

	public static void log(Throwable thrown)
	{
		if(loggingEnabled == true)
		{
			StringBuffer	buffer	= new StringBuffer("Exception ");
			buffer.append(thrown.getClass().getName());		
			buffer.append(" msg = ");
			buffer.append(thrown.getMessage());
			
			System.out.println(buffer.toString());
			thrown.printStackTrace();
			
			//
			// Log exception cause.
			// The throwable is cast to the types that can carry a cause; a
			// ClassCastException just means it is not of that type.
			//
			Throwable cause = null;
			try
			{
				cause = ((Exception)thrown).getCause();
			}
			catch(ClassCastException exp)
			{
			}
			if(cause == null)
			{
				try
				{
					cause = ((SmimeException)thrown).getCause();
				}
				catch(ClassCastException exp)
				{
				}				
			}
			if(cause != null)
			{
				System.out.println("Cause:");
				// Recursion prints each nested cause with its own stack trace, stopping when
				// getCause yields null or neither cast applies.
				AppletLogger.log(cause); 
			}
		}
	}
	public static void log(String sText)
	{
		if(loggingEnabled == true)
			System.out.println(sText);
	}
	public static void setLogging(boolean bEnable)
	{
		loggingEnabled	= bEnable;
	}	
}
