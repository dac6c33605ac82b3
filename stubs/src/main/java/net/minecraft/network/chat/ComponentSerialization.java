// Stand-in for the game's component wire format (net.minecraft.network.chat.ComponentSerialization).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Handles only literal and translated contents and a colour; any other contents type is written as
 * its plain text, where the game's codec keeps each type.
 */
public final class ComponentSerialization {
    /**
     * A component as data: a plain literal as a string; else a map of "text" or "translate" (with "fallback"
     * and "with" arguments), "color" ("#RRGGBB" or a colour name) and "extra" siblings; a list is its first
     * element with the rest appended.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored and a fresh value is returned, where a codec built with
            // DataFixerUpper merges its output into the prefix.
            return DataResult.success(toData(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(fromData(ops, input), ops.empty()));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    /**
     * A component as: contents (0 literal text; 1 key, fallback and arguments), colour, then the siblings.
     * Arguments keep their kind: component, string, int, long, float, double or boolean (others as text).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static <T> T toData(Component c, DynamicOps<T> ops) {
        Integer color = c.getStyle().color;
        if (c.getContents() instanceof PlainTextContents plain && color == null && c.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<T, T> map = new HashMap<>();
        if (c.getContents() instanceof TranslatableContents t) {
            map.put(ops.createString("translate"), ops.createString(t.getKey()));
            if (t.getFallback() != null) map.put(ops.createString("fallback"), ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    args.add(switch (arg) {
                        case Component component -> toData(component, ops);
                        case Integer i -> ops.createInt(i);
                        case Long l -> ops.createLong(l);
                        case Float f -> ops.createFloat(f);
                        case Double d -> ops.createDouble(d);
                        case Number number -> ops.createNumeric(number);
                        case Boolean z -> ops.createBoolean(z);
                        case null, default -> ops.createString(String.valueOf(arg));
                    });
                }
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            map.put(ops.createString("text"), ops.createString(c.getContents().text()));
        }
        if (color != null) map.put(ops.createString("color"), ops.createString(String.format("#%06X", color)));
        if (!c.getSiblings().isEmpty()) {
            map.put(ops.createString("extra"), ops.createList(c.getSiblings().stream().map(s -> toData(s, ops))));
        }
        return ops.createMap(map);
    }

    private static <T> MutableComponent fromData(DynamicOps<T> ops, T input) {
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return Component.literal(string.getOrThrow());
        DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(input);
        if (entries.isError()) {
            List<T> list = ops.getStream(input).result()
                    .orElseThrow(() -> new IllegalArgumentException("Not a component: " + input)).toList();
            if (list.isEmpty()) throw new IllegalArgumentException("Empty component list");
            MutableComponent first = fromData(ops, list.get(0));
            for (T sibling : list.subList(1, list.size())) first.append(fromData(ops, sibling));
            return first;
        }
        Map<String, T> map = new HashMap<>();
        entries.getOrThrow().forEach(p -> map.put(ops.getStringValue(p.getFirst()).getOrThrow(), p.getSecond()));
        ComponentContents contents;
        if (map.containsKey("translate")) {
            String key = string(ops, map.get("translate"));
            String fallback = map.containsKey("fallback") ? string(ops, map.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : ops.getStream(map.get("with")).getOrThrow().toList()) {
                    DataResult<String> s = ops.getStringValue(arg);
                    DataResult<Number> n = ops.getNumberValue(arg);
                    args.add(s.isSuccess() ? s.getOrThrow() : n.isSuccess() ? n.getOrThrow() : fromData(ops, arg));
                }
            }
            contents = new TranslatableContents(key, fallback, args.toArray());
        } else if (map.containsKey("text")) {
            contents = new PlainTextContents(string(ops, map.get("text")));
        } else {
            throw new IllegalArgumentException("Component has neither text nor translate: " + input);
        }
        // Colour is the only style data read here, so keys such as bold, italic or clickEvent are
        // ignored, where the game's codec reads them into the style.
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            String color = string(ops, map.get("color"));
            style = color.startsWith("#") ? style.withColor(Integer.parseInt(color.substring(1), 16))
                    : style.applyFormat(ChatFormatting.valueOf(color.toUpperCase(Locale.ROOT)));
        }
        List<Component> siblings = new ArrayList<>();
        if (map.containsKey("extra")) {
            for (T sibling : ops.getStream(map.get("extra")).getOrThrow().toList()) siblings.add(fromData(ops, sibling));
        }
        return new MutableComponent(contents, siblings, style);
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).result().orElseThrow(() -> new IllegalArgumentException("Not a string: " + value));
    }

    /**
     * Writes its own byte layout and never uses the buffer's registries, unlike the game, whose
     * stream codec sends the component through the data codec with registry access.
     */
    private static void write(ByteBuf b, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            b.writeByte(1);
            ByteBufCodecs.STRING_UTF8.encode(b, t.getKey());
            b.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) ByteBufCodecs.STRING_UTF8.encode(b, t.getFallback());
            ByteBufCodecs.VAR_INT.encode(b, t.getArgs().length);
            for (Object arg : t.getArgs()) writeArg(b, arg);
        } else {
            b.writeByte(0);
            ByteBufCodecs.STRING_UTF8.encode(b, c.getContents().text());
        }
        Integer color = c.getStyle().color;
        b.writeBoolean(color != null);
        if (color != null) b.writeInt(color);
        ByteBufCodecs.VAR_INT.encode(b, c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(b, sibling);
    }

    private static Component read(ByteBuf b) {
        ComponentContents contents;
        if (b.readByte() == 1) {
            String key = ByteBufCodecs.STRING_UTF8.decode(b);
            String fallback = b.readBoolean() ? ByteBufCodecs.STRING_UTF8.decode(b) : null;
            Object[] args = new Object[ByteBufCodecs.VAR_INT.decode(b)];
            for (int i = 0; i < args.length; i++) args[i] = readArg(b);
            contents = new TranslatableContents(key, fallback, args);
        } else {
            contents = new PlainTextContents(ByteBufCodecs.STRING_UTF8.decode(b));
        }
        Style style = b.readBoolean() ? new Style(b.readInt()) : Style.EMPTY;
        int n = ByteBufCodecs.VAR_INT.decode(b);
        List<Component> siblings = new ArrayList<>(n);
        for (int i = 0; i < n; i++) siblings.add(read(b));
        return new MutableComponent(contents, siblings, style);
    }

    private static void writeArg(ByteBuf b, Object arg) {
        switch (arg) {
            case Component c -> { b.writeByte(0); write(b, c); }
            case Integer i -> { b.writeByte(2); b.writeInt(i); }
            case Long l -> { b.writeByte(3); b.writeLong(l); }
            case Float f -> { b.writeByte(4); b.writeFloat(f); }
            case Double d -> { b.writeByte(5); b.writeDouble(d); }
            case Boolean z -> { b.writeByte(6); b.writeBoolean(z); }
            case null, default -> { b.writeByte(1); ByteBufCodecs.STRING_UTF8.encode(b, String.valueOf(arg)); }
        }
    }

    private static Object readArg(ByteBuf b) {
        return switch (b.readByte()) {
            case 0 -> read(b);
            case 2 -> b.readInt();
            case 3 -> b.readLong();
            case 4 -> b.readFloat();
            case 5 -> b.readDouble();
            case 6 -> b.readBoolean();
            default -> ByteBufCodecs.STRING_UTF8.decode(b);
        };
    }
}
