/*
 * Shared base for delete actions: it fixes their requirements and gives subclasses a
 * DeleteSelectionOp that exists only between init and release.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.DeleteSelectionOp;

/**
 * Superclass for delete actions.
 */
abstract class DeletionAction extends DefaultXMLAction
{
   //-------------------------------------------------------------------------
   // Fields
   //-------------------------------------------------------------------------
   private DeleteSelectionOp deleteSelectionOp;

   //-------------------------------------------------------------------------
   // Construction
   //-------------------------------------------------------------------------
   public DeletionAction(String id, boolean dynamic, XMLEditorKit editorKit,
      String description)
   {
      // The mask is 1|4|2|32 = 39, so the action needs a document, an editable and enabled
      // component, and a caret dot or a selection.
      super(id, dynamic, editorKit, description, REQUIRES_DOCUMENT | REQUIRES_EDITABLE |
         REQUIRES_ENABLED | REQUIRES_CARET_OR_SELECTION);
   }

   //-------------------------------------------------------------------------
   // Methods
   //-------------------------------------------------------------------------
   protected DeleteSelectionOp getDeleteSelectionOp()
   {
      return deleteSelectionOp;
   }

   //-------------------------------------------------------------------------
   // Lifecycle
   //-------------------------------------------------------------------------
   protected void init()
   {
      super.init();
      // Created after the base init and bound to the current editor kit; getDeleteSelectionOp
      // returns null outside the init-to-release window.
      deleteSelectionOp = new DeleteSelectionOp(getEditorKit());
   }

   protected void release()
   {
      deleteSelectionOp = null;
      super.release();
   }
   
}
