/*
 * Reads and writes CSS colors. It reads the CSS color keywords, "transparent", #rgb and #rrggbb,
 * #rgba and #rrggbbaa, rgb() and rgba() with numbers or percentages, and hsl() and hsla(); it
 * writes colors as their keyword when one names exactly that color, as #rrggbb otherwise, and as
 * rgba() when they are not opaque.
 */
package com.dallator.xml.core.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parser and formatter of CSS colors.
 */
public class ColorParser {

    /** The CSS color keywords and their hex values, in pairs. */
    private static final String[] NAMED_COLORS = {
            "aliceblue", "f0f8ff", "antiquewhite", "faebd7", "aqua", "00ffff", "aquamarine", "7fffd4",
            "azure", "f0ffff", "beige", "f5f5dc", "bisque", "ffe4c4", "black", "000000",
            "blanchedalmond", "ffebcd", "blue", "0000ff", "blueviolet", "8a2be2", "brown", "a52a2a",
            "burlywood", "deb887", "cadetblue", "5f9ea0", "chartreuse", "7fff00",
            "chocolate", "d2691e", "coral", "ff7f50", "cornflowerblue", "6495ed", "cornsilk", "fff8dc",
            "crimson", "dc143c", "cyan", "00ffff", "darkblue", "00008b", "darkcyan", "008b8b",
            "darkgoldenrod", "b8860b", "darkgray", "a9a9a9", "darkgreen", "006400",
            "darkgrey", "a9a9a9", "darkkhaki", "bdb76b", "darkmagenta", "8b008b",
            "darkolivegreen", "556b2f", "darkorange", "ff8c00", "darkorchid", "9932cc",
            "darkred", "8b0000", "darksalmon", "e9967a", "darkseagreen", "8fbc8f",
            "darkslateblue", "483d8b", "darkslategray", "2f4f4f", "darkslategrey", "2f4f4f",
            "darkturquoise", "00ced1", "darkviolet", "9400d3", "deeppink", "ff1493",
            "deepskyblue", "00bfff", "dimgray", "696969", "dimgrey", "696969", "dodgerblue", "1e90ff",
            "firebrick", "b22222", "floralwhite", "fffaf0", "forestgreen", "228b22",
            "fuchsia", "ff00ff", "gainsboro", "dcdcdc", "ghostwhite", "f8f8ff", "gold", "ffd700",
            "goldenrod", "daa520", "gray", "808080", "green", "008000", "greenyellow", "adff2f",
            "grey", "808080", "honeydew", "f0fff0", "hotpink", "ff69b4", "indianred", "cd5c5c",
            "indigo", "4b0082", "ivory", "fffff0", "khaki", "f0e68c", "lavender", "e6e6fa",
            "lavenderblush", "fff0f5", "lawngreen", "7cfc00", "lemonchiffon", "fffacd",
            "lightblue", "add8e6", "lightcoral", "f08080", "lightcyan", "e0ffff",
            "lightgoldenrodyellow", "fafad2", "lightgray", "d3d3d3", "lightgreen", "90ee90",
            "lightgrey", "d3d3d3", "lightpink", "ffb6c1", "lightsalmon", "ffa07a",
            "lightseagreen", "20b2aa", "lightskyblue", "87cefa", "lightslategray", "778899",
            "lightslategrey", "778899", "lightsteelblue", "b0c4de", "lightyellow", "ffffe0",
            "lime", "00ff00", "limegreen", "32cd32", "linen", "faf0e6", "magenta", "ff00ff",
            "maroon", "800000", "mediumaquamarine", "66cdaa", "mediumblue", "0000cd",
            "mediumorchid", "ba55d3", "mediumpurple", "9370db", "mediumseagreen", "3cb371",
            "mediumslateblue", "7b68ee", "mediumspringgreen", "00fa9a", "mediumturquoise", "48d1cc",
            "mediumvioletred", "c71585", "midnightblue", "191970", "mintcream", "f5fffa",
            "mistyrose", "ffe4e1", "moccasin", "ffe4b5", "navajowhite", "ffdead", "navy", "000080",
            "oldlace", "fdf5e6", "olive", "808000", "olivedrab", "6b8e23", "orange", "ffa500",
            "orangered", "ff4500", "orchid", "da70d6", "palegoldenrod", "eee8aa",
            "palegreen", "98fb98", "paleturquoise", "afeeee", "palevioletred", "db7093",
            "papayawhip", "ffefd5", "peachpuff", "ffdab9", "peru", "cd853f", "pink", "ffc0cb",
            "plum", "dda0dd", "powderblue", "b0e0e6", "purple", "800080", "red", "ff0000",
            "rosybrown", "bc8f8f", "royalblue", "4169e1", "saddlebrown", "8b4513", "salmon", "fa8072",
            "sandybrown", "f4a460", "seagreen", "2e8b57", "seashell", "fff5ee", "sienna", "a0522d",
            "silver", "c0c0c0", "skyblue", "87ceeb", "slateblue", "6a5acd", "slategray", "708090",
            "slategrey", "708090", "snow", "fffafa", "springgreen", "00ff7f", "steelblue", "4682b4",
            "tan", "d2b48c", "teal", "008080", "thistle", "d8bfd8", "tomato", "ff6347",
            "turquoise", "40e0d0", "violet", "ee82ee", "wheat", "f5deb3", "white", "ffffff",
            "whitesmoke", "f5f5f5", "yellow", "ffff00", "yellowgreen", "9acd32"
    };

    /**
     * Keys are lowercase keywords and values are opaque colors, so the lookup in parse only
     * matches after the input has been trimmed and lowercased.
     */
    private static final Map COLORS_BY_NAME = new HashMap();

    /**
     * Maps a packed ARGB value (alpha always 255 here) to one keyword naming it; format uses it to
     * write a keyword instead of hex.
     */
    private static final Map NAMES_BY_RGB = new HashMap();

    static {
        // Steps by two because the array holds name and hex value pairs.
        for (int i = 0; i < NAMED_COLORS.length; i += 2) {
            // Color(int) ignores the bits above the lowest 24 and makes the color opaque, so
            // getRGB later carries alpha 255 in its top byte.
            final Color color = new Color(Integer.parseInt(NAMED_COLORS[i + 1], 16));
            COLORS_BY_NAME.put(NAMED_COLORS[i], color);
            final Integer rgb = Integer.valueOf(color.getRGB());
            // Several keywords share a value; the first listed wins, so 00ffff formats as "aqua"
            // not "cyan", 808080 as "gray" not "grey", ff00ff as "fuchsia" not "magenta".
            if (!NAMES_BY_RGB.containsKey(rgb)) {
                NAMES_BY_RGB.put(rgb, NAMED_COLORS[i]);
            }
        }
    }

    public ColorParser() {
        super();
    }

    /**
     * @return the color the CSS text describes, or null when it describes none
     */
    public Color parse(String text) {
        if (text == null) {
            return null;
        }
        // Locale.ENGLISH keeps the case folding of keywords and function names independent of the
        // default locale.
        final String value = text.trim().toLowerCase(Locale.ENGLISH);
        if (value.length() == 0) {
            return null;
        }
        // "transparent" is black with alpha 0, so format writes it as "rgba(0, 0, 0, 0.0)".
        if ("transparent".equals(value)) {
            return new Color(0, 0, 0, 0);
        }
        final Color named = (Color) COLORS_BY_NAME.get(value);
        if (named != null) {
            return named;
        }
        // Any NumberFormatException from parseInt or parseFloat in the branches below makes the
        // whole text unparseable and yields null.
        try {
            if (value.charAt(0) == '#') {
                return parseHex(value.substring(1));
            }
            final int open = value.indexOf('(');
            // open > 0 requires a function name before the parenthesis; text starting with "(" or
            // not closed by ")" falls through to null.
            if (open > 0 && value.endsWith(")")) {
                final String function = value.substring(0, open).trim();
                // Runs of commas, whitespace and slashes all separate arguments, so "rgba(255, 0,
                // 0, 0.5)" and "rgb(255 0 0 / 50%)" both give four arguments, the last being
                // alpha.
                final String[] args = value.substring(open + 1, value.length() - 1).trim().split("[,\\s/]+");
                if (("rgb".equals(function) || "rgba".equals(function)) && (args.length == 3 || args.length == 4)) {
                    return new Color(channel(args[0]), channel(args[1]), channel(args[2]), alpha(args, 3));
                }
                if (("hsl".equals(function) || "hsla".equals(function)) && (args.length == 3 || args.length == 4)) {
                    // The hue in degrees, with an optional "deg" suffix, is wrapped into 0 to 360
                    // and scaled to 0 to 1; for -90, -90 % 360 is -90, plus 360 gives 270, so hue
                    // is 0.75.
                    final float hue = (((Float.parseFloat(stripUnit(args[0], "deg")) % 360f) + 360f) % 360f) / 360f;
                    return fromHSL(hue, percent(args[1]), percent(args[2]), alpha(args, 3));
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * Takes the digits after '#'. With 3 or 4 digits each one is doubled by multiplying by 17, so
     * "a" becomes 0xaa (170); a fourth digit is alpha, otherwise alpha stays 255.
     */
    private static Color parseHex(String hex) {
        switch (hex.length()) {
        case 3:
        case 4:
            final int[] channels = { 0, 0, 0, 255 };
            for (int i = 0; i < hex.length(); i++) {
                channels[i] = Integer.parseInt(hex.substring(i, i + 1), 16) * 17;
            }
            return new Color(channels[0], channels[1], channels[2], channels[3]);
        case 6:
            // Six digits read as one opaque rrggbb value.
            return new Color(Integer.parseInt(hex, 16));
        case 8:
            // Eight digits are rrggbbaa, the last pair being alpha.
            return new Color(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16), Integer.parseInt(hex.substring(6, 8), 16));
        default:
            // Any other digit count is not a hex color.
            return null;
        }
    }

    /**
     * Only a trailing unit is removed; an argument without it passes unchanged.
     */
    private static String stripUnit(String arg, String unit) {
        return arg.endsWith(unit) ? arg.substring(0, arg.length() - unit.length()) : arg;
    }

    /**
     * Rounds and limits to 0..255, the range the Color constructor accepts: 300 gives 255, -4.6
     * rounds to -5 and gives 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int channel(String arg) {
        if (arg.endsWith("%")) {
            // A percentage is scaled by 2.55, so "50%" gives 127.5, rounded to 128.
            return clamp(Float.parseFloat(arg.substring(0, arg.length() - 1)) * 2.55f);
        }
        return clamp(Float.parseFloat(arg));
    }

    /**
     * The "%" is optional, so "50%" and "50" both give 0.5; the result is kept within 0 to 1.
     */
    private static float percent(String arg) {
        return Math.max(0f, Math.min(1f, Float.parseFloat(stripUnit(arg, "%")) / 100f));
    }

    /**
     * Without an alpha argument the color is opaque. A percentage alpha is scaled like a channel,
     * a plain number is taken as 0 to 1, so "0.5" gives 127.5, rounded to 128.
     */
    private static int alpha(String[] args, int index) {
        if (args.length <= index) {
            return 255;
        }
        if (args[index].endsWith("%")) {
            return channel(args[index]);
        }
        return clamp(Float.parseFloat(args[index]) * 255f);
    }

    /**
     * m2 is the upper and m1 the lower bound of the channels; red samples the hue a third ahead
     * and blue a third behind. For hsl(120, 100%, 50%): hue 1/3, m2 = 1, m1 = 0, giving red 0,
     * green 255, blue 0.
     */
    private static Color fromHSL(float hue, float saturation, float lightness, int alpha) {
        final float m2 = (lightness <= 0.5f) ? lightness * (saturation + 1f) : lightness + saturation - lightness * saturation;
        final float m1 = lightness * 2f - m2;
        return new Color(clamp(hueToRGB(m1, m2, hue + 1f / 3f) * 255f), clamp(hueToRGB(m1, m2, hue) * 255f),
            clamp(hueToRGB(m1, m2, hue - 1f / 3f) * 255f), alpha);
    }

    /**
     * One wrap is enough because the hue is in 0 to 1 and the offsets are plus or minus 1/3. The
     * value rises over the first sixth, stays at m2 up to one half, falls to m1 by two thirds and
     * stays at m1 after that.
     */
    private static float hueToRGB(float m1, float m2, float hue) {
        float h = hue;
        if (h < 0f) {
            h += 1f;
        }
        if (h > 1f) {
            h -= 1f;
        }
        if (h * 6f < 1f) {
            return m1 + (m2 - m1) * h * 6f;
        }
        if (h * 2f < 1f) {
            return m2;
        }
        if (h * 3f < 2f) {
            return m1 + (m2 - m1) * (2f / 3f - h) * 6f;
        }
        return m1;
    }

    /**
     * @return the CSS text of the color, or null for null
     */
    public String format(Color color) {
        if (color == null) {
            return null;
        }
        // Colors that are not opaque are written as rgba with alpha rounded to three decimals:
        // alpha 128 gives 0.50196, then 502 / 1000 = 0.502.
        if (color.getAlpha() < 255) {
            return "rgba(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ", "
                + (Math.round(color.getAlpha() / 255f * 1000f) / 1000f) + ")";
        }
        // Only opaque colors reach the keyword lookup, whose keys all carry alpha 255.
        final String name = (String) NAMES_BY_RGB.get(Integer.valueOf(color.getRGB()));
        if (name != null) {
            return name;
        }
        // toHexString drops leading zeros, so the prefix of "#000000" pads back to six digits:
        // 0x0000ff gives "ff", and "#0000" + "ff" is "#0000ff".
        final String hex = Integer.toHexString(color.getRGB() & 0xffffff);
        return "#000000".substring(0, 7 - hex.length()) + hex;
    }
}
