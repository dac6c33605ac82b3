// Stand-in for the game's NBT tree format for codecs (net.minecraft.nbt.NbtOps).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Codecs over NBT: numbers keep their tag type, maps are CompoundTags, lists ListTags (int/long lists arrays). */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag t -> outOps.createByte(t.value());
            case ShortTag t -> outOps.createShort(t.value());
            case IntTag t -> outOps.createInt(t.value());
            case LongTag t -> outOps.createLong(t.value());
            case FloatTag t -> outOps.createFloat(t.value());
            case DoubleTag t -> outOps.createDouble(t.value());
            case StringTag t -> outOps.createString(t.value());
            // Bytes leave through createByte and createList; the game's NbtOps passes them to
            // createByteList, so converting into NBT gives a ByteArrayTag there but a ListTag of
            // ByteTags here.
            case ByteArrayTag t -> {
                List<U> out = new ArrayList<>();
                for (byte b : t.getAsArray()) out.add(outOps.createByte(b));
                yield outOps.createList(out.stream());
            }
            case IntArrayTag t -> outOps.createIntList(IntStream.of(t.getAsArray()));
            case LongArrayTag t -> outOps.createLongList(LongStream.of(t.getAsArray()));
            case ListTag t -> convertList(outOps, t);
            case CompoundTag t -> convertMap(outOps, t);
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number i) { return DoubleTag.valueOf(i.doubleValue()); }

    @Override
    public Tag createByte(byte value) { return ByteTag.valueOf(value); }

    @Override
    public Tag createShort(short value) { return ShortTag.valueOf(value); }

    @Override
    public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override
    public Tag createLong(long value) { return LongTag.valueOf(value); }

    @Override
    public Tag createFloat(float value) { return FloatTag.valueOf(value); }

    @Override
    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }

    @Override
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) { return mergeToList(list, List.of(value)); }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        List<Tag> out = new ArrayList<>();
        if (list instanceof ListTag l) out.addAll(l);
        else if (!(list instanceof EndTag)) {
            DataResult<Stream<Tag>> elements = getStream(list);
            if (elements.result().isEmpty()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
            elements.result().get().forEach(out::add);
        }
        out.addAll(values);
        // The result is always a ListTag, even when the input was an array tag; the game keeps a
        // byte, int or long array as an array when the added values match its type.
        return DataResult.success(new ListTag(out));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) { return mergeToMap(map, Map.of(key, value)); }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag))
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag out = map instanceof CompoundTag c ? new CompoundTag(new java.util.LinkedHashMap<>(c.entries())) : new CompoundTag();
        List<Tag> badKeys = new ArrayList<>();
        values.forEach((k, v) -> {
            if (k instanceof StringTag s) out.put(s.value(), v);
            else badKeys.add(k);
        });
        return badKeys.isEmpty() ? DataResult.success(out) : DataResult.error(() -> "Some keys are not strings: " + badKeys, out);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag c
                ? DataResult.success(c.entries().entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) { return key instanceof StringTag s ? c.get(s.value()) : null; }

            @Override
            public Tag get(String key) { return c.get(key); }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return c.entries().entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue()));
            }

            @Override
            public String toString() { return "MapLike[" + c + "]"; }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> {
            if (!(p.getFirst() instanceof StringTag key)) throw new UnsupportedOperationException("map keys must be strings, got " + p.getFirst());
            out.put(key.value(), p.getSecond());
        });
        return out;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(List.copyOf(l).stream());
            case ByteArrayTag a -> {
                List<Tag> out = new ArrayList<>();
                for (byte b : a.getAsArray()) out.add(ByteTag.valueOf(b));
                yield DataResult.success(out.stream());
            }
            case IntArrayTag a -> DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    /**
     * This always gives a ListTag; the game's NbtOps turns a stream made only of ByteTags, IntTags
     * or LongTags into the matching array tag.
     */
    @Override
    public Tag createList(Stream<Tag> input) { return new ListTag(new ArrayList<>(input.toList())); }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) { return new IntArrayTag(input.toArray()); }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsArray())) : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) { return new LongArrayTag(input.toArray()); }

    @Override
    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag c)) return input;
        CompoundTag out = new CompoundTag(new java.util.LinkedHashMap<>(c.entries()));
        out.remove(key);
        return out;
    }

    @Override
    public String toString() { return "NBT"; }
}
