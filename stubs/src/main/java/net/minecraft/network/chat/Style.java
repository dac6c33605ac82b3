// Stand-in for the game's text style (net.minecraft.network.chat.Style): the text colour.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null);

    /** RGB colour, or null to take the parent's. */
    final @Nullable Integer color;

    Style(@Nullable Integer color) {
        this.color = color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF);
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(format.getColor());
    }

    /** This style with what it leaves unset taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return color != null ? this : parent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return color == null ? "{}" : String.format("{color=#%06X}", color);
    }
}
