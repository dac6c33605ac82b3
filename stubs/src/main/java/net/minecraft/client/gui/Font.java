// Stand-in for the game's text renderer (net.minecraft.client.gui.Font).
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;

/**
 * Measures text with a plain bitmap-like metric (most glyphs 6 px including the gap, narrow
 * punctuation less); nothing is drawn.
 */
public class Font {
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> glyphWidth(codePoint));

    private static int glyphWidth(int codePoint) {
        return switch (codePoint) {
            case ' ', 'I', 't', '[', ']', '"', '*' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '<', '>', '(', ')', '{', '}' -> 5;
            case '@', '~' -> 7;
            default -> Character.isISOControl(codePoint) ? 0 : 6;
        };
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += glyphWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of the text no wider than the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += glyphWidth(cp);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** How text in the world is layered against the geometry behind it. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
