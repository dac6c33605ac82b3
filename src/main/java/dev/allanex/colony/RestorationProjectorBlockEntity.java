package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * The restoration projector. Owns an {@link EnergyBuffer}, takes a
 * {@link Snapshot} of a box around itself, and drives a {@link RestorationRun}
 * that puts missing cells back; {@link Restoration} hands out the per-tick budget.
 */
public class RestorationProjectorBlockEntity extends AllanexBlockEntity
        implements Ticking, GeoBlockEntity, MenuProvider, MenuButtons, GridMember, JadeInfo {

    // --- the per-axis cap ----------------------------------------------------
    /** Extents run {@code 1..MAX_*}, inclusive. */
    public static final int MAX_X = 64, MAX_Y = 32, MAX_Z = 64;
    /**
     * 819,200 is 50 × MAX_IN, so a buffer fed at the full intake rate fills from empty in 50
     * ticks.
     */
    public static final int CAPACITY = 819_200;
    public static final int MAX_IN = 16_384;

    /** The buttons (see {@link MenuButtons}). */
    public static final int BUTTON_SNAPSHOT = 12;
    /** {@code id ≥ COARSE}: the same pair, {@code 8}-step. */
    public static final int COARSE = 20;
    public static final int MAX_OFFSET = 64;

    /**
     * Ordinals are saved and sent through the menu data (index 4), so reordering or inserting
     * constants changes the meaning of stored and synced values.
     */
    public enum Status {
        /** No snapshot held yet. */
        NO_SNAPSHOT,
        /** A snapshot pass is underway. */
        SNAPSHOT,
        /** Snapshot held, scanning on budget. */
        WATCHING,
        /** Diffs ready, placing on budget. */
        RESTORING,
        /** NO_POWER — restorations waiting. */
        NO_POWER,
        /** Restorations waiting on matter. */
        NO_MATTER,
        /** The projector is not inside any colony. */
        OUTSIDE,
        /** {@code config.restoration.enabled = false}. */
        DISABLED
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.restoration_projector.idle");
    private static final RawAnimation PROJECT = RawAnimation.begin().thenLoop("animation.restoration_projector.project");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_IN, 0, this::setChanged);
    /** The scan → restore pipeline. */
    final RestorationRun run = new RestorationRun(this);

    /** The box — the block's frame: {@code sx, sy, sz}, then the min corner offset from {@link #worldPosition}. */
    private final int[] box = {MAX_X, MAX_Y, MAX_Z, -MAX_X / 2, -8, -MAX_Z / 2};
    /** The id of the held snapshot's blob, or {@code null} before the first one. */
    private @Nullable UUID snapshot;
    /** The one-time first-power trigger — ever energized (sticky). */
    private boolean poweredOnce;
    /** A snapshot pass is requested for the next tick. */
    private boolean snapshotPending;
    /** The current state, synced to the client ({@link RestorationRun} may set it too). */
    Status status = Status.NO_SNAPSHOT;
    /** Diffed cells known not yet restored — Jade's number. */
    int missing;

    // --- burst accounting for ColonyEvents -----------------------------------
    /** The tick the current burst started, or {@code -1}. */
    private long eventStart = -1L;
    /** Cells restored this burst ({@code field_restored_64} at 64). */
    private int eventCount;
    private boolean eventFired;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            var b = run.builder;
            return switch (i) {
                case 0 -> b == null ? 0 : b.cursor(); // snapshot progress — done
                case 1 -> b == null ? 0 : b.volume(); // -- of volume cells
                case 2 -> energy.stored();
                case 3 -> energy.capacity();
                case 4 -> status.ordinal();
                // Indices 5..10 mirror box[0..5], in the order sx, sy, sz, ox, oy, oz.
                case 5, 6, 7, 8, 9, 10 -> box[i - 5];
                case 11 -> missing;
                // Index 12 and any out-of-range index report 1 when a snapshot id is held and 0
                // otherwise.
                default -> snapshot == null ? 0 : 1; // 12: has snapshot
            };
        }

        @Override
        public void set(int i, int value) { // server-authoritative; client holds a read-only mirror
        }

        @Override
        public int getCount() {
            // This count must equal the number of indices that get() serves (0..12).
            return 13;
        }
    };

    public RestorationProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.RESTORATION_PROJECTOR.get(), pos, state);
    }

    public EnergyBuffer energy() {
        return energy;
    }

    public Status status() {
        return status;
    }

    public int missing() {
        return missing;
    }

    public @Nullable UUID snapshotId() {
        return snapshot;
    }

    public boolean snapshotting() {
        return run.builder != null || snapshotPending;
    }

    public Vec3i boxSize() {
        return new Vec3i(box[0], box[1], box[2]);
    }

    /** The box's low corner — {@link #worldPosition} plus the frame. */
    public BlockPos boxMin() {
        return worldPosition.offset(box[3], box[4], box[5]);
    }

    RestorationRun run() {
        return run;
    }

    public int maxPerTick() {
        return run.maxPerTick;
    }

    /** Restore counters: {@code {restored, fromItems, fromMatter, noMatter, feUsed}}. */
    public long[] restoredCounts() {
        return new long[] { run.restored, run.fromItems, run.fromMatter, run.noMatter, run.feUsed };
    }

    /** The restore order. */
    public int[] restoreOrder() {
        return run.order.toIntArray();
    }

    @Override
    public void serverTick() {
        Restoration.enqueue(serverLevel(), this);
    }

    /** Snapshot work, then a scan- and place-slice from the budget. */
    void work(ServerLevel level, Restoration.Budget budget) {
        var before = status;
        long now = level.getGameTime();
        run.settle(level, now);
        var c = Colonies.at(level, worldPosition);
        // The first power ever queues a snapshot if none is held yet.
        if (!poweredOnce && energy.stored() > 0) {
            poweredOnce = true;
            if (snapshot == null) {
                snapshotPending = true;
            }
            setChanged();
        }
        if (!AllanexConfig.RESTORATION_ENABLED.get()) {
            status = Status.DISABLED;
        } else if (c == null) {
            status = Status.OUTSIDE;
        } else {
            step(level, c, budget, now);
        }
        // A status change is synced at once; otherwise updates go out at the slower flushSync(20)
        // pace.
        if (status != before) {
            syncNow();
        } else {
            flushSync(20);
        }
    }

    private void step(ServerLevel level, Colony c, Restoration.Budget budget, long now) {
        // A pending snapshot starts a fresh pass; nothing else runs until it is done.
        if (snapshotPending && run.builder == null) {
            snapshotPending = false;
            begin(level, c, now);
        }
        if (run.builder != null) {
            status = Status.SNAPSHOT;
            // The builder advances 8192 cells per tick, so the default 64 × 32 × 64 box (131,072
            // cells) takes 16 ticks. Scanning and placing wait until the pass is done.
            if (run.builder.step(level, Snapshot.CELLS_PER_TICK)) {
                finish(level, c, run.builder.build());
                run.builder = null;
            }
            return; // a snapshot takes priority
        }
        // The snapshot is reloaded every tick. Both a null id and a blob that fails to load fall
        // back to NO_SNAPSHOT.
        var s = snapshot == null ? null : Snapshot.load(level.getServer(), snapshot);
        if (s == null) {
            status = Status.NO_SNAPSHOT;
            return;
        }
        if (budget.scan > 0) {
            budget.scan -= run.scan(level, c, s, budget.scan, now);
        }
        // The per-projector cap is further limited by what is left of the shared place budget this
        // tick.
        int allowed = Math.min(AllanexConfig.RESTORATION_CELLS_PER_TICK_PER_PROJECTOR.get(), budget.place);
        // WATCHING is set before the restore call so run.restore can replace it with RESTORING,
        // NO_POWER or NO_MATTER. The animation and workDraw() read that result.
        status = Status.WATCHING; // the run's after-place verdict can override this
        if (run.queued() > 0) {
            budget.place -= run.restore(level, c, s, allowed, now);
            // The game-time check limits the hum to once every 40 ticks, and only while RESTORING.
            if (status == Status.RESTORING && now % 40L == 0L) { // a slow per-projector hum
                level.playSound(null, worldPosition, AllanexSounds.of("restoration_hum"), SoundSource.BLOCKS, 1f, 1f);
            }
            syncThrottled(10);
        }
    }

    /** Start a fresh pass: clip the box into the colony, reset the run, begin the snapshot. */
    private void begin(ServerLevel level, Colony c, long now) {
        fit(level, c);
        // A re-snapshot reuses the held id, so the saved id and this projector's field
        // advertisement keep naming the same blob. Only the first pass draws a random id.
        var id = snapshot != null ? snapshot : UUID.randomUUID();
        run.reset();
        run.builder = new Snapshot.Builder(id, boxMin(), boxSize(), now);
        status = Status.SNAPSHOT;
        Allanex.LOG.info("[restore] {} snapshot {} of {} x {} x {} at {}", worldPosition.toShortString(), id,
                box[0], box[1], box[2], boxMin().toShortString());
        setChanged();
    }

    /** The snapshot is complete — store the blob and advertise the field. */
    private void finish(ServerLevel level, Colony c, Snapshot s) {
        Snapshot.store(level.getServer(), s);
        snapshot = s.id;
        missing = 0;
        // Replace this projector's advertisement — one projector, one field.
        var f = new RestorationField(worldPosition.immutable(), s.id, s.min, s.max());
        int at = -1;
        // The last entry matching this projector is replaced; if none matches, a new one is
        // appended. This keeps one field per projector.
        for (int i = 0; i < c.fields.size(); i++) {
            if (c.fields.get(i).projectorPos().equals(worldPosition)) {
                at = i;
            }
        }
        if (at >= 0) {
            c.fields.set(at, f);
        } else {
            c.fields.add(f);
        }
        Colonies.changed();
        Allanex.LOG.info("[restore] {} snapshot {} done: {} cells, palette {}", worldPosition.toShortString(), s.id,
                s.volume(), s.paletteSize());
        setChanged();
    }

    /** Queue a fresh snapshot; refused outside a colony. */
    public boolean takeSnapshot() {
        if (!(level instanceof ServerLevel level) || Colonies.at(level, worldPosition) == null) {
            return false;
        }
        snapshotPending = true;
        // Clearing the builder lets the next tick's pending check start a fresh pass at once.
        run.builder = null; // abandon a running pass; next tick begins fresh
        setChanged();
        return true;
    }

    /** Reset the box to the default frame around the projector. */
    public void defaultBox() {
        // No colony check is made here. An out-of-domain default box is clipped by fit() when the
        // next pass begins.
        System.arraycopy(new int[] { MAX_X, MAX_Y, MAX_Z, -MAX_X / 2, -8, -MAX_Z / 2 }, 0, box, 0, 6);
        setChanged();
    }

    /**
     * Set the box — each extent capped by {@code MAX_*}, each offset by
     * {@link #MAX_OFFSET}. A box not wholly inside the colony is refused and
     * the old one kept.
     */
    public boolean setBox(int sx, int sy, int sz, int ox, int oy, int oz) {
        var old = box.clone();
        var next = new int[] { sx, sy, sz, ox, oy, oz };
        if (sx < 1 || sy < 1 || sz < 1 || sx > MAX_X || sy > MAX_Y || sz > MAX_Z
                || Math.abs(ox) > MAX_OFFSET || Math.abs(oy) > MAX_OFFSET || Math.abs(oz) > MAX_OFFSET) {
            return false;
        }
        // The candidate is written into box before the colony test because inside() and boxMin()
        // read the field. On refusal the old values are copied back, so a failed call leaves the
        // box unchanged.
        System.arraycopy(next, 0, box, 0, 6);
        var c = level instanceof ServerLevel sl ? Colonies.at(sl, worldPosition) : null;
        if (c == null || !inside(c)) {
            System.arraycopy(old, 0, box, 0, 6);
            return false;
        }
        setChanged();
        return true;
    }

    /** Every cell in the box owned by {@code c}. */
    private boolean inside(Colony c) {
        var min = boxMin();
        if (level == null || min.getY() < level.getMinY() || min.getY() + box[1] - 1 > level.getMaxY()) {
            return false; // not even a legal build height
        }
        // Colony ownership is sampled only on the box's bottom layer, one test per x,z column. The
        // y range is checked separately above against the level's build height.
        for (int x = 0; x < box[0]; x++) {
            for (int z = 0; z < box[2]; z++) {
                if (Colonies.at(level, min.offset(x, 0, z)) != c) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clip an out-of-domain box to the colony square holding the projector
     * and to the level's build height.
     */
    private void fit(ServerLevel level, Colony c) {
        if (inside(c)) {
            return;
        }
        for (int[] sq : Colonies.squares(c)) {
            if (Math.abs(worldPosition.getX() - sq[0]) <= sq[2]
                    && Math.abs(worldPosition.getZ() - sq[1]) <= sq[2]) {
                // The box is intersected with the square, which spans center ± sq[2] inclusive.
                // For example, a projector at x = 100 with offset -32 and size 64 covers 68..131.
                // A square at 110 with half-width 16 covers 94..126, so the box becomes x0 = 94,
                // sx = 33, ox = -6. Clipping only shrinks the box, so the MAX_* and MAX_OFFSET
                // caps still hold. If no square holds the projector, the box is left as it was.
                int x0 = Math.max(worldPosition.getX() + box[3], sq[0] - sq[2]);
                int x1 = Math.min(worldPosition.getX() + box[3] + box[0] - 1, sq[0] + sq[2]);
                int z0 = Math.max(worldPosition.getZ() + box[5], sq[1] - sq[2]);
                int z1 = Math.min(worldPosition.getZ() + box[5] + box[2] - 1, sq[1] + sq[2]);
                int y0 = Math.max(worldPosition.getY() + box[4], level.getMinY());
                int y1 = Math.min(worldPosition.getY() + box[4] + box[1] - 1, level.getMaxY());
                System.arraycopy(new int[] { x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1, x0 - worldPosition.getX(),
                        y0 - worldPosition.getY(), z0 - worldPosition.getZ() }, 0, box, 0, 6);
                Allanex.LOG.info("[restore] {} box clipped to the domain: {} x {} x {}", worldPosition.toShortString(),
                        box[0], box[1], box[2]);
                return;
            }
        }
    }

    /** A blast hit this projector's field: open a new burst window if none is running. */
    void blastHit(long now) {
        // The burst window is 200 ticks long. A hit inside an open window keeps the running count,
        // while a hit after it closes starts a fresh count and re-arms the event.
        if (eventStart < 0 || now - eventStart > Restoration.EVENT_WINDOW) {
            eventStart = now;
            eventCount = 0;
            eventFired = false;
        }
        run.blast();
        setChanged();
    }

    /**
     * Count a restored cell inside the current burst window; once 64 land
     * before it closes, fire {@code field_restored_64} once.
     */
    void countEvent(Colony c, long now) {
        // Cells restored outside an open window are not counted. The 64-cell event fires at most
        // once per window.
        if (eventStart >= 0 && now - eventStart <= Restoration.EVENT_WINDOW) {
            eventCount++;
            if (eventCount >= Restoration.EVENT_CELLS && !eventFired) {
                eventFired = true;
                ColonyEvents.fire(c, "field_restored_64");
                Allanex.LOG.info("[restore] {} restored {} cells in one event", worldPosition.toShortString(),
                        eventCount);
            }
        }
    }

    /** Cells restored in the current burst. */
    public int eventCells() {
        return eventCount;
    }

    // ===== MenuButtons ========================================================

    @Override
    public boolean menuButton(Player player, int id) {
        if (!(level instanceof ServerLevel level)) {
            return false;
        }
        var c = Colonies.at(level, worldPosition);
        if (c == null || !c.canManage(player.getUUID())) {
            return false;
        }
        if (id == BUTTON_SNAPSHOT) {
            return takeSnapshot();
        }
        // Button ids map onto the box: k / 2 picks the box slot (0..5), even k shrinks and odd k
        // grows it, and ids from COARSE up move 8 instead of 1. For example, id 23 gives k = 3 and
        // adds 8 to sy, and id 4 gives k = 4 and subtracts 1 from sz. Ids 13..19, anything above
        // 31, and negative ids are refused.
        int k = id >= COARSE ? id - COARSE : id;
        if (k < 0 || k > 11) {
            return false;
        }
        int step = (id >= COARSE ? 8 : 1) * (k % 2 == 0 ? -1 : 1);
        var next = box.clone();
        next[k / 2] += step;
        return setBox(next[0], next[1], next[2], next[3], next[4], next[5]);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (isCenter() && level instanceof ServerLevel level) {
            Restoration.removed(level, pos, snapshot);
        }
    }

    // ===== MenuProvider =======================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.restoration_projector");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // No slots — the menu is readout + box controls.
        return new SlotMenu(AllanexMenus.RESTORATION_PROJECTOR.get(), id, playerInv, worldPosition,
                new ItemStacksResourceHandler(0), data, GuiLayouts.RESTORATION_PROJECTOR);
    }

    // ===== GridMember =========================================================

    @Override
    public GridMember.Role gridRole() {
        return GridMember.Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return energy;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    @Override
    public int gridMaxIn() {
        // Intake drops to 0 once the buffer has no room left.
        return energy.room() > 0 ? MAX_IN : 0;
    }

    @Override
    public int workDraw() {
        // cost × this projector's share — RESTORATION_CELLS_PER_TICK_PER_PROJECTOR
        // cells/tick at fe_cost_per_block each, when actively placing.
        return status == Status.RESTORING || status == Status.NO_POWER
                ? AllanexConfig.RESTORATION_FE_PER_BLOCK.get() * AllanexConfig.RESTORATION_CELLS_PER_TICK_PER_PROJECTOR.get()
                : 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    // ===== Jade ===============================================================

    @Override
    public String jadeGroup() {
        return "colony";
    }

    @Override
    public void jadeLines(List<Component> out) {
        var s = snapshot == null || !(level instanceof ServerLevel level) ? null
                : Snapshot.load(level.getServer(), snapshot);
        out.add(s == null
                ? Component.translatable("jade.allanex.restoration.no_snapshot")
                : Component.translatable("jade.allanex.restoration.snapshot",
                        s.size.getX(), s.size.getY(), s.size.getZ()));
        out.add(Component.translatable("jade.allanex.restoration.missing", missing));
        out.add(Component.translatable("jade.allanex.restoration.state." + status.name().toLowerCase(Locale.ROOT)));
        out.add(Component.translatable("jade.allanex.buffer", energy.stored(), energy.capacity()));
    }

    @Override
    public float jadeProgress() {
        var b = run.builder;
        // -1 means no pass is running. Math.max guards the division when the volume is 0.
        return b == null ? -1f : (float) b.cursor() / Math.max(1, b.volume());
    }

    // ===== Geckolib ===========================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Project while restoring or taking a snapshot; otherwise idle.
        controllers.add(new AnimationController<>("main", 4, s ->
                s.setAndContinue(((RestorationProjectorBlockEntity) s.animatable()).status
                        != RestorationProjectorBlockEntity.Status.RESTORING
                        && ((RestorationProjectorBlockEntity) s.animatable()).status
                        != RestorationProjectorBlockEntity.Status.SNAPSHOT
                        ? IDLE : PROJECT)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ===== save ===============================================================

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        energy.serialize(out.child("energy"));
        out.putIntArray("box", box.clone());
        if (snapshot != null) {
            out.store("snapshot", UUIDUtil.CODEC, snapshot);
        }
        out.putBoolean("powered_once", poweredOnce);
        // The builder itself is not saved. A pass that was in progress reloads as a pending
        // request and starts over from the first cell.
        out.putBoolean("snapshotting", snapshotting()); // a pending snapshot survives a reload
        out.putInt("status", status.ordinal());
        out.putInt("missing", missing);
        out.putLong("event_start", eventStart);
        out.putInt("event_count", eventCount);
        out.putBoolean("event_fired", eventFired);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(energy::deserialize);
        // A missing array or one of the wrong length keeps the default box. Loaded values are not
        // range-checked.
        in.getIntArray("box").filter(a -> a.length == 6).ifPresent(a -> System.arraycopy(a, 0, box, 0, 6));
        snapshot = in.read("snapshot", UUIDUtil.CODEC).orElse(null);
        poweredOnce = in.getBooleanOr("powered_once", false);
        snapshotPending = in.getBooleanOr("snapshotting", false);
        // The saved ordinal is clamped into range, so a bad value maps to the first or last Status
        // instead of throwing.
        status = Status.values()[Math.max(0, Math.min(Status.values().length - 1, in.getIntOr("status", 0)))];
        missing = in.getIntOr("missing", 0);
        eventStart = in.getLongOr("event_start", -1L);
        eventCount = in.getIntOr("event_count", 0);
        eventFired = in.getBooleanOr("event_fired", false);
    }
}
