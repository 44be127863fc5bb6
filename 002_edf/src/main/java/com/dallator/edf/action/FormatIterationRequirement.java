/*
 * Enables a format iteration only when the inherited list-size and element-handler checks pass and
 * the iterator can advance for at least one element. For each element, the provider supplies that
 * element's format for the descriptor, and the iterator's next format must be non-null. Each
 * setter recomputes the value only when a different object reference is passed.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

public class FormatIterationRequirement extends ElementListRequirement {
   private FormatDescriptor formatDescriptor;
   private FormatIterator formatIterator;
   private FormatProvider formatProvider;

   public FormatIterationRequirement() {
      super();
   }

   /**
    * super(elementList) sets the size set to positive integers, so an empty list always makes this
    * requirement false.
    */
   public FormatIterationRequirement(ElementList elementList, FormatDescriptor formatDescriptor, FormatIterator formatIterator, FormatProvider formatProvider) {
      super(elementList);
      setFormatDescriptor(formatDescriptor);
      setFormatIterator(formatIterator);
      setFormatProvider(formatProvider);
   }

   /**
    * Sets the formatDescriptor.
    * @param formatDescriptor The formatDescriptor to set.
    */
   public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
      // This is a reference comparison, so passing the same descriptor again does not trigger a
      // recomputation.
      if (formatDescriptor != this.formatDescriptor) {
         this.formatDescriptor = formatDescriptor;
         updateBooleanValue();
      }
   }

   /**
    * Returns the formatDescriptor.
    * @return FormatDescriptor
    */
   public final FormatDescriptor getFormatDescriptor() {
      return formatDescriptor;
   }

   /**
    * Sets the formatIterator.
    * @param formatIterator The formatIterator to set.
    */
   public void setFormatIterator(FormatIterator formatIterator) {
      if (formatIterator != this.formatIterator) {
         this.formatIterator = formatIterator;
         updateBooleanValue();
      }
   }

   /**
    * Returns the formatIterator.
    * @return FormatIterator
    */
   public final FormatIterator getFormatIterator() {
      return formatIterator;
   }

   /**
    * Sets the formatProvider.
    * @param formatProvider The formatProvider to set.
    */
   public void setFormatProvider(FormatProvider formatProvider) {
      if (formatProvider != this.formatProvider) {
         this.formatProvider = formatProvider;
         updateBooleanValue();
      }
   }

   /**
    * Returns the formatProvider.
    * @return FormatProvider
    */
   public final FormatProvider getFormatProvider() {
      return formatProvider;
   }

   protected boolean determineBooleanValue() {
      if (super.determineBooleanValue()) {
         ElementList elementList = getElementList();
         // If any of the four collaborators is missing, the result is false without consulting the
         // elements.
         if (elementList != null && formatDescriptor != null && formatIterator != null && formatProvider != null) {
            int size = elementList.getSize();
            for (int i = 0; i < size; i++) {
               Object element = elementList.getElementAt(i);
               // The first element whose current format has a successor makes the requirement
               // true. For example, with three elements where only the third yields a non-null
               // next format, the loop returns true at index 2.
               if (formatIterator.next(formatProvider.getFormat(element, formatDescriptor)) != null) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
