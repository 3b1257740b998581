/*
 * Exception that only forwards its message string to the LdapException superclass constructor.
 */
package com.sun.messaging.smime.applet.exception;

import unnamed.LdapException;

public class CertiaSecurityException extends
        LdapException {
    public CertiaSecurityException(String szMessage) {
        super(szMessage);
    }
}
