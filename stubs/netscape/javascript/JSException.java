/*
 * Stand-in for the browser's Java plug-in class netscape.javascript.JSException:
 * an error raised by the page's script.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
