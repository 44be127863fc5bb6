package com.dallator.eong.javascript;

import com.dallator.eong.Editor;
import com.dallator.eong.util.LatestTaskExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * Calls a named JavaScript function with data that is prepared on the event thread.
 * Arguments queued before the pending preparer runs are collected by that same preparer.
 *
 * @param <A> type of the queued arguments
 */
public abstract class ScriptTask<A> {
  private LatestTaskExecutor executor = null;
  /**
   * Non-null from the first enqueue() until the preparer runs on the event thread, so every
   * argument in between goes to one preparer.
   */
  private Preparer<A, ?> pending = null;
  private JavaScriptManager scriptManager;
  private Editor editor = null;
  private String functionName;
  private boolean waitForResult = true;

  public ScriptTask(String functionName, boolean waitForResult) {
    this.functionName = functionName;
    this.waitForResult = waitForResult;
  }

  public ScriptTask(String functionName) {
    this(functionName, true);
  }

  public void attach(Editor editor) {
    // Stops any earlier executor first, so attaching twice leaves no stray worker running.
    detach();
    executor = new LatestTaskExecutor();
    scriptManager = editor.getJavaScriptManager();
    this.editor = editor;
  }

  public void detach() {
    pending = null;
    scriptManager = null;
    editor = null;
    if (executor != null) {
      // Stops at once rather than draining, so invokers still queued are dropped.
      executor.stopNow();
      executor = null;
    }
  }

  /**
   * Passes the argument to the pending preparer; the first call after a run
   * creates a new preparer and schedules it on the event thread.
   */
  public void enqueue(A arg) {
    // Read before creating the preparer, so only the call that created it schedules it; later
    // calls just add their argument.
    final boolean spawn = pending == null;
    if (spawn) pending = createPreparer();
    pending.accept(arg);
    // Scheduled after accept(), so the preparer already holds this first argument when it runs.
    if (spawn) SwingUtilities.invokeLater(pending);
  }

  protected abstract Preparer<A, ?> createPreparer();

  protected Preparer<A, ?> getPending() {
    return pending;
  }

  /**
   * @return True if a preparer is waiting to run on the event thread.
   */
  public boolean isRunning() {
    return pending != null;
  }

  public Editor getEditor() {
    return editor;
  }

  public String getFunctionName() {
    return functionName;
  }

  public boolean isWaitForResult() {
    return waitForResult;
  }

  public abstract class Preparer<I, O> implements Runnable {
    /**
     * Invoked synchronously in the calling thread for collecting data.
     */
    public abstract void accept(I value);

    protected abstract O compute();

    protected Invoker<O> createInvoker() {
      final O immediate = compute();
      return immediate != null ? new Invoker<>(immediate) : null;
    }

    /**
     * Invoked on the event thread after the queued input has been collected.
     */
    @Override
    public void run() {
      // Null this immediately so subsequent enqueue() spawns a new instance, also when detached or
      // inactive, where this preparer's input is dropped.
      pending = null;
      if (editor != null && editor.isActive()) {
        final Invoker<O> invoker = createInvoker();
        // A null result from compute() means there is nothing to send, so no script call is made.
        if (invoker != null) executor.execute(invoker);
      }
    }
  }

  public class Invoker<D> implements Runnable {
    private D argument;

    public Invoker(D argument) {
      this.argument = argument;
    }

    @Override
    public void run() {
      // Runs on the executor's thread; scriptManager is read now, so it must still be attached
      // when the invoker runs.
      final Future<Object> future = scriptManager.call(functionName, argument);
      try {
        awaitResult(future);
      } catch (InterruptedException exception) {
        if (editor != null && editor.getLogger() != null) {
          editor.getLogger().finest(exception.getMessage());
        }
      } catch (ExecutionException exception) {
        editor.getLogger().finer(exception.getMessage());
      }
    }

    protected void awaitResult(Future<Object> future) throws InterruptedException, ExecutionException {
      // Blocking here keeps the next queued invoker from starting until this script call has
      // finished.
      if (waitForResult) future.get();
    }
  }
}
