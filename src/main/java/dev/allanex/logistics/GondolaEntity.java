/*
 * Models a cable-car cabin that, on the server, holds a 27-slot cargo store and advances a
 * two-angle pendulum when a caller runs swing with the line geometry and hang point. Every 100
 * ticks it checks that its owning station's line still holds it. Once detached it gains physics
 * and falls under gravity and drag, then lands its cargo as a crate, spills it in lava, or loses
 * it below the world. Clients only read synced values: the swing angles in degrees, the
 * occupied-slot count and the falling flag, and they ease the angles for rendering. Save data
 * keeps the pendulum, trip and fall state, and loading re-applies detach and the swing sync.
 */
package dev.allanex.logistics;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.JadeInfo;
import dev.allanex.storage.FallingCrateEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * The cable-car gondola: a cabin hanging below its line as a two-axis
 * pendulum pushed by the wind. When its line is gone it falls; on landing the
 * cargo comes down as a crate and the parts drop.
 */
public class GondolaEntity extends Entity implements GeoEntity, JadeInfo {
    public static final int SLOTS = 27;
    public static final double G = 0.08;
    /**
     * Fraction of each angular velocity removed per tick in swing.
     */
    public static final double DAMPING = 0.08;
    /**
     * Each axis is clamped separately, so the combined swing can reach about 84.9 degrees (sqrt(2)
     * × 60), while jadeProgress caps at 60.
     */
    public static final double LIMIT = Math.toRadians(60);

    /**
     * Swing angles in degrees, written only by syncSwing.
     */
    private static final EntityDataAccessor<Float> SWING_ALONG =
            SynchedEntityData.defineId(GondolaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SWING_ACROSS =
            SynchedEntityData.defineId(GondolaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server-counted number of occupied slots, so clients can answer usedSlots without the slot
     * contents.
     */
    private static final EntityDataAccessor<Integer> CARGO =
            SynchedEntityData.defineId(GondolaEntity.class, EntityDataSerializers.INT);
    /**
     * Set to true only by detach; tick sends a falling gondola to fall instead of the line check.
     */
    private static final EntityDataAccessor<Boolean> FALLING =
            SynchedEntityData.defineId(GondolaEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.gondola.idle");
    private static final RawAnimation DOORS =
            RawAnimation.begin().thenPlay("animation.gondola.doors_open");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ItemStacksResourceHandler cargo = new ItemStacksResourceHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            // Keeps the synced count current on every slot change.
            entityData.set(CARGO, usedSlots());
        }
    };

    /**
     * Station position; null after detach, or after loading a save that held none.
     */
    private @Nullable BlockPos owner;
    /**
     * Angles are in radians and omegas in radians per tick, along geo.dir and across geo.right.
     */
    private double thetaAlong;
    private double omegaAlong;
    private double thetaAcross;
    private double omegaAcross;
    /**
     * Largest combined swing in degrees since resetTrip.
     */
    private double tripSwing;
    /**
     * Persisted, so the 600-tick landing cap survives a reload.
     */
    private int fallTicks;
    /**
     * Client display angles in degrees, with the previous tick's values for interpolation.
     */
    private float clientAlong;
    private float clientAlongO;
    private float clientAcross;
    private float clientAcrossO;

    public GondolaEntity(EntityType<? extends GondolaEntity> type, Level level) {
        super(type, level);
        // While hanging, the position comes only from place; detach undoes both flags.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a gondola owned by the station at {@code owner}, hanging from {@code hang}. */
    public static GondolaEntity spawn(ServerLevel level, BlockPos owner, Vec3 hang, float yaw) {
        GondolaEntity g = new GondolaEntity(AllanexEntities.GONDOLA.get(), level);
        // Owner is set before the entity is added to the level.
        g.owner = owner.immutable();
        g.place(hang, yaw);
        level.addFreshEntity(g);
        return g;
    }

    /** What the gondola is made of: steel plates and chains. */
    public static List<ItemStack> parts() {
        return List.of(new ItemStack(AllanexItems.STEEL_PLATE.get(), 4), new ItemStack(Items.IRON_CHAIN, 2));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SWING_ALONG, 0F);
        builder.define(SWING_ACROSS, 0F);
        builder.define(CARGO, 0);
        builder.define(FALLING, false);
    }

    public @Nullable BlockPos owner() {
        return owner;
    }

    public ItemStacksResourceHandler cargo() {
        return cargo;
    }

    public int usedSlots() {
        // The client has no slot contents, so it uses the synced count.
        if (level().isClientSide()) {
            return entityData.get(CARGO);
        }
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            // Counts occupied slots, not items: 27 slots holding one item each already make the
            // gondola full.
            n += cargo.getAmountAsInt(i) > 0 ? 1 : 0;
        }
        return n;
    }

    public boolean full() {
        return usedSlots() >= SLOTS;
    }

    public boolean emptyCargo() {
        return usedSlots() == 0;
    }

    public boolean falling() {
        return entityData.get(FALLING);
    }

    /** Puts the cabin 2.5 blocks below the hang point, facing {@code yaw}. */
    public void place(Vec3 hang, float yaw) {
        this.setPos(hang.x, hang.y - CableGeometry.HANG, hang.z);
        this.setYRot(yaw);
    }

    public double thetaAlong() {
        return thetaAlong;
    }

    public double thetaAcross() {
        return thetaAcross;
    }

    /** The total swing in degrees; the synced value on the client. */
    public double swingDegrees() {
        if (level().isClientSide()) {
            return syncedSwingDegrees();
        }
        // Combines both axes: 0.3 rad along and 0.4 rad across give 0.5 rad, about 28.6 degrees.
        return Math.toDegrees(Math.sqrt(thetaAlong * thetaAlong + thetaAcross * thetaAcross));
    }

    public double syncedSwingDegrees() {
        float a = entityData.get(SWING_ALONG);
        float c = entityData.get(SWING_ACROSS);
        // The synced values are already degrees, so no conversion is needed.
        return Math.sqrt(a * a + c * c);
    }

    /** The largest swing seen since the last {@link #resetTrip}. */
    public double tripSwing() {
        return tripSwing;
    }

    public void resetTrip() {
        // A trip starts from the current swing, not zero.
        this.tripSwing = swingDegrees();
    }

    /**
     * One tick of the pendulum about the hang point: gravity pulls it back,
     * damping slows it, wind along and across the line pushes it. Each angle is
     * clamped to {@link #LIMIT}; the move is refused and the motion stopped if
     * the cabin would meet a block.
     *
     * @return the blocking position, or null if the swing advanced
     */
    public @Nullable BlockPos swing(ServerLevel sl, CableGeometry geo, Vec3 hang,
            Predicate<BlockState> ignore) {
        Vec3 w = LaunchArc.wind(sl, position().add(0, 0.4375, 0));
        double k = AllanexConfig.GONDOLA_WIND_FACTOR.get();
        // Projects the horizontal wind onto the line direction and its right vector; vertical wind
        // is ignored.
        double wAlong = w.x * geo.dir.x + w.z * geo.dir.z;
        double wAcross = w.x * geo.right.x + w.z * geo.right.z;
        // The new velocity comes from the old angle (restoring term 0.032·sin θ, damping, wind
        // times factor), and the angle then moves by that new velocity. With θ 0.5, ω 0 and no
        // wind: na ≈ −0.0153 and ta ≈ 0.4847.
        double na = omegaAlong - 0.032 * Math.sin(thetaAlong) - DAMPING * omegaAlong + k * wAlong;
        double nc = omegaAcross - 0.032 * Math.sin(thetaAcross) - DAMPING * omegaAcross + k * wAcross;
        double ta = thetaAlong + na;
        double tc = thetaAcross + nc;
        // Hitting the limit zeroes velocity on that axis only.
        if (Math.abs(ta) > LIMIT) {
            ta = Math.copySign(LIMIT, ta);
            na = 0.0;
        }
        if (Math.abs(tc) > LIMIT) {
            tc = Math.copySign(LIMIT, tc);
            nc = 0.0;
        }
        // The candidate pose is tested before any state is stored, so a blocked step keeps the old
        // angles but zeroes both velocities.
        BlockPos hit = blocked(sl, geo.cabin(hang, ta, tc), ignore);
        if (hit != null) {
            omegaAlong = 0.0;
            omegaAcross = 0.0;
            return hit;
        }
        thetaAlong = ta;
        thetaAcross = tc;
        omegaAlong = na;
        omegaAcross = nc;
        // Runs only on steps that advanced; swingDegrees reads the angles just stored.
        tripSwing = Math.max(tripSwing, swingDegrees());
        return null;
    }

    /** First solid block the cabin box meets, or null. Air and {@code ignore} do not count. */
    public static @Nullable BlockPos blocked(ServerLevel sl, AABB box, Predicate<BlockState> ignore) {
        // Visits every block cell the box corners span, inclusive; the iterator reuses a mutable
        // position, hence the immutable copy on return.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState st = sl.getBlockState(p);
            if (st.isAir() || ignore.test(st)) {
                continue;
            }
            VoxelShape shape = st.getCollisionShape(sl, p);
            // Uses exact shapes, so a slab or other partial block stops the cabin only where its
            // shape overlaps the box.
            if (!shape.isEmpty() && Shapes.joinIsNotEmpty(shape.move(p), Shapes.create(box), BooleanOp.AND)) {
                return p.immutable();
            }
        }
        return null;
    }

    /** Pushes the swing to the clients (degrees). */
    public void syncSwing() {
        // tick does not call this; clients see the motion only after a caller syncs it, or after a
        // load.
        entityData.set(SWING_ALONG, (float) Math.toDegrees(thetaAlong));
        entityData.set(SWING_ACROSS, (float) Math.toDegrees(thetaAcross));
    }

    public float clientAlong(float partialTick) {
        return Mth.lerp(partialTick, clientAlongO, clientAlong);
    }

    public float clientAcross(float partialTick) {
        return Mth.lerp(partialTick, clientAcrossO, clientAcross);
    }

    public void openDoors() {
        // The names must match the controller and trigger registered in registerControllers.
        triggerAnim("main", "doors_open");
    }

    /** Cuts the gondola loose from its line: it gets physics and gravity and falls. */
    public void detach() {
        // A null owner makes attached false; FALLING routes tick to fall from the next tick on.
        this.owner = null;
        this.noPhysics = false;
        this.setNoGravity(false);
        entityData.set(FALLING, true);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            clientAlongO = clientAlong;
            clientAcrossO = clientAcross;
            // Eases halfway toward the synced value each tick: with target 10 and display 0, it
            // shows 5, 7.5, then 8.75.
            clientAlong += (entityData.get(SWING_ALONG) - clientAlong) * 0.5F;
            clientAcross += (entityData.get(SWING_ACROSS) - clientAcross) * 0.5F;
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        if (falling()) {
            fall(sl);
            return;
        }
        // Checked only when tickCount is a multiple of 100, including tick 0.
        if (tickCount % 100 == 0 && !attached(sl)) {
            Allanex.LOG.info("[gondola] line of {} is gone; the gondola at {} falls",
                    owner == null ? "none" : owner.toShortString(), blockPosition().toShortString());
            detach();
        }
    }

    /** Still attached to a live depot that holds it. Unloaded counts as attached. */
    private boolean attached(ServerLevel sl) {
        if (owner == null) {
            return false;
        }
        // A gondola whose station chunk is unloaded is not cut loose.
        if (!sl.isLoaded(owner)) {
            return true;
        }
        // The block entity at owner must be a station whose line exists and holds this entity's
        // UUID.
        return sl.getBlockEntity(owner) instanceof CableCarStationBlockEntity s
                && s.line() != null && s.line().holds(getUUID());
    }

    /**
     * Falls under gravity with drag. Below the world the cargo is lost, in lava
     * it spills, on the ground (or after 600 ticks) it lands as a crate.
     */
    private void fall(ServerLevel sl) {
        // Adds gravity, moves, then applies 0.98 drag; speed settles where v = 0.98(v − 0.04), at
        // −1.96 blocks per tick.
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        setDeltaMovement(getDeltaMovement().scale(0.98));
        fallTicks++;
        // More than 16 blocks below the minimum height, cargo and parts are both discarded.
        if (getY() < sl.getMinY() - 16) {
            Allanex.LOG.info("[gondola] fell below the world at {}; {} cargo stacks lost",
                    blockPosition().toShortString(), usedSlots());
            discard();
        } else if (isInLava()) {
            FallingCrateEntity.spill(sl, blockPosition(), cargoCrate(), position());
            dropParts(sl);
            discard();
        } else if (onGround() || fallTicks >= 600) {
            // An empty gondola lands no crate but still drops its parts.
            if (!emptyCargo()) {
                FallingCrateEntity.land(sl, blockPosition(), cargoCrate(), position());
            }
            dropParts(sl);
            discard();
        }
    }

    /** The cargo as a crate item holding all twenty-seven slots. */
    public ItemStack cargoCrate() {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            // One entry per slot in index order, empty slots included.
            list.add(cargo.getResource(i).toStack(cargo.getAmountAsInt(i)));
        }
        ItemStack crate = new ItemStack(AllanexItems.CRATE.get());
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        return crate;
    }

    private void dropParts(ServerLevel sl) {
        for (ItemStack s : parts()) {
            // Dropped half a block above the entity's position.
            Containers.dropItemStack(sl, getX(), getY() + 0.5, getZ(), s);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always refuses damage, so it cannot be broken by attacks.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Stays targetable for interaction even though damage is refused.
        return true;
    }

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Shows the swing rounded to whole degrees.
        out.add(Component.translatable("jade.allanex.gondola", usedSlots(), Math.round(swingDegrees())));
    }

    @Override
    public float jadeProgress() {
        // 30 degrees gives 0.5; 60 or more fills the bar.
        return (float) Math.min(1.0, swingDegrees() / 60.0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0; the idle loop plays unless a triggered animation runs.
        AnimationController<GondolaEntity> main = new AnimationController<>("main", 0,
                state -> state.setAndContinue(IDLE));
        main.triggerableAnim("doors_open", DOORS);
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Cargo is read first so the count on the later line reflects loaded contents.
        in.child("cargo").ifPresent(cargo::deserialize);
        owner = in.read("owner", BlockPos.CODEC).orElse(null);
        thetaAlong = in.getDoubleOr("thetaAlong", 0);
        omegaAlong = in.getDoubleOr("omegaAlong", 0);
        thetaAcross = in.getDoubleOr("thetaAcross", 0);
        omegaAcross = in.getDoubleOr("omegaAcross", 0);
        tripSwing = in.getDoubleOr("tripSwing", 0);
        fallTicks = in.getIntOr("fallTicks", 0);
        entityData.set(CARGO, usedSlots());
        // Physics flags and FALLING are not saved themselves; detach restores them.
        if (in.getBooleanOr("falling", false)) {
            detach();
        }
        // Sends the loaded angles to clients.
        syncSwing();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        cargo.serialize(out.child("cargo"));
        // Owner is written only when set, so a missing key reads back as null.
        if (owner != null) {
            out.store("owner", BlockPos.CODEC, owner);
        }
        out.putDouble("thetaAlong", thetaAlong);
        out.putDouble("omegaAlong", omegaAlong);
        out.putDouble("thetaAcross", thetaAcross);
        out.putDouble("omegaAcross", omegaAcross);
        out.putDouble("tripSwing", tripSwing);
        out.putInt("fallTicks", fallTicks);
        out.putBoolean("falling", falling());
    }
}
