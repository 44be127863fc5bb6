/*
 * Turns page-up and page-down requests into scroll sessions on a component in a viewport and
 * reports each session to ViewportListener listeners. The actual scrolling is delegated to a
 * ScrollSupport set to 10 animation steps. Its onPoint and onReset callbacks become step and end
 * events, and the start and finish events are raised here in scroll. A session begins on the first
 * scroll call and ends through reset. Any resize of the component or any change of the viewport
 * state also ends the session, unless an event is being dispatched or a scroll is in progress,
 * which is when suppressReset is set.
 */
package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.beans.BeanObject;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageScroller extends BeanObject {


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Constants and enumerations
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  static final ScrollStartNotifier scrollStartNotifier = new ScrollStartNotifier();
  /**
   * Stateless adapters, shared by all instances, that map ListenerList dispatch onto the
   * ViewportListener methods.
   */
  static final ResetNotifier       resetNotifier = new ResetNotifier();
  static final ScrollStepNotifier  scrollStepNotifier = new ScrollStepNotifier();
  static final ScrollEndNotifier   scrollEndNotifier = new ScrollEndNotifier();
  static final ScrollFinishNotifier scrollFinishNotifier = new ScrollFinishNotifier();

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Member data
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private JComponent component;
  private boolean animated = true;

  /**
   * Created on the first registration; while it is null every fire call is skipped.
   */
  ListenerList listeners;
  final ScrollSupport scrollSupport = new ScrollSupport();
  /**
   * True from the first scroll call until reset runs with suppressReset clear.
   */
  private boolean scrolling;
  /**
   * While set, reset does nothing, so viewport changes caused by the scrolling itself or by
   * listener code during dispatch do not end the session.
   */
  boolean suppressReset;

  ComponentResizeListener componentListener;

  /**
   * Tracks the viewport that ScrollSupport reports, so the change listener can be moved when the
   * viewport is replaced.
   */
  JViewport viewport;
  ViewportStateListener viewportListener;


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Creates a <code>PageScroller</code> that is not yet attached to a component. Use
   * {@link #setComponent setComponent} to do so.
   */
  public PageScroller() {
    this( null);
  }

  /**
   * Creates a <code>PageScroller</code> that is attached to the given component. If the given
   * component is <code>null</code>, the <code>PageScroller</code> needs to be attached to a
   * component via {@link #setComponent setComponent} before use.
   *
   * @param component the component handled by this <code>PageScroller</code>.
   *
   * @see #setComponent
   */
  public PageScroller( JComponent component) {
    // Listeners are hooked up before setComponent, so the viewport property change fired by the
    // first attach already reaches ViewportChangeListener.
    scrollSupport.setAnimationSteps( 10);
    scrollSupport.addScrollSupportListener( new PageScrollSupportListener());
    scrollSupport.addPropertyChangeListener( ScrollSupport.viewportProperty, new ViewportChangeListener());
    setComponent( component);
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Methods
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Sets the component that is handled by this <code>PageScroller</code>. The given component
   * must be attached to a <code>JViewport</code> using a <code>JScrollPane</code>.
   * <br>
   * If this <code>PageScroller</code> has already been attached to a component, the current
   * interaction will be terminated and the new component will be set.
   * <br>
   * If the new component is <code>null</code>, the <code>PageScroller</code> will not be
   * attached to any component.
   *
   * @param newComponent the <code>JComponent</code> that will be handled by this
   *        <code>PageScroller</code>.
   *
   * @see #getComponent
   */
  public void setComponent( JComponent newComponent) {
    if( newComponent != component) {

      try {
        // - stop current scroll session and make sure listeners are notified
        reset();
      } catch( Throwable t) {
        t.printStackTrace();
      }

      if( component != null) {
        component.removeComponentListener( componentListener);
      }

      JComponent oldComponent = component;
      component = newComponent;
      if( component != null) {
        // The one resize listener instance is reused across components and dropped when the
        // component is detached.
        if( componentListener == null) {
          componentListener = new ComponentResizeListener();
        }
        component.addComponentListener( componentListener);
        scrollSupport.setComponent( component);
      } else {
        componentListener = null;
        scrollSupport.setComponent( null);
      }
      firePropertyChange( "component", oldComponent, component);
    }
  }

  /**
   * Returns the component that is handled by this <code>PageScroller</code>.
   *
   * @see #setComponent
   */
  public JComponent getComponent() {
    return component;
  }

  /**
   * Sets the animation property of this <code>PageScroller</code>. If set, scrolling will be
   * done in an animated sequence. Otherwise, it will be done one "block at a time".
   *
   * @param animated <code>true</code> if scrolling is to be animated. Otherwise,
   *        <code>false</code>.
   *
   * @see #isAnimated
   */
  public void setAnimated( boolean animated) {
    this.animated = animated;
  }

  /**
   * Returns the animation property of this <code>PageScroller</code>.
   *
   * @return <code>true</code> if scrolling is animated. Otherwise, <code>false</code>.
   *
   * @see #setAnimated
   */
  public boolean isAnimated() {
    return animated;
  }

  /**
   * Scrolls the component by one "page". If animation is on, each call of this method will add
   * power to the animation engine. Otherwise, it will scroll by exactly one page.
   *
   * @param up if <code>true</code> scrolling is performed upward. Otherwise, downward scrolling
   *        is performed.
   *
   * @see #setAnimated
   * @see #reset
   */
  public final void scroll( boolean up) {
    if( component != null) {
      // Whether a further page is available is decided by KeyStrokeFactory; at the edge the else
      // branch ends the session.
      if(    ( up && KeyStrokeFactory.canScrollUp( component))
          || ( !up && KeyStrokeFactory.canScrollDown( component))
      ) {
        if( !scrolling) {
          try {
            scrolling = true;
            suppressReset = true;
            if( listeners != null && listeners.hasListeners()) {
              // The start event goes out once per session, on the first call only; later calls in
              // the same session just add another block.
              listeners.fireEvent( new PageScrollEvent( up), scrollStartNotifier);
            }
          } finally {
            suppressReset = false;
          }
        }
        if( up) {
          // A block is always a single page; scrollBlockUp first finishes any running animation,
          // which fires onReset and clears suppressReset before the new animation sets it again.
          scrollSupport.scrollBlockUp( 1, animated);
        } else {
          scrollSupport.scrollBlockDown( 1, animated);
        }
      } else {
        // At the edge a start event is still sent when no session is running, so listeners always
        // see a start before the finish event.
        if( !scrolling) {
          try {
            scrolling = true;
            suppressReset = true;
            if( listeners != null && listeners.hasListeners()) {
              listeners.fireEvent( new PageScrollEvent( up), scrollStartNotifier);
            }
          } finally {
            suppressReset = false;
          }
        } else {
          // In a running session, finishing the animation applies the remaining distance and fires
          // onReset, which ends the step phase.
          scrollSupport.finishAnimation();
        }
        try {
          suppressReset = true;
          if( listeners != null && listeners.hasListeners()) {
            // The finish event is dispatched with suppressReset set, so listener code that moves
            // the viewport cannot end the session before it completes.
            listeners.fireEvent( new PageScrollEvent( up), scrollFinishNotifier);
          }
        } finally {
          suppressReset = false;
        }
        // The session is then ended here, which sends the clearAll notification.
        reset();
      }
    }
  }

  /**
   * Terminates the current scroll session, notifying listeners accordingly. Calling this method
   * will finish the current scroll session. A typical user should therefore call this method
   * when a keyboard sequence has been finished in order to get a proper notification on the
   * overall scroll-caused state change.
   * <br>
   * If no scroll session is currently active, this method does nothing.
   */
  public final void reset() {
    // Does nothing when detached, when no session is running, or while suppressReset is set.
    if( component != null && scrolling && !suppressReset) {
      scrolling = false;
      if( listeners != null && listeners.hasListeners()) {
        listeners.fireNotification( resetNotifier);
      }
    }
  }

  public void addPageScrollerListener( ViewportListener listener) {
    if( listener != null) {
      if( scrolling) {
        // The listener set must stay fixed for a whole session, so that every listener that saw
        // the start also sees the later events.
        throw new RuntimeException( "Listeners can only be registered outside a scroll session.");
      }
      if( listeners == null) {
        listeners = new ListenerList();
      }
      listeners.addListener( listener);
    }
  }

  public void removePageScrollerListener( ViewportListener listener) {
    if( listeners != null && listener != null) {
      if( scrolling) {
        throw new RuntimeException( "Listeners can only be unregistered outside a scroll session.");
      }
      listeners.removeListener( listener);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Implementation
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////


  final class PageScrollSupportListener implements PointHandler {

    public void onPoint( IntPoint point) {
      // Set before dispatch and kept set until onReset, so viewport changes from the animation
      // that follows do not end the session.
      suppressReset = true;
      if( listeners != null && listeners.hasListeners()) {
        // The direction comes from the sign of the vertical delta: a point with y of -400 produces
        // an upward event, and one with y of 400 a downward one.
        listeners.fireEvent( new PageScrollEvent( point.getY() < 0), scrollStepNotifier);
      }
    }

    public void onReset() {
      try {
        if( listeners != null && listeners.hasListeners()) {
          listeners.fireNotification( scrollEndNotifier);
        }
      } finally {
        // Cleared in finally, so a throwing listener cannot leave resets blocked for good.
        suppressReset = false;
      }
    }
  }

  final class ComponentResizeListener extends ComponentAdapter {

    public void componentResized( ComponentEvent ce) {
      try {
        // A resize ends the session; exceptions from listeners are only printed so the resize
        // itself carries on.
        reset();
      } catch( Throwable t) {
        t.printStackTrace();
      }
    }
  }

  final class ViewportChangeListener implements PropertyChangeListener {

    public void propertyChange( PropertyChangeEvent pce) {
      // The change listener moves from the old viewport to the new one, so only the current
      // viewport can end sessions.
      if( viewport != null) {
        viewport.removeChangeListener( viewportListener);
      }

      viewport = scrollSupport.getViewport();
      if( viewport != null) {
        if( viewportListener == null) {
          viewportListener = new ViewportStateListener();
        }
        viewport.addChangeListener( viewportListener);
      } else {
        viewportListener = null;
      }
    }
  }


  final class ViewportStateListener implements ChangeListener {

    public void stateChanged( ChangeEvent event) {
      try {
        reset();
      } catch( Throwable t) {
        t.printStackTrace();
      }
    }
  }

  static final class ScrollStartNotifier implements ListenerList.EventDispatcher {

    public void dispatch( Object listener, Object argument) {
      ( ( ViewportListener)listener).selectEntry( ( PageScrollEvent)argument);
    }
  }

  static final class ResetNotifier implements ListenerList.Notifier {

    public void notifyListener( Object listener) {
      ( ( ViewportListener)listener).clearAll();
    }
  }

  static final class ScrollStepNotifier implements ListenerList.EventDispatcher {

    public void dispatch( Object listener, Object argument) {
      ( ( ViewportListener)listener).updateEntry( ( PageScrollEvent)argument);
    }
  }

  static final class ScrollEndNotifier implements ListenerList.Notifier {

    public void notifyListener( Object listener) {
      ( ( ViewportListener)listener).reset();
    }
  }

  static final class ScrollFinishNotifier implements ListenerList.EventDispatcher {

    public void dispatch( Object listener, Object argument) {
      ( ( ViewportListener)listener).addEntry( ( PageScrollEvent)argument);
    }
  }

}
