/*
 * Holds one request to move count of an item from one named site to another, starting at a source
 * pos, plus its progress (moved, status, reason). The codec persists all fields; status is stored
 * by enum name and parsed back with valueOf. Identity fields are final, while progress fields are
 * package-private and mutable so code in this package can advance an order. create starts an order
 * at WAITING with nothing moved.
 */
package dev.allanex.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * One transfer order: count of an item should move from one site to another.
 */
public final class TransferOrder {

    public enum Status {
        WAITING,
        MOVING,
        DONE,
        PARTIAL,
        FAILED;

        /**
         * Only WAITING and MOVING count as open; DONE, PARTIAL and FAILED do not.
         */
        public boolean open() {
            return this == WAITING || this == MOVING;
        }

        public String key() {
            // Translation key from the lowercased name, e.g.
            // "screen.allanex.sites.order.partial".
            return "screen.allanex.sites.order." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Optional fields decode to 0 moved, WAITING, an empty reason and 0 created when absent.
     */
    public static final Codec<TransferOrder> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(o -> o.id),
            ItemStack.CODEC.fieldOf("item").forGetter(o -> o.item),
            Codec.INT.fieldOf("count").forGetter(o -> o.count),
            BlockPos.CODEC.fieldOf("source").forGetter(o -> o.source),
            Codec.STRING.fieldOf("from").forGetter(o -> o.fromSite),
            Codec.STRING.fieldOf("to").forGetter(o -> o.toSite),
            Codec.INT.optionalFieldOf("moved", 0).forGetter(o -> o.moved),
            Codec.STRING.optionalFieldOf("status", "WAITING").forGetter(o -> o.status.name()),
            Codec.STRING.optionalFieldOf("reason", "").forGetter(o -> o.reason),
            Codec.LONG.optionalFieldOf("created", 0L).forGetter(o -> o.created)
    ).apply(i, TransferOrder::new));

    public final int id;
    public final ItemStack item;  // one item, carries the components
    public final int count;
    public final BlockPos source;
    public final String fromSite;
    public final String toSite;
    int moved;
    Status status;
    String reason;
    public final long created;

    private TransferOrder(int id, ItemStack item, int count, BlockPos source, String from, String to,
                          int moved, String status, String reason, long created) {
        this.id = id;
        // Normalized to a single item; the amount to move is held in count.
        this.item = item.copyWithCount(1);
        this.count = count;
        // Stored as an immutable pos so a mutable pos passed in is not shared.
        this.source = source.immutable();
        this.fromSite = from;
        this.toSite = to;
        this.moved = moved;
        // valueOf throws on a name that is not an enum constant, so a bad saved status fails
        // construction.
        this.status = Status.valueOf(status);
        this.reason = reason;
        this.created = created;
    }

    public static TransferOrder create(int id, ItemStack item, int count, BlockPos source,
                                       String from, String to, long now) {
        // New orders start with 0 moved, WAITING status and an empty reason.
        return new TransferOrder(id, item, count, source, from, to, 0, Status.WAITING.name(), "", now);
    }

    public int moved() {
        return moved;
    }

    public Status status() {
        return status;
    }

    public String reason() {
        return reason;
    }
}
