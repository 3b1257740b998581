/*
 * An exception that holds an optional inner exception in its own field rather than as the standard
 * cause; getWrapped returns null when none was given.
 */
package unnamed;

public class WrappedException extends Exception {
    Exception wrapped;

    public Exception getWrapped() {
        return this.wrapped;
    }

    public WrappedException(String msg) {
        super(msg);
    }

    public WrappedException(String msg, Exception ex) {
        super(msg);
        this.wrapped = ex;
    }
}
