// Stand-in for the game's literal text contents (net.minecraft.network.chat.contents.PlainTextContents).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/**
 * A record here; in the game this type is an interface.
 */
public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
