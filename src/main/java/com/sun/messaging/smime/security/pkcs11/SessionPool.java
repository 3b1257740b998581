package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pool of PKCS#11 sessions for a single token.
 *
 * Sessions are removed from the pool when they are in use and put back into the
 * pool afterwards.
 *
 */
final class SessionPool 
{

    private final List sessions;

    private final TokenSessionFactory manager;

    SessionPool(TokenSessionFactory manager)
    {
        this.manager = manager;
        sessions = new ArrayList ();
    }

    /**
     * Get an idle session, if one exists in the pool.
     */
    P11Session takeIdleSession()
    {
        // Last-in, first-out: returns the most recently released session. Returns null when the
        // pool is empty.
        int size = sessions.size();
        if(size == 0)
        {
            return(null);
        }
        return((P11Session) sessions.remove(size - 1));
    }

    boolean removeSession(P11Session session)
    {
	// Returns whether the session was in the pool.
	return sessions.remove(session);
    }

    void releaseSession(P11Session session)
    {
        // Only a non-persistent release into a pool of at least 5 can trim. Trimming is skipped
        // when both this session and the first one are live at the same timestamp.
        sessions.add(session);

	// persistent sessions do not trigger trimming of the pool
	if(session.isPersistent()) return;

	int size = sessions.size(); 
	if(size < 5) return;
	
        P11Session firstSession = (P11Session)sessions.get(0);
        long time = System.currentTimeMillis();

	if(session.isLive(time) && firstSession.isLive(time)) return;

	// close sessions from the start of the sorted pool, keeping at least one
        Collections.sort(sessions);
	int idleCount = 0;
	PKCS11Exception pkcs11Exc = null;
	// Closes sorted sessions from the front until one is live, at most size - 1, so one
	// always stays. A failed close does not stop the loop. The failed session is still dropped
	// from the pool, and the last failure is rethrown afterwards.
	while(idleCount < size - 1)
	{
            firstSession = (P11Session) sessions.get(idleCount);
	    if(firstSession.isLive(time)) break;
	    idleCount++;
	    try
	    {
	        manager.closeSession(firstSession);
	    }
	    catch(PKCS11Exception e)
	    {
		pkcs11Exc = e;
	    }
	}
	
        if(TokenSessionFactory.debugLog != null)
        {
            AppletLogger.log("Closing " + idleCount + " idle sessions, active: " + manager.activeSessions);
        }
	List idleSessions = sessions.subList(0, idleCount);
	idleSessions.clear();

        if(pkcs11Exc != null)
	{
	    throw new P11WrappedException(pkcs11Exc);
	}
    }
}
