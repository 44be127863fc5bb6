/*
 * Lets the user pan a JXMLComponent's view by dragging it with the left mouse button. A listener
 * on the "document" property drops the old mouse listener and attaches a new one whenever the
 * document changes, so the drag listener is registered only while a document is set. On press, the
 * component's autoscroll setting is saved and turned off, the drag origin is recorded and the grab
 * cursor is shown. Each drag then scrolls the viewport relative to that origin, and release
 * restores autoscroll and the idle cursor.
 */
package com.dallator.edf;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Input handler that scrolls the view by dragging it with the mouse.
 */
public class ScrollInputHandler extends InputHandler {

   /**
    * Builds a new ScrollInputHandler without a component.
    */
   public ScrollInputHandler() {
      this(null);
   }

   /**
    * Builds a new ScrollInputHandler for the given JXMLComponent.
    *
    * @param newComponent
    */
   public ScrollInputHandler(JXMLComponent newComponent) {
      super(newComponent);
      // Attaches listeners for a document that is already present, since the property listener
      // fires only on later changes.
      updateDocumentListeners(null, getDocument());
      addPropertyChangeListener("document", new DocumentListener());
   }

   private void updateDocumentListeners(Document oldDoc, Document newDoc) {
      // Removing the old listener before adding a new one keeps at most one mouse listener
      // registered when one document replaces another.
      if (oldDoc != null) {
         JXMLComponent comp = getComponent();
         comp.removeMouseListener(mouseListener);
         comp.removeMouseMotionListener(mouseListener);
         mouseListener = null;
      }
      if (newDoc != null) {
         mouseListener = new CaretMouseListener();
         JXMLComponent comp = getComponent();
         comp.addMouseListener(mouseListener);
         comp.addMouseMotionListener(mouseListener);
         setCursorLater(idleCursor);
      }
   }

   private CaretMouseListener mouseListener;

   final class CaretMouseListener implements MouseListener, MouseMotionListener {
      public CaretMouseListener() {
      }

      public void mouseClicked(MouseEvent e) {

      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
         try {
            if ((e.getButton() == MouseEvent.BUTTON1)) {
               JXMLComponent comp = getComponent();
               // The saved value is restored in mouseReleased, and autoscroll stays off for the
               // length of the pan.
               savedAutoscrolls = comp.getAutoscrolls();
               comp.setAutoscrolls(false);
            }

            if ((e.getButton() == MouseEvent.BUTTON1)) {
               dragging = true;
               dragOrigin = getComponent().getPoint(e.getX(), e.getY());
               setCursorLater(grabCursor);
            }
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }

      public void mouseReleased(MouseEvent e) {
         try {
            if ((e.getButton() == MouseEvent.BUTTON1)) {
               dragging = false;
               dragOrigin = null;
               setCursorLater(idleCursor);
               JXMLComponent comp = getComponent();
               comp.setAutoscrolls(savedAutoscrolls);
            }
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }

      private boolean savedAutoscrolls;

      public void mouseMoved(MouseEvent e) {
      }

      public void mouseDragged(MouseEvent e) {
         try {
            if (dragging) {

               JViewport viewport = getComponent().getViewport();
               // Converts the mouse point into viewport coordinates, while dragOrigin came from
               // the component's getPoint; scrollToViewport is given both.
               Point newPoint = SwingUtilities.convertPoint(getComponent(), e.getX(), e.getY(), viewport);
               getComponent().scrollToViewport(dragOrigin, newPoint.x, newPoint.y);
            }
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }

   }

   final class DocumentListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent e) {
         updateDocumentListeners((Document) e.getOldValue(), (Document) e.getNewValue());
      }
   }

   /**
    * Instance initializers run after super(...) returns but before the rest of the constructor, so
    * both cursors exist when the constructor calls updateDocumentListeners.
    */
   private Cursor idleCursor = getCursor("handCursor1.gif", 7, 7, "handCursor1");
   private Cursor grabCursor = getCursor("handCursor2.gif", 7, 7, "handCursor2");

   /**
    * Set only between a left-button press and its release, and null otherwise.
    */
   private Point2D.Double dragOrigin;
   private boolean dragging;

}
