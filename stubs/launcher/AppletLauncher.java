/*
 * The launcher: it does the web browser's part for the editor applet com.dallator.eong.Main. No
 * browser here runs applets, so this class creates the applet, gives it the PARAM values from the
 * command line (NAME=value, names in any case) through an AppletStub, an AppletContext for the
 * calls the program makes (status texts and documents to show go to the log), a code base and
 * document base (the folder given as CODEBASE=..., or the working folder), puts it in a window of
 * WIDTH x HEIGHT and calls init() and start(); closing the window calls stop() and destroy() and
 * ends the program. The page's script calls that the applet makes go to the same log (logger
 * "launcher", the page's calls under "launcher.page").
 */
package launcher;

import com.dallator.eong.Main;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class AppletLauncher implements AppletStub, AppletContext {

  static final Logger LOG = Logger.getLogger("launcher");

  private final Map<String, String> parameters = new LinkedHashMap<String, String>();
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
  private final URL base;
  private Main applet;

  AppletLauncher(Map<String, String> params) throws MalformedURLException {
    for (Map.Entry<String, String> e : params.entrySet()) {
      parameters.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
    }
    String folder = parameters.containsKey("CODEBASE") ? parameters.get("CODEBASE") : System.getProperty("user.dir");
    base = new File(folder).getAbsoluteFile().toURI().toURL();
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> params = new LinkedHashMap<String, String>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq <= 0) {
        System.err.println("usage: AppletLauncher NAME=value ...   (CONFIG, TEMPLATE, TEMPLATEURL, AUTHOR, LOCALE, LOGLEVEL, WIDTH, HEIGHT, JSOBJECT, CODEBASE, ...)");
        System.exit(2);
      }
      params.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    launch(params, true);
  }

  /**
   * Starts the applet in a window and returns it. With exitOnClose, closing the window ends the
   * program once the applet is destroyed.
   */
  public static Main launch(Map<String, String> params, final boolean exitOnClose) throws Exception {
    final AppletLauncher launcher = new AppletLauncher(params);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        launcher.open(exitOnClose);
      }
    });
    // As in a browser, the applet's life cycle methods run on a thread of their own, not on the
    // event dispatch thread.
    launcher.applet.init();
    launcher.applet.start();
    return launcher.applet;
  }

  private void open(final boolean exitOnClose) {
    applet = new Main();
    applet.setStub(this);
    final JFrame frame = new JFrame("Editor");
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.getContentPane().add(applet);
    frame.setSize(intParameter("WIDTH", 1000), intParameter("HEIGHT", 700));
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        new Thread(new Runnable() {
          public void run() {
            close(frame, exitOnClose);
          }
        }, "applet-close").start();
      }
    });
    frame.setVisible(true);
  }

  /**
   * Stops and destroys the applet, closes its window and, with exitOnClose, ends the program.
   */
  private void close(final JFrame frame, boolean exitOnClose) {
    applet.stop();
    applet.destroy();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
    if (exitOnClose) {
      System.exit(0);
    }
  }

  private int intParameter(String name, int fallback) {
    try {
      return Integer.parseInt(parameters.get(name));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  // AppletStub

  public boolean isActive() {
    return applet != null && applet.isShowing();
  }

  public URL getDocumentBase() {
    return base;
  }

  public URL getCodeBase() {
    return base;
  }

  public String getParameter(String name) {
    return parameters.get(name.toUpperCase(Locale.ROOT));
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
    applet.setSize(width, height);
  }

  // AppletContext

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return name != null && name.equals(getParameter("NAME")) ? applet : null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.<Applet>singletonList(applet));
  }

  public void showDocument(URL url) {
    LOG.info("show document " + url);
  }

  public void showDocument(URL url, String target) {
    LOG.info("show document " + url + " in " + target);
  }

  public void showStatus(String status) {
    LOG.info("status: " + status);
  }

  public void setStream(String key, InputStream stream) {
    if (stream == null) {
      streams.remove(key);
    } else {
      streams.put(key, stream);
    }
  }

  public InputStream getStream(String key) {
    return streams.get(key);
  }

  public Iterator<String> getStreamKeys() {
    return streams.keySet().iterator();
  }
}
