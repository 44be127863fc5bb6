/*
 * Scrolls a component inside a JViewport by relative distances, either at once or as a
 * timer-driven animation. An animation splits each distance into animationSteps parts, largest
 * first, and a Swing Timer applies one part per tick. Starting any new scroll first finishes the
 * running animation. Finishing applies the unapplied distance modulo the axis granularity and
 * keeps the rest as a remainder, which the next animation in the same direction adds on. Each
 * scroll sends PointHandler listeners one onPoint with the requested delta and one onReset when it
 * ends. The viewport and scroll pane are looked up again whenever the component's parent changes,
 * and are published as bound properties.
 */
package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScrollSupport extends BeanObject {

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Constants and enumerations
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static final String viewportProperty = "viewport";

  public static final String scrollPaneProperty = "scrollPane";

  static final ScrollStepNotifier scrollStepNotifier = new ScrollStepNotifier();
  static final ScrollEndNotifier  scrollEndNotifier  = new ScrollEndNotifier();

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Member data
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  JComponent  component;

  /**
   * The default of Integer.MAX_VALUE makes the modulo in finishAnimation return the whole
   * unapplied distance, so nothing is carried over.
   */
  int animationSteps        = 25;
  int animationGranularityX = Integer.MAX_VALUE;
  int animationGranularityY = Integer.MAX_VALUE;

  private JViewport viewport;
  private JScrollPane scrollPane;

  ListenerList listeners;

  private ComponentHierarchyListener hierarchyListener;

  /**
   * Listeners to the state of the current viewport; the forwarder moves with the viewport.
   */
  private ListenerList viewportChangeListeners;
  private ViewportStateForwarder viewportForwarder;

  /**
   * Nominally ticks every millisecond; each tick applies one precomputed step on the Swing event
   * thread.
   */
  Timer timer = new Timer( 1, new AnimationTimerListener());

  /**
   * Animation state: stepsX and stepsY hold per-tick distances, stepIndex is the next step to
   * apply, and the remainders are distance held back by finishAnimation for the next animation.
   */
  boolean animating;
  int[] stepsX;
  int remainderX;
  int[] stepsY;
  int remainderY;
  int stepIndex;


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Creates a <code>ScrollSupport</code> that is not yet attached to a component. Use
   * {@link #setComponent setComponent} to do so.
   */
  public ScrollSupport() {
  }

  /**
   * Creates a <code>ScrollSupport</code> that is attached to the given component. If the given
   * component is <code>null</code>, the <code>ScrollSupport</code> needs to be attached to a
   * component via {@link #setComponent setComponent} before use.
   *
   * @param component the component handled by this <code>ScrollSupport</code>.
   *
   * @see #setComponent
   */
  public ScrollSupport( JComponent component) {
    setComponent( component);
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Methods
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Sets the component that is handled by this <code>ScrollSupport</code>. The given component
   * must be attached to a <code>JViewport</code> using a <code>JScrollPane</code>.
   * <br>
   * If this <code>ScrollSupport</code> has already been attached to a component, the current
   * interaction will be terminated and the new component will be set.
   * <br>
   * If the new component is <code>null</code>, the <code>ScrollSupport</code> will not be
   * attached to any component.
   *
   * @param component the <code>JComponent</code> that will be handled by this
   *        <code>ScrollSupport</code>.
   *
   * @see #getComponent
   */
  public void setComponent( JComponent component) {
    if( component != this.component) {
      // A running animation is finished first, so its unapplied distance lands on the old
      // component before the switch.
      finishAnimation();
      if( this.component != null) {
        this.component.removeHierarchyListener( hierarchyListener);
      }
      this.component = component;
      if( this.component != null) {
        if( hierarchyListener == null) {
          hierarchyListener = new ComponentHierarchyListener();
        }
        this.component.addHierarchyListener( hierarchyListener);
      } else {
        hierarchyListener = null;
      }

      // The viewport and scroll pane are resolved from the new component, and a viewport change
      // notifies property listeners such as PageScroller.
      setViewport( KeyStrokeFactory.getViewport( component));
      setScrollPane( KeyStrokeFactory.getScrollPane( component));
    }
  }

  /**
   * Returns the component that is handled by this <code>ScrollSupport</code>.
   *
   * @see #setComponent
   */
  public JComponent getComponent() {
    return component;
  }

  public void setAnimationSteps( int steps) {
    animationSteps = steps;
  }

  public int getAnimationSteps() {
    return animationSteps;
  }

  public void setAnimationGranularityX( int granularity) {
    // Clamped to at least 1, which keeps the modulo in finishAnimation from dividing by zero.
    animationGranularityX = Math.max( granularity, 1);
  }

  public int getAnimationGranularityX() {
    return animationGranularityX;
  }

  public void setAnimationGranularityY( int granularity) {
    animationGranularityY = Math.max( granularity, 1);
  }

  public int getAnimationGranularityY() {
    return animationGranularityY;
  }

  public void addScrollSupportListener( PointHandler listener) {
    if( listener != null) {
      if( listeners == null) {
        listeners = new ListenerList();
      }
      listeners.addListener( listener);
    }
  }

  public void removeScrollSupportListener( PointHandler listener) {
    if( listeners != null && listener != null) {
      listeners.removeListener( listener);
    }
  }

  void setViewport( JViewport newViewport) {
    // The event fires only when the viewport instance changes, not on every lookup.
    if( newViewport != viewport) {

      JViewport oldViewport = viewport;
      viewport = newViewport;
      if( viewportForwarder != null) {
        viewportForwarder.moveTo( viewport);
      }
      firePropertyChange( viewportProperty, oldViewport, viewport);
    }
  }

  /**
   * Adds a listener notified when the state (view position, extent) of the viewport of the
   * component changes, and when the component moves to another viewport.
   */
  public void addViewportChangeListener( ChangeListener listener) {
    if( listener != null) {
      if( viewportChangeListeners == null) {
        viewportChangeListeners = new ListenerList();
        viewportForwarder = new ViewportStateForwarder();
        viewportForwarder.moveTo( viewport);
      }
      viewportChangeListeners.addListener( listener);
    }
  }

  public void removeViewportChangeListener( ChangeListener listener) {
    if( viewportChangeListeners != null && listener != null) {
      viewportChangeListeners.removeListener( listener);
    }
  }

  public JViewport getViewport() {
    return viewport;
  }

  public boolean hasViewport() {
    return viewport != null;
  }

  void setScrollPane( JScrollPane newScrollPane) {
    if( newScrollPane != scrollPane) {

      JScrollPane oldScrollPane = scrollPane;
      scrollPane = newScrollPane;
      firePropertyChange( scrollPaneProperty, oldScrollPane, newScrollPane);
    }
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public boolean hasScrollPane() {
    return scrollPane != null;
  }

  public void scrollToViewport( Point2D.Double documentPoint, Point2D.Double viewportPoint, boolean animated) {
    if( viewportPoint != null && viewport != null) {
      // The viewport point is a fraction of the viewport size; with a viewport 400 high, a y of
      // 0.25 becomes pixel 100.
      scrollToViewport( documentPoint, ( int)Math.round( viewport.getWidth() * viewportPoint.x),
                        ( int)Math.round( viewport.getHeight() * viewportPoint.y), animated);
    }
  }

  public void scrollToViewport( Point2D.Double document, int viewportX, int viewportY, boolean animated) {
    if( document != null && viewport != null) {
      // The document point is a fraction of the component size; with height 1000 and y of 0.5 this
      // gives 500.
      int documentX = ( int)Math.round( component.getWidth() * ( document.x));
      int documentY = ( int)Math.round( component.getHeight() * ( document.y));
      Point viewportPosition = viewport.getViewPosition();

      // The delta places that document pixel at the given viewport pixel: with documentY 500,
      // viewportY 100 and view position 200, the delta is 200, the view moves to 400, and 500
      // shows at 100.
      scroll( documentX - viewportX - viewportPosition.x, documentY - viewportY - viewportPosition.y, animated);
    }
  }


  public void scrollToViewport( int documentX, int documentY, int viewportX, int viewportY, boolean animated) {
    if( viewport != null) {
      Point viewportPosition = viewport.getViewPosition();

      scroll( documentX - viewportX - viewportPosition.x, documentY - viewportY - viewportPosition.y, animated);
    }
  }

  public void scrollUnitUp( int units, boolean animated) {
    if( units != 0) {
      // Finishing first makes the running animation settle before the increment is taken, and that
      // increment is multiplied by the count.
      finishAnimation();
      scroll( 0, KeyStrokeFactory.getUnitUpIncrement( component)*units, animated);
    }
  }

  public void scrollBlockUp( int blocks, boolean animated) {
    if( blocks != 0) {
      finishAnimation();
      scroll( 0, KeyStrokeFactory.getBlockUpIncrement( component)*blocks, animated);
    }
  }

  public void scrollUnitDown( int units, boolean animated) {
    if( units != 0) {
      finishAnimation();
      scroll( 0, KeyStrokeFactory.getUnitDownIncrement( component)*units, animated);
    }
  }

  public void scrollBlockDown( int blocks, boolean animated) {
    if( blocks != 0) {
      finishAnimation();
      scroll( 0, KeyStrokeFactory.getBlockDownIncrement( component)*blocks, animated);
    }
  }

  public void scrollUnitLeft( int units, boolean animated) {
    if( units != 0) {
      finishAnimation();
      scroll( KeyStrokeFactory.getUnitLeftIncrement( component)*units, 0, animated);
    }
  }

  public void scrollBlockLeft( int blocks, boolean animated) {
    if( blocks != 0) {
      finishAnimation();
      scroll( KeyStrokeFactory.getBlockLeftIncrement( component)*blocks, 0, animated);
    }
  }

  public void scrollUnitRight( int units, boolean animated) {
    if( units != 0) {
      finishAnimation();
      scroll( KeyStrokeFactory.getUnitRightIncrement( component)*units, 0, animated);
    }
  }

  public void scrollBlockRight( int blocks, boolean animated) {
    if( blocks != 0) {
      finishAnimation();
      scroll( KeyStrokeFactory.getBlockRightIncrement( component)*blocks, 0, animated);
    }
  }

  /**
   * Scrolls the attached component vertically according to the given mouse wheel event and
   * consumes the event.
   */
  public void scrollByMouseWheelEvent( MouseWheelEvent event, boolean animated) {
    if( event != null) {
      int wheelDirection = event.getWheelRotation();
      if( wheelDirection != 0) {
        switch( event.getScrollType()) {
          case MouseWheelEvent.WHEEL_UNIT_SCROLL:
            // The count of units comes from getScrollAmount, and only the sign of the rotation is
            // used: a rotation of -2 with an amount of 3 scrolls up by 3 units.
            int elements = event.getScrollAmount();
            if( elements != 0) {
              finishAnimation();
              if( wheelDirection < 0) {
                scrollUnitUp( elements, animated);
              } else {
                scrollUnitDown( elements, animated);
              }
              // The event is consumed only when a scroll was requested; a unit event with an
              // amount of 0 passes through.
              event.consume();
            }
            break;
          case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
            finishAnimation();
            if( wheelDirection < 0) {
              scrollBlockUp( 1, animated);
            } else {
              scrollBlockDown( 1, animated);
            }
            event.consume();
            break;
          default:
            // ignore unknown values
        }
      }
    }
  }

  public void scroll( Point delta, boolean animated) {
    if( delta != null) {
      scroll( delta.x, delta.y, animated);
    }
  }

  /**
   * Scrolls the attached component by the given distance. If animation is on, the distance is
   * split into several animation steps. Otherwise, it is scrolled at once.
   */
  public void scroll( int deltaX, int deltaY, boolean animated) {
    // A zero delta on both axes does nothing: no animation is stopped and no event is sent.
    if( deltaX != 0 || deltaY != 0) {
      finishAnimation();
      if( animated) {
        startAnimation( deltaX, deltaY);
      } else {
        // For an immediate scroll, onPoint fires before the move, and onReset fires in finally, so
        // the two always come as a pair.
        if( listeners != null && listeners.hasListeners()) {
          listeners.fireEvent( new IntPoint( deltaX, deltaY), scrollStepNotifier);
        }
        try {
          KeyStrokeFactory.scrollBy( component, deltaX, deltaY);
        } finally {
          if( listeners != null && listeners.hasListeners()) {
            listeners.fireNotification( scrollEndNotifier);
          }
        }
      }
    }
  }

  final void startAnimation( int deltaX, int deltaY) {
    if( !animating) {
      animating = true;
      try {
        stepIndex = 0;
        // A held-back remainder is kept only when it has the same sign as the new delta on that
        // axis; a reversal or a zero delta drops it.
        if( ObjectUtils.signum( remainderX) != ObjectUtils.signum( deltaX)) {
          remainderX = 0;
        }
        stepsX = computeSteps( deltaX + remainderX);
        // The remainder is spent once it has been folded into the new steps.
        remainderX = 0;

        if( ObjectUtils.signum( remainderY) != ObjectUtils.signum( deltaY)) {
          remainderY = 0;
        }
        stepsY = computeSteps( deltaY + remainderY);
        remainderY = 0;
      } finally {
        // The event carries the requested delta without the remainder, and it is sent and the
        // timer started even if computing the steps throws.
        if( listeners != null && listeners.hasListeners()) {
          listeners.fireEvent( new IntPoint( deltaX, deltaY), scrollStepNotifier);
        }
        timer.start();
      }
    }
  }

  final void finishAnimation() {
    if( animating) {
      animating = false;
      try {
        timer.stop();

        int totalX = remainingDistance( stepsX);
        // With granularity 10 and 37 pixels unapplied, 7 are scrolled now and 30 are kept; for -37
        // the modulo gives -7 and -30 is kept.
        int moveX = totalX % animationGranularityX;
        int totalY = remainingDistance( stepsY);
        int moveY = totalY % animationGranularityY;

        KeyStrokeFactory.scrollBy( component, moveX, moveY);

        remainderX = totalX - moveX;
        remainderY = totalY - moveY;
      } finally {
        if( listeners != null && listeners.hasListeners()) {
          // onReset fires in finally, so a failing scrollBy still ends the animation for
          // listeners.
          listeners.fireNotification( scrollEndNotifier);
        }
      }
    }
  }

  /**
   * Splits the given distance into <code>animationSteps</code> parts, ordered by decreasing
   * magnitude.
   */
  private int[] computeSteps( int totalDistance) {
    // With 10 steps the first part is 1/2.6 of the distance, and each later part takes a growing
    // share of what is left: 100 becomes 38, 26, 17, 10, 6, 2, 1, 0, 0, 0.
    int initialDistance = totalDistance;
    int[] distances = new int[ animationSteps];
    if( animationSteps == 1) {
      distances[ 0] = totalDistance;
    } else {
      for( int step = 0; step < animationSteps; step++) {
        float stepFraction = 1.0f/animationSteps;
        float spread = animationSteps*1.85f;
        float offset = -( spread/2.0f) + spread*( 1.0f/animationSteps);
        int distance = Math.round( totalDistance*( 1.0f/( animationSteps + offset)*( animationSteps/( ( float)animationSteps - step))));
        totalDistance -= distance;
        distances[ step] = distance;
      }
    }
    // The ascending sort already puts the largest magnitude first for negative distances, such as
    // -38 before -26.
    Arrays.sort( distances);

    // For positive distances the array is reversed, so the largest part also comes first and the
    // zero parts come last.
    if( initialDistance > 0) {
      final int distanceLength = distances.length;
      int temp;
      for( int step = 0; step < distanceLength/2; step++) {
        temp = distances[ step];
        distances[ step] = distances[ distanceLength - 1 - step];
        distances[ distanceLength - 1 - step] = temp;
      }
    }

    return distances;
  }

  private int remainingDistance( int[] executedSteps) {
    if( executedSteps != null) {
      int remaining = 0;
      // Sums only the steps not yet applied; with no animation run yet the arrays are null and the
      // result is 0.
      for( int index = stepIndex; index < executedSteps.length; index++) {
        remaining += executedSteps[ index];
      }
      return remaining;
    } else {
      return 0;
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Implementation
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  final class AnimationTimerListener implements ActionListener {

    public void actionPerformed( ActionEvent event) {
      if( animating) {
        if( hasPendingSteps()) {
          try {
            KeyStrokeFactory.scrollBy( component, stepsX[ stepIndex], stepsY[ stepIndex]);
          } finally {
            // The index advances in finally, so a step whose scroll throws is not applied again on
            // the next tick.
            stepIndex++;
            if( !hasPendingSteps()) {
              finishAnimation();
            }
          }
        } else {
          finishAnimation();
        }
      }
    }

    private final boolean hasPendingSteps() {
      // A tick with zero on both axes counts as the end; zero parts come last, so nothing is
      // skipped.
      return stepIndex < stepsX.length && ( stepsX[ stepIndex] != 0 || stepsY[ stepIndex] != 0);
    }
  }

  static final class ScrollStepNotifier implements ListenerList.EventDispatcher {

    public void dispatch( Object listener, Object point) {
      ( ( PointHandler)listener).onPoint( ( IntPoint)point);
    }
  }

  static final class ScrollEndNotifier implements ListenerList.Notifier {

    public void notifyListener( Object listener) {
      ( ( PointHandler)listener).onReset();
    }
  }

  /**
   * Passes the change events of the current viewport on to the viewport change listeners; moving
   * to another viewport is reported as a change as well.
   */
  final class ViewportStateForwarder implements ChangeListener, ListenerList.EventDispatcher {

    private JViewport observed;

    void moveTo( JViewport newViewport) {
      if( observed != null) {
        observed.removeChangeListener( this);
      }
      observed = newViewport;
      if( observed != null) {
        observed.addChangeListener( this);
      }
      stateChanged( new ChangeEvent( ScrollSupport.this));
    }

    public void stateChanged( ChangeEvent event) {
      if( viewportChangeListeners != null && viewportChangeListeners.hasListeners()) {
        viewportChangeListeners.fireEvent( event, this);
      }
    }

    public void dispatch( Object listener, Object event) {
      ( ( ChangeListener)listener).stateChanged( ( ChangeEvent)event);
    }
  }

  final class ComponentHierarchyListener implements HierarchyListener {

    public void hierarchyChanged( HierarchyEvent event) {
      // Only a parent change matters, because adding the component to a scroll pane, or removing
      // it, can change the viewport and scroll pane.
      if( ( event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
        try {
          setViewport( KeyStrokeFactory.getViewport( component));
          setScrollPane( KeyStrokeFactory.getScrollPane( component));
        } catch( Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

}
