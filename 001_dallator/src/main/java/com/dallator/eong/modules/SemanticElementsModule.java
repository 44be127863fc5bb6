/*
 * Adds formatting actions for eleven HTML phrase elements, abbr through q, to the editor kit. Each
 * element has a static TagFormat descriptor, a per-instance Format made from it during field
 * initialization, and a name string used both as the action name and as its label. registerActions
 * puts one action per element, then registers the same Format instances with the inline toolkit,
 * so each action and the toolkit share one object per tag. The action classes are inner rather
 * than static because their constructors read the enclosing module's Format fields.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.TagFormat;
import com.dallator.edf.inline.InlineFormattingImpl;
import com.dallator.edf.inline.InlineToolkit;

public class SemanticElementsModule {

	/**
	 * These descriptors are static and so shared by every module instance; each module derives its
	 * own Format from them in the field initializers below.
	 */
	public static final TagFormat abbrFormat = new TagFormat("abbr");
	public static final TagFormat acronymFormat = new TagFormat("acronym");
	public static final TagFormat citeFormat = new TagFormat("cite");
	public static final TagFormat codeFormat = new TagFormat("code");
	public static final TagFormat dfnFormat = new TagFormat("dfn");
	public static final TagFormat emFormat = new TagFormat("em");
	public static final TagFormat kbdFormat = new TagFormat("kbd");
	public static final TagFormat sampFormat = new TagFormat("samp");
	public static final TagFormat strongFormat = new TagFormat("strong");
	public static final TagFormat varFormat = new TagFormat("var");
	public static final TagFormat qFormat = new TagFormat("q");
	
	/**
	 * Each string equals its format's tag name and is passed as both action name and label, so a
	 * label is the raw tag name with no localized text.
	 */
	public static final String abbrName = "abbr";
	public static final String acronymName = "acronym";
	public static final String citeName = "cite";
	public static final String codeName = "code";
	public static final String dfnName = "dfn";
	public static final String emName = "em";
	public static final String kbdName = "kbd";
	public static final String sampName = "samp";
	public static final String strongName = "strong";
	public static final String varName = "var";
	public static final String qName = "q";
	
	private XMLEditorKit editorKit = null;	
	/**
	 * Field initializers run before the constructor body, so these Formats already exist when
	 * registerActions hands them to the actions and to the inline toolkit.
	 */
	private Format abbrInlineFormat = abbrFormat.createFormat();
	private Format acronymInlineFormat = acronymFormat.createFormat();
	private Format citeInlineFormat = citeFormat.createFormat();
	private Format codeInlineFormat = codeFormat.createFormat();
	private Format dfnInlineFormat = dfnFormat.createFormat();
	private Format emInlineFormat = emFormat.createFormat();
	private Format kbdInlineFormat = kbdFormat.createFormat();
	private Format sampInlineFormat = sampFormat.createFormat();
	private Format strongInlineFormat = strongFormat.createFormat();
	private Format varInlineFormat = varFormat.createFormat();
	private Format qInlineFormat = qFormat.createFormat();
	
	public SemanticElementsModule(XMLEditorKit editorKit) {
		super();
		this.editorKit = editorKit;

	}	
	
	/**
	 * For each tag, the action and the inline toolkit receive the identical Format instance held
	 * in this module's field.
	 */
	public void registerActions() {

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
		
		editorKit.getInlineToolkit().addInlineFormat(abbrInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(acronymInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(citeInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(codeInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(dfnInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(emInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(kbdInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(sampInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(strongInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(varInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(qInlineFormat);

	}

	/**
	 * All eleven actions follow one pattern. Each passes the module's Format for its tag, the
	 * descriptor's default format and true to super, then casts its formatting object to
	 * InlineFormattingImpl and calls enable(1) on its options.
	 */
	public class AbbrAction extends InlineToolkit.InlineFormattingAction {

		/**
		 * The cast in the constructor body assumes getFormatting returns an InlineFormattingImpl;
		 * any other type throws ClassCastException while the action is being built.
		 */
		public AbbrAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, abbrInlineFormat, abbrFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	/**
	 * As an inner class, an AcronymAction can only be created through a SemanticElementsModule
	 * instance, and it binds to that instance's acronymInlineFormat.
	 */
	public class AcronymAction extends InlineToolkit.InlineFormattingAction {

		public AcronymAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, acronymInlineFormat, acronymFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class CiteAction extends InlineToolkit.InlineFormattingAction {

		public CiteAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, citeInlineFormat, citeFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class CodeAction extends InlineToolkit.InlineFormattingAction {

		public CodeAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, codeInlineFormat, codeFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class DfnAction extends InlineToolkit.InlineFormattingAction {

		public DfnAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, dfnInlineFormat, dfnFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	/**
	 * The default format comes from the static emFormat, so every module instance passes an
	 * equivalent default while holding its own emInlineFormat.
	 */
	public class EmAction extends InlineToolkit.InlineFormattingAction {

		public EmAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, emInlineFormat, emFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class KbdAction extends InlineToolkit.InlineFormattingAction {

		public KbdAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, kbdInlineFormat, kbdFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class SampAction extends InlineToolkit.InlineFormattingAction {

		public SampAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, sampInlineFormat, sampFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class StrongAction extends InlineToolkit.InlineFormattingAction {

		public StrongAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label,strongInlineFormat, strongFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	public class VarAction extends InlineToolkit.InlineFormattingAction {

		public VarAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, varInlineFormat, varFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}

	/**
	 * q comes last in both sequences of registerActions. Adding a tag needs a descriptor, a name,
	 * a Format field, an action class, a putAction call and an addInlineFormat call, all kept in
	 * step.
	 */
	public class QAction extends InlineToolkit.InlineFormattingAction {

		public QAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, qInlineFormat, qFormat.getDefaultFormat(), true);
			((InlineFormattingImpl) getFormatting()).getOptions().enable(1);
		}
	}
}
