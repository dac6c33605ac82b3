package dev.allanex.logistics;

import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * Conveyor segment. Each belt holds its own {@link TransitSegment}; only the <b>line head</b>
 * (the upstream-most belt, or a fixed cell of a closed loop) ticks, stepping every belt of the
 * line back-to-front so a jam propagates causally. The head's {@link EnergyBuffer} powers the
 * whole line, and the line pauses while any of its belts isn't loaded.
 */
public class BeltBlockEntity extends AllanexBlockEntity implements Ticking, TransitOwner, GridMember, JadeInfo,
        ColonySensors.Member {

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.TRANSPORT);
    }

    public static final int LENGTH = 1000;
    public static final int SPACING = 500;
    public static final int MAX_ITEMS = 8;
    public static final int MIDDLE = LENGTH / 2;

    /** Per-level neighbor-mutation epochs (the line cache revalidates only then, not per tick). */
    private static final Map<Level, int[]> EPOCH = new WeakHashMap<>();

    private final TransitSegment segment = new TransitSegment(LENGTH);
    private final EnergyBuffer buffer = new EnergyBuffer(LENGTH, 128, 0, this::setChanged);
    /** Hopper/pipe targets (serverside-only entry points; spawns go through {@link #accept}). */
    private final Intake back = new Intake(0);
    private final Intake middle = new Intake(MIDDLE);

    // Line cache (heads only) and line state.
    private final List<TransitDeltaPayload.Op> ops = new ArrayList<>();
    private int cacheEpoch = -1;
    private BlockPos head;
    private List<BlockPos> line = List.of();
    private boolean loop;
    private boolean powered;
    private int blockedTicks;
    private boolean jammed;
    private int delivered; // items delivered out of the line end; drives the belt-line advancement
    private long lastSnapshot;
    private boolean changedSinceSnapshot;

    private final class Intake extends ItemStacksResourceHandler {
        private final int at;

        Intake(int at) {
            super(1);
            this.at = at;
        }

        @Override
        protected int getCapacity(int index, ItemResource resource) {
            return Math.min(MAX_ITEMS, super.getCapacity(index, resource));
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Intake refuses when its insert point is occupied, so hoppers and pipes back up and
            // never overfill the segment.
            return segment.canInsertAt(at, SPACING)
                    && !CrateBlockEntity.isFilledCrate(resource.toStack(1));
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            setChanged();
        }

        /** Feed the held stack into the segment at this intake's position. */
        void flush() {
            // The slot is cleared only when the segment took the stack. Otherwise the items stay
            // held and are retried on the next step.
            if (getAmountAsInt(0) > 0 && accept(getResource(0).toStack(getAmountAsInt(0)), at)) {
                set(0, ItemResource.EMPTY, 0);
            }
        }

        ItemStack held() {
            return getResource(0).toStack(getAmountAsInt(0));
        }
    }

    public BeltBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.BELT.get(), pos, state);
        this.head = pos;
    }

    /** Bump a level's belt-neighborhood epoch (block placed/removed/rotated). */
    public static void bumpEpoch(Level level) {
        // Keys are weak, so an unloaded level's counter is dropped. The one-element array is a
        // mutable counter that avoids reboxing.
        EPOCH.computeIfAbsent(level, l -> new int[1])[0]++;
    }

    private static int epoch(Level level) {
        return EPOCH.computeIfAbsent(level, l -> new int[1])[0];
    }

    private Direction facing() {
        return MachineBlock.front(getBlockState());
    }

    /** The pos an item at a belt pos flows to, or null at the line end / dead end. An UP slope
     * flows to the same-facing belt ahead and one above; otherwise to the same-facing belt ahead,
     * or to a DOWN slope ahead and one below. */
    public static @Nullable BlockPos next(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof BeltBlock)) return null;
        Direction f = st.getValue(MachineBlock.HORIZONTAL_FACING);
        if (st.getValue(BeltBlock.SLOPE) == BeltBlock.Slope.UP) {
            BlockPos p = pos.relative(f).above();
            return BeltBlock.beltFacing(level.getBlockState(p), f) ? p : null;
        }
        BlockPos p = pos.relative(f);
        BlockState n = level.getBlockState(p);
        if (BeltBlock.beltFacing(n, f)) return p;
        // DOWN slope descends to ground below
        BlockState below = level.getBlockState(p.below());
        return BeltBlock.beltFacing(below, f) && below.getValue(BeltBlock.SLOPE) == BeltBlock.Slope.DOWN
                ? p.below() : null;
    }

    /** The belt feeding {@code pos}, or null. Probes the three positions behind it (level,
     * below, above). */
    public static @Nullable BlockPos prev(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof BeltBlock)) return null;
        BlockPos back = pos.relative(st.getValue(MachineBlock.HORIZONTAL_FACING).getOpposite());
        // Candidates are tried in order: level, below, above. The first one whose next() is this
        // belt wins.
        for (BlockPos c : List.of(back, back.below(), back.above())) {
            if (pos.equals(next(level, c))) return c;
        }
        return null;
    }

    /** Recompute this belt's upstream end and the line when the per-level epoch moved. */
    private void refreshCache() {
        int e = epoch(level);
        // All belts of a level share one counter, so a single bump invalidates every belt's cache.
        // The starting value of -1 forces the first call to compute.
        if (cacheEpoch == e) return;
        cacheEpoch = e;
        int max = AllanexConfig.BELT_MAX_LINE_LENGTH.get();
        BlockPos cur = worldPosition;
        Set<BlockPos> seen = new HashSet<>();
        loop = false;
        for (int i = 0; i < max; i++) {
            seen.add(cur);
            BlockPos p = prev(level, cur);
            if (p == null) break;
            if (seen.contains(p)) { // closed loop: the canonical head is the visited cell
                loop = true;        // with the smallest packed position.
                // Every belt of a loop walks back through the same cells, so taking the smallest
                // packed position makes all of them agree on one head, whichever cell the walk
                // started from.
                cur = seen.stream().min(Comparator.comparingLong(BlockPos::asLong)).orElse(cur);
                break;
            }
            cur = p;
        }
        head = cur.immutable();
        if (head.equals(worldPosition)) {
            List<BlockPos> list = new ArrayList<>();
            BlockPos p = worldPosition;
            Set<BlockPos> inLine = new HashSet<>();
            // The add check stops the forward walk when it returns to a cell already listed, so a
            // loop is listed once. max bounds an open line.
            while (p != null && list.size() < max && inLine.add(p)) {
                list.add(p);
                p = next(level, p);
            }
            // Loop status is recomputed from the forward walk: only a walk that came back to the
            // head is a loop.
            loop = p != null && p.equals(worldPosition);
            line = List.copyOf(list);
        } else {
            // Non-heads keep an empty list, so only the head holds the line.
            line = List.of(); // non-heads carry no line list (the jade line sum walks to the head)
        }
    }

    public BlockPos headPos() {
        refreshCache();
        return head;
    }

    public BeltBlockEntity headBelt() {
        // This falls back to this belt when there is no level or the head position holds no belt.
        return level != null && level.getBlockEntity(headPos()) instanceof BeltBlockEntity h ? h : this;
    }

    public List<BlockPos> line() {
        refreshCache();
        return line;
    }

    /** The line's shared FE buffer: the head belt's buffer. */
    public EnergyBuffer lineBuffer() {
        return headBelt().buffer;
    }

    public @Nullable ResourceHandler<ItemResource> intake(@Nullable Direction side) {
        // The output face takes nothing. The back face inserts at position 0, and every other side
        // inserts at the middle.
        if (side == facing()) return null;
        return side == facing().getOpposite() ? back : middle;
    }

    @Override
    public TransitSegment segment() {
        return segment;
    }

    public boolean jammed() {
        return jammed;
    }

    public boolean powered() {
        return powered;
    }

    public int blockedTicks() {
        return blockedTicks;
    }

    /** Serverside entry for spawns and hopper/pipe intake. Refuses filled crates. */
    public boolean accept(ItemStack stack, int at) {
        // Stacks above MAX_ITEMS are refused outright, not split. An insert point closer than
        // SPACING to an existing entry is also refused.
        if (stack.isEmpty() || stack.getCount() > MAX_ITEMS || !segment.canInsertAt(at, SPACING)
                || level == null || CrateBlockEntity.isFilledCrate(stack)) return false;
        TransitSegment.Entry e = segment.insert(stack.copy(), at);
        ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.ADD, e.id, e.stack, at));
        changedSinceSnapshot = true;
        setChanged();
        return true;
    }

    private void setPowered(boolean on) {
        if (powered != on) {
            powered = on;
            // A sync is sent only on an actual change, not every tick.
            syncNow(); // powered state is visual; send it to clients
        }
    }

    @Override
    public void serverTick() {
        // Only the head drives the line; non-heads are stepped inside the head's pass.
        if (!headPos().equals(worldPosition)) return;
        ServerLevel sl = serverLevel();
        List<BeltBlockEntity> belts = new ArrayList<>();
        for (BlockPos p : line()) {
            if (sl.isLoaded(p) && sl.getBlockEntity(p) instanceof BeltBlockEntity b) {
                belts.add(b);
            } else {
                // Returning here skips power draw, movement and op flushing for the whole line, so
                // no belt advances while a neighbour is frozen.
                return; // part of the line isn't loaded: skip this tick
            }
        }
        int cost = belts.size() * AllanexConfig.BELT_FE_PER_BLOCK.get();
        // Power is all-or-nothing. The full line cost is drained or nothing moves; a buffer
        // holding less than belts × FE per block halts the whole line.
        boolean on = buffer.stored() >= cost;
        if (on) buffer.drain(cost);
        for (BeltBlockEntity b : belts) b.setPowered(on);
        if (on) {
            int speed = AllanexConfig.BELT_SPEED_PU.get();
            // Downstream belts step first, so room freed at the front this tick is already visible
            // when the belt behind moves and hands over.
            for (int i = belts.size() - 1; i >= 0; i--) { // back-to-front: causal propagation
                BeltBlockEntity next = i + 1 < belts.size() ? belts.get(i + 1)
                        : loop ? belts.get(0) : null;
                belts.get(i).step(sl, next, speed, belts.size());
            }
        }
        for (BeltBlockEntity b : belts) b.flushOps(sl);
    }

    private void step(ServerLevel sl, @Nullable BeltBlockEntity next, int speed, int lineSize) {
        back.flush();
        middle.flush();
        segment.move(speed, SPACING, frontLimit(next));
        TransitSegment.Entry front = segment.atEnd();
        if (front == null) return;
        boolean ok = next != null
                ? next.accept(front.stack, 0)
                : output(sl, front);
        if (ok) {
            // Only items leaving the line end count. The award needs a line of at least 32 belts
            // and 64 items delivered in total.
            if (next == null) { // delivered out the end → advancement progress
                delivered += front.stack.getCount();
                if (lineSize >= 32 && delivered >= 64) {
                    AllanexAdvancements
                            .awardNear(sl, Vec3.atCenterOf(worldPosition), "logistics/belt_line");
                }
            }
            segment.remove(front.id);
            ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.REMOVE, front.id,
                    ItemStack.EMPTY, 0));
            changedSinceSnapshot = true;
            if (next == null) {
                blockedTicks = 0;
                setJammed(false);
                if (segment.blocked) {
                    segment.blocked = false;
                    ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.UNBLOCK, 0,
                            ItemStack.EMPTY, 0));
                }
            }
        } else if (next == null) { // the segment jams; it never deletes or reorders
            blockedTicks++;
            if (!segment.blocked) {
                segment.blocked = true;
                ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.BLOCK, 0,
                        ItemStack.EMPTY, 0));
            }
            if (blockedTicks >= AllanexConfig.JAM_WARNING_TICKS.get()) {
                setJammed(true);
                // Past the warning threshold, the sound plays every 40 blocked ticks and particles
                // every 10.
                if (blockedTicks % 40 == 0) {
                    sl.playSound(null, worldPosition,
                            AllanexSounds.of("belt_jam"), SoundSource.BLOCKS, 0.5f, 0.6f);
                }
                if (blockedTicks % 10 == 0) {
                    sl.sendParticles(ParticleTypes.SCRAPE, worldPosition.getX() + 0.5,
                            worldPosition.getY() + 0.4, worldPosition.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.05);
                }
            }
        }
    }

    /** How far the front entry may advance: at most {@code LENGTH}, and no closer than
     * {@code SPACING} to the next belt's rearmost entry. */
    private static int frontLimit(@Nullable BeltBlockEntity next) {
        if (next == null || next.segment.entries.isEmpty()) return LENGTH;
        // The limit keeps SPACING across the seam between belts. With the next belt's rearmost
        // entry at 200, the limit is 1000 + 200 - 500 = 700: 300 left on this belt plus 200 on the
        // next. A rearmost entry at 600 gives 1100, capped to LENGTH.
        return Math.min(LENGTH, LENGTH + next.segment.entries.getLast().pos - SPACING);
    }

    private void setJammed(boolean on) {
        if (jammed != on) {
            jammed = on;
            syncNow();
        }
    }

    /** The in-world consumer position at the belt's output end: the cell in front, or the cell
     * in front and above on an UP slope. */
    public BlockPos outputPos() {
        BlockPos f = worldPosition.relative(facing());
        return getBlockState().getValue(BeltBlock.SLOPE) == BeltBlock.Slope.UP ? f.above() : f;
    }

    /** Hand a front entry to the in-world consumer. A chute takes at most 4 items per tick; the
     * remainder stays as the front entry's stack. */
    private boolean output(ServerLevel sl, TransitSegment.Entry front) {
        BlockPos t = outputPos();
        ItemStack stack = front.stack;
        if (sl.getBlockEntity(t) instanceof ChuteBlockEntity chute) {
            int n = Math.min(ChuteBlockEntity.MAX_ITEMS, stack.getCount());
            if (!chute.accept(stack.copyWithCount(n))) return false;
            // A partial hand-off reports failure so the entry stays at the front. Eight items go
            // as 4 this tick and 4 next tick, and only the second call returns true.
            if (n < stack.getCount()) {
                delivered += n; // the part handed to the chute this tick leaves the line end
                front.stack = stack.copyWithCount(stack.getCount() - n);
                return false; // remainder stays at the front for the next tick
            }
            return true;
        }
        // Any other consumer gets the whole stack in one call.
        return Transport.deliver(sl, t, facing(), stack);
    }

    private void flushOps(ServerLevel sl) {
        if (!ops.isEmpty()) {
            AllanexNetwork.toTracking(sl,
                    ChunkPos.containing(worldPosition),
                    new TransitDeltaPayload(worldPosition, sl.getGameTime(), List.copyOf(ops)));
            ops.clear();
            setChanged();
        }
        // Low-rate drift correction (every 100 ticks at most).
        if (changedSinceSnapshot && !segment.entries.isEmpty() && sl.getGameTime() - lastSnapshot >= 100) {
            lastSnapshot = sl.getGameTime();
            changedSinceSnapshot = false;
            syncNow(); // full state (contents + blocked) rides the BE update packet
        }
    }

    @Override
    public void clientTick() {
        // Clients predict motion with the same move rule as the server, using their own view of
        // the next belt. Server deltas and snapshots correct any drift.
        if (powered) {
            BlockPos n = next(level, worldPosition);
            segment.move(AllanexConfig.BELT_SPEED_PU.get(), SPACING,
                    frontLimit(n != null && level.getBlockEntity(n) instanceof BeltBlockEntity b ? b : null));
        }
    }

    // ── Grid member: every belt of a line feeds the head's shared buffer. ─────────────────────

    @Override
    public Role gridRole() {
        return Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return lineBuffer();
    }

    @Override
    public int gridMaxIn() {
        // Every belt exposes the head's buffer, so the grid offers input only while that shared
        // buffer has room.
        return lineBuffer().room() > 0 ? 128 : 0;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    @Override
    public int workDraw() {
        BeltBlockEntity h = headBelt();
        // Each belt reports the cost of its whole line, not its own share.
        return h.line().size() * AllanexConfig.BELT_FE_PER_BLOCK.get();
    }

    @Override
    public boolean takesSpans() {
        return false;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        BeltBlockEntity h = headBelt();
        int entries = 0;
        for (BlockPos p : h.line()) {
            if (level.getBlockEntity(p) instanceof BeltBlockEntity b) entries += b.segment.entries.size();
        }
        out.add(Component.translatable("jade.allanex.belt_line", h.line().size(), entries));
        int cost = h.line().size() * AllanexConfig.BELT_FE_PER_BLOCK.get();
        out.add(Component.translatable(powered ? "jade.allanex.belt_power_ok" : "jade.allanex.belt_power_none", cost));
        BeltBlockEntity end = endBelt();
        out.add(end != null && end.jammed
                ? Component.translatable("jade.allanex.belt_jammed", end.blockedTicks / 20)
                : Component.translatable("jade.allanex.belt_running"));
    }

    public @Nullable BeltBlockEntity endBelt() {
        List<BlockPos> l = headBelt().line();
        // A non-head whose head isn't reachable gets an empty line and reports itself as the end.
        // A null result means the last listed cell holds no belt.
        return l.isEmpty() ? this : level.getBlockEntity(l.get(l.size() - 1)) instanceof BeltBlockEntity b ? b : null;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel) {
            // Items are dropped only server-side: every in-transit entry plus whatever the two
            // intakes still hold.
            for (TransitSegment.Entry e : segment.entries) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), e.stack);
            }
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), back.held());
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), middle.held());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        segment.save(out.child("segment"));
        back.serialize(out.child("back"));
        middle.serialize(out.child("middle"));
        buffer.serialize(out.child("energy"));
        out.putBoolean("powered", powered);
        out.putBoolean("jammed", jammed);
        out.putInt("blocked", blockedTicks);
        out.putInt("delivered", delivered);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("segment").ifPresent(segment::load);
        in.child("back").ifPresent(back::deserialize);
        in.child("middle").ifPresent(middle::deserialize);
        in.child("energy").ifPresent(buffer::deserialize);
        powered = in.getBooleanOr("powered", false);
        jammed = in.getBooleanOr("jammed", false);
        blockedTicks = in.getIntOr("blocked", 0);
        delivered = in.getIntOr("delivered", 0);
    }
}
