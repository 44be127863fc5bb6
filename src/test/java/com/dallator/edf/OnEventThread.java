package com.dallator.edf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method on the Swing event thread, where the editor does all its work: the
 * component's timers lay the view out again on that thread, so a test that moves the caret and
 * edits from another thread races with them.
 */
public final class OnEventThread implements InvocationInterceptor {

  @Override
  public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
      ExtensionContext extensionContext) throws Throwable {
    final Throwable[] failure = new Throwable[1];
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          invocation.proceed();
        } catch (Throwable t) {
          failure[0] = t;
        }
      });
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    if (failure[0] != null) {
      throw failure[0];
    }
  }
}
