package com.dallator.eong.javascript;

import com.dallator.eong.Editor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * JavaScriptManager is used to perform calls to JavaScript functions of the hosting HTML host page.
 * It uses an Executor to perform the calls asynchronously on a separated thread.
 */
public class JavaScriptManager {
  /**
   * Created in init() and cleared in release(); while it is null, call() submits nothing and
   * returns null.
   */
  private ExecutorService executor;
  private Editor editor;
  private String objectName = "";
  private JSObject window;

  public JavaScriptManager(JApplet applet, Editor editor, String objectName) {
    this.editor = editor;
    this.objectName = objectName;
    try {
      // Throws outside a browser host, so window stays null and every later call is built with a
      // null window.
      window = JSObject.getWindow(applet);
    } catch (Exception e) {
      // Without a browser window the field stays null.
    }
  }

  public void init() {
    try {
      executor = Executors.newSingleThreadExecutor();
    } catch(Exception e) {
      editor.getLogger().severe(e.getMessage());
    }
  }

  public void release() {
    if(executor != null) {
      try {
        executor.shutdownNow();
      } catch(Exception e) {
        editor.getLogger().severe(e.getMessage());
      }
      executor = null;
    }
    editor = null;
    window = null;
    objectName = null;
  }

  /**
   * Returns null before init() or after release(); callers must check the result before waiting on
   * it.
   */
  public Future<Object> call(String name, Object arg) {
    JavaScriptCallable callable = new JavaScriptCallable(editor, window, objectName, name, arg);

    if(executor != null) {
      return executor.submit(callable);
    } else {
      return null;
    }
  }

  public String getJSObjectName() {
    return objectName;
  }

  public void performJavaScriptCall(String name, Object arg) {
    performSynchronizedJavaScriptCall(name, arg);
  }

  /**
   * Despite the name, this only queues the call on the executor and returns without waiting for
   * it.
   */
  public void performSynchronizedJavaScriptCall(String name, Object arg) {
    call(name, arg);
  }
}
