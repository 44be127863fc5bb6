package com.dallator.edf.changes;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.util.action.BaseRequirement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
An action to switch to a given combined change display
mode. Reports the selected state if the display mode
values of the component match those of the action.

<p>
The action provides constants for the combined
display modes it sets on the component when
being executed.
</p>

*/
public class SetDisplayModeAction
extends DefaultXMLAction
{
   public final static int DISPLAY_MODE_UNDEFINED = 0;
   public final static int DISPLAY_MODE_FINAL = 1;
   public final static int DISPLAY_MODE_FINAL_BUBBLE = 2;
   public final static int DISPLAY_MODE_MIXED_INLINE = 3;
   public final static int DISPLAY_MODE_ORIGINAL_BUBBLE = 4;
   public final static int DISPLAY_MODE_ORIGINAL = 5;

   final int insertionDisplayMode;
   final int deletionDisplayMode;
   final int changeDisplayMode;
   final ChangeDisplayModesRequirement requirement;

   /**
   Creates an action for the given identifier, editor kit,
   group name and combined display mode.
   */
   public SetDisplayModeAction(String id, XMLEditorKit kit, String groupName, int displayMode)
   {
      // The final constant 3 is passed straight to DefaultXMLAction; its meaning is defined there.
      super(id,false,kit,groupName,3);
      // The combined mode is split once into the three per-type modes. For example,
      // DISPLAY_MODE_FINAL_BUBBLE gives insertion 2, deletion 4, change 2.
      this.insertionDisplayMode = insertionModeFor(displayMode);
      this.deletionDisplayMode = deletionModeFor(displayMode);
      this.changeDisplayMode = changeModeFor(displayMode);
      this.requirement = this.new ChangeDisplayModesRequirement();
      addSelectedStateRequirement(requirement);
   }

   @Override
   public void init()
   {
      super.init();
      requirement.setComponent(getComponent());
   }

   @Override
   public void release()
   {
      super.release();
      // After super.release(), getComponent() is expected to be null; the requirement then removes
      // its listeners and reports false.
      requirement.setComponent(getComponent());
   }

   /**
   Applies the display modes of this action to the
   component's change list style range.
   */
   @Override
   protected void actionPerformedImpl(ActionEvent event)
   {
      JXMLComponent comp = getComponent();
      if (comp != null)
      {
         ChangeListStyleRange styleRange = comp.getChangeListStyleRange();
         // Without a style range the action does nothing, so the three modes are always set
         // together or not at all.
         if (styleRange != null)
         {
            styleRange.setInsertionDisplayMode(insertionDisplayMode);
            styleRange.setDeletionDisplayMode(deletionDisplayMode);
            styleRange.setChangeDisplayMode(changeDisplayMode);
         }
      }
   }

   // Internal: Maps combined mode to insertion mode type
   private int insertionModeFor(int displayMode)
   {
      switch (displayMode)
      {
         case DISPLAY_MODE_FINAL: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_DEFAULT;
         case DISPLAY_MODE_ORIGINAL: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIDE;
         case DISPLAY_MODE_FINAL_BUBBLE: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIGHLIGHT;
         case DISPLAY_MODE_ORIGINAL_BUBBLE: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_BUBBLE;
         case DISPLAY_MODE_MIXED_INLINE: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIGHLIGHT;
         // Unknown combined modes, including DISPLAY_MODE_UNDEFINED, map to 0 in all three
         // methods.
         default: return ChangeListStyleRange.INSERTION_DISPLAY_MODE_UNDEFINED;
      }
   }

   // Internal: Maps combined mode to deletion mode type
   private int deletionModeFor(int displayMode)
   {
      switch (displayMode)
      {
         // Insertion and deletion mirror each other: FINAL gives insertion 1 and deletion 3,
         // ORIGINAL gives insertion 3 and deletion 1.
         case DISPLAY_MODE_FINAL: return ChangeListStyleRange.DELETION_DISPLAY_MODE_HIDE;
         case DISPLAY_MODE_ORIGINAL: return ChangeListStyleRange.DELETION_DISPLAY_MODE_DEFAULT;
         case DISPLAY_MODE_FINAL_BUBBLE: return ChangeListStyleRange.DELETION_DISPLAY_MODE_BUBBLE;
         case DISPLAY_MODE_ORIGINAL_BUBBLE: return ChangeListStyleRange.DELETION_DISPLAY_MODE_HIGHLIGHT;
         case DISPLAY_MODE_MIXED_INLINE: return ChangeListStyleRange.DELETION_DISPLAY_MODE_HIGHLIGHT;
         default: return ChangeListStyleRange.DELETION_DISPLAY_MODE_UNDEFINED;
      }
   }

   // Internal: Maps combined mode to change mode type
   private int changeModeFor(int displayMode)
   {
      switch (displayMode)
      {
         // Only the bubble modes and mixed inline use change mode 2; FINAL and ORIGINAL both use
         // 1.
         case DISPLAY_MODE_FINAL: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_DEFAULT;
         case DISPLAY_MODE_ORIGINAL: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_DEFAULT;
         case DISPLAY_MODE_FINAL_BUBBLE: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_HIGHLIGHT;
         case DISPLAY_MODE_ORIGINAL_BUBBLE: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_HIGHLIGHT;
         case DISPLAY_MODE_MIXED_INLINE: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_HIGHLIGHT;
         default: return ChangeListStyleRange.CHANGE_DISPLAY_MODE_UNDEFINED;
      }
   }

   // Requirement implementation to do the boolean maths
   // when the associated combined display mode matches
   // the current component settings.
   final class ChangeDisplayModesRequirement
   extends BaseRequirement
   {
      private JXMLComponent component;
      private ChangeListStyleRange styleRange;
      private DisplayModeListener modeListener;

      public void setComponent(JXMLComponent comp)
      {
         if (comp != this.component)
         {
            // The style range stored at attach time is used for removal, so the listeners come off
            // the same object even if the component's range has changed since.
            if (this.component != null && styleRange != null)
            {
               // Remove numerous listeners
               styleRange.removePropertyChangeListener("insertionDisplayMode",modeListener);
               styleRange.removePropertyChangeListener("deletionDisplayMode",modeListener);
               styleRange.removePropertyChangeListener("changeDisplayMode",modeListener);
               this.styleRange = null;
               this.modeListener = null;
            }
            this.component = comp;
            if (this.component != null)
            {
               // Store config and install as listener
               // to all numerous display mode settings
               styleRange = component.getChangeListStyleRange();
               this.modeListener = this.new DisplayModeListener();
               if (styleRange != null)
               {
                  styleRange.addPropertyChangeListener("insertionDisplayMode",modeListener);
                  styleRange.addPropertyChangeListener("deletionDisplayMode",modeListener);
                  styleRange.addPropertyChangeListener("changeDisplayMode",modeListener);
               }
            }
            // The state is recomputed on every component switch, including the switch to null,
            // which reports false.
            updateBooleanProperty();
         }
      }

      void updateBooleanProperty()
      {
         // Without a component there is no matching display mode
         if (styleRange == null)
         {
            setBooleanValue(false);
            return;
         }
         boolean insEqual = styleRange.getInsertionDisplayMode() == insertionDisplayMode;
         boolean delEqual = styleRange.getDeletionDisplayMode() == deletionDisplayMode;
         boolean chgEqual = styleRange.getChangeDisplayMode() == changeDisplayMode;
         // The action is selected only when all three component modes equal this action's modes; a
         // match on just one or two is not enough.
         setBooleanValue(insEqual && delEqual && chgEqual);
      }

      // Internal listener
      final class DisplayModeListener
      implements PropertyChangeListener
      {
         @Override
         public void propertyChange(PropertyChangeEvent event)
         {
            updateBooleanProperty();
         }
      }

   }

}
