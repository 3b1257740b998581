package com.sun.messaging.smime.security.pkcs11;

import static com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Opens, pools and closes the sessions of one token. One persistent session stays open outside
 * the pool until the token is closed: it holds the login, which ends with the last session.
 */
final class TokenSessionFactory {

    /**
     * Set to non-null to log the trimming of the pool.
     */
    static Object debugLog;

    int activeSessions;

    private final P11Token token;
    private final long slot;
    private final SessionPool pool;
    private P11Session loginSession;

    TokenSessionFactory(P11Token token, long slot) {
        this.token = token;
        this.slot = slot;
        this.pool = new SessionPool(this);
    }

    synchronized P11Session getLoginSession() throws PKCS11Exception {
        if (loginSession == null) {
            loginSession = open(true);
        }
        return loginSession;
    }

    synchronized P11Session getSession() throws PKCS11Exception {
        P11Session session = pool.takeIdleSession();
        if (session == null) {
            session = open(false);
        }
        return session;
    }

    synchronized void releaseSession(P11Session session) {
        if (session == null) {
            return;
        }
        session.access();
        pool.releaseSession(session);
    }

    synchronized void closeSession(P11Session session) throws PKCS11Exception {
        token.pkcs11.C_CloseSession(session.getHandle());
        activeSessions--;
    }

    /**
     * Closes the pooled sessions and the persistent one.
     */
    synchronized void closeAll() throws PKCS11Exception {
        P11Session session;
        while ((session = pool.takeIdleSession()) != null) {
            closeSession(session);
        }
        if (loginSession != null) {
            session = loginSession;
            loginSession = null;
            closeSession(session);
        }
    }

    private P11Session open(boolean persistent) throws PKCS11Exception {
        long handle = token.pkcs11.C_OpenSession(slot, CKF_SERIAL_SESSION);
        activeSessions++;
        return new P11Session(token, handle, persistent);
    }
}
