/*
 * Creates FormatIterationRequirement instances and shares them: create returns the same
 * requirement whenever it is called again with the same four objects. Lookup works through a
 * private key that compares its arguments by identity. Stored requirements are never removed by
 * this class.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

import java.util.HashMap;

/**
 * This implementation of a requirement factory creates FormatIterationRequirements
 * and prevents creating multiple requirements for the same situation.
 */
public class FormatIterationRequirementFactory {
   private HashMap requirements;

   /**
    * Creates a new FormatIterationRequirementFactory.
    */
   public FormatIterationRequirementFactory() {
      requirements = new HashMap();
   }

   public FormatIterationRequirement create(ElementList elementList, FormatDescriptor formatDescriptor, FormatIterator formatIterator, FormatProvider formatProvider) {
      RequirementKey key = new RequirementKey(elementList, formatDescriptor, formatIterator, formatProvider);
      FormatIterationRequirement requirement = (FormatIterationRequirement) requirements.get(key);
      // On the first call for a given combination, the requirement is built and cached. Later
      // calls return that same instance, so all callers share one boolean value.
      if (requirement == null) {
         requirement = new FormatIterationRequirement(elementList, formatDescriptor, formatIterator, formatProvider);
         requirements.put(key, requirement);
      }
      return requirement;
   }

   //
   // INNER CLASSES
   //

   /**
    * This class identifies a set of parameters for which a FormatIterationRequirement
    * should be created.
    */
   private static class RequirementKey {
      private ElementList elementList;
      private FormatDescriptor formatDescriptor;
      private FormatIterator formatIterator;
      private FormatProvider formatProvider;

      /**
       * Creates a new RequirementKey.
       */
      public RequirementKey(ElementList elementList, FormatDescriptor formatDescriptor, FormatIterator formatIterator, FormatProvider formatProvider) {
         this.elementList = elementList;
         this.formatDescriptor = formatDescriptor;
         this.formatIterator = formatIterator;
         this.formatProvider = formatProvider;
      }

      /**
       * @see java.lang.Object#hashCode()
       */
      public int hashCode() {
         // hashCode is called on each of the four arguments, so all of them must be non-null; a
         // null one throws NullPointerException during the lookup in create.
         int code = elementList.hashCode();
         // Combines the four hashes with the multiplier 31. For example, hashes 1, 2, 3 and 4 give
         // ((1*31+2)*31+3)*31+4 = 31810.
         code = code * 31 + formatDescriptor.hashCode();
         code = code * 31 + formatIterator.hashCode();
         code = code * 31 + formatProvider.hashCode();
         return code;
      }

      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      public boolean equals(Object o) {
         if (o instanceof RequirementKey) {
            RequirementKey k = (RequirementKey) o;
            // Arguments are matched by identity. Two distinct lists that are equal by equals()
            // therefore produce separate keys and separate requirements.
            return k.elementList == elementList && k.formatDescriptor == formatDescriptor
               && k.formatIterator == formatIterator && k.formatProvider == formatProvider;
         }
         return false;
      }
   }
}
