package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.DOMToolkit;

import java.awt.event.ActionEvent;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers the document-language action, the generic language inline action and one inline action
 * per language for the span lang format.
 */
public class LanguageModule {

  /**
   * The name of the document-language action (language of the document).
   */
  public static final String documentLanguageName = "document-language";

  /**
   * The name of the language action (type of inline).
   */
  public static final String languageName = "language";

  /**
   * The name of the american-english action.
   */
  public static final String americanEnglish = "language-american-english";

  /**
   * The name of the american-legal action.
   */
  public static final String americanLegal = "language-american-legal";

  /**
   * The name of the american-medical action.
   */
  public static final String americanMedical = "language-american-medical";

  /**
   * The name of the brazilian-portuguese action.
   */
  public static final String brazilianPortuguese = "language-brazilian-portuguese";

  /**
   * The name of the british-english action.
   */
  public static final String britishEnglish = "language-british-english";

  /**
   * The name of the british-legal action.
   */
  public static final String britishLegal = "language-british-legal";

  /**
   * The name of the british-medical action.
   */
  public static final String britishMedical = "language-british-medical";

  /**
   * The name of the canadian-english action.
   */
  public static final String canadianEnglish = "language-canadian-english";

  /**
   * The name of the danish action.
   */
  public static final String danish = "language-danish";

  /**
   * The name of the default language action.
   */
  public static final String defaultLanguage = "language-default";

  /**
   * The name of the dutch action.
   */
  public static final String dutch = "language-dutch";

  /**
   * The name of the finnish action.
   */
  public static final String finnish = "language-finnish";

  /**
   * The name of the french action.
   */
  public static final String french = "language-french";

  /**
   * The name of the german action.
   */
  public static final String german = "language-german";

  /**
   * The name of the italian action.
   */
  public static final String italian = "language-italian";

  /**
   * The name of the none-language action.
   */
  public static final String noneLanguage = "language-none";

  /**
   * The name of the norwegian action.
   */
  public static final String norwegian = "language-norwegian";

  /**
   * The name of the portuguese action.
   */
  public static final String portuguese = "language-portuguese";

  /**
   * The name of the spanish action.
   */
  public static final String spanish = "language-spanish";

  /**
   * The name of the swedish action.
   */
  public static final String swedish = "language-swedish";

  /**
   * The default AttributeFormat for the lang attribute.
   */
  public static AttributeFormat langAttributeFormat = new AttributeFormat("lang");
  
  private XHTMLEditorKit editorKit = null;
  private LocaleStrings resources = null;
  
  /**
   * The format of the language inline.
   */
  private Format languageFormat = null;

  /**
   * The action names of the languages, including default and none.
   * @see #languageTags
   * @see #languageLabels
   */
  private String languageIds[] = null;

  /**
   * The localized descriptions of the languages, including default and none.
   * @see #languageTags
   * @see #languageIds
   */
  private String languageLabels[] = null;

  /**
   * The lang attribute values which can be used by the inline.
   * @see #languageIds
   * @see #languageLabels
   */
  private String languageTags[] = null;

  
  public LanguageModule(XHTMLEditorKit editorKit, LocaleStrings resources) {
    this.editorKit = editorKit;
    this.resources = resources;
  }
  
  /**
   * Must run before getFragmentLanguage, getLanguageCodes or getLanguageNames are used, since
   * setUpLanguages fills languageFormat and the three arrays that are null until then.
   */
  public void installActions() {
    editorKit.putAction(new DocumentLanguageAction(documentLanguageName, editorKit, resources.getLocaleCode("L_DOCUMENT_LANGUAGE")));
    editorKit.putAction(new LanguageAction(languageName, false, editorKit, "Language"));

    setUpLanguages();
  }
  
  private void setUpLanguages() {
    // The three arrays languageTags, languageLabels and languageIds are parallel: entry i of each
    // describes the same language, so an entry added, removed or moved in one must be matched at
    // the same index in the other two.
    languageTags = new String[] {
      "[Default]",
      "en-US",
      "en-US-x-legal",
      "en-US-x-medical",
      "pt-BR",
      "en-GB",
      "en-GB-x-legal",
      "en-GB-x-medical",
      "en-CA",
      "da-DK",
      "nl-NL",
      "fi-FI",
      "fr-FR",
      "de-DE",
      "it-IT",
      "no-NO",
      "pt-PT",
      "es-ES",
      "sv-SE",
      ""};

    languageLabels = new String[] {
      resources.getLocaleCode("L_LANGUAGE_DEFAULT"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_LEGAL"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_MEDICAL"),
      resources.getLocaleCode("L_LANGUAGE_BRAZILIAN_PORTUGUESE"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_LEGAL"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_MEDICAL"),
      resources.getLocaleCode("L_LANGUAGE_CANADIAN_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_DANISH"),
      resources.getLocaleCode("L_LANGUAGE_DUTCH"),
      resources.getLocaleCode("L_LANGUAGE_FINNISH"),
      resources.getLocaleCode("L_LANGUAGE_FRENCH"),
      resources.getLocaleCode("L_LANGUAGE_GERMAN"),
      resources.getLocaleCode("L_LANGUAGE_ITALIAN"),
      resources.getLocaleCode("L_LANGUAGE_NORWEGIAN"),
      resources.getLocaleCode("L_LANGUAGE_PORTUGUESE"),
      resources.getLocaleCode("L_LANGUAGE_SPANISH"),
      resources.getLocaleCode("L_LANGUAGE_SWEDISH"),
      resources.getLocaleCode("L_LANGUAGE_NONE")
    };

    languageIds = new String[] {
      defaultLanguage,
      americanEnglish,
      americanLegal,
      americanMedical,
      brazilianPortuguese,
      britishEnglish,
      britishLegal,
      britishMedical,
      canadianEnglish,
      danish,
      dutch,
      finnish,
      french,
      german,
      italian,
      norwegian,
      portuguese,
      spanish,
      swedish,
      noneLanguage,
    };

    AttributeFormatDescriptor languageFormatDescriptor = new AttributeFormatDescriptor(
      "span", "lang", languageTags);
    // The empty format is kept in languageFormat and added to the inline toolkit; each
    // per-language action and the live-fragment action share this same format.
    languageFormat = languageFormatDescriptor.getEmptyFormat();
    editorKit.getInlineToolkit().addInlineFormat(languageFormat);

    // The loop runs over the descriptor's attribute values but indexes languageIds, languageLabels
    // and languageTags with i, so it relies on the descriptor returning exactly as many values as
    // languageTags holds.
    String[] values = languageFormatDescriptor.getAttributeValues();
    for (int i = 0; i < values.length; i++) {
      editorKit.putAction(new SetLanguageAction(
        languageIds[i],
        true,
        editorKit,
        languageLabels[i],
        languageFormat,
        languageFormatDescriptor.getFormat(languageTags[i])
      ));
    }

    InlineToolkit.InlineFormattingAction langAction = new InlineToolkit.InlineFormattingAction(
      "live-fragment-language", true, editorKit,
      resources.getLocaleCode("L_LIVE_FRAGMENT_LANGUAGE"),
      languageFormat, null, false);

    editorKit.putAction(langAction);
  }
  
  /**
   * Returns the current document language, e.g. "en-US", taken from the
   * xml:lang or lang attribute of the html element. If neither can be found,
   * the localized default language label is returned.
   */
  public String getDocumentLanguage() {

    NodeList htmlNodeList =
      editorKit.getComponent().getDocument().getElementsByTagName("html");

    // Only the first html element is read; any later ones are ignored.
    if (htmlNodeList != null) {

      Node htmlNode = htmlNodeList.item(0);
      if (htmlNode != null) {
        // xml:lang is checked before lang, so when both are present and differ, the xml:lang value
        // is returned.
        Attr langAttr = DOMToolkit.getAttributeNS(
          htmlNode, "http://www.w3.org/XML/1998/namespace",
          "xml:lang", false);

        if (langAttr != null) {
          return langAttr.getValue();
        }

        langAttr = DOMToolkit.getAttribute(
          htmlNode, "lang", false);

        if (langAttr != null) {
          return langAttr.getValue();
        }
      }
    }

    // The fallback is a localized label, not a tag, so callers cannot tell it apart from a real
    // lang value by its form alone.
    return resources.getLocaleCode("L_LANGUAGE_DEFAULT");
  }
  
  /**
   * Throws a NullPointerException if called before installActions has set languageFormat.
   */
  public String getFragmentLanguage() {
    return languageFormat.getValueText();
  }
  
  /**
   * Returns the live array, not a copy; changes made by a caller affect this module.
   */
  public String[] getLanguageCodes() {
    return languageTags;
  }
  
  public String[] getLanguageNames() {
    return languageLabels;
  }
  
  public static class DocumentLanguageAction extends DefaultXMLAction {
    private XMLEditorKit editorKit = null;
    
    public DocumentLanguageAction(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label, 7);
      this.editorKit = editorKit;
    }
    
    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      // Sets lang and xml:lang on the first html element to the action command, so both stay equal
      // after this action. Nothing happens if the document has no html element.
      NodeList htmlNodeList =
        editorKit.getComponent().getDocument().getElementsByTagName("html");
      
      if (htmlNodeList != null) {
        Node htmlNode = htmlNodeList.item(0);
        if (htmlNode != null) {
          DOMToolkit.setAttribute(
            htmlNode, "lang", e.getActionCommand(), false);
          DOMToolkit.setAttributeNS(
            htmlNode, "http://www.w3.org/XML/1998/namespace", "xml:lang",
            e.getActionCommand(), false);
        }
      }
    }
  }  

  /**
   * Inline formatting action for the lang attribute format.
   */
  public static class LanguageAction extends InlineToolkit.InlineFormattingAction {
    /**
     * Uses the shared static langAttributeFormat instead of the span format built in
     * setUpLanguages.
     */
    public LanguageAction(String name,
      boolean enabled,
      XMLEditorKit editorKit,
      String presentationName) {

      super(name, enabled, editorKit, presentationName, langAttributeFormat, null, false);
    }

  }
  
  public static class SetLanguageAction extends InlineToolkit.InlineFormattingAction {
    public SetLanguageAction(
      String name,
      boolean enabled,
      XHTMLEditorKit editorKit,
      String presentationName,
      Format format,
      Format valueFormat) {

      super(name, enabled, editorKit, presentationName, format, valueFormat, false);

      // use the value of this format as action command key
      setActionCommandKey(valueFormat.getValueText());
    }
  }


}
