/*
 * Supplies style overrides and named section strings from the change list and config held by a
 * ChangeStyleOverride. getOverrideStyle collects change sections around a node, or around its head
 * or tail for before/after pseudo-elements, and returns a declaration setting -ro-display to none
 * when an insertion or deletion there is in a hiding display mode. getString returns the plain
 * text of an insertion or deletion section found at a section node. Both read the change list and
 * config afresh on each call and return null when either is missing.
 */
package com.dallator.edf.changes;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.core.model.style.StyleComputer;
import com.dallator.xml.core.model.style.StyleOverride;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
Implementation of override style that
returns the correct override based on
information in the change list.
*/
final
class StyleOverrideImpl
implements StyleComputer.SectionStringRetriever, StyleOverride
{
   private final ChangeStyleOverride changeStyle;
   /**
    * Created on first use in sectionText and reused by later calls; null until then.
    */
   private DOMToPlainText plainText;

   /**
   Creates a new override implementation.
   */
   public StyleOverrideImpl(ChangeStyleOverride changeStyle)
   {
      this.changeStyle = changeStyle;
   }

   /**
   Returns a hidden style for nodes inside insertions or
   deletions whose display mode hides them, otherwise null.
   */
   public CSSStyleDeclarationImpl getOverrideStyle(Node node, PseudoClassCombination pseudoClasses)
   {
      ChangeList changeList = changeStyle.getChangeList();
      ChangeConfig config = changeStyle.getChangeConfig();
      // Only non-section nodes are checked here; a section node, a null node, or a missing list or
      // config all end in a null result.
      if ((changeList != null) && (config != null) && (node != null) && (!config.isSectionNode(node)))
      {
         // No change node itself (but possibly a sub element)
         // Adjust search config to do a real match
         ChangeCollectorConfig collectorConfig = new ChangeCollectorConfig();
         collectorConfig.setRangeRelation(RangeRelation.BOTH_OUTSIDE);
         // Only consider change sections
         collectorConfig.addChangeFilter(
            new ChangeConfig.TypeHandler(config,"ro-edf-change",false));
         
         // The search boundary depends on pseudoClasses: boundaryFor narrows it to the node's head
         // or tail for before and after pseudo-elements.
         ArrayList secs = (ArrayList)changeList.getChangeCollector().collect(
            boundaryFor(node,pseudoClasses),false,collectorConfig);

         if (secs != null)
         {
            int len = secs.size();
            // Sections with a null type or another type are skipped, and a visible insertion does
            // not stop the loop, so a later hidden deletion can still hide the node.
            for (int i = 0; i < len; i++)
            {
               String type = config.getType((Section)secs.get(i));
               if (type != null)
               {
                  if (type.equals("ro-edf-insertion")) {
                     if (insertionHidden()) return hiddenStyle();
                  }
                  else if (type.equals("ro-edf-deletion")) {
                     if (deletionHidden()) return hiddenStyle();
                  }
               }
            }
         }
      }
      return null;
   }
   
   private boolean insertionHidden() 
   {
      // Both HIDE and BUBBLE hide inline content; for example the combined original-bubble mode
      // sets the insertion mode to BUBBLE, so inserted content is hidden here, while HIGHLIGHT,
      // DEFAULT or any other value keeps it shown.
      switch (changeStyle.getStyleRange().getInsertionDisplayMode())
      {
         case ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIDE:
            return true;
         case ChangeListStyleRange.INSERTION_DISPLAY_MODE_BUBBLE:
            return true;
         default:
            return false;
      }
   }
   
   private boolean deletionHidden() 
   {
      // Likewise the combined final mode sets the deletion mode to HIDE and final-bubble sets
      // BUBBLE, so deleted content is hidden in both.
      switch (changeStyle.getStyleRange().getDeletionDisplayMode())
      {
         case ChangeListStyleRange.DELETION_DISPLAY_MODE_HIDE:
            return true;
         case ChangeListStyleRange.DELETION_DISPLAY_MODE_BUBBLE:
            return true;
         default:
            return false;
      }
   }
   
   private CSSStyleDeclarationImpl hiddenStyle() 
   {
      // A new declaration is built on every call rather than shared between nodes.
      CSSStyleDeclarationImpl decl = new CSSStyleDeclarationImpl();
      decl.addProperty(new Property("-ro-display","none"));	
      return decl;
   }
   
//  SectionStringRetriever implementation returning
//   the text of an insertion or deletion section
   public String getString(Node node, String stringName)
   {
      ChangeList changeList = changeStyle.getChangeList();
      ChangeConfig config = changeStyle.getChangeConfig();
      // Only section nodes asking for one of the two change type names are served; any other
      // string name returns null.
      if ((changeList != null) && 
          (config != null) && 
          (node != null) &&
          (stringName != null) &&
          (config.isSectionNode(node)) &&
          ((stringName.equals("ro-edf-insertion")) || (stringName.equals("ro-edf-deletion"))))
      {
         return sectionText(findSection(node,changeList,collectorConfigFor(config,stringName)));
      }
      return null;
   }

// Internal: Returns filter for collecting
   private ChangeCollectorConfig collectorConfigFor(ChangeConfig config, String type)
   {
      ChangeCollectorConfig collectorConfig = new ChangeCollectorConfig();
      // Uses INTERSECTION and a filter for the requested type, unlike getOverrideStyle, which uses
      // BOTH_OUTSIDE and the generic change type.
      collectorConfig.setRangeRelation(RangeRelation.INTERSECTION);
      // Only consider sections of the given type
      collectorConfig.addChangeFilter(
         new ChangeConfig.TypeHandler(config,type,true));
      return collectorConfig;
   }
      
// Internal: Returns first item
   private Section findSection(Node node, ChangeList changeList, ChangeCollectorConfig collectorConfig)
   {
      // The boundary covers the whole node, since no pseudo-element is passed; a null result
      // passes on to sectionText, which then returns null.
      return (Section)changeList.getChangeCollector().find(
         boundaryFor(node,null),false,collectorConfig);
   }

// Internal: Returns textual representation
// of section's content or null;
   private String sectionText(Section section)
   {
      if (section != null)
      {
         if (plainText == null)
         {
            plainText = new DOMToPlainText();
         }
         // The text runs from offset 0 of the section's start node to offset 0 of its end node.
         return plainText.getPlainText(new BoundaryContainer(
            section.getStartNode(),0,section.getEndNode(),0));
      }
      return null;
   }

// Internal: Creates new boundary container
// suitable for given node
   private BoundaryContainer boundaryFor(Node node, PseudoClassCombination model)
   {
      BoundaryContainer container = new BoundaryContainer(node);
   // Support pseudo-elements
      if (model != null)
      {
         // Pseudo-elements are matched by identity against the toolkit constants; any other
         // combination keeps the boundary around the whole node.
         if ((model == PseudoElementToolkit.BEFORE_PSEUDO_CLASS) ||
             (model == PseudoElementToolkit.RO_BEFORE_PSEUDO_CLASS))
         {
            container.selectNodeHead(node);
         }
         else if ((model == PseudoElementToolkit.AFTER_PSEUDO_CLASS) ||
                  (model == PseudoElementToolkit.FOOTNOTE_CALL_PSEUDO_CLASS) ||
                  (model == PseudoElementToolkit.RO_AFTER_PSEUDO_CLASS))
         {
            container.selectNodeTail(node);
         }
      }
      return container;
   }
}
