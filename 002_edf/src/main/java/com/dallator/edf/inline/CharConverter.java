/*
 * Per-character text conversions: each converter maps the character at an index of a
 * CharConverterContext to its replacement. isContextSensitive reports whether the result depends
 * on the surrounding text. The four case converters return false from filterNode for every node.
 * SymbolConverter's filterNode returns true for nodes whose computed font-family is not one of its
 * listed symbol fonts, and its conversion shifts Latin-1 characters into the Private Use Area.
 */
package com.dallator.edf.inline;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

interface CharConverter
{

	boolean filterNode(CharConverterContext context, Node node);

    /**
     * True only for the title and sentence converters, whose result depends on where word or
     * sentence boundaries fall around the index.
     */
    boolean isContextSensitive();

    char convertChar(CharConverterContext context, int index);

    class UpperCaseConverter
        implements CharConverter
    {
        public boolean filterNode(CharConverterContext context, Node node)
        {
            return false;
        }

	    public boolean isContextSensitive()
        {
            return false;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            return Character.toUpperCase(context.charAt(index));
        }
    }

    class LowerCaseConverter
        implements CharConverter
    {
        public boolean filterNode(CharConverterContext context, Node node)
        {
            return false;
        }

	    public boolean isContextSensitive()
        {
            return false;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            return Character.toLowerCase(context.charAt(index));
        }
    }

    class ToggleCaseConverter
        implements CharConverter
    {
        public boolean filterNode(CharConverterContext context, Node node)
        {
            return false;
        }

	    public boolean isContextSensitive()
        {
            return false;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            char c = context.charAt(index);
            // Only characters classed as upper or lower case letters flip; title-case letters,
            // digits and punctuation come back unchanged.
            switch (Character.getType(c))
            {
                case Character.UPPERCASE_LETTER:
                    return Character.toLowerCase(c);
                case Character.LOWERCASE_LETTER:
                    return Character.toUpperCase(c);
                default:
                    return c;
            }
        }
    }

    class TitleCaseConverter
        implements CharConverter
    {
        /**
         * Each instance owns its own BreakIterator, which keeps position state between calls, so
         * an instance should not be used from several threads at once.
         */
        private BreakIterator wordBreaker = BreakIteratorFactory.getWordInstance();

        public boolean filterNode(CharConverterContext context, Node node)
        {
            return false;
        }

	    public boolean isContextSensitive()
        {
            return true;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            if (isWordStart(context, index))
            {
                // toTitleCase differs from toUpperCase for digraph letters, for example U+01C6
                // becomes U+01C5 rather than U+01C4.
                return Character.toTitleCase(context.charAt(index));
            }
            else
            {
                // Every non-initial letter is lowered, so existing capitals inside a word such as
                // "McDonald" are lost.
                return Character.toLowerCase(context.charAt(index));
            }
        }

        private boolean isWordStart(CharConverterContext context, int index)
        {
            // The index moves forward to the next word position and then back to the previous one;
            // the character is a word start only when this round trip lands back on the index
            // itself.
            return (index == StringToolkit.getPreviousWord(context, StringToolkit.getNextWord(context, index, wordBreaker), wordBreaker));
        }
    }

    class SentenceCaseConverter
        implements CharConverter
    {
        private BreakIterator sentenceBreaker = BreakIteratorFactory.getSentenceInstance();

        public boolean filterNode(CharConverterContext context, Node node)
        {
            return false;
        }

	    public boolean isContextSensitive()
        {
            return true;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            if (isSentenceStart(context, index))
            {
                // A sentence start gets upper case, not title case, and every other character is
                // lowered, proper nouns included.
                return Character.toUpperCase(context.charAt(index));
            }
            else
            {
                return Character.toLowerCase(context.charAt(index));
            }
        }

        private boolean isSentenceStart(CharConverterContext context, int index)
        {
            // This uses the same forward-then-back round trip as isWordStart, but with sentence
            // boundaries.
            return (index == StringToolkit.getPreviousSentence(context, StringToolkit.getNextSentence(context, index, sentenceBreaker), sentenceBreaker));
        }
    }

    class SymbolConverter
	    implements CharConverter
    {
        /**
         * Shared by all instances; the names are lowercase because filterNode lowercases the font
         * name before looking it up.
         */
        private static final Collection symbolFontNames = createSymbolFontNames();

        private XMLEditorKit editorKit;

        public SymbolConverter(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }

        public boolean filterNode(CharConverterContext context, Node node)
        {
            // The computed style is used, so a font-family inherited from an ancestor also applies
            // to this node.
            CSSValueImpl inheritedFontFamily = (CSSValueImpl) editorKit.getStyledDocument().getComputedStyle(node).getPropertyCSSValue("font-family");
            // A font-family value that is not a plain string is never treated as a symbol font.
            return !(inheritedFontFamily.isString()) || !symbolFontNames.contains(inheritedFontFamily.getStringValue().toLowerCase());
        }

	    public boolean isContextSensitive()
        {
            return false;
        }

        public char convertChar(CharConverterContext context, int index)
        {
            char c = context.charAt(index);
            // Characters 32 through 255 are moved by 0xF000 into U+F020 to U+F0FF; for example,
            // 'A' (0x41) becomes U+F041, while characters outside that range are kept as they are.
            return (char) ((c >= 32 && c <= 255) ? c + 0xf000 : c);
        }

        private static Collection createSymbolFontNames()
        {
            ArrayList list = new ArrayList();
            list.add("symbol");
            list.add("wingdings");
            list.add("wingdings 2");
            list.add("wingdings 3");
            list.add("webdings");
            return list;
        }
    }

}
