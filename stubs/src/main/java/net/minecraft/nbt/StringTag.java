// Stand-in for the game's string NBT value (net.minecraft.nbt.StringTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static final StringTag EMPTY = new StringTag("");

    public StringTag {
        Objects.requireNonNull(value, "Null string not allowed");
    }

    public static StringTag valueOf(String value) { return value.isEmpty() ? EMPTY : new StringTag(value); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public StringTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public Optional<String> asString() { return Optional.of(value); }

    /** SNBT quoting of a string. */
    public static String quoteAndEscape(String s) {
        // This always uses double quotes; the game picks single quotes when the first quote
        // character in the text is a double quote.
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override
    public String toString() { return quoteAndEscape(value); }
}
