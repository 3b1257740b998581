/*
 * Wraps the Bouncy Castle Base64 codec so callers get a String or bytes, with any failure printed
 * and turned into null.
 */
package com.sun.messaging.smime.applet.util;

public class Base64 {
    
	public static String encode( byte[] bytes ) {
		try { 
	    	return new String( org.bouncycastle.util.encoders.Base64.encode( bytes ) ); 
	    } 
	    catch( Exception ex ) { 
	    	ex.printStackTrace(); 
	    	return null;
	    }		
	}
	
	public static byte[] decode( String base64 ) {
		try { 
	    	return org.bouncycastle.util.encoders.Base64.decode( base64 ); 
	    } 
	    catch( Exception ex ) { 
	    	ex.printStackTrace(); 
	    	return null;
	    }		
	}
	
}
