/*
 * Checked exception that carries a Reason with an optional message; the reason is set once at
 * construction and never changes.
 */
package com.sun.messaging.smime.applet.util;

public class AppletException extends Exception {

    /** What kind of failure the exception reports. */
    public enum Reason { }

    private final Reason reason;
    
    public AppletException( Reason reason, String msg ) {
        super( msg );
        this.reason = reason;
    }
    
    /**
     * The message stays null here, because Exception's no-argument constructor runs implicitly.
     */
    public AppletException( Reason reason ) { this.reason = reason; }

}
