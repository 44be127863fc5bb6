/*
 * Wires eleven inline semantic elements into an XML editor kit, from abbr to q. Each element has a
 * static name descriptor, a matching name string and a per-instance Format taken from that
 * descriptor's empty format. It also has an inner action class that hands both the Format and the
 * descriptor's first name format to the inline toolkit's formatting action. Nothing is registered
 * until installActions runs, so the constructor must come first. That method puts every action
 * into the kit under its element name and then adds every Format to the inline toolkit.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.edf.inline.InlineToolkit;

/**
 * A module to support semantic elements such as em, strong, and cite.
 */

public class SemanticElementsModule {

  // Name format descriptors
  public final static NameFormatDescriptor abbrDescriptor = new NameFormatDescriptor("abbr");
  public final static NameFormatDescriptor acronymDescriptor = new NameFormatDescriptor("acronym");
  public final static NameFormatDescriptor citeDescriptor = new NameFormatDescriptor("cite");
  public final static NameFormatDescriptor codeDescriptor = new NameFormatDescriptor("code");
  public final static NameFormatDescriptor dfnDescriptor = new NameFormatDescriptor("dfn");
  public final static NameFormatDescriptor emDescriptor = new NameFormatDescriptor("em");
  public final static NameFormatDescriptor kbdDescriptor = new NameFormatDescriptor("kbd");
  public final static NameFormatDescriptor sampDescriptor = new NameFormatDescriptor("samp");
  public final static NameFormatDescriptor strongDescriptor = new NameFormatDescriptor("strong");
  public final static NameFormatDescriptor varDescriptor = new NameFormatDescriptor("var");
  public final static NameFormatDescriptor qDescriptor = new NameFormatDescriptor("q");

  // Format names
  public final static String abbrName = "abbr";
  /**
   * Each name is used twice in installActions, as both the action name and the action key, and it
   * matches the string given to the descriptor above. For example, strongName "strong" pairs with
   * strongDescriptor, so renaming one without the other splits the action key from its element.
   */
  public final static String acronymName = "acronym";
  public final static String citeName = "cite";
  public final static String codeName = "code";
  public final static String dfnName = "dfn";
  public final static String emName = "em";
  public final static String kbdName = "kbd";
  public final static String sampName = "samp";
  public final static String strongName = "strong";
  public final static String varName = "var";
  public final static String qName = "q";

  /**
   * Set once by the constructor; installActions dereferences it, so a null kit fails there rather
   * than here.
   */
  private XMLEditorKit editorKit = null;
  /**
   * Each field is read by the constructor of its action and is also passed to addInlineFormat. So
   * the action and the inline toolkit receive the same reference held here, and replacing a field
   * after installActions would reach neither of them.
   */
  private Format abbrFormat = abbrDescriptor.getEmptyFormat();
  private Format acronymFormat = acronymDescriptor.getEmptyFormat();
  private Format citeFormat = citeDescriptor.getEmptyFormat();
  private Format codeFormat = codeDescriptor.getEmptyFormat();
  private Format dfnFormat = dfnDescriptor.getEmptyFormat();
  private Format emFormat = emDescriptor.getEmptyFormat();
  private Format kbdFormat = kbdDescriptor.getEmptyFormat();
  private Format sampFormat = sampDescriptor.getEmptyFormat();
  private Format strongFormat = strongDescriptor.getEmptyFormat();
  private Format varFormat = varDescriptor.getEmptyFormat();
  private Format qFormat = qDescriptor.getEmptyFormat();

  /**
   * Only stores the kit; no action or format reaches it until installActions is called.
   */
  public SemanticElementsModule(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  /**
   * Builds one action per element and passes it to putAction, eleven in all, keyed by the element
   * name. It then registers the same eleven Formats with the inline toolkit. The kit is
   * dereferenced on every line, so a null kit fails on the first call here.
   */
  public void installActions() {
    editorKit.putAction(new AbbrAction(abbrName, editorKit, abbrName));
    editorKit.putAction(new AcronymAction(acronymName, editorKit, acronymName));
    editorKit.putAction(new CiteAction(citeName, editorKit, citeName));
    editorKit.putAction(new CodeAction(codeName, editorKit, codeName));
    editorKit.putAction(new DfnAction(dfnName, editorKit, dfnName));
    editorKit.putAction(new EmAction(emName, editorKit, emName));
    editorKit.putAction(new KbdAction(kbdName, editorKit, kbdName));
    editorKit.putAction(new SampAction(sampName, editorKit, sampName));
    editorKit.putAction(new StrongAction(strongName, editorKit, strongName));
    editorKit.putAction(new VarAction(varName, editorKit, varName));
    editorKit.putAction(new QAction(qName, editorKit, qName));
    // The actions above already captured these Format fields in their constructors, so adding them
    // to the toolkit afterwards hands over the same objects the actions were built with.
    editorKit.getInlineToolkit().addInlineFormat(abbrFormat);
    editorKit.getInlineToolkit().addInlineFormat(acronymFormat);
    editorKit.getInlineToolkit().addInlineFormat(citeFormat);
    editorKit.getInlineToolkit().addInlineFormat(codeFormat);
    editorKit.getInlineToolkit().addInlineFormat(dfnFormat);
    editorKit.getInlineToolkit().addInlineFormat(emFormat);
    editorKit.getInlineToolkit().addInlineFormat(kbdFormat);
    editorKit.getInlineToolkit().addInlineFormat(sampFormat);
    editorKit.getInlineToolkit().addInlineFormat(strongFormat);
    editorKit.getInlineToolkit().addInlineFormat(varFormat);
    editorKit.getInlineToolkit().addInlineFormat(qFormat);
  }

  /**
   * A non-static inner class, so its constructor can read the enclosing module's abbrFormat. It
   * can only be instantiated through a module instance, as installActions does.
   */
  public class AbbrAction extends InlineToolkit.InlineFormattingAction {

    public AbbrAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // The cast in the next line holds only if the superclass wraps these arguments in an
      // InlineFormattingOperation; every action in this module then sets that formatting's type to
      // TYPE_ELEMENT.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.abbrFormat, SemanticElementsModule.abbrDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class AcronymAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Same pattern as AbbrAction, but for acronym: the enclosing acronymFormat and
     * acronymDescriptor's first name format go to the superclass, and the cast then sets the
     * formatting type to TYPE_ELEMENT.
     */
    public AcronymAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.acronymFormat, SemanticElementsModule.acronymDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class CiteAction extends InlineToolkit.InlineFormattingAction {

    public CiteAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Passes citeFormat and the cite descriptor's first name format, so this action formats with
      // the cite element and not with any other module format.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.citeFormat, SemanticElementsModule.citeDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class CodeAction extends InlineToolkit.InlineFormattingAction {

    public CodeAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses codeFormat and codeDescriptor; the cast after super assumes the same wrapped
      // operation as in AbbrAction.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.codeFormat, SemanticElementsModule.codeDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class DfnAction extends InlineToolkit.InlineFormattingAction {

    public DfnAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses dfnFormat with dfnDescriptor, following the same constructor order: super first, then
      // the type change on the formatting it built.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.dfnFormat, SemanticElementsModule.dfnDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class EmAction extends InlineToolkit.InlineFormattingAction {

    public EmAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses emFormat with emDescriptor, so the action registered under "em" formats with the em
      // element.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.emFormat, SemanticElementsModule.emDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class KbdAction extends InlineToolkit.InlineFormattingAction {

    public KbdAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses kbdFormat with kbdDescriptor; the TYPE_ELEMENT call after super is needed for every
      // action here, since the superclass is given no type.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.kbdFormat, SemanticElementsModule.kbdDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class SampAction extends InlineToolkit.InlineFormattingAction {

    public SampAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses sampFormat with sampDescriptor, following the same two-step construction as the other
      // actions.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.sampFormat, SemanticElementsModule.sampDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class StrongAction extends InlineToolkit.InlineFormattingAction {

    public StrongAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses strongFormat with strongDescriptor; the format field must already be set, which holds
      // because instance initializers run before installActions can create this action.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.strongFormat, SemanticElementsModule.strongDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class VarAction extends InlineToolkit.InlineFormattingAction {

    public VarAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Uses varFormat with varDescriptor, so the action registered under "var" formats with the
      // var element.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.varFormat, SemanticElementsModule.varDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

  public class QAction extends InlineToolkit.InlineFormattingAction {

    public QAction(String actionName, XMLEditorKit editorKit, String actionKey) {
      // Last of the eleven actions: uses qFormat with qDescriptor and sets TYPE_ELEMENT like the
      // rest.
      super(actionName, true, editorKit, actionKey, SemanticElementsModule.this.qFormat, SemanticElementsModule.qDescriptor.getFirstNameFormat(), true);
      ((InlineFormattingOperation) getFormatting()).getFormatting().setType(InlineFormatting.TYPE_ELEMENT);
    }

  }

}
