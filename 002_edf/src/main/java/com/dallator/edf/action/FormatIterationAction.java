package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatProvider;

import java.awt.event.ActionEvent;

/**
 * This action performs a FormattingOperation based on the given Format-/FormatIterator-pair.
 */
public class FormatIterationAction extends DefaultXMLAction {
   /**
    * The formatter that performs the format iteration based on
    * the given format.
    * @link aggregation
    * @supplierCardinality 1
    */
   private FormattingOperation formattingOperation;
   /**
    * The format used to format the current selection.
    * @link aggregation
    * @supplierCardinality 1
    */
   private Format format;
   /**
    * The format iterator used to iterate through the current selection.
    * @link aggregation
    * @supplierCardinality 1
    */
   private FormatIterator formatIterator;
   /**
    * The list that holds the elements on which the operation will be performed.
    * @supplierCardinality 1
    */
   private ElementList elementList;
   /**
    * Requirement indicating whether the iteration can be applied to the
    * current selection.
    * @supplierCardinality 0..1
    * @clientRole listener
    */
   private FormatIterationRequirement iterationRequirement;
   /**
    * The format provider that is passed to the {@link #iterationRequirement}.
    * @link aggregation
    * @supplierCardinality 1
    */
   private FormatProvider formatProvider;

   /**
    * Creates a FormatIterationAction with its properties initialized with the given values.
    *
    * @param actionCommand The additional information about the action for the application.
    * @param enabled The initial enabled state for the new action.
    * @param editorKit The XMLEditorKit the action will use to access the XMLDocument.
    * @param icon The icon identifying the action in the application's GUI.
    * @param formattingOperation Performs the actual format iteration.
    * @param format The format used to format the current selection.
    * @param formatIterator The format iterator used to iterate through the current selection.
    */
   public FormatIterationAction(String actionCommand, boolean enabled, XMLEditorKit editorKit, String icon, FormattingOperation formattingOperation, Format format, FormatIterator formatIterator, int dirtyFlags) {
      super(actionCommand, enabled, editorKit, icon, dirtyFlags);

      this.formattingOperation = formattingOperation;
      this.format = format;
      this.formatIterator = formatIterator;
   }

   /**
    * Creates a FormatIterationAction that performs the operation on the given element list.
    */
   public FormatIterationAction(String actionCommand, boolean enabled, XMLEditorKit editorKit, String icon, Format format, FormatIterator formatIterator, FormattingOperation formattingOperation, ElementList elementList) {
      // Uses a fixed dirty flags value of 39, whereas the other constructor takes it as a
      // parameter.
      super(actionCommand, enabled, editorKit, icon, 39);

      this.format = format;
      this.formatIterator = formatIterator;
      this.formattingOperation = formattingOperation;
      this.elementList = elementList;

      // The operation is bound to the list and iterator at construction; editor kit and format are
      // set only in init and cleared in release.
      this.formattingOperation.setElementList(elementList);
      this.formattingOperation.setFormatIterator(formatIterator);
   }

   /**
    * Sets the formattingOperation.
    * @param formattingOperation The formattingOperation to set.
    */
   public void setFormattingOperation(FormattingOperation formattingOperation) {
      // Not null-safe for later use: init, release and actionPerformedImpl call the operation
      // without a null check.
      this.formattingOperation = formattingOperation;
      if (this.formattingOperation != null) {
         this.formattingOperation.setEditorKit(getEditorKit());
         this.formattingOperation.setFormat(getFormat());
         this.formattingOperation.setFormatIterator(getFormatIterator());
         this.formattingOperation.setElementList(elementList);
      }
   }

   /**
    * Returns the formattingOperation.
    * @return FormattingOperation
    */
   public FormattingOperation getFormatting() {
      return formattingOperation;
   }

   /**
    * Returns the elementList.
    * @return ElementList
    */
   public ElementList getElementList() {
      return elementList;
   }

   /**
    * Returns the format used to format the current selection.
    *
    * @return The format.
    */
   public Format getFormat() {
      return format;
   }

   /**
    * Returns format iterator that iterates through the current selection.
    *
    * @return The format iterator.
    */
   public FormatIterator getFormatIterator() {
      return formatIterator;
   }

   /**
    * Initializes the iteration requirement based on the state of the action.
    */
   protected void init() {
      super.init();

      try {
         formattingOperation.setEditorKit(getEditorKit());
         formattingOperation.setFormat(getFormat());
         formattingOperation.setFormatIterator(getFormatIterator());

         // The requirement is created once and only when a format provider is set; the field has
         // no setter here, so it stays null unless assigned elsewhere in this class.
         if (formatProvider != null && iterationRequirement == null) {
            iterationRequirement = new FormatIterationRequirement();
            iterationRequirement.setElementList(getElementList());
            // Requires a non-null format when a provider is set; otherwise the resulting exception
            // is printed and the requirement is not added.
            iterationRequirement.setFormatDescriptor(getFormat().getFormatDescriptor());
            iterationRequirement.setFormatIterator(getFormatIterator());
            iterationRequirement.setFormatProvider(formatProvider);
            addEnabledStateRequirement(iterationRequirement);
         }
      }
      catch (Throwable t) {t.printStackTrace();}
   }

   /**
    * Releases the iteration requirement based on the state of the action.
    */
   protected void release() {
      try {
         formattingOperation.setEditorKit(null);
         formattingOperation.setFormat(null);

         if (iterationRequirement != null) {
            // The requirement is removed from the enabled state before it is cleared, so the
            // action never evaluates it half emptied.
            removeEnabledStateRequirement(iterationRequirement);
            iterationRequirement.setElementList(null);
            iterationRequirement.setFormatDescriptor(null);
            iterationRequirement.setFormatIterator(null);
            iterationRequirement.setFormatProvider(null);
            iterationRequirement = null;
         }
      }
      catch (Throwable t) {t.printStackTrace();}

      // Runs even if the cleanup above failed, because the exceptions there are caught.
      super.release();
   }

   /**
    * Performs the format operation associated with the action.
    */
   protected void actionPerformedImpl(ActionEvent event) {
      // Nothing happens while no editor kit is set; errors from the operation are printed and
      // swallowed.
      if (getEditorKit() != null) {
         try {
            formattingOperation.perform();
         }
         catch (Throwable t) {t.printStackTrace();}
      }
   }
}
