/*
 * Runs one chute block: items ride a transit segment 1000 units long and are handed to the block
 * one step in front and one below. On the server, each tick drains the intake slot and pulls from
 * the inventory above every eighth tick. It then advances the segment and tries to output the
 * front entry. Each change is recorded in the shared ops list, sent to tracking clients as a
 * single delta packet at the end of the tick, and the list is then cleared. A separate full sync
 * via syncNow runs when the chute first counts as stuck and on a throttled schedule. Clients only
 * advance the segment locally in clientTick.
 */
package dev.allanex.logistics;

import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.TransitDeltaPayload;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.StacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * One chute segment: items ride a transit segment and are handed to the block in front of and
 * below the chute. Items enter through {@code accept}, the intake slot, or by pulling from the
 * inventory above. Positions are streamed to tracking clients as delta packets with periodic
 * resync snapshots; the client moves items locally between updates.
 */
public class ChuteBlockEntity extends AllanexBlockEntity
        implements Ticking, TransitOwner, JadeInfo, ColonySensors.Member {

    @Override public java.util.Set<ColonySensors.Kind> colonyKinds() {
        return java.util.Set.of(ColonySensors.Kind.TRANSPORT);
    }

    public static final int LENGTH = 1000;
    public static final int SPACING = 1000;
    public static final int MAX_ITEMS = 4;
    /**
     * Number of consecutive failed output ticks before stuck() reports true; at 20 ticks per
     * second that is 30 seconds.
     */
    public static final int STUCK_TICKS = 600;

    private final TransitSegment segment = new TransitSegment(LENGTH);
    /**
     * One-slot buffer exposed through intake(); capacity is capped at MAX_ITEMS so a drained slot
     * always fits accept()'s count limit.
     */
    private final ItemStacksResourceHandler intake = new ItemStacksResourceHandler(1) {
        @Override protected int getCapacity(int index, ItemResource resource) {
            return Math.min(MAX_ITEMS, super.getCapacity(index, resource));
        }
        @Override public boolean isValid(int index, ItemResource resource) {
            // Same room check as accept(); filled crates are refused.
            return segment.canInsertAt(0, SPACING) && !CrateBlockEntity.isFilledCrate(resource.toStack(1));
        }
    };

    /**
     * Ops gathered during one server tick; serverTick sends them all in one packet and then clears
     * the list.
     */
    private final List<TransitDeltaPayload.Op> ops = new ArrayList<>();
    /** Entry id to the player who fed it; removed when that entry is delivered. */
    private final Map<Integer, UUID> fedBy = new HashMap<>();
    /**
     * Counts consecutive ticks in which the front entry could not be output; reset on the first
     * success and kept across saves.
     */
    private int blockedTicks;
    /**
     * Game time of the last periodic sync; not saved, so after loading, the first change can
     * trigger a sync right away.
     */
    private long lastSnapshot;
    private boolean changedSinceSnapshot;

    public ChuteBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CHUTE.get(), pos, state);
    }

    @Override public TransitSegment segment() { return segment; }
    public ResourceHandler<ItemResource> intake() { return intake; }
    public int blockedTicks() { return blockedTicks; }
    /**
     * Needs both the blocked flag and the tick count, so a chute that is only briefly blocked
     * reads as waiting, not stuck.
     */
    public boolean stuck() { return segment.blocked && blockedTicks >= STUCK_TICKS; }

    @Override public String jadeGroup() { return "logistics"; }

    @Override public void jadeLines(List<Component> out) {
        int items = 0;
        // Sums stack counts, so two entries of 3 items show 6; items held in the intake slot are
        // not counted.
        for (TransitSegment.Entry e : segment.entries) items += e.stack.getCount();
        out.add(Component.translatable("jade.allanex.items", items));
        out.add(Component.translatable(stuck() ? "jade.allanex.chute_blocked"
                : segment.blocked ? "jade.allanex.chute_waiting" : "jade.allanex.chute_moving"));
    }

    /** Accepts at the head if there is room. */
    public boolean accept(ItemStack stack) {
        // A stack larger than MAX_ITEMS is refused whole rather than split, so a caller offering 5
        // items gets false and keeps all 5.
        if (stack.isEmpty() || stack.getCount() > MAX_ITEMS || !segment.canInsertAt(0, SPACING) || level == null
                || CrateBlockEntity.isFilledCrate(stack)) return false;
        var e = segment.insert(stack.copy(), 0);
        // New entries always start at position 0, the head of the segment.
        ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.ADD, e.id, e.stack, 0));
        changedSinceSnapshot = true;
        setChanged();
        return true;
    }

    /** accept() plus credit for the logistics/root advancement once the item is delivered. */
    public boolean acceptFed(ItemStack stack, ServerPlayer player) {
        if (!accept(stack)) return false;
        // Takes the last entry as the one accept() just inserted.
        fedBy.put(segment.entries.get(segment.entries.size() - 1).id, player.getUUID());
        return true;
    }

    public BlockPos target() {
        // Example: a chute at (10,64,10) whose front faces north targets (10,63,9).
        return worldPosition.relative(MachineBlock.front(getBlockState())).below();
    }

    @Override public void serverTick() {
        ServerLevel serverLevel = (ServerLevel) level;
        // Returning here skips movement, output and client sync for the whole tick, so items
        // freeze until the target chunk loads.
        if (!serverLevel.isLoaded(target())) return;  // target not loaded: wait
        if (intake.getAmountAsInt(0) > 0 && segment.canInsertAt(0, SPACING)) {
            ItemStack in = intake.getResource(0).toStack(intake.getAmountAsInt(0));
            // The slot is emptied before accept() so the same items cannot be moved twice.
            intake.set(0, ItemResource.EMPTY, 0);
            accept(in);
        }
        // Pull every 8 ticks, staggered by position.
        if (serverLevel.getGameTime() % 8L == Math.floorMod(worldPosition.asLong(), 8)
                && segment.canInsertAt(0, SPACING)) {
            // The stagger spreads pulls across ticks: a chute whose packed position gives floorMod
            // 3 pulls at game times 3, 11, 19 and so on.
            pullFromAbove(serverLevel);
        }

        segment.move(AllanexConfig.CHUTE_SPEED_PU.get(), LENGTH);

        TransitSegment.Entry front = segment.atEnd();
        if (front != null) {
            if (output(serverLevel, front.stack)) {
                // The feeder mapping is dropped on delivery even when that player is offline, in
                // which case no advancement is given.
                UUID feeder = fedBy.remove(front.id);
                if (feeder != null && serverLevel.getServer().getPlayerList().getPlayer(feeder) instanceof net.minecraft.server.level.ServerPlayer sp) {
                    dev.allanex.registry.AllanexAdvancements.award(sp, "logistics/root");
                }
                segment.remove(front.id);
                ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.REMOVE, front.id, net.minecraft.world.item.ItemStack.EMPTY, 0));
                serverLevel.playSound(null, worldPosition,
                        dev.allanex.registry.AllanexSounds.of("chute_slide"),
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 0.7f);
                // UNBLOCK is sent only when the state changes, so clients get one op per change,
                // not one per tick.
                if (segment.blocked) {
                    segment.blocked = false;
                    ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.UNBLOCK, 0, net.minecraft.world.item.ItemStack.EMPTY, 0));
                }
                blockedTicks = 0;
                changedSinceSnapshot = true;
            } else {
                blockedTicks++;
                if (!segment.blocked) {
                    segment.blocked = true;
                    ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.BLOCK, 0, net.minecraft.world.item.ItemStack.EMPTY, 0));
                    changedSinceSnapshot = true;
                }
                // Fires only on the tick the count reaches STUCK_TICKS exactly; the counter keeps
                // growing afterwards without further syncs.
                if (blockedTicks == STUCK_TICKS) syncNow();
            }
        }

        if (!ops.isEmpty()) {
            // The ops are copied before the clear below, so the payload does not see the emptied
            // list.
            AllanexNetwork.toTracking(serverLevel, ChunkPos.containing(worldPosition),
                    new TransitDeltaPayload(worldPosition, serverLevel.getGameTime(), List.copyOf(ops)));
            ops.clear();
            setChanged();
        }
        // Periodic resync snapshot, at most every 100 ticks.
        if (changedSinceSnapshot && !segment.entries.isEmpty()
                && serverLevel.getGameTime() - lastSnapshot >= 100) {
            // A sync needs a change since the last one, at least one entry on the segment, and 100
            // ticks since lastSnapshot.
            lastSnapshot = serverLevel.getGameTime();
            changedSinceSnapshot = false;
            syncNow();
        }
    }

    private void pullFromAbove(ServerLevel serverLevel) {
        // A chute above already delivers through output() into accept(), so pulling from it as
        // well would take its items twice.
        if (serverLevel.getBlockEntity(worldPosition.above()) instanceof ChuteBlockEntity) return;  // upstream pushes
        ResourceHandler<ItemResource> above = serverLevel.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK,
                worldPosition.above(), Direction.DOWN);
        if (above == null) return;
        // Scans slots in order and stops after the first successful extraction, so one pull moves
        // at most MAX_ITEMS items of a single resource.
        for (int i = 0; i < above.size(); i++) {
            ItemResource r = above.getResource(i);
            if (r.isEmpty() || CrateBlockEntity.isFilledCrate(r.toStack(1))) continue;
            // If nothing was extracted, the transaction closes without commit and the handler's
            // state is rolled back.
            try (Transaction tx = Transaction.openRoot()) {
                // 4 = MAX_ITEMS: never extract more than accept() takes.
                int got = above.extract(i, r, MAX_ITEMS, tx);
                if (got > 0) {
                    tx.commit();
                    accept(r.toStack(got));
                    return;
                }
            }
        }
    }

    private boolean output(ServerLevel serverLevel, ItemStack stack) {
        BlockPos t = target();
        // A chute target goes through accept(), so its head-room check and crate refusal also
        // apply between chutes.
        if (serverLevel.getBlockEntity(t) instanceof ChuteBlockEntity next) return next.accept(stack);
        ResourceHandler<ItemResource> h = serverLevel.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, t, Direction.UP);
        if (h == null) return false;
        // All or nothing: if the target takes only 2 of 3 items, the transaction is not committed,
        // the insert is undone, and the entry stays on the segment.
        try (Transaction tx = Transaction.openRoot()) {
            int moved = h.insert(ItemResource.of(stack), stack.getCount(), tx);
            if (moved == stack.getCount()) { tx.commit(); return true; }
        }
        return false;
    }

    /**
     * Clients only move entries; output, blocking and removal come from server ops and syncs.
     */
    @Override public void clientTick() { segment.move(AllanexConfig.CHUTE_SPEED_PU.get(), LENGTH); }

    @Override public void preRemoveSideEffects(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the server drops the contents, so clients do not spawn duplicate item entities.
        if (level instanceof net.minecraft.server.level.ServerLevel) {
            for (TransitSegment.Entry e : segment.entries) {
                net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), e.stack);
            }
            net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    intake.getResource(0).toStack(intake.getAmountAsInt(0)));
        }
    }

    /**
     * Only segment contents, the intake slot and blockedTicks persist; fedBy and the sync state
     * start fresh after loading.
     */
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        segment.save(out.child("segment"));
        intake.serialize(out.child("intake"));
        out.putInt("blockedTicks", blockedTicks);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("segment").ifPresent(segment::load);
        in.child("intake").ifPresent(intake::deserialize);
        // Saves written without the key load as 0, so the chute starts as not stuck.
        blockedTicks = in.getIntOr("blockedTicks", 0);
    }
}
