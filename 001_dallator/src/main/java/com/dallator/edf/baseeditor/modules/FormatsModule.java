/*
 * Installs four toggle actions, bold, italic, underline and strikethrough, in the editor kit and
 * adds each one's empty base format to the inline toolkit. Bold and italic match elements by name;
 * underline and strikethrough are both text-decoration style formats that differ only in their
 * value.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineToolkit;

/**
 * Registers the Bold, Italic, Underline, Strikethrough functions
 * and Format elements
 *
 */
public class FormatsModule {

    /**
     * Static descriptors shared by all instances; each instance derives its base formats and the
     * actions' specific formats from them.
     */
    public static final NameFormatDescriptor boldNameFormat = new NameFormatDescriptor("b");
    public static final NameFormatDescriptor italicNameFormat = new NameFormatDescriptor("i");
    public static final StyleFormatDescriptor underlineStyleFormat = new StyleFormatDescriptor(null, "text-decoration", new String[]{"underline"}, true);
    public static final StyleFormatDescriptor strikethroughStyleFormat = new StyleFormatDescriptor(null, "text-decoration", new String[]{"line-through"}, true);

    private XMLEditorKit editorKit = null;

    /**
     * These are the empty base formats. installActions adds them to the inline toolkit, and the
     * actions toggle them.
     */
    private Format boldFormat = boldNameFormat.getEmptyFormat();
    private Format italicFormat = italicNameFormat.getEmptyFormat();
    private Format underlineFormat = underlineStyleFormat.getEmptyFormat();
    private Format strikethroughFormat = strikethroughStyleFormat.getEmptyFormat();


    public FormatsModule(XMLEditorKit editorKit) {
        super();
        this.editorKit = editorKit;
    }


    /**
     * Each action is registered under its command name, which it also uses as its key prefix; the
     * base formats are added to the inline toolkit afterwards.
     */
    public void installActions() {

        editorKit.putAction(new BoldAction("bold", editorKit, "bold"));
        editorKit.putAction(new ItalicAction("italic", editorKit, "italic"));
        editorKit.putAction(new StriketroughAction("strikethrough", editorKit, "strikethrough"));
        editorKit.putAction(new UnderlineAction("underline", editorKit, "underline"));


        editorKit.getInlineToolkit().addInlineFormat(boldFormat);
        editorKit.getInlineToolkit().addInlineFormat(italicFormat);
        editorKit.getInlineToolkit().addInlineFormat(underlineFormat);
        editorKit.getInlineToolkit().addInlineFormat(strikethroughFormat);

    }


    /**
     * An inner rather than static class because its constructor reads this instance's boldFormat
     * field; the other three actions do the same with their own fields.
     */
    public class BoldAction extends InlineToolkit.InlineFormattingAction {

        public BoldAction(String actionCommand, XMLEditorKit kit, String keyPrefix) {
            super(actionCommand, true, kit, keyPrefix, boldFormat, boldNameFormat.getFirstNameFormat(), true);
        }

    }

    public class ItalicAction extends InlineToolkit.InlineFormattingAction {

        public ItalicAction(String actionCommand, XMLEditorKit kit, String keyPrefix) {
            super(actionCommand, true, kit, keyPrefix, italicFormat, italicNameFormat.getFirstNameFormat(), true);
        }

    }

    public class UnderlineAction extends InlineToolkit.InlineFormattingAction {

        public UnderlineAction(String actionCommand, XMLEditorKit kit, String keyPrefix) {
            // The specific format is looked up by value, so this string has to match the one given
            // to the descriptor, here underline.
            super(actionCommand, true, kit, keyPrefix, underlineFormat, underlineStyleFormat.getFormat("underline"), true);
        }

    }

    public class StriketroughAction extends InlineToolkit.InlineFormattingAction {

        public StriketroughAction(String actionCommand, XMLEditorKit kit, String keyPrefix) {
            super(actionCommand, true, kit, keyPrefix, strikethroughFormat, strikethroughStyleFormat.getFormat("line-through"), true);
        }

    }

}
