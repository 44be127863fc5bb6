/*
 * Registers the editor's language actions and the formats that carry the lang attribute.
 * registerActions adds a document-level action that writes xml:lang on the html element and a
 * generic inline language action. It then calls setupLanguages, which builds three parallel arrays
 * (tag, localized label, action name) and registers one SetLanguageAction per entry plus two live
 * actions. The span format and html element format built there are kept in fields, so
 * getHtmlLanguage and getInlineLanguage read whatever those Format objects currently hold. Every
 * array and format field stays null until registerActions has run, so the getters depend on it
 * having been called first.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.resources.LocalizedStrings;
import com.dallator.util.dom.DomUtils;

import java.awt.event.ActionEvent;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageModule {

	public static final String americanEnglish = "language-american-english";
	public static final String americanLegal = "language-american-legal";
	public static final String americanMedical = "language-american-medical";
	public static final String brazilianPortuguese = "language-brazilian-portuguese";
	public static final String britishEnglish = "language-british-english";
	public static final String britishLegal = "language-british-legal";
	public static final String britishMedical = "language-british-medical";
	public static final String canadianEnglish = "language-canadian-english";
	public static final String danish = "language-danish";
	public static final String dutch = "language-dutch";
	public static final String finnish = "language-finnish";
	public static final String french = "language-french";
	public static final String german = "language-german";
	public static final String italian = "language-italian";
	public static final String none = "language-none";
	public static final String norwegian = "language-norwegian";
	public static final String portuguese = "language-portuguese";
	public static final String spanish = "language-spanish";
	public static final String swedish = "language-swedish";
	public static final String defaultLanguage = "language-default";
	public static final String documentLanguageAction = "document-language";
	public static final String languageAction = "language";

	/**
	 * Being static, this one object is shared by every LanguageAction of every module instance. It
	 * is separate from the span and html formats made in setupLanguages, so it is not what
	 * getInlineLanguage reads.
	 */
	public static AttributeFormat langFormat = new AttributeFormat("lang");
	private XHTMLEditorKit editorKit = null;
	private LocalizedStrings resources = null;
	private Format htmlLangFormat = null;
	private Format inlineLangFormat = null;
	/**
	 * Placed at index 0 of languageTags, so the default entry's value format carries this label
	 * text rather than a language code.
	 */
	private String defaultLanguageLabel = "[Default]";
	private String fallbackLanguageLabel = "[Default]";
	private String[] languageActionNames = null;
	private String[] languageTags = null;
	private String[] languageNames = null;

	public LanguageModule(XHTMLEditorKit editorKit, LocalizedStrings resources) {
		super();
		this.editorKit = editorKit;
		this.resources = resources;
	}

	/**
	 * setupLanguages is only reached from here, so the arrays and formats behind the getters are
	 * filled only once this method has run.
	 */
	public void registerActions() {
		editorKit.putAction(new DocumentLanguageAction(documentLanguageAction, editorKit, resources.getString("L_DOCUMENT_LANGUAGE")));
		editorKit.putAction(new LanguageAction(languageAction, false, editorKit, "Language"));
		setupLanguages();
	}
	
	private void setupLanguages() {

		// The three arrays are parallel by index and must keep the same length and order. For
		// example, index 13 pairs the tag de-DE, the L_LANGUAGE_GERMAN label and the german action
		// name, and index 19 pairs the last tag with the none action. A new language has to go in
		// at the same position in all three.
		languageTags = new String[]{defaultLanguageLabel,"en-US","en-US-x-legal", "en-US-x-medical","pt-BR","en-GB","en-GB-x-legal","en-GB-x-medical","en-CA","da-DK","nl-NL","fi-FI","fr-FR" ,"de-DE" ,"it-IT" ,"no-NO","pt-PT","es-ES","sv-SE",""};
		languageNames = new String[]{resources.getString("L_LANGUAGE_DEFAULT"), resources.getString("L_LANGUAGE_AMERICAN_ENGLISH"), resources.getString("L_LANGUAGE_AMERICAN_LEGAL"), resources.getString("L_LANGUAGE_AMERICAN_MEDICAL"),resources.getString("L_LANGUAGE_BRAZILIAN_PORTUGUESE"), resources.getString("L_LANGUAGE_BRITISH_ENGLISH"), resources.getString("L_LANGUAGE_BRITISH_LEGAL"), resources.getString("L_LANGUAGE_BRITISH_MEDICAL"), resources.getString("L_LANGUAGE_CANADIAN_ENGLISH"), resources.getString("L_LANGUAGE_DANISH"), resources.getString("L_LANGUAGE_DUTCH"), resources.getString("L_LANGUAGE_FINNISH"), resources.getString("L_LANGUAGE_FRENCH"), resources.getString("L_LANGUAGE_GERMAN"), resources.getString("L_LANGUAGE_ITALIAN"), resources.getString("L_LANGUAGE_NORWEGIAN"), resources.getString("L_LANGUAGE_PORTUGUESE"), resources.getString("L_LANGUAGE_SPANISH"), resources.getString("L_LANGUAGE_SWEDISH"), resources.getString("L_LANGUAGE_NONE")};
		languageActionNames = new String[]{defaultLanguage,americanEnglish,americanLegal,americanMedical,brazilianPortuguese,britishEnglish,britishLegal,britishMedical,canadianEnglish,danish,dutch,finnish,french,german,italian,norwegian,portuguese,spanish,swedish, none};
		
		// The same tag list backs both the span-level descriptor and the html-level one, so inline
		// and document language offer identical choices.
		AttributeFormatDescriptor formatDecriptor = new AttributeFormatDescriptor("span", "lang", languageTags);
		inlineLangFormat = formatDecriptor.createFormat();
		editorKit.getInlineToolkit().addInlineFormat(inlineLangFormat);
		htmlLangFormat = new AttributeFormatDescriptor(null, "lang", languageTags).createFormat();
		editorKit.addHTMLElementFormat(htmlLangFormat);
		// The loop counts over the descriptor's values but indexes the three local arrays. It
		// therefore relies on getValues returning no more entries than languageTags holds.
		String[] values = formatDecriptor.getValues();
		
		for (int i = 0; i < values.length; i++) {
			// Each action gets its own value format for one tag, and SetLanguageAction then makes
			// that tag its action command key.
			editorKit.putAction(new SetLanguageAction(languageActionNames[i], true, editorKit, languageNames[i], inlineLangFormat, formatDecriptor.createValueFormat(languageTags[i])));
			
		}
		
		// Both live actions pass no value format and reuse the exact Format instances held in the
		// fields. That is what lets the two getters report the language these actions work with.
		XHTMLEditorKit.InlineFormattingAction liveFragment = new XHTMLEditorKit.InlineFormattingAction("live-fragment-language", true, editorKit, resources.getString("L_LIVE_FRAGMENT_LANGUAGE"), inlineLangFormat, null, false);
		editorKit.putAction(liveFragment);
		XHTMLEditorKit.HTMLElementFormattingAction liveDocument = new XHTMLEditorKit.HTMLElementFormattingAction("live-document-language", true, editorKit, resources.getString("L_LIVE_DOCUMENT_LANGUAGE"), htmlLangFormat, null, false);
		editorKit.putAction(liveDocument);
	}
	
	
	public String getHtmlLanguage() {
		// Throws NullPointerException if registerActions has not run yet, because htmlLangFormat
		// is only assigned in setupLanguages.
		return htmlLangFormat.getValue();
	}
	
	public String getInlineLanguage() {
		return inlineLangFormat.getValue();
	}
	
	public String[] getLanguageTags() {
		// Returns the module's own array, not a copy, so a caller that writes into it changes the
		// tags seen by later callers.
		return languageTags;
	}
	
	public String[] getLanguageNames() {
		return languageNames;
	}
	
	/**
	* This class defines an action for setting the document language.
	*/
	public static class DocumentLanguageAction extends DefaultXMLAction {

		private XMLEditorKit editorKit5 = null;

		/**
		 * The kit is kept in a field because actionPerformedImpl needs its component to reach the
		 * DOM document.
		 */
		public DocumentLanguageAction(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label, 7);
			this.editorKit5 = editorKit;
		}

		protected void actionPerformedImpl(ActionEvent e) {
			// Only the first html element is changed; if the document has none, item(0) yields
			// null and the action does nothing. The event's action command is written as the
			// xml:lang value exactly as given, so a command of fr-FR sets xml:lang to fr-FR.
			NodeList l = editorKit5.getComponent().getDocument().getElementsByTagName("html");
			if (l != null) {
				Node htmlElement = l.item(0);
				if (htmlElement != null) {
					DomUtils.setAttribute(htmlElement, "xml:lang", e.getActionCommand(), false);
				}
			}
		}
	}
	
	public static class SetLanguageAction extends XHTMLEditorKit.InlineFormattingAction {

		public SetLanguageAction(String name, boolean enabled, XHTMLEditorKit editorKit, String label, Format format, Format formatDescriptor) {
			super(name, enabled, editorKit, label, format, formatDescriptor, false);
			// The last argument is the per-tag value format, so for the entry built from de-DE the
			// command key becomes de-DE.
			setActionCommandKey(formatDescriptor.getValue());
		}
	}
	
	public static class LanguageAction extends XHTMLEditorKit.InlineFormattingAction {
		
		public LanguageAction(String name, boolean enabled, XMLEditorKit editorKit, String label) {
			super(name, enabled, editorKit, label, langFormat, null, false);
		}
	}
}
