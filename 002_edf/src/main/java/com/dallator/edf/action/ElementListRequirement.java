package com.dallator.edf.action;

import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.BaseRequirement;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

/**
 * Requirement that is true when the element list exists, its size lies in the size set and, if a
 * handler is set, every element is accepted by it.
 */
public class ElementListRequirement extends BaseRequirement {
   private ElementList elementList;
   private ElementListListener elementListListener;
   private IntegerSet elementListSizeSet;
   private ElementHandler elementHandler;

   /**
    * Creates a requirement without an element list.
    */
   public ElementListRequirement() {
      this((ElementList) null);
   }

   /**
    * Creates a requirement for the given element list that requires a positive size.
    */
   public ElementListRequirement(ElementList elementList) {
      // Uses POSITIVE_INTEREGS as the size set, which is intended to require a non-empty list.
      this(elementList, IntegerSet.POSITIVE_INTEREGS);
   }

   /**
    * Creates a requirement without an element list for the given size set.
    */
   public ElementListRequirement(IntegerSet elementListSizeSet) {
      this((ElementList) null, elementListSizeSet);
   }

   /**
    * Creates a requirement for the given element list and size set.
    */
   public ElementListRequirement(ElementList elementList, IntegerSet elementListSizeSet) {
      super();
      setElementList(elementList);
      setElementListSizeSet(elementListSizeSet);
   }

   /**
    * Sets the elementList.
    * @param elementList The elementList to set.
    */
   public void setElementList(ElementList elementList) {
      // Compares by identity; setting the same list again neither moves the listener nor fires an
      // event.
      if (elementList != this.elementList) {
         ElementList oldValue = this.elementList;
         if (this.elementList != null) {
            this.elementList.removeListDataListener(elementListListener);
            if (elementList == null) {
               // The listener is dropped only when the list is cleared; when one list replaces
               // another the same listener instance is reused.
               elementListListener = null;
            }
         }
         this.elementList = elementList;
         if (this.elementList != null) {
            if (elementListListener == null) {
               elementListListener = new ElementListListener();
            }
            this.elementList.addListDataListener(elementListListener);
         }

         // Re-evaluates before firing "elementList", so listeners observe the updated boolean
         // value.
         updateBooleanValue();
         firePropertyChange("elementList", oldValue, elementList);
      }
   }

   /**
    * Returns the elementList.
    * @return ElementList
    */
   public ElementList getElementList() {
      return elementList;
   }

   /**
    * Sets the elementListSizeSet.
    * @param elementListSizeSet The elementListSizeSet to set.
    */
   public void setElementListSizeSet(IntegerSet elementListSizeSet) {
      if (elementListSizeSet != this.elementListSizeSet) {
         this.elementListSizeSet = elementListSizeSet;
         updateBooleanValue();
      }
   }

   /**
    * Returns the elementListSizeSet.
    * @return IntegerSet
    */
   public IntegerSet getElementListSizeSet() {
      return elementListSizeSet;
   }

   /**
    * Sets the elementHandler.
    * @param elementHandler The elementHandler to set.
    */
   public void setElementHandler(ElementHandler elementHandler) {
      if (!SystemToolkit.objectEquals(elementHandler, this.elementHandler)) {
         this.elementHandler = elementHandler;
         updateBooleanValue();
      }
   }

   /**
    * Returns the elementHandler.
    * @return ElementHandler
    */
   public ElementHandler getElementHandler() {
      return elementHandler;
   }

   /**
    * Final so every trigger computes the value through the overridable determineBooleanValue and
    * publishes it the same way.
    */
   protected final void updateBooleanValue() {
      setBooleanValue(determineBooleanValue());
   }

   /**
    * A null list or size set gives false, and so does a size outside the set; subclasses call this
    * first and add their own checks.
    */
   protected boolean determineBooleanValue() {
      if (elementList != null && elementListSizeSet != null) {
         final int size = elementList.getSize();
         if (elementListSizeSet.contains(size)) {
            if (elementHandler != null) {
               for (int i = 0; i < size; i++) {
                  // Every element is cast to Range when a handler is set, so in that case the list
                  // may hold only Range objects or a ClassCastException is thrown; the first
                  // rejected element makes the result false.
                  if (!elementHandler.handleElement((Range) elementList.getElementAt(i))) {
                     return false;
                  }
               }
            }
            return true;
         }
      }

      return false;
   }

   /**
    * This class provides the ElementListRequirement's ListDataListener functionality.
    */
   final class ElementListListener implements ListDataListener {
      /**
       * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
       */
      public void contentsChanged(ListDataEvent event) {
         updateBooleanValue();
      }

      /**
       * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
       */
      public void intervalAdded(ListDataEvent event) {
         updateBooleanValue();
      }

      /**
       * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
       */
      public void intervalRemoved(ListDataEvent event) {
         updateBooleanValue();
      }
   }
}
