package dev.allanex.colony;

import dev.allanex.registry.AllanexEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A block shown moving into its cell; the real block is placed when the
 * animation ends.
 *
 * Two modes: {@link Mode#SCALE} grows in place, and {@link Mode#RISE} keeps
 * its scale and climbs from {@link #RISE_DEPTH} blocks below the cell.
 */
public class RisingBlockEntity extends Entity {

    /**
     * The mode is synced as a byte ordinal and saved by name. Any byte other than RISE reads as
     * SCALE.
     */
    public enum Mode { SCALE, RISE }

    /** Duration of a RISE climb, in ticks. */
    public static final int RISE_TICKS = 20;
    /** How far below the cell a RISE-mode block climbs from. */
    public static final int RISE_DEPTH = 3;

    private static final EntityDataAccessor<BlockState> DATA_STATE =
        SynchedEntityData.defineId(RisingBlockEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<BlockPos> DATA_TARGET =
        SynchedEntityData.defineId(RisingBlockEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> DATA_DURATION =
        SynchedEntityData.defineId(RisingBlockEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_MODE =
        SynchedEntityData.defineId(RisingBlockEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_START =
        SynchedEntityData.defineId(RisingBlockEntity.class, EntityDataSerializers.LONG);

    /** Rising blocks currently alive, per server level. */
    private static final java.util.Map<net.minecraft.world.level.Level, int[]> ALIVE =
        new java.util.WeakHashMap<>();

    private int age;
    /**
     * Guards against counting an entity twice, or removing it twice, from ALIVE.
     */
    private boolean counted; // against this level's live count, exactly once

    public RisingBlockEntity(EntityType<? extends RisingBlockEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Server-side only: spawn the visual, then place the real block when
     *  the ascent completes. */
    public static RisingBlockEntity spawn(ServerLevel level, BlockPos target, BlockState state,
                                          int duration) {
        RisingBlockEntity e = new RisingBlockEntity(AllanexEntities.RISING_BLOCK.get(), level);
        e.entityData.set(DATA_STATE, state);
        e.entityData.set(DATA_TARGET, target.immutable());
        // Floored at 1, because progress and the tick check divide by or compare against the
        // duration.
        e.entityData.set(DATA_DURATION, Math.max(1, duration));
        // SCALE starts at the bottom centre of the target cell.
        e.snapTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0, 0);
        level.addFreshEntity(e);
        return e;
    }

    /** A restoration climb: full scale, three blocks below the cell. */
    public static RisingBlockEntity rise(ServerLevel level, BlockPos target, BlockState state) {
        RisingBlockEntity e = new RisingBlockEntity(AllanexEntities.RISING_BLOCK.get(), level);
        e.entityData.set(DATA_STATE, state);
        e.entityData.set(DATA_TARGET, target.immutable());
        e.entityData.set(DATA_DURATION, RISE_TICKS);
        e.entityData.set(DATA_MODE, (byte) Mode.RISE.ordinal());
        // RISE progress is measured from game time, not tickCount.
        e.entityData.set(DATA_START, level.getGameTime());
        e.snapTo(target.getX() + 0.5, target.getY() - RISE_DEPTH, target.getZ() + 0.5, 0, 0);
        level.addFreshEntity(e);
        return e;
    }

    /** Blocks currently mid-ascent in this level. */
    public static int alive(ServerLevel level) {
        int[] n = ALIVE.get(level);
        return n == null ? 0 : n[0];
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel sl && !counted) {
            counted = true;
            ALIVE.computeIfAbsent(sl, k -> new int[1])[0]++;
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (level() instanceof ServerLevel sl && counted) {
            counted = false;
            int[] n = ALIVE.get(sl);
            if (n != null) n[0] = Math.max(0, n[0] - 1);
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_STATE, Blocks.STONE.defaultBlockState());
        b.define(DATA_TARGET, BlockPos.ZERO);
        // These defaults apply until spawn or load sets the real values.
        b.define(DATA_DURATION, 6);
        b.define(DATA_MODE, (byte) Mode.SCALE.ordinal());
        b.define(DATA_START, 0L);
    }

    public BlockState blockState() { return entityData.get(DATA_STATE); }
    public BlockPos target() { return entityData.get(DATA_TARGET); }
    public Mode mode() {
        return entityData.get(DATA_MODE) == (byte) Mode.RISE.ordinal() ? Mode.RISE : Mode.SCALE;
    }
    /** Game tick a RISE climb started at; its progress is measured from here. */
    public long start() { return entityData.get(DATA_START); }
    public int duration() { return entityData.get(DATA_DURATION); }

    /** Animation progress 0..1 at this tick plus the partial. */
    public float progress(float partialTick) {
        // Example: RISE with duration 20, 5 ticks after start and a partial of 0.5, gives 5.5 / 20
        // = 0.275.
        float t = mode() == Mode.RISE
            ? level().getGameTime() - start() + partialTick
            : tickCount + partialTick;
        return Math.max(0f, Math.min(1f, t / entityData.get(DATA_DURATION)));
    }

    /** RISE-mode vertical depth below the cell, in blocks. */
    public float depth(float partialTick) {
        // Example: progress 0.25 gives a depth of 2.25 blocks.
        return mode() == Mode.RISE ? RISE_DEPTH * (1f - progress(partialTick)) : 0f;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        BlockPos t = target();
        age++;
        // Particles only for blocks that do not render as a plain model, on every second tick.
        if (blockState().getRenderShape() != RenderShape.MODEL) {
            if (age % 2 == 0) {
                // Server particles follow age, not the synced start. SCALE particles climb from
                // the cell bottom to 1.5 above it.
                float done = Math.min(1f, (float) age / entityData.get(DATA_DURATION));
                double y = mode() == Mode.RISE
                    ? t.getY() - RISE_DEPTH * (1f - done) + 0.5
                    : t.getY() + done * 1.5;
                sl.sendParticles(
                    com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions
                        .of(0xFFB39DFF).size(0.12f).age(10),
                    t.getX() + 0.5, y, t.getZ() + 0.5, 4, 0.5, 0.4, 0.5, 0);
            }
        }
        // The entity is discarded once the duration is reached, even when place declines.
        if (age >= entityData.get(DATA_DURATION)) {
            place(sl, t, blockState());
            discard();
        }
    }

    /** Places the block unless its space is taken: a multiblock must find its
     *  footprint free, a single block needs a replaceable cell. */
    private static void place(ServerLevel level, BlockPos t, BlockState state) {
        if (state.getBlock() instanceof net.nikdo53.tinymultiblocklib.block.BaseMultiblock mb) {
            if (!mb.canPlace(level, t, state, null, false)) {
                dev.allanex.Allanex.LOG.info("[colony] rising block {} at {}: the space is not free, the block is not placed",
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()), t.toShortString());
                return;
            }
        } else if (!level.getBlockState(t).canBeReplaced()) {
            dev.allanex.Allanex.LOG.info("[colony] rising block {} at {}: the cell holds {}, the block is not placed",
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()), t.toShortString(), level.getBlockState(t));
            return;
        }
        level.setBlock(t, state, Block.UPDATE_ALL);
    }

    /** Cannot be damaged. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() { return false; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        // Saved mid-flight so the animation carries on after a reload.
        out.store("state", BlockState.CODEC, blockState());
        out.store("target", BlockPos.CODEC, target());
        out.putInt("duration", entityData.get(DATA_DURATION));
        out.putInt("age", age);
        out.putString("mode", mode().name());
        out.putLong("start", start());
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        in.read("state", BlockState.CODEC).ifPresent(s -> entityData.set(DATA_STATE, s));
        in.read("target", BlockPos.CODEC).ifPresent(p -> entityData.set(DATA_TARGET, p));
        // A missing duration falls back to 6, floored at 1.
        entityData.set(DATA_DURATION, Math.max(1, in.getIntOr("duration", 6)));
        age = in.getIntOr("age", 0);
        // A missing or unknown mode name loads as SCALE.
        entityData.set(DATA_MODE, (byte) (
            in.getStringOr("mode", Mode.SCALE.name()).equals(Mode.RISE.name())
                ? Mode.RISE : Mode.SCALE).ordinal());
        // A RISE climb restarts its clock from the saved age.
        entityData.set(DATA_START, mode() == Mode.RISE
            ? (level().getGameTime() - age)
            : in.getLongOr("start", 0L));
    }
}
