package com.sun.messaging.smime.applet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;

import applethost.AppletHost;

/**
 * Starts the applet as the browser does, through the host stand-in, and stops it after each test.
 */
public abstract class AppletTestBase {

    protected AppletHost host;
    protected SMIMEAppletAPI applet;
    protected final ByteArrayOutputStream page = new ByteArrayOutputStream();

    /**
     * The applet tag's parameters: color and logging, then the given name/value pairs.
     */
    protected static Properties params(String... nameValues) {
        Properties p = new Properties();
        p.setProperty("color", "#FFFFFF");
        p.setProperty("logging", "false");
        for (int i = 0; i < nameValues.length; i += 2) {
            p.setProperty(nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    protected SMIMEAppletAPI start(Properties params) throws Exception {
        host = new AppletHost(params);
        applet = capturePage(() -> host.start());
        return applet;
    }

    /**
     * Runs the action and keeps what the applet called in the page (printed by the JSObject stand-in).
     */
    protected <T> T capturePage(java.util.concurrent.Callable<T> action) throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(page, true));
        try {
            T result = action.call();
            SwingUtilities.invokeAndWait(() -> { });
            return result;
        } finally {
            System.setOut(out);
        }
    }

    protected String run(String line) throws Exception {
        return String.valueOf(host.run(applet, line));
    }

    @After
    public void stopApplet() throws Exception {
        if (applet != null) {
            capturePage(() -> { host.stop(applet); return null; });
            applet = null;
        }
    }
}
