/*
 * Adapts the JDK's internal PKCS#11 wrapper to this package's types: each method passes its
 * arguments to the wrapped instance and rethrows the JDK's PKCS11Exception as this package's,
 * keeping the CKR_ code, the message and the JDK exception as cause. Attribute templates are
 * copied into JDK attribute objects before a call, and for C_GetAttributeValue the values the
 * module fills in are copied back by position. Instances come only from getInstance, which loads
 * and initializes the module; session, search, decrypt and sign calls then take the slot and
 * session handles that this module issued.
 */
package com.sun.messaging.smime.security.pkcs11.wrapper;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * A loaded PKCS#11 module. Every call is handed on to the JDK's PKCS#11 wrapper; its attributes
 * and exceptions are turned into this package's. The JDK keeps one instance per module path for
 * the life of the JVM, so the module is never finalized.
 */
public class PKCS11 {

    /**
     * Every call goes through this object, which the JDK keeps for the module path.
     */
    private final sun.security.pkcs11.wrapper.PKCS11 jdkPkcs11;

    /**
     * Private, so a PKCS11 is only made by getInstance around a module that was loaded and
     * initialized.
     */
    private PKCS11(sun.security.pkcs11.wrapper.PKCS11 jdkPkcs11) {
        this.jdkPkcs11 = jdkPkcs11;
    }

    /**
     * Loads the module and initializes it with OS locking.
     *
     * @param libPath the path of the module
     * @param initReserved the pReserved argument of C_Initialize (NSS needs it), or null
     * @throws IOException if the module cannot be loaded
     */
    public static PKCS11 getInstance(String libPath, String initReserved)
            throws IOException, PKCS11Exception {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        // CKF_OS_LOCKING_OK lets the module use the operating system's locking primitives when it
        // is called from several threads.
        args.flags = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_OS_LOCKING_OK;
        args.pReserved = initReserved;
        try {
            // The false argument means C_Initialize is not skipped, so the module is initialized
            // with the args built above.
            return new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(
                    libPath, "C_GetFunctionList", args, false));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            // Keeping the CKR_ code lets callers compare it with the values in PKCS11Constants.
            throw wrap(e);
        }
    }

    public CK_INFO C_GetInfo() throws PKCS11Exception {
        try {
            return jdkPkcs11.C_GetInfo();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        try {
            return jdkPkcs11.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        try {
            return jdkPkcs11.C_GetSlotInfo(slotID);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        try {
            return jdkPkcs11.C_GetTokenInfo(slotID);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public long C_OpenSession(long slotID, long flags) throws PKCS11Exception {
        try {
            // The two nulls give no application object and no notification callback.
            return jdkPkcs11.C_OpenSession(slotID, flags, null, null);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        try {
            jdkPkcs11.C_CloseSession(hSession);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public void C_Login(long hSession, long userType, char[] pin) throws PKCS11Exception {
        try {
            jdkPkcs11.C_Login(hSession, userType, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Reads the attributes of an object into the caller's own attribute objects.
     */
    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template)
            throws PKCS11Exception {
        // The JDK wrapper fills only its own attribute objects, so the template is converted first
        // and read back afterwards.
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] attrs = convert(template);
        try {
            jdkPkcs11.C_GetAttributeValue(hSession, hObject, attrs);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
        // Copies each value back by index; this relies on convert keeping the template's length
        // and order.
        for (int i = 0; i < template.length; i++) {
            template[i].pValue = attrs[i].pValue;
        }
    }

    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        try {
            jdkPkcs11.C_FindObjectsInit(hSession, convert(template));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * The returned array holds at most maxObjectCount handles of the search begun by
     * C_FindObjectsInit.
     */
    public long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception {
        try {
            return jdkPkcs11.C_FindObjects(hSession, maxObjectCount);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Ends the search; under PKCS#11 a session has only one active search, so this must follow
     * C_FindObjectsInit before another one starts.
     */
    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        try {
            jdkPkcs11.C_FindObjectsFinal(hSession);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Must precede C_Decrypt on the same session; the key handle and mechanism chosen here are
     * used by that call.
     */
    public void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
        try {
            jdkPkcs11.C_DecryptInit(hSession, mechanism, hKey);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Decrypts in[inOfs..inOfs+inLen) into out from outOfs.
     *
     * @return the number of bytes written to out
     */
    public int C_Decrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen)
            throws PKCS11Exception {
        try {
            // The two 0L arguments are the native buffer addresses for input and output; zero
            // makes the JDK use the arrays and offsets instead.
            return jdkPkcs11.C_Decrypt(hSession, 0L, in, inOfs, inLen, 0L, out, outOfs, outLen);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    public void C_SignInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
        try {
            jdkPkcs11.C_SignInit(hSession, mechanism, hKey);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Single-part signing over all of data, using the mechanism and key set by C_SignInit on this
     * session.
     */
    public byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception {
        try {
            return jdkPkcs11.C_Sign(hSession, data);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Builds one JDK attribute per entry, in the same order, with the same type and value.
     */
    private static sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] convert(CK_ATTRIBUTE[] template) {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] attrs =
                new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[template.length];
        for (int i = 0; i < template.length; i++) {
            attrs[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(template[i].type, template[i].pValue);
        }
        return attrs;
    }

    /**
     * The JDK exception becomes the cause, so its stack trace is still reported.
     */
    private static PKCS11Exception wrap(sun.security.pkcs11.wrapper.PKCS11Exception e) {
        return new PKCS11Exception(e.getErrorCode(), e.getMessage(), e);
    }
}
