// Stand-in for the game's NBT list (net.minecraft.nbt.ListTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A list of tags. Mixed element types are allowed: as in the game, such a list is written with each
 * element wrapped in a compound under the empty key, and unwrapped on reading.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private static final String WRAPPER_KEY = "";
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> l = new ArrayList<>(list.size());
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l);
    }

    /** The element type when all elements share one, TAG_COMPOUND (wrapped) when mixed, TAG_END when empty. */
    byte identifyRawElementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return TAG_COMPOUND;
        }
        return type;
    }

    boolean isMixed() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return true;
        }
        return false;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        boolean mixed = isMixed();
        out.writeByte(identifyRawElementType());
        out.writeInt(list.size());
        for (Tag t : list) {
            if (mixed) wrap(t).write(out);
            else t.write(out);
        }
    }

    private static CompoundTag wrap(Tag t) {
        if (t instanceof CompoundTag c && !(c.size() == 1 && c.contains(WRAPPER_KEY))) return c;
        CompoundTag c = new CompoundTag();
        c.put(WRAPPER_KEY, t);
        return c;
    }

    /** Undoes the wrapping of mixed lists after reading. */
    static Tag unwrap(CompoundTag c) {
        return c.size() == 1 && c.get(WRAPPER_KEY) instanceof Tag t ? t : c;
    }

    @Override
    public Optional<ListTag> asList() { return Optional.of(this); }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, requireTag(tag)); }

    @Override
    public void add(int index, Tag tag) { list.add(index, requireTag(tag)); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    @Override
    public void clear() { list.clear(); }

    private static Tag requireTag(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) throw new UnsupportedOperationException("a list holds no end tag: " + tag);
        return tag;
    }

    private Optional<Tag> at(int index) { return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty(); }

    public Optional<CompoundTag> getCompound(int index) { return at(index).flatMap(Tag::asCompound); }

    public CompoundTag getCompoundOrEmpty(int index) { return getCompound(index).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(int index) { return at(index).flatMap(Tag::asList); }

    public ListTag getListOrEmpty(int index) { return getList(index).orElseGet(ListTag::new); }

    public Optional<String> getString(int index) { return at(index).flatMap(Tag::asString); }

    public String getStringOr(int index, String dflt) { return getString(index).orElse(dflt); }

    public Optional<Integer> getInt(int index) { return at(index).flatMap(Tag::asInt); }

    public int getIntOr(int index, int dflt) { return getInt(index).orElse(dflt); }

    public Optional<Long> getLong(int index) { return at(index).flatMap(Tag::asLong); }

    public long getLongOr(int index, long dflt) { return getLong(index).orElse(dflt); }

    public Optional<Double> getDouble(int index) { return at(index).flatMap(Tag::asDouble); }

    public double getDoubleOr(int index, double dflt) { return getDouble(index).orElse(dflt); }

    public Optional<Float> getFloat(int index) { return at(index).flatMap(Tag::asFloat); }

    public float getFloatOr(int index, float dflt) { return getFloat(index).orElse(dflt); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
