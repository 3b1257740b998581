package com.sun.messaging.smime.security.pkcs11;

/**
 * An open PKCS#11 session of a token.
 */
final class P11Session implements Comparable<P11Session> {

    /**
     * A session not used for this long may be closed when the pool is trimmed.
     */
    private static final long MAX_IDLE = 3 * 60 * 1000;

    final P11Token token;
    private final long handle;
    private final boolean persistent;
    private long lastAccess;

    P11Session(P11Token token, long handle, boolean persistent) {
        this.token = token;
        this.handle = handle;
        this.persistent = persistent;
        access();
    }

    long getHandle() {
        return handle;
    }

    boolean isPersistent() {
        return persistent;
    }

    void access() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * True while the session was used less than MAX_IDLE before now: SessionPool keeps these
     * sessions and closes the others.
     */
    boolean isLive(long now) {
        return now - lastAccess < MAX_IDLE;
    }

    /**
     * Oldest access first.
     */
    public int compareTo(P11Session other) {
        return Long.compare(lastAccess, other.lastAccess);
    }
}
