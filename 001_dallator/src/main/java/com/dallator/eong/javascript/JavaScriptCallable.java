package com.dallator.eong.javascript;

import com.dallator.eong.Editor;

import java.util.Arrays;
import java.util.concurrent.Callable;

import netscape.javascript.JSObject;

/**
 * One call of a JavaScript function of the host page, run by the executor of the
 * {@link JavaScriptManager}. The function name may be qualified by the path of the object it
 * belongs to ("editorApi.toolbar.update"); the path is resolved member by member from the page's
 * window and the function is called on the last object. A leading dot (an empty object name) is
 * skipped. The argument is passed as the argument list when it is an array, as the only argument
 * otherwise, and no argument is passed for null.
 */
public class JavaScriptCallable implements Callable<Object> {

  private final Editor editor;
  private final JSObject window;
  private final String objectName;
  private final String name;
  private final Object arg;

  public JavaScriptCallable(Editor editor, JSObject window, String objectName, String name, Object arg) {
    this.editor = editor;
    this.window = window;
    this.objectName = objectName;
    this.name = name;
    this.arg = arg;
  }

  /**
   * Performs the call and returns the function's result. Without a page window (no browser host)
   * nothing is called and null is returned.
   */
  @Override
  public Object call() throws Exception {
    Object[] args = arg == null ? new Object[0] : arg instanceof Object[] ? (Object[]) arg : new Object[] { arg };
    if (window == null) {
      if (editor != null && editor.getLogger() != null) {
        editor.getLogger().finest("No page to call " + name + Arrays.toString(args) + " on (object \"" + objectName + "\").");
      }
      return null;
    }
    JSObject target = window;
    String function = name;
    int dot = name.lastIndexOf('.');
    if (dot >= 0) {
      function = name.substring(dot + 1);
      String[] path = name.substring(0, dot).split("\\.");
      for (int i = 0; i < path.length; i++) {
        if (path[i].length() > 0) {
          target = (JSObject) target.getMember(path[i]);
        }
      }
    }
    return target.call(function, args);
  }
}
