package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * PKCS#11 constants: those of the JDK's wrapper, plus the return values the card layer checks,
 * which the JDK's interface no longer declares.
 */
public interface PKCS11Constants extends sun.security.pkcs11.wrapper.PKCS11Constants {

    public static final long CKR_ATTRIBUTE_SENSITIVE = 0x00000011L;
    public static final long CKR_DEVICE_REMOVED = 0x00000032L;
    public static final long CKR_ENCRYPTED_DATA_INVALID = 0x00000040L;
    public static final long CKR_ENCRYPTED_DATA_LEN_RANGE = 0x00000041L;
    public static final long CKR_PIN_INCORRECT = 0x000000A0L;
    public static final long CKR_SESSION_HANDLE_INVALID = 0x000000B3L;
    public static final long CKR_TOKEN_NOT_PRESENT = 0x000000E0L;
    public static final long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
    public static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;
}
