// Stand-in for the game's styled code point consumer (net.minecraft.util.FormattedCharSink).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point; returning false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
