/*
 * A set of fonts loaded from font files (TrueType or Type 1), for example those of a font
 * directory or the web fonts of a document. The fonts are registered with the graphics
 * environment, so Font instances can be created by their family names.
 */
package com.dallator.xml.core.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fonts loaded from files.
 */
public class FontPool {

    /** Lower-case family name to family name. */
    private final Map families = new TreeMap();

    public FontPool() {
        super();
    }

    /**
     * Loads the font files (.ttf, .otf, .pfb) of the directory; files that are no fonts are
     * skipped.
     */
    public FontPool(File directory) {
        this();
        final File[] files = (directory != null) ? directory.listFiles() : null;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                final String name = files[i].getName().toLowerCase(Locale.ENGLISH);
                try {
                    if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                        addFont(Font.createFont(Font.TRUETYPE_FONT, files[i]));
                    } else if (name.endsWith(".pfb")) {
                        addFont(Font.createFont(Font.TYPE1_FONT, files[i]));
                    }
                } catch (FontFormatException e) {
                    // not a usable font file
                } catch (IOException e) {
                    // unreadable file
                }
            }
        }
    }

    /**
     * Adds a font and registers it with the graphics environment.
     */
    public void addFont(Font font) {
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        }
        this.families.put(font.getFamily().toLowerCase(Locale.ENGLISH), font.getFamily());
    }

    /**
     * @return true if a font of the family was loaded
     */
    public boolean containsFamily(String family) {
        return family != null && this.families.containsKey(family.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return the family names of the loaded fonts, sorted
     */
    public String[] getAvailableFontFamilyNames() {
        return (String[]) this.families.values().toArray(new String[this.families.size()]);
    }
}
