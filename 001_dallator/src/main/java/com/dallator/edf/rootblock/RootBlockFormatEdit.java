/*
 * Applies one format to one root block target and then runs the kit's root block formatting rules
 * on the element that received it. apply first looks up the target's current format and stops when
 * it equals the requested one. Block formats may first run a layout step for an implicit block,
 * while content formats skip implicit blocks. The element edits are delegated to an
 * ElementFormattingOperation and a LayoutTarget, which are created lazily, kept across calls and
 * moved to a new kit by setEditorKit.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.LayoutTarget;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.TargetFormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCondition;
import com.dallator.edf.format.FormatSelector;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RootBlockFormatEdit extends TargetFormattingOperation {
  private BoundaryContainer target;
  private XMLEditorKit editorKit;
  /**
   * The target's current format as found during apply; rules are matched against it, and
   * clearState nulls it afterwards.
   */
  private Format format;

  /**
   * Element that last received a format; applyRuleFormats writes the rule formats onto it, and
   * clearState leaves it set.
   */
  private Element element;

  private ElementFormattingOperation elementEditor;
  private LayoutTarget blockEditor;

  public RootBlockFormatEdit() {
    this(null);
  }

  public RootBlockFormatEdit(XMLEditorKit document) {
    super(document, "Root Block Formatting");
  }

  public void setTarget(BoundaryContainer target) {
    this.target = target;
  }

  public BoundaryContainer getTarget() {
    return target;
  }
  
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    // Forwarding keeps the cached sub-operations on the same kit as this edit.
    super.setEditorKit(editorKit);
    if (this.elementEditor != null) {
      this.elementEditor.setEditorKit(editorKit);
    }
    if (this.blockEditor != null) {
      this.blockEditor.setEditorKit(editorKit);
    }
  }

  /* Apply formatting */
  
  @Override
  public void apply() {
    try {
      editorKit = getEditorKit();
      Format format = getFormat();
  
      if (target != null && format != null) {
        this.format = editorKit.getFormatForElement(target, format);

        // If the target already has a format equal to the requested one, nothing is applied and no
        // rules run.
        if (!format.equals(this.format)) {
          if (format.isBlockFormat()) {
            applyBlockFormat(format);
          }
          else if (format.isContentFormat()) {
            applyContentFormat(format);
          }
        }
      }
    }
    finally {
      // Runs even if a sub-operation throws, so no kit or format reference is kept between calls.
      clearState();
    }
  }

  private void applyBlockFormat(Format format) {
    if (target instanceof BlockRange) {
      BlockRange br = (BlockRange) target;
      // An implicit block has no element of its own, so the layout step first applies the
      // document's default paragraph format.
      if (br.isImplicit()) {
        ensureBlockEditor();
        blockEditor.setBlockRange(br);
        blockEditor.setFormat(getBlockToolkit().getDefaultParagraphFormat());
        blockEditor.setEditContext(getEditContext());
        blockEditor.apply();
      }
      // Tested again rather than using else, so the requested format is applied only if the range
      // reports an explicit block element after the layout step.
      if (!br.isImplicit()) {
        applyFormatToNode(br.getBlockElement(), format);
      }
    }
    else {
      applyFormatToNode(target.getFragmentNode(), format);
    }
  }

  private void applyContentFormat(Format format) {
    if (target instanceof BlockRange) {
      BlockRange br = (BlockRange) target;
      // Content formats are never applied to an implicit block.
      if (!br.isImplicit()) {
        applyFormatToNode(br.getBlockElement(), format);
      }
    }
    else {
      applyFormatToNode(target.getFragmentNode(), format);
    }
  }

  private void applyFormatToNode(Node node, Format format) {
    if (node != null) {
      // Non-element nodes are skipped, and then no rules run either.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        element = (Element) node;

        ensureElementEditor();
        elementEditor.setElement( (Element) node);
        elementEditor.setFormat(format);
        elementEditor.setEditContext(getEditContext());
        elementEditor.apply();
        
        // Rules run only after an element edit and work on the element stored above.
        applyRootBlockRules(format);
      }
    }
  }

  private void applyRootBlockRules(Format format) {
    int count = editorKit.getRootBlockFormattingRuleCount();
    // Rules are read through the kit in index order, and the formats of each matching rule are
    // written in that order.
    for (int i = 0; i < count; i++) {
      RootBlockFormattingRule rule = editorKit.getRootBlockFormattingRule(i);
      if (matchesRule(rule, format)) {
        applyRuleFormats(rule);
      }
    }
  }

  private boolean matchesRule(RootBlockFormattingRule rule, Format format) {
    if (rule != null) {
      FormatSelector ruleType = rule.getElementType();
      if (ruleType != null) {
        // A rule with an element type matches only when the target's current format has that
        // selector.
        if (!this.format.getSelector().equals(ruleType)) {
          return false;
        }
      }

      FormatCondition matcher = rule.getFormatMatcher();
      if (matcher != null) {
        // The condition receives the current format first and the requested format second.
        if (!matcher.matches(this.format, format)) {
          return false;
        }
      }
      // A rule with neither a type nor a condition matches every format.
      return true;
    }
    return false;
  }

  private void applyRuleFormats(RootBlockFormattingRule rule) {
    if (rule != null) {
      int count = rule.getFormatCount();
      // A rule without formats leaves the element unchanged.
      if (count > 0) {
        ensureElementEditor();
        elementEditor.setElement(element);
        elementEditor.setEditContext(getEditContext());
        for (int i = 0; i < count; i++) {
          elementEditor.setFormat(rule.getFormat(i));
          elementEditor.apply();
        }
      }
    }
  }
  
  /* State access */
  
  private final void clearState() {
   // The element and the cached sub-operations are kept.
   this.editorKit = null;
   this.format = null;
  }
  
  /* Editor support */

  private final void ensureElementEditor() {
    if (elementEditor == null) {
      // Built with the kit taken in apply; later kit changes reach it through setEditorKit.
      elementEditor = new ElementFormattingOperation(editorKit);
    }
  }

  private final void ensureBlockEditor() {
    if (blockEditor == null) {
      blockEditor = new LayoutTarget(editorKit);
    }
  }
}
