/*
 * Registers bold, italic, underline and strikethrough actions and adds their formats to the kit's
 * inline toolkit. Bold and italic are the wrapping tags "b" and "i". Underline and strikethrough
 * are two values of the same text-decoration style property. Each action is built from a shared
 * static format plus a per-instance handle obtained from it.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.TagFormat;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.eong.localization.LocalizedStrings;

public class FormatsModule {

	// TAG Format definitions
	public static final TagFormat BOLD_FORMAT = new TagFormat("b");
	public static final TagFormat ITALIC_FORMAT = new TagFormat("i");

	/**
	 * Both style formats use the property "text-decoration" and differ only in the listed value.
	 */
	public static final StyleFormat UNDERLINE_FORMAT = new StyleFormat(null,
			"text-decoration", new String[] { "underline" }, true);
	public static final StyleFormat STRIKETHROUGH_FORMAT = new StyleFormat(
			null, "text-decoration", new String[] { "line-through" }, true);
	
	private XMLEditorKit editorKit = null;
    private LocalizedStrings resources = null;

    /**
     * The handles are set during field initialisation, which runs before the constructor body, so
     * they exist when registerActions builds the actions.
     */
    private Format boldHandle = BOLD_FORMAT.getFormat();
    private Format italicHandle = ITALIC_FORMAT.getFormat();
    private Format underlineHandle = UNDERLINE_FORMAT.getFormat();
    private Format strikeHandle = STRIKETHROUGH_FORMAT.getFormat();
    
    public FormatsModule(XMLEditorKit editorKit,
                          LocalizedStrings resources) {
        this.editorKit = editorKit;
    }
    
    /**
     * Each action id is also passed as its tooltip name.
     */
    public void registerActions(){
        editorKit.putAction(new BoldAction("bold", editorKit, "bold"));
        editorKit.putAction(new ItalicAction("italic", editorKit,
                "italic"));
        editorKit.putAction(new StriketroughAction("strikethrough",
                editorKit, "strikethrough"));
        editorKit.putAction(new UnderlineAction("underline",
                editorKit, "underline"));
        
        //add format to inline toolkit
        editorKit.getInlineToolkit().addInlineFormat(boldHandle);
        editorKit.getInlineToolkit().addInlineFormat(italicHandle);
        editorKit.getInlineToolkit().addInlineFormat(underlineHandle);
        editorKit.getInlineToolkit().addInlineFormat(strikeHandle);
    }
    
    /**
     * The action classes are inner (non-static) classes because their constructors read the
     * enclosing instance's handle fields, so they can only be created through a FormatsModule.
     */
    public class BoldAction extends InlineToolkit.InlineFormattingAction {

        public BoldAction(String eventName, XMLEditorKit editorKit,
                String tooltipName) {
            super(eventName, true, editorKit, tooltipName, boldHandle,
                    BOLD_FORMAT.getValue(), true);
        }
    }

    public class ItalicAction extends InlineToolkit.InlineFormattingAction {

        public ItalicAction(String eventName, XMLEditorKit editorKit,
                String tooltipName) {
            super(eventName, true, editorKit, tooltipName, italicHandle,
                    ITALIC_FORMAT.getValue(), true);
        }
    }

    public class UnderlineAction extends InlineToolkit.InlineFormattingAction {

        public UnderlineAction(String eventName, XMLEditorKit editorKit,
                String tooltipName) {
            // Style formats pick their value by name, while the tag formats call getValue with no
            // argument.
            super(eventName, true, editorKit, tooltipName, underlineHandle,
                    UNDERLINE_FORMAT.getValue("underline"), true);
        }
    }

    public class StriketroughAction extends InlineToolkit.InlineFormattingAction {

        public StriketroughAction(String eventName, XMLEditorKit editorKit,
                String tooltipName) {
            super(eventName, true, editorKit, tooltipName, strikeHandle,
                    STRIKETHROUGH_FORMAT.getValue("line-through"), true);
        }
    }
    

}
