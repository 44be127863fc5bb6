/*
 * Stand-in for the page side of the browser's Java-to-JavaScript bridge (netscape.javascript.JSObject
 * of the old Java plug-in; the JDK's jdk.jsobject module no longer has getWindow(Applet)). There
 * is no page and no script engine of a page here: the window of an applet is an object that
 * writes every member lookup and every call made on it to the launcher's log (logger
 * "launcher.page") and returns no value, as a page whose functions return nothing would.
 *
 * Built with the JDK's jdk.jsobject module left out of the module graph
 * (--limit-modules java.se,jdk.xml.dom for javac and java), so that this class is the one found.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.logging.Logger;

public abstract class JSObject {

  /**
   * The log that the page's calls go to; the launcher prints it.
   */
  static final Logger PAGE_LOG = Logger.getLogger("launcher.page");

  protected JSObject() {
  }

  /**
   * Calls the method of the given name of this object.
   */
  public abstract Object call(String methodName, Object[] args);

  /**
   * Returns the named member of this object.
   */
  public abstract Object getMember(String name);

  /**
   * Returns the window object of the page that holds the given applet.
   */
  public static JSObject getWindow(Applet applet) {
    return new PageObject("window");
  }

  /**
   * An object of the page, named by its path from the window.
   */
  private static final class PageObject extends JSObject {

    private final String path;

    PageObject(String path) {
      this.path = path;
    }

    @Override
    public Object call(String methodName, Object[] args) {
      PAGE_LOG.info(path + "." + methodName + "(" + (args == null ? "" : Arrays.deepToString(args).replaceAll("^\\[|\\]$", "")) + ")");
      return null;
    }

    @Override
    public Object getMember(String name) {
      PAGE_LOG.fine(path + "." + name);
      return new PageObject(path + "." + name);
    }

    @Override
    public String toString() {
      return path;
    }
  }
}
