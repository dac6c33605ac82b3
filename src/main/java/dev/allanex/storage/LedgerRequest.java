package dev.allanex.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;

/**
 * One pending request for an exact amount of an item, fillable from many
 * racks. The {@link #plan} holds the reservations it will be filled from.
 */
public final class LedgerRequest {

    /**
     * View sends Status by ordinal, so the order must match on server and client. DONE, PARTIAL
     * and FAILED close a request.
     */
    public enum Status {
        QUEUED,
        ASSIGNED,
        FETCHING,
        DELIVERING,
        DONE,
        PARTIAL,
        FAILED
    }

    /** An amount reserved at one index of a rack. */
    public record Reservation(BlockPos rack, int index, int amount) {}

    /** The synced snapshot of a request sent to clients. */
    public record View(UUID id, net.minecraft.world.item.ItemStack item, int amount, int delivered,
                       Status status, int etaSeconds, String reason) {
        /**
         * The order of the pairs fixes the wire layout, and decoding fills the constructor in that
         * same order.
         */
        public static final net.minecraft.network.codec.StreamCodec<
                net.minecraft.network.RegistryFriendlyByteBuf, View> CODEC =
                net.minecraft.network.codec.StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, View::id,
                        net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, View::item,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, View::amount,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, View::delivered,
                        net.minecraft.network.codec.ByteBufCodecs.idMapper(i -> Status.values()[i], Enum::ordinal),
                        View::status,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, View::etaSeconds,
                        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, View::reason,
                        View::new);
    }

    /**
     * The id is random per instance and does not depend on any field.
     */
    public final UUID id = UUID.randomUUID();
    public final UUID player;
    @org.jspecify.annotations.Nullable public ServerPlayer requester;
    public final BlockPos terminal;
    /**
     * The constructor stores a one-item copy; the quantity lives in amount.
     */
    public final net.minecraft.world.item.ItemStack item; // count 1
    public final int amount;
    public final boolean store;
    public int delivered;
    public Status status = Status.QUEUED;
    public String reason = "";
    public final List<Reservation> plan = new ArrayList<>();
    public final List<Reservation> trip = new ArrayList<>();
    @org.jspecify.annotations.Nullable public UUID jobId;
    @org.jspecify.annotations.Nullable public UUID loader;
    public long created;
    /** When the ETA was set, and how long it runs. */
    public long assignedAt;
    public int etaTicks;
    public long waitSince = -1;

    public LedgerRequest(UUID player, BlockPos terminal, net.minecraft.world.item.ItemStack item,
                         int amount, boolean store, long created) {
        this.player = player;
        // An immutable copy keeps later changes to a caller's mutable position out of this
        // request.
        this.terminal = terminal.immutable();
        this.item = item.copyWithCount(1);
        this.amount = amount;
        this.store = store;
        this.created = created;
    }

    /**
     * Only QUEUED, ASSIGNED, FETCHING and DELIVERING count as open.
     */
    public boolean open() {
        return status != Status.DONE && status != Status.PARTIAL && status != Status.FAILED;
    }

    public int remaining() { return amount - delivered; }

    /** Snapshot of this request's current state; its ETA is the remaining seconds, rounded up. */
    public View view(long now) {
        // Adding 19 before dividing by 20 rounds up: 21 ticks left shows 2 seconds, 20 ticks shows
        // 1, and an overdue ETA shows 0.
        int eta = status == Status.QUEUED || !open() ? 0
                : (int) Math.max(0, (assignedAt + etaTicks - now + 19) / 20);
        return new View(id, item, amount, delivered, status, eta, reason);
    }
}
