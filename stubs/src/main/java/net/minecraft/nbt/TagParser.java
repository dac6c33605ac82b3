// Stand-in for the game's SNBT reader (net.minecraft.nbt.TagParser), plain: compounds, lists, typed arrays, strings, numbers.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

/** Reads text such as {@code {fuse:1s,Tags:["a"],Pos:[1.0d,2.0d,3.0d]}}; a number's suffix (b s l f d) picks its type. */
public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) {
        this.text = text;
    }

    /** The whole text as one compound; trailing characters are an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.at < text.length()) throw p.error("Trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message + " at position " + at + ": " + text)).create();
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private boolean peek(char c) {
        skip();
        return at < text.length() && text.charAt(at) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        at++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            at++;
            return tag;
        }
        do {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            tag.put(key, value());
        } while (comma());
        expect('}');
        return tag;
    }

    private boolean comma() {
        if (!peek(',')) return false;
        at++;
        return true;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.valueOf(quoted());
        String word = unquoted();
        if (word.isEmpty()) throw error("Expected a value");
        return scalar(word);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
            char kind = text.charAt(at);
            at += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) {
                do {
                    skip();
                    Tag t = scalar(unquoted());
                    if (!(t instanceof NumericTag n)) throw error("Expected a number");
                    values.add(n.asLong().orElse(0L));
                } while (comma());
            }
            expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (!peek(']')) {
            do list.add(value()); while (comma());
        }
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(at++);
        StringBuilder b = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            // Any character after a backslash is kept as it is, so \n reads as n; the game's
            // reader does not read it that way.
            if (c == '\\' && at < text.length()) b.append(text.charAt(at++));
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed string");
    }

    private String unquoted() {
        int start = at;
        while (at < text.length()) {
            char c = text.charAt(at);
            if (!(Character.isLetterOrDigit(c) || "_-.+".indexOf(c) >= 0)) break;
            at++;
        }
        return text.substring(start, at);
    }

    /** A number with an optional type suffix, true/false as bytes, anything else a string. */
    private static Tag scalar(String word) {
        if (word.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (word.equalsIgnoreCase("false")) return ByteTag.ZERO;
        char last = Character.toLowerCase(word.charAt(word.length() - 1));
        String body = word.substring(0, word.length() - 1);
        // Java's own number parsers read the body, so words such as 1ff, 1dd or NaNd become
        // numbers here, while the game does not read them as numbers.
        try {
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
            }
            if (word.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
            if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException e) {
            // not a number: a plain string
        }
        return StringTag.valueOf(word);
    }
}
