/*
 * Stand-in for the browser's Java plug-in class netscape.javascript.JSObject
 * (JDK 17 has no JSObject.getWindow(Applet)).  No browser runs here: the
 * page's window is this object, and a call into the page's script prints
 * the function called and its arguments on standard output.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    /**
     * The window of the page that holds the applet.
     */
    public static JSObject getWindow(Applet applet) throws JSException {
        return new JSObject();
    }

    /**
     * Calls a function of the page's script.
     */
    public Object call(String methodName, Object[] args) throws JSException {
        String list = Arrays.toString(args == null ? new Object[0] : args);
        System.out.println("page: " + methodName + "(" + list.substring(1, list.length() - 1) + ")");
        return null;
    }
}
