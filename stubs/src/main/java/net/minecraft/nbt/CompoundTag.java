// Stand-in for the game's NBT map (net.minecraft.nbt.CompoundTag).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/** Named tags; getters answer Optional (or a default) instead of throwing. */
public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dyn -> {
                Tag tag = dyn.convert(NbtOps.INSTANCE).getValue();
                return tag instanceof CompoundTag c ? DataResult.success(c == dyn.getValue() ? c.copy() : c)
                        : DataResult.error(() -> "Not a compound tag: " + tag);
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));

    private final Map<String, Tag> tags;

    /**
     * This stub keeps insertion order, so keySet, entrySet, toString and write all follow it; the
     * game's compound is backed by a HashMap, whose order is not defined.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            if (e.getValue().getId() == TAG_END) continue;
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Set<String> keySet() { return tags.keySet(); }

    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public @Nullable Tag get(String key) { return tags.get(key); }

    public @Nullable Tag remove(String key) { return tags.remove(key); }

    public @Nullable Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public Optional<Byte> getByte(String key) { return opt(key).flatMap(Tag::asByte); }

    public Optional<Short> getShort(String key) { return opt(key).flatMap(Tag::asShort); }

    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }

    public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }

    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }

    public Optional<Double> getDouble(String key) { return opt(key).flatMap(Tag::asDouble); }

    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }

    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty();
    }

    public int getIntOr(String key, int dflt) { return getInt(key).orElse(dflt); }

    public long getLongOr(String key, long dflt) { return getLong(key).orElse(dflt); }

    public float getFloatOr(String key, float dflt) { return getFloat(key).orElse(dflt); }

    public double getDoubleOr(String key, double dflt) { return getDouble(key).orElse(dflt); }

    public boolean getBooleanOr(String key, boolean dflt) { return getBoolean(key).orElse(dflt); }

    public String getStringOr(String key, String dflt) { return getString(key).orElse(dflt); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /** Copies the other compound's entries in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    public <T> void store(String key, Codec<T> codec, T value) { store(key, codec, NbtOps.INSTANCE, value); }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) { return read(key, codec, NbtOps.INSTANCE); }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag tag = tags.get(key);
        // A failed parse gives empty here with nothing logged; the game uses resultOrPartial,
        // which logs the error and can still return a partial value.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

    Map<String, Tag> entries() { return Collections.unmodifiableMap(tags); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
