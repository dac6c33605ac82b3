package dev.allanex.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The items riding one line, ordered front (highest pos) first. Spacing keeps
 * items from passing through each other; a stalled front item holds back the
 * ones behind it.
 */
public final class TransitSegment {

    /** One item riding the line; {@code prevPos} is its position before the last move. */
    public static final class Entry {
        public final int id;
        public ItemStack stack;
        public int pos;
        public int prevPos;

        public Entry(int id, ItemStack stack, int pos) {
            this.id = id;
            this.stack = stack;
            this.pos = pos;
            this.prevPos = pos;
        }
    }

    /** Persistence record. */
    private record Saved(int id, ItemStack stack, int pos) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("id").forGetter(Saved::id),
                ItemStack.CODEC.fieldOf("stack").forGetter(Saved::stack),
                Codec.INT.fieldOf("pos").forGetter(Saved::pos))
                .apply(i, Saved::new));
    }

    /**
     * Kept sorted by pos, highest first, after every insert and load. move() and atEnd() treat
     * index 0 as the front item.
     */
    public final List<Entry> entries = new ArrayList<>();
    /** Line length in pos units. */
    public final int length;
    public boolean blocked;
    private int nextId = 1;

    public TransitSegment(int length) {
        this.length = length;
    }

    /** True if an item can enter at {@code pos} without crowding another item. */
    public boolean canInsertAt(int pos, int spacing) {
        // The gap must be at least spacing on both sides. With spacing 4 and an item at 10,
        // positions 7 through 13 are refused. A spacing of 0 never refuses.
        for (var e : entries) if (Math.abs(e.pos - pos) < spacing) return false;
        return true;
    }

    public Entry insert(ItemStack stack, int pos) {
        var e = new Entry(nextId++, stack, pos);
        entries.add(e);
        // Re-sort so the new item lands in front order. List.sort is stable, so items with equal
        // pos keep their insertion order.
        entries.sort((a, b) -> Integer.compare(b.pos, a.pos));
        return e;
    }

    /** Insert an item under a known id, replacing any entry with that id. */
    public void insertWithId(int id, ItemStack stack, int pos) {
        // Dropping the old entry first keeps ids unique, so remove(id) takes out at most one item.
        entries.removeIf(e -> e.id == id);
        entries.add(new Entry(id, stack, pos));
        entries.sort((a, b) -> Integer.compare(b.pos, a.pos));
    }

    public void remove(int id) {
        entries.removeIf(e -> e.id == id);
    }

    /** The front item if it has reached the end, else null. */
    public Entry atEnd() {
        // Only the front item is checked. Any pos at or past length counts as arrived.
        return entries.isEmpty() || entries.getFirst().pos < length ? null : entries.getFirst();
    }

    /** Advance all items by {@code speed}, keeping {@code spacing} between them. */
    public void move(int speed, int spacing) {
        move(speed, spacing, length);
    }

    /**
     * Advance all items by {@code speed}. The front item stops at the lower of
     * {@code length} and {@code frontLimit}; every other item stays at least
     * {@code spacing} behind the one ahead. No item moves backwards.
     */
    public void move(int speed, int spacing, int frontLimit) {
        // This value is never read for the front item, so ahead - spacing cannot overflow.
        int ahead = Integer.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            // prevPos is updated even for items that end up not moving, so a stalled item has
            // prevPos equal to pos.
            e.prevPos = e.pos;
            int target = e.pos + speed;
            // Example: with length 100, frontLimit 90, pos 88 and speed 5, the front item goes to
            // 90.
            if (i == 0) target = Math.min(target, Math.min(length, frontLimit));
            else target = Math.min(target, ahead - spacing);
            // An item already closer than spacing holds its place. For example, with ahead 10,
            // spacing 4 and pos 8, the target is 6, so the item stays at 8.
            e.pos = Math.max(e.pos, target);
            ahead = e.pos;
        }
    }

    public void save(ValueOutput out) {
        var list = new ArrayList<Saved>();
        for (var e : entries) list.add(new Saved(e.id, e.stack, e.pos));
        out.store("entries", Saved.CODEC.listOf(), list);
        out.putBoolean("blocked", blocked);
        out.putInt("nextId", nextId);
    }

    public void load(ValueInput in) {
        entries.clear();
        for (Saved s : in.read("entries", Saved.CODEC.listOf()).orElse(List.of()))
            entries.add(new Entry(s.id(), s.stack(), s.pos()));
        // Saved order is not trusted; this re-sort restores the front-first rule.
        entries.sort((a, b) -> Integer.compare(b.pos, a.pos));
        blocked = in.getBooleanOr("blocked", false);
        // Taking the max means ids already handed out by this instance are never reissued. A
        // missing key reads as 1.
        nextId = Math.max(nextId, in.getIntOr("nextId", 1));
    }
}
