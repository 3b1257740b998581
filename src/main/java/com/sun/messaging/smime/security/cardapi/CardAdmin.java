package com.sun.messaging.smime.security.cardapi;

/**
 * This interface provides administrative methods for card readers and tokens. 
 *
 * Any administrative notifications that are sent by the token or card reader to 
 * be handled by the administrator are actually methods on this interface 
 * that are implemented by a class that is registered with the provider.  
 * Any administrative interaction that needs to occur between the admin 
 * software and the provider are done by using methods on this interface. 
 *
 * The CardAdmin interface has the following constants
 * defined for the supported token vendors:  
 * PROVIDER_NETSIGN, PROVIDER_ACTIVECARD, PROVIDER_CAPI, PROVIDER_NSS.
 * 
 */
public interface CardAdmin { 

   /** The vendor directory name for NetSign tokens.  */
   public static final String PROVIDER_NETSIGN = "NetSign";
   /** The vendor directory name for ActiveCard tokens. */
   public static final String PROVIDER_ACTIVECARD = "ActiveCard";
   /** The vendor directory name for Microsoft Crypto API (CAPI) tokens. */
   public static final String PROVIDER_CAPI = "CAPI";
   /** The vendor directory name for NSS tokens. */
   public static final String PROVIDER_NSS = "NSS";
 
   /**
    * Notify that a provider error has occurred for the specified vendor.
    * This callback is used to report errors returned by the JNI 
    * layer. The message will hopefully provide some detail as to the cause of 
    * the error which may be vendor specific. Note: This method is called only for
    * JNI, JCE, or card errors, all others will throw exceptions.
    * 
    * @param vendor One of the vendor constants defined from the CardAdmin interface.
    * @param error Message to be reported to administrator.
    *
    */ 
   public void reportProviderError(String vendor, String error);

   /**
    * Notify the administrator that the content of the keystore has changed and 
    * KeyStore needs to reinitialize itself.
    *
    */
    public void reportKeystoreChange();

   /**
    * Retrieve the directory path of the native library for this provider.
    *
    * @param vendor One of the vendor constants defined from the CardAdmin interface.
    * @return This vendor's native library path
    */
   public String getDllPath(String vendor);

  /**
    * Retrieve the path of the keystore file for this provider.
    *
    * @param vendor One of the vendor constants defined from the CardAdmin interface.
    * @return This vendor's keystore path
    */
   public String getTokenPath(String vendor);

   /**
    * This method supplies a user's password for the specified card type.
    * The password is intended to be used to login to the token in order to 
    * access protected parts of the token. 
    *
    * Normally something such as a pop-up window would be displayed in order to 
    * obtain the password from the user.
    *
    * @param vendor One of the vendor constants defined from the CardAdmin interface.
    * @param msg  Message to be used when prompting the user for the password.
    * @return The password required to access the smartcards. A string which is not null and has length greater than zero
    */
   public String getLogin(String vendor, String msg);

   /**
    * Display notification regarding the status of the specified token.
    *
    * Depending on the implementation this might cause a dialog (modal or non-modal) to 
    * be displayed or it could just be written to a logging device.
    *
    * @param status True if the token is valid, false otherwise
    * @param tokenName The name of the token
    *
    */  
    public void reportTokenStatus(boolean status, String tokenName);

}
