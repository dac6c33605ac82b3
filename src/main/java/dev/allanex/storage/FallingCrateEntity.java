package dev.allanex.storage;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.LaunchedCrate;
import dev.allanex.logistics.MagRailLine;
import dev.allanex.logistics.MagRailSled;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.worker.WorkerCollectable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A cargo crate in flight: falling after a collapse, launched, or towed along
 * a mag rail. The payload rides as the container component of a single item.
 */
public class FallingCrateEntity extends Entity implements WorkerCollectable, JadeInfo {

    /**
     * Mode is stored as its ordinal in both synced data and save data, so reordering these
     * constants changes what existing saves and clients read.
     */
    public enum Mode { COLLAPSE, LAUNCHED, RAIL }

    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(FallingCrateEntity.class, EntityDataSerializers.INT);
    /** {@link Mode} ordinal, synced to clients. */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(FallingCrateEntity.class, EntityDataSerializers.INT);

    /**
     * Each factory stores a one-item copy, so a passed stack of several crates still yields one
     * entity carrying one crate.
     */
    private ItemStack crate = ItemStack.EMPTY;
    private int age;
    /** Non-null while this crate is mid-launch — drives the arc in {@link #tick}. */
    private LaunchedCrate.@Nullable Flight flight;
    /** Non-null while towed along a mag rail — wins over both other modes. */
    private MagRailSled.@Nullable Route rail;

    public FallingCrateEntity(EntityType<? extends FallingCrateEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Spawn a falling crate at {@code start} carrying {@code crate}, or — past
     * the live cap — land the crate in place instead.
     */
    public static void collapse(ServerLevel level, Vec3 start, Vec3 velocity, ItemStack crate) {
        // Rail sleds are not counted, so only falling and launched crates count against the cap.
        int live = level.getEntities(AllanexEntities.FALLING_CRATE.get(),
                e -> e.mode() != Mode.RAIL).size();
        if (live >= AllanexConfig.FALLING_CRATE_CAP.get()) {
            // Past the cap, the crate lands at the centre of the start block, and spills there if
            // no cell is free.
            land(level, BlockPos.containing(start), crate, Vec3.atCenterOf(BlockPos.containing(start)));
            return;
        }
        // MODE is not set here, so it keeps its defined default of COLLAPSE.
        FallingCrateEntity e = new FallingCrateEntity(AllanexEntities.FALLING_CRATE.get(), level);
        e.crate = crate.copyWithCount(1);
        e.setPos(start);
        e.setDeltaMovement(velocity);
        // The seed is picked once at spawn and kept across saves.
        e.entityData.set(SEED, level.getRandom().nextInt());
        level.addFreshEntity(e);
    }

    /**
     * Spawn a crate already launched along {@code flight}; the ballistic arc
     * starts here.
     */
    public static FallingCrateEntity launch(ServerLevel level, Vec3 start, Vec3 velocity,
                                            ItemStack crate, LaunchedCrate.Flight flight) {
        FallingCrateEntity e = new FallingCrateEntity(AllanexEntities.FALLING_CRATE.get(), level);
        e.crate = crate.copyWithCount(1);
        e.flight = flight;
        e.setPos(start);
        e.setDeltaMovement(velocity);
        e.entityData.set(SEED, level.getRandom().nextInt());
        e.entityData.set(MODE, Mode.LAUNCHED.ordinal());
        level.addFreshEntity(e);
        return e;
    }

    /**
     * Spawn a sled already carrying {@code crate}, placed at its current
     * position on {@code route}.
     */
    public static FallingCrateEntity sled(ServerLevel level, ItemStack crate,
                                          MagRailSled.Route route) {
        FallingCrateEntity e = new FallingCrateEntity(AllanexEntities.FALLING_CRATE.get(), level);
        e.crate = crate.copyWithCount(1);
        e.rail = route;
        e.setPos(MagRailSled.point(level, route, route.pos()));
        e.setDeltaMovement(Vec3.ZERO);
        e.entityData.set(SEED, level.getRandom().nextInt());
        e.entityData.set(MODE, Mode.RAIL.ordinal());
        level.addFreshEntity(e);
        // This runs only after the sled is in the level, and only for rail spawns.
        MagRailLine.invalidateSleds(level);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SEED, 0);
        b.define(MODE, Mode.COLLAPSE.ordinal());
    }

    /** Stable random seed, synced to clients. */
    public int seed() { return entityData.get(SEED); }

    public Mode mode() {
        // The clamp keeps a bad stored ordinal from throwing: 7 reads as RAIL and -1 as COLLAPSE.
        return Mode.values()[Math.clamp(entityData.get(MODE), 0, Mode.values().length - 1)];
    }

    public boolean launched() { return mode() == Mode.LAUNCHED; }

    public MagRailSled.@Nullable Route rail() { return rail; }

    /** Drops any rail or flight and lets the crate fall freely with {@code velocity}. */
    public void toCollapse(Vec3 velocity) {
        // Clearing both fields sends the next tick into free fall, and resetting age restarts the
        // 600-tick landing timeout.
        rail = null;
        flight = null;
        age = 0;
        entityData.set(MODE, Mode.COLLAPSE.ordinal());
        setDeltaMovement(velocity);
    }

    /** The item this entity carries and will return when collected. */
    public ItemStack crate() { return crate; }

    /** The crate block state used to render this entity. */
    public BlockState renderState() {
        return AllanexBlocks.CRATE.get().defaultBlockState();
    }

    @Override
    public void tick() {
        super.tick();
        // Clients run only the base tick; all movement, impacts and landing are decided on the
        // server.
        if (!(level() instanceof ServerLevel sl)) return;
        // Rail is checked before flight, so a crate with both set follows the rail.
        if (rail != null) {                       // towed: no gravity, no tumbling
            MagRailSled.tick(this, sl, rail);
            return;
        }
        if (flight != null) {                     // launched: the arc owns the entity
            LaunchedCrate.tick(this, sl, flight);
            return;
        }

        // Each tick adds -0.04 to Y, then applies 0.98 drag, so the fall settles near 1.96 blocks
        // per tick, since v = 0.98(v - 0.04).
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);   // reduced gravity
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        setDeltaMovement(getDeltaMovement().scale(0.98));
        age++;

        // Sixteen blocks below the world's bottom, the crate counts as lost and is never landed.
        if (getY() < sl.getMinY() - 16) { lost(sl); return; }

        // A fast hit passes an impact to the racks it struck.
        double speed = v.length();
        // Speed uses the velocity before drag, so a crate moving 0.3 blocks per tick or slower
        // never impacts racks.
        if (speed > 0.3 && (horizontalCollision || onGround())) hitRacks(sl, v);

        // Lava is checked before landing, so contents spill at the crate's position instead of
        // placing a block.
        if (isInLava()) { spill(sl, blockPosition(), crate, position()); discard(); return; }
        // At 600 ticks (30 seconds at 20 per second), the crate lands wherever it is, even in
        // mid-air.
        if (onGround() || age >= 600) {
            land(sl, blockPosition(), crate, position());
            discard();
        }
    }

    /** Impacts the racks this crate just ground against — floor, then wall — with half its weight. */
    private void hitRacks(ServerLevel sl, Vec3 v) {
        java.util.List<BlockPos> touched = new java.util.ArrayList<>();
        // This is the block just under the bounding box, which is the floor being ground against.
        touched.add(BlockPos.containing(getX(), getBoundingBox().minY - 0.1, getZ()));
        if (horizontalCollision) {
            // Y is passed as 0, so the wall is picked from horizontal velocity only.
            net.minecraft.core.Direction d = net.minecraft.core.Direction.getApproximateNearest(v.x, 0, v.z);
            touched.add(blockPosition().relative(d));
        }
        // Integer halving: a crateQ of 7 gives 3.
        int q = RackBlockEntity.crateQ(crate) / 2;
        for (BlockPos p : touched) {
            if (sl.getBlockEntity(p) instanceof RackBlockEntity rack) rack.impact(q);
        }
    }

    /** Fell through the world's bottom: gone, but logged and counted. */
    private void lost(ServerLevel sl) {
        BlockPos at = BlockPos.containing(getX(), sl.getMinY(), getZ());
        Allanex.LOG.info("[crate] lost below the world at {}", at.toShortString());
        // The colony log and stat are skipped when Colonies.server() is null; the crate is
        // discarded either way.
        if (dev.allanex.colony.Colonies.server() != null) {
            dev.allanex.colony.Colony c = dev.allanex.colony.Colonies.at(sl, at);
            if (c != null) {
                dev.allanex.colony.ColonyRuntime.of(c).log("crate_lost at " + at.toShortString());
                c.stat("crate_lost", 1);
            }
        }
        discard();
    }

    /**
     * Land a crate at {@code pos}: place a crate block and fill it, or — nothing
     * free within 3 blocks — spill the contents and the shell as items at
     * {@code at}. Returns the landing spot, or null when it spilled.
     */
    public static @Nullable BlockPos land(ServerLevel sl, BlockPos pos, ItemStack crate, Vec3 at) {
        // free returns null in lava or when no cell within 3 is free, and both cases spill.
        BlockPos target = free(sl, pos);
        if (target == null) {
            spill(sl, pos, crate, at);
            return null;
        }
        net.minecraft.world.level.block.state.BlockState st = AllanexBlocks.CRATE.get().defaultBlockState();
        sl.setBlockAndUpdate(target, st);
        // The block entity is filled only if it is a CrateBlockEntity.
        if (sl.getBlockEntity(target) instanceof CrateBlockEntity be) be.fill(crate);
        sl.playSound(null, target, AllanexSounds.of("crate_land"),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.6f);
        net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(target);
        sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                c.x, c.y, c.z, 20, 0.4, 0.3, 0.4, 0.05);
        dev.allanex.logistics.StrayCrates.add(sl, target);
        return target;
    }

    /**
     * A cell is free if it is replaceable, not lava and inside the build height, which includes
     * minY and excludes maxY.
     */
    private static boolean freeAt(ServerLevel sl, BlockPos p) {
        net.minecraft.world.level.block.state.BlockState st = sl.getBlockState(p);
        return st.canBeReplaced() && !st.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)
                && p.getY() >= sl.getMinY() && p.getY() < sl.getMaxY();
    }

    /**
     * The best free cell within 3 of {@code pos}, or null when {@code pos} is in
     * lava: a spot resting on solid ground outranks a hovering one, then closeness.
     */
    private static BlockPos free(ServerLevel sl, BlockPos pos) {
        // When pos itself is in lava, the crate spills even if cells nearby are free.
        if (sl.getFluidState(pos).is(net.minecraft.tags.FluidTags.LAVA)) return null;
        if (freeAt(sl, pos)) return pos;
        java.util.List<BlockPos> cands = new java.util.ArrayList<>();
        // This scans a 7x7x7 cube, 343 cells, around pos.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-3, -3, -3), pos.offset(3, 3, 3))) {
            // betweenClosed hands out one reused mutable position, so each kept cell must be
            // copied.
            if (freeAt(sl, p)) cands.add(p.immutable());
        }
        // A supported cell beats a hovering one regardless of distance: a supported cell 3 away
        // beats a hovering cell 1 away. The asLong tie-break makes the choice deterministic.
        cands.sort(java.util.Comparator
                .comparingInt((BlockPos p) -> sl.getBlockState(p.below())
                        .isFaceSturdy(sl, p.below(), net.minecraft.core.Direction.UP) ? 0 : 1)
                .thenComparingInt(p -> p.distManhattan(pos))
                .thenComparingLong(BlockPos::asLong));
        return cands.isEmpty() ? null : cands.get(0);
    }

    /** No room: the stored stacks and the empty shell drop as item entities. */
    public static void spill(ServerLevel sl, BlockPos pos, ItemStack crate, Vec3 at) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        net.minecraft.world.item.component.ItemContainerContents c =
                crate.get(net.minecraft.core.component.DataComponents.CONTAINER);
        // Only non-empty stacks are dropped, and they are copies.
        if (c != null) c.nonEmptyItemCopyStream().forEach(out::add);
        ItemStack shell = crate.copyWithCount(1);
        // The container is stripped from the shell so its contents are not dropped twice.
        shell.remove(net.minecraft.core.component.DataComponents.CONTAINER);
        out.add(shell);
        for (ItemStack s : out) {
            var ie = new net.minecraft.world.entity.item.ItemEntity(sl, at.x, at.y + 0.5, at.z, s);
            // Spilled items never despawn.
            ie.setUnlimitedLifetime();
            sl.addFreshEntity(ie);
        }
        // The count includes the shell, so it is always at least 1.
        Allanex.LOG.info("[crate] spilled {} stacks at {}", out.size(), pos.toShortString());
    }

    @Override
    public java.util.List<ItemStack> collect(ServerLevel level) {
        discard();
        return java.util.List.of(crate.copy());
    }

    // Crates can't be damaged.
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    /**
     * The crate can be targeted even though hurtServer rejects all damage.
     */
    @Override public boolean isPickable() { return true; }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        crate = in.read("crate", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        age = in.getIntOr("age", 0);
        entityData.set(SEED, in.getIntOr("seed", 0));
        // The raw ordinal is stored here; mode() clamps it when read.
        entityData.set(MODE, in.getIntOr("mode", Mode.COLLAPSE.ordinal()));
        flight = in.read("flight", LaunchedCrate.Flight.CODEC).orElse(null);
        rail = in.read("rail", MagRailSled.Route.CODEC).orElse(null);
        // Linker state is restored only when a route was saved.
        if (rail != null) in.child("rail_linker").ifPresent(rail.linker::load);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.store("crate", ItemStack.OPTIONAL_CODEC, crate);
        out.putInt("age", age);
        out.putInt("seed", seed());
        out.putInt("mode", mode().ordinal());
        // Flight and rail are written only when set, and a missing key reads back as null.
        if (flight != null) out.store("flight", LaunchedCrate.Flight.CODEC, flight);
        if (rail != null) {
            out.store("rail", MagRailSled.Route.CODEC, rail);
            rail.linker.save(out.child("rail_linker"));
        }
    }

    @Override public String jadeGroup() { return "logistics"; }

    @Override
    public void jadeLines(java.util.List<net.minecraft.network.chat.Component> out) {
        net.minecraft.world.item.component.ItemContainerContents c =
                crate.get(net.minecraft.core.component.DataComponents.CONTAINER);
        // This counts non-empty stacks, not items.
        long stacks = c == null ? 0 : c.nonEmptyItemCopyStream().count();
        // The key comes from the enum name, for example "...mode.rail", so renaming a constant
        // changes the key. Locale.ROOT keeps the lowercasing the same in every locale.
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.falling_crate",
                net.minecraft.network.chat.Component.translatable(
                        "jade.allanex.falling_crate.mode." + mode().name().toLowerCase(java.util.Locale.ROOT)),
                stacks));
    }
}
