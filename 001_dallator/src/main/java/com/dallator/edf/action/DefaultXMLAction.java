/*
 * Base action that keeps its enabled state in line with a bit mask of requirements on the editor
 * component, the caret and optional Boundary conditions. The constructor disables the action. init
 * looks up the component and caret, subscribes to their changes and computes two cached flags.
 * Each listener recomputes its own flag and reapplies getEnabledState, which ANDs the flags with a
 * Conjunction of added Boundary requirements. actionPerformed runs actionPerformedImpl only when
 * the action is enabled and not dispatched elsewhere; afterwards it restores format updates,
 * prompts the caret and reports the run as an EditAction.
 */
package com.dallator.edf.action;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener2;
import com.dallator.util.beans.Boundary;
import com.dallator.util.beans.Conjunction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for XML actions. The flags REQUIRES_DOCUMENT et al. may be
 * used to define requirements. If the requirements aren't met, the action
 * will be disabled.
 */
public class DefaultXMLAction extends XMLAction
{
   //-------------------------------------------------------------------------
   // Constants
   //-------------------------------------------------------------------------
   /** Requires a valid XML document. */
   public static final int REQUIRES_DOCUMENT = 1;

   /** Requires an enabled component. */
   public static final int REQUIRES_ENABLED = 2;

   /** Requires an editable component. */
   public static final int REQUIRES_EDITABLE = 4;

   /** Requires a valid caret position, but no selection. */
   public static final int REQUIRES_CARET_ONLY = 8;

   /** Requires a non-zero selection; doesn't require a caret dot. */
   public static final int REQUIRES_SELECTION_ONLY = 16;

   /** Requires a caret dot or a non-zero selection, or both. */
   public static final int REQUIRES_CARET_OR_SELECTION = 32;

   //-------------------------------------------------------------------------
   // Fields
   //-------------------------------------------------------------------------
   JXMLComponent component = null;

   /**
    * Captured in init; the requirement checks read these fields, not the editor kit.
    */
   Caret caret = null;

   private int requirements = 0;

   /**
    * Created once and kept non-null while attached; the null check in init prevents it from being
    * registered twice.
    */
   private ComponentStateListener componentStateListener = null;

   private CaretStateListener caretStateListener = null;

   /**
    * Cached result of computeComponentRequirementsMet, refreshed by ComponentStateListener on
    * document, enabled and editable changes.
    */
   boolean componentRequirementsMet = false;

   /**
    * Cached result of computeCaretRequirementsMet, refreshed on every caret change.
    */
   boolean caretRequirementsMet = false;

   /**
    * Passed to the editor kit only for the duration of actionPerformedImpl; afterwards it is
    * always reset to true.
    */
   private boolean formatUpdateEnabled = true;

   /**
    * Null until the first Boundary is added, and reset to null when the last one is removed.
    */
   private Conjunction enabledRequirements;

   private EnabledRequirementListener enabledRequirementListener;

   //-------------------------------------------------------------------------
   // Construction
   //-------------------------------------------------------------------------
   public DefaultXMLAction(String id, boolean dynamic, XMLEditorKit editorKit,
      String description, int requirements)
   {
      super(id, dynamic, editorKit, description);
      setShortDescription(description);
      this.requirements = requirements;
      // Stays disabled until init has computed the requirement flags.
      setEnabled(false);
   }

   //-------------------------------------------------------------------------
   // Methods
   //-------------------------------------------------------------------------
   public void setFormatUpdateEnabled(boolean formatUpdateEnabled)
   {
      this.formatUpdateEnabled = formatUpdateEnabled;
   }

   public boolean isFormatUpdateEnabled()
   {
      return formatUpdateEnabled;
   }

   //-------------------------------------------------------------------------
   // Lifecycle
   //-------------------------------------------------------------------------
   protected void init()
   {
      super.init();

      component = getComponent();
      caret = getCaret();

      // Subscribes only to the three properties the component check reads.
      if (componentStateListener == null && component != null) {
         componentStateListener = new ComponentStateListener();
         component.addPropertyChangeListener("document", componentStateListener);
         component.addPropertyChangeListener("enabled", componentStateListener);
         component.addPropertyChangeListener("editable", componentStateListener);
      }
      if (caretStateListener == null && caret != null) {
         caretStateListener = new CaretStateListener();
         caret.addCaretListener(false, caretStateListener);
      }

      componentRequirementsMet = computeComponentRequirementsMet();
      caretRequirementsMet = computeCaretRequirementsMet();
      // Both flags are recomputed here rather than trusted from earlier listeners, since component
      // and caret may have changed since the last init.
      setEnabled(getEnabledState());
   }

   protected void release()
   {
      if (componentStateListener != null) {
         JXMLComponent component = getComponent();
         // If the component is gone by now, the listener reference stays set, and a later init
         // will not register a new one.
         if (component != null) {
            component.removePropertyChangeListener("document", componentStateListener);
            component.removePropertyChangeListener("enabled", componentStateListener);
            component.removePropertyChangeListener("editable", componentStateListener);
            componentStateListener = null;
         }
      }
      if (caretStateListener != null) {
         Caret caret = getCaret();
         if (caret != null) {
            caret.removeCaretListener(false, caretStateListener);
            caretStateListener = null;
         }
      }

      // Disabled before the base release, so a released action can never be triggered.
      setEnabled(false);

      super.release();
   }

   //-------------------------------------------------------------------------
   // XMLAction
   //-------------------------------------------------------------------------
   public void actionPerformed(ActionEvent event)
   {
      try {
         if (isEnabled()) {
            XMLEditorKit editorKit = getEditorKit();

            if (editorKit != null) {
               // A true result means another handler took the action, and the local
               // implementation, edit record and caret prompt are all skipped.
               boolean dispatched = dispatchAction(this, event);
               if (!dispatched) {
                  long startTime = System.currentTimeMillis();
                  Throwable error = null;

                  // The error from actionPerformedImpl is caught just below, so this reset to true
                  // always runs.
                  editorKit.setFormatUpdateEnabled(formatUpdateEnabled);
                  try {
                     actionPerformedImpl(event);
                  }
                  catch (Throwable t) {
                     t.printStackTrace();
                     error = t;
                  }
                  editorKit.setFormatUpdateEnabled(true);

                  Caret caret = getCaret();
                  if (caret != null) {
                     caret.prompt();
                  }

                  long endTime = System.currentTimeMillis();
                  // The record carries the event, any error and the elapsed milliseconds, for
                  // example 1000 to 1035 gives 35.
                  EditAction editAction = new EditAction(this, event, error,
                     endTime - startTime);
                  dispatchEdit(editAction);
               }
            }
         }
      }
      catch (Throwable t) {
         // Every failure stops here, so listeners invoking the action never see an exception.
         t.printStackTrace();
      }
   }

   protected void actionPerformedImpl(ActionEvent event)
   {
      // Empty default implementation.
   }

   //-------------------------------------------------------------------------
   // Requirements
   //-------------------------------------------------------------------------
   public final int getRequirements()
   {
      return requirements;
   }

   public final boolean requiresDocument()
   {
      return (requirements & REQUIRES_DOCUMENT) != 0;
   }

   public final boolean requiresEnabled()
   {
      return (requirements & REQUIRES_ENABLED) != 0;
   }

   public final boolean requiresEditable()
   {
      return (requirements & REQUIRES_EDITABLE) != 0;
   }

   public final boolean requiresCaretOnly()
   {
      return (requirements & REQUIRES_CARET_ONLY) != 0;
   }

   public final boolean requiresSelectionOnly()
   {
      return (requirements & REQUIRES_SELECTION_ONLY) != 0;
   }

   public final boolean requiresCaretOrSelection()
   {
      return (requirements & REQUIRES_CARET_OR_SELECTION) != 0;
   }

   /**
    * Delivers the current enabled state. This is <code>true</code> unless
    * a pending requirement property evaluates to <code>false</code> or the
    * <code>DefaultXMLAction</code> requirements are not met.
    */
   protected boolean getEnabledState()
   {
      // Both cached flags must be true before the Boundary conjunction is even consulted; having
      // no Boundaries counts as met.
      boolean requirementsMet = componentRequirementsMet &&
         caretRequirementsMet;
      if (requirementsMet) {
         requirementsMet = (enabledRequirements == null) ||
            enabledRequirements.getBooleanValue();
      }
      return requirementsMet;
   }

   final boolean computeComponentRequirementsMet()
   {
      // Without a component the result is always false; each requirement bit that is set adds its
      // own check, for example requirements 5 needs a document and an editable component.
      return (component != null &&
            ((requirements & REQUIRES_DOCUMENT) == 0 || component.getDocument() != null) &&
            ((requirements & REQUIRES_ENABLED) == 0 || component.isEnabled()) &&
            ((requirements & REQUIRES_EDITABLE) == 0 || component.isEditable()));
   }

   final boolean computeCaretRequirementsMet()
   {
      boolean okay = false;

      if (caret != null) {
         boolean dot = caret.hasDot();
         boolean selection = caret.hasSelection();

         // Without a caret this is false even when no caret bits are set. Example: requirements 32
         // with no dot but a selection passes, whereas requirements 8 with a selection fails.
         okay =
            ((requirements & REQUIRES_SELECTION_ONLY) == 0 || selection) &&
            ((requirements & REQUIRES_CARET_ONLY) == 0 || dot && !selection) &&
            ((requirements & REQUIRES_CARET_OR_SELECTION) == 0 || dot || selection);
      }

      return okay;
   }

   /**
    * An action may track a <code>Boundary</code> by adding it with this method.
    * The enabled state of the action will track the state of the
    * <code>Boundary</code> via the <code>setEnabled(boolean)</code> method.
    */
   public void addEnabledStateRequirement(Boundary requirement)
   {
      if (requirement != null) {
         if (enabledRequirements == null) {
            // The conjunction and its listener are created together on first use, so the listener
            // fires whenever any tracked Boundary changes.
            enabledRequirements = new Conjunction();
            enabledRequirementListener = new EnabledRequirementListener();
            enabledRequirements.addPropertyChangeListener(enabledRequirementListener);
         }
         // The enabled state is not recomputed here; it follows the next change event from the
         // conjunction.
         enabledRequirements.addProperty(requirement);
      }
   }

   /**
    * Removes a <code>Boundary</code> as pending enabled state requirement. The
    * <code>Boundary</code> removed will not be tracked anymore.
    */
   public void removeEnabledStateRequirement(Boundary requirement)
   {
      if (requirement != null && enabledRequirements != null) {
         enabledRequirements.removeProperty(requirement);
         // Once the last Boundary is gone, the conjunction is dropped so getEnabledState treats
         // the Boundary requirement as met again.
         if (enabledRequirements.getPropertyCount() == 0) {
            enabledRequirements.removePropertyChangeListener(enabledRequirementListener);
            enabledRequirementListener = null;
            enabledRequirements = null;
         }
      }
   }

   //-------------------------------------------------------------------------
   // Inner classes
   //-------------------------------------------------------------------------
   final class ComponentStateListener implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent e)
      {
         // Only the component flag is recomputed; the caret flag keeps its cached value.
         componentRequirementsMet = computeComponentRequirementsMet();
         setEnabled(getEnabledState());
      }
   }

   final class CaretStateListener implements CaretListener2
   {
      public void onCaretChanged(CaretEvent e)
      {
         // Each caret change recomputes only the caret flag, then reapplies the combined state.
         caretRequirementsMet = computeCaretRequirementsMet();
         setEnabled(getEnabledState());
      }
   }

   final class EnabledRequirementListener implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent e)
      {
         setEnabled(getEnabledState());
      }
   }
}
