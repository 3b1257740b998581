/*
 * Stand-in for the browser and its Java plug-in: no browser with a Java plug-in runs here.
 * It gives the applet its parameters (the applet tag's params, read from a properties file)
 * through an AppletStub and AppletContext, shows it in a frame, calls init() and start(), then
 * runs page-script lines, each calling one public method of the applet by name, and at the end
 * stop() and destroy().  The applet's calls into the page are printed by the JSObject stand-in.
 *
 * A script line:   [name =] method arg arg ...
 * An argument is a "quoted string", an int, a float, true or false, or $name for a result kept
 * earlier, else the environment variable name (values the web mail server writes into its page).
 * Lines starting with # are comments.
 *
 * Usage: AppletHost PARAMS.properties [SCRIPT]   (the script is read from standard input if absent)
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.messaging.smime.applet.SMIMEAppletAPI;

public class AppletHost implements AppletStub, AppletContext {

    private final Properties params;
    private final Map<String, Object> names = new HashMap<>();
    private Frame frame;

    public AppletHost(Properties params) {
        this.params = params;
    }

    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            params.load(in);
        }
        AppletHost host = new AppletHost(params);
        SMIMEAppletAPI applet = host.start();
        try (Reader script = args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in)) {
            BufferedReader lines = new BufferedReader(script);
            for (String line; (line = lines.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    try {
                        System.out.println("= " + host.run(applet, line));
                    } catch (Exception e) {
                        Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                        System.out.println("! " + t);
                    }
                    if (applet.getLastErrorNumber() != 0) {
                        System.out.println("  error " + applet.getLastErrorNumber() + ": " + applet.getLastErrorMsgText());
                    }
                }
            }
        }
        host.stop(applet);
        System.exit(0);
    }

    /**
     * Makes the applet as the plug-in does: stub, frame, init() and start().
     */
    public SMIMEAppletAPI start() {
        SMIMEAppletAPI applet = new SMIMEAppletAPI();
        applet.setStub(this);
        frame = new Frame("SMIMEAppletAPI");
        frame.add(applet);
        frame.setSize(200, 100);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    public void stop(Applet applet) {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    /**
     * Runs one script line on the applet and returns the method's result.
     */
    public Object run(Object applet, String line) throws Exception {
        String keep = null;
        int eq = line.indexOf('=');
        int quote = line.indexOf('"');
        if (eq > 0 && (quote < 0 || eq < quote) && line.substring(0, eq).trim().matches("\\w+")) {
            keep = line.substring(0, eq).trim();
            line = line.substring(eq + 1);
        }
        List<String> words = split(line.trim());
        String name = words.remove(0);
        for (Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == words.size()) {
                Object[] args = convert(m.getParameterTypes(), words);
                if (args != null) {
                    Object result = m.invoke(applet, args);
                    if (keep != null) {
                        names.put(keep, result);
                    }
                    return result;
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    private Object[] convert(Class<?>[] types, List<String> words) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String w = words.get(i);
            Object v = w.startsWith("$") ? names.getOrDefault(w.substring(1), System.getenv(w.substring(1)))
                    : w.startsWith("\"") ? w.substring(1, w.length() - 1) : w;
            try {
                if (types[i] == String.class) {
                    args[i] = v == null ? null : v.toString();
                } else if (types[i] == int.class) {
                    args[i] = Integer.valueOf(v.toString());
                } else if (types[i] == long.class) {
                    args[i] = Long.valueOf(v.toString());
                } else if (types[i] == float.class) {
                    args[i] = Float.valueOf(v.toString());
                } else if (types[i] == boolean.class && v.toString().matches("true|false")) {
                    args[i] = Boolean.valueOf(v.toString());
                } else {
                    return null;
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return args;
    }

    /**
     * Splits at blanks outside double quotes; a quoted word keeps its quotes.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                (word == null ? word = new StringBuilder() : word).append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new java.io.File(".").toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return java.awt.Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
        System.out.println("page: showDocument(" + url + ")");
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("page: status " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
