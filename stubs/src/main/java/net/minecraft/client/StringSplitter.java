// Stand-in for the game's text line breaker (net.minecraft.client.StringSplitter).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Breaks text into lines of at most a width, at spaces where it can, measured by the font's widths. */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /**
     * Unlike the game's splitter, each line is plain text made with FormattedText.of, so the
     * styles of the input's parts are lost; the style argument only picks the widths, and
     * formatting codes are measured like any other character.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            float width = 0;
            int lastSpace = -1;
            for (int i = 0; i < paragraph.length(); ) {
                int cp = paragraph.codePointAt(i);
                float w = widthProvider.getWidth(cp, style);
                if (width + w > maxWidth && line.length() > 0) {
                    if (lastSpace >= 0) {
                        String rest = line.substring(lastSpace + 1);
                        lines.add(FormattedText.of(line.substring(0, lastSpace)));
                        line.setLength(0);
                        line.append(rest);
                    } else {
                        lines.add(FormattedText.of(line.toString()));
                        line.setLength(0);
                    }
                    lastSpace = -1;
                    width = stringWidth(line, style);
                }
                if (cp == ' ') lastSpace = line.length();
                line.appendCodePoint(cp);
                width += w;
                i += Character.charCount(cp);
            }
            lines.add(FormattedText.of(line.toString()));
        }
        return lines;
    }

    private float stringWidth(CharSequence s, Style style) {
        float w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = Character.codePointAt(s, i);
            w += widthProvider.getWidth(cp, style);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** The advance of one code point. */
    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
