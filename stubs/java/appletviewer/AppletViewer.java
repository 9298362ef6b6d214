package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;

/**
 * Stand-in for the JDK's appletviewer, which current JDKs no longer ship: runs one
 * applet in a frame.
 * Usage: AppletViewer appletClass codebaseURL [name=value ...]
 * The codebase URL may be relative to the current directory; it should end in "/".
 * The applet is put in the frame before init(), which runs off the event thread, then
 * start(); closing the window calls stop() and destroy() and ends the program.
 */
public class AppletViewer implements AppletStub {

    URL codeBase;
    HashMap<String, String> params = new HashMap<String, String>();
    boolean bActive = false;

    public static void main(String[] args) throws Exception {
        final AppletViewer viewer = new AppletViewer();
        viewer.codeBase = new URL(new File("").getAbsoluteFile().toURI().toURL(), args[1]);
        for (int i = 2; i < args.length; i++) {
            viewer.params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(viewer);
        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                viewer.bActive = false;
                applet.stop();
                applet.destroy();
            }
        });
        frame.add(applet);
        frame.setSize(900, 700);
        frame.setVisible(true);
        applet.init();
        applet.start();
        viewer.bActive = true;
        frame.validate();
    }

    public boolean isActive() {
        return bActive;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
