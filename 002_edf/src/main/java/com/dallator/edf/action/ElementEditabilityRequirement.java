/*
 * Decides whether an editing action may run: it is true only when the inherited element-list
 * checks pass and at least one listed element is not restricted under the chosen RestrictionSet,
 * as judged by the editor kit. It handles four element kinds: DOM nodes, ranges, block fragment
 * lists and sections. When a parent config is set, the block-level parent that the kit's iterator
 * finds for the element must also be unrestricted; sections are the exception. The value is
 * recomputed when the editor kit is replaced, when the kit fires a "document" property change, and
 * on the list events inherited from the superclass.
 */
package com.dallator.edf.action;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.Section;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ElementEditabilityRequirement extends ElementListRequirement {
   private XMLEditorKit editorKit;
   private DocumentListener documentListener;
   private BlockLevelConfig parentConfig;
   /**
    * Passed to every restriction query below. Changing it, or parentConfig, does not recompute the
    * value, so the new setting applies only at the next list, document or kit event.
    */
   private RestrictionSet restrictionSet = RestrictionSet.NOT_EDITABLE;

   /**
    * Constructor for ElementEditabilityRequirement.
    */
   public ElementEditabilityRequirement() {
      super();
   }

   /**
    * Constructor for ElementEditabilityRequirement.
    */
   public ElementEditabilityRequirement(IntegerSet elementListSizeSet) {
      super(elementListSizeSet);
   }

   /**
    * Sets the editor kit.
    * @param editorKit The editor kit to set.
    */
   public void setEditorKit(XMLEditorKit editorKit) {
      // A single DocumentListener instance is moved from the old kit to the new one. It is dropped
      // when the kit becomes null, so the old kit no longer triggers recomputation.
      if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
         XMLEditorKit oldValue = this.editorKit;
         if (this.editorKit != null) {
            this.editorKit.removePropertyChangeListener("document", documentListener);
         }
         this.editorKit = editorKit;
         if (this.editorKit != null) {
            if (documentListener == null) {
               documentListener = new DocumentListener();
            }
            this.editorKit.addPropertyChangeListener("document", documentListener);
         }
         else {
            documentListener = null;
         }

         // The value is recomputed before the property change is fired, so "editorKit" listeners
         // already see the boolean value that matches the new kit.
         updateBooleanValue();
         firePropertyChange("editorKit", oldValue, editorKit);
      }
   }

   /**
    * Returns the editor kit.
    * @return XMLEditorKit
    */
   public XMLEditorKit getEditorKit() {
      return editorKit;
   }

   /**
    * Sets the parentConfig.
    * @param config The parentConfig to set.
    */
   public void setParentConfig(BlockLevelConfig config) {
      parentConfig = config;
   }

   /**
    * Returns the parentConfig.
    * @return BlockLevelConfig
    */
   public BlockLevelConfig getParentConfig() {
      return parentConfig;
   }

   /**
    * Sets the restrictionSet.
    * @param restrictionSet The restrictionSet to set.
    */
   public void setRestrictionSet(RestrictionSet restrictionSet) {
      this.restrictionSet = restrictionSet;
   }

   /**
    * Returns the restrictionSet.
    * @return RestrictionSet
    */
   public RestrictionSet getRestrictionSet() {
      return restrictionSet;
   }

   /**
    * Returns true at the first editable element and false when the list is empty, the kit is null
    * or the superclass check fails. Example: for [restricted Node, unrestricted Range] with
    * parentConfig null, the Node is skipped and the Range returns true.
    */
   protected boolean determineBooleanValue() {
      if (super.determineBooleanValue()) {
         ElementList elementList = getElementList();
         if (elementList != null && editorKit != null) {
            int size = elementList.getSize();
            BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();
            for (int i = 0; i < size; i++) {
               Object elementObject = elementList.getElementAt(i);
               // Element objects of any other type fall through every branch and never make the
               // requirement true.
               if (elementObject instanceof Node) {
                  if (!editorKit.isRestrictedNode((Node) elementObject, false, restrictionSet)) {
                     if (parentConfig == null) {
                        return true;
                     }
                     else if (!editorKit.isRestrictedNode(blockLevelIterator.getParentNode((Node) elementObject, parentConfig), false, restrictionSet)) {
                        return true;
                     }
                  }
               }
               else if (elementObject instanceof Range) {
                  if (!editorKit.isRestrictedElement((Range) elementObject, false, restrictionSet)) {
                     if (parentConfig == null) {
                        return true;
                     }
                     else if (!editorKit.isRestrictedNode(blockLevelIterator.getParentNode((Range) elementObject, parentConfig), false, restrictionSet)) {
                        return true;
                     }
                  }
               }
               else if (elementObject instanceof BlockFragmentList) {
                  // A fragment list counts as editable if any one of its fragments is. Its parent
                  // is then resolved from the list's block rather than from a fragment.
                  if (hasEditableFragment((BlockFragmentList) elementObject)) {
                     if (parentConfig == null) {
                        return true;
                     }
                     else if (!editorKit.isRestrictedNode(blockLevelIterator.getParentNode(((BlockFragmentList) elementObject).getBlock(), parentConfig), false, restrictionSet)) {
                        return true;
                     }
                  }
               }
               else if (elementObject instanceof Section) {
                  Section section = (Section) elementObject;
                  if (!editorKit.isRestrictedNode(section.getStartNode(), false, restrictionSet)
                  && !editorKit.isRestrictedNode(section.getEndNode(), false, restrictionSet)) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns whether at least one fragment of the given list is not restricted.
    */
   private boolean hasEditableFragment(BlockFragmentList fragmentList) {
      // Scans from the last fragment to the first and stops at the first unrestricted fragment
      // node. An empty list yields false. Each entry is cast to BoundaryContainer to get its
      // fragment node.
      for (int i = fragmentList.size() - 1; i >= 0; i--) {
         if (!editorKit.isRestrictedNode(((BoundaryContainer) fragmentList.get(i)).determineFragmentNode(), false, restrictionSet)) {
            return true;
         }
      }
      return false;
   }

   //
   // INNER CLASSES
   //

   final class DocumentListener implements PropertyChangeListener {
      /**
       * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
       */
      public void propertyChange(PropertyChangeEvent event) {
         // Any change to the kit's document triggers a full re-evaluation, because restrictions
         // depend on the current document.
         updateBooleanValue();
      }
   }
}
