// Stand-in for the game's formatted text (net.minecraft.network.chat.FormattedText).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
