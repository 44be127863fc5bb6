/*
 * The registry of the context color names (for example the comment or change colors an editor
 * module registers) and the providers that give their colors. A value naming a registered context
 * color gets its color from that provider.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Context colors by name.
 */
public class ContextColorProvider implements ColorProvider {

    private final Map providers = new HashMap();

    public ContextColorProvider() {
        super();
    }

    /**
     * Registers the provider of the named context color, replacing the one registered before.
     */
    public void putColorProvider(String name, ColorProvider provider) {
        if (name != null) {
            this.providers.put(name.toLowerCase(Locale.ENGLISH), provider);
        }
    }

    public void removeColorProvider(String name) {
        if (name != null) {
            this.providers.remove(name.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * @return the color of the context color the value names, or null when it names none
     */
    public Color getColor(CSSValueImpl value, BoxView boxView) {
        if (value == null) {
            return null;
        }
        final String name;
        try {
            name = value.getStringValue();
        } catch (RuntimeException e) {
            return null;
        }
        final ColorProvider provider = (name != null) ? (ColorProvider) this.providers.get(name.toLowerCase(Locale.ENGLISH)) : null;
        return (provider != null) ? provider.getColor(value, boxView) : null;
    }
}
