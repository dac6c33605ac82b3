package dev.allanex.energy;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A stone flywheel rolling along one horizontal axis.
 *
 * Its speed follows the ground slope along the axis and is lost to friction; it
 * bounces off or breaks through walls, strikes living things in its path, and drops
 * back as an item once it has come to rest or after a minute. */
public class RollingFlywheelEntity extends Entity implements GeoEntity {

    // Whether the flywheel rolls along X (otherwise along Z).
    private static final EntityDataAccessor<Boolean> ALONG_X = SynchedEntityData.defineId(
            RollingFlywheelEntity.class, EntityDataSerializers.BOOLEAN);
    // Signed speed, updated every tick for the client animation.
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(
            RollingFlywheelEntity.class, EntityDataSerializers.FLOAT);
    // Set once it has come to rest; switches the client to the wobble animation.
    private static final EntityDataAccessor<Boolean> WOBBLING = SynchedEntityData.defineId(
            RollingFlywheelEntity.class, EntityDataSerializers.BOOLEAN);

    // Looped while rolling, its rate scaled by the speed.
    private static final RawAnimation ROLL = RawAnimation.begin().thenLoop("animation.rolling_flywheel.roll");
    // Played once when it comes to rest, holding the last pose.
    private static final RawAnimation WOBBLE = RawAnimation.begin().thenPlayAndHold("animation.rolling_flywheel.wobble");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Per-entity hit debounce: game tick a living entity was last struck. */
    private final Int2LongOpenHashMap lastHit = new Int2LongOpenHashMap();

    /** Signed speed along the axis, blocks/tick. */
    private double v;
    /** Vertical speed, blocks/tick. */
    private double vy;
    /** Wobble ticks remaining; when it runs out the flywheel drops as an item. */
    private int wobble;
    private int age;
    /** The slope measured on the last tick. */
    private double lastSlope;

    public RollingFlywheelEntity(EntityType<? extends RollingFlywheelEntity> type, Level level) {
        super(type, level);
    }

    /** Spawns a flywheel carrying the given energy, rolling toward the lower side. */
    public static RollingFlywheelEntity create(ServerLevel level, Vec3 at, Direction facing, int energy) {
        RollingFlywheelEntity e = new RollingFlywheelEntity(AllanexEntities.ROLLING_FLYWHEEL.get(), level);
        // The wheel rolls across its facing: a north or south facing gives an X axis, an east or
        // west facing a Z axis.
        boolean alongX = facing.getAxis() == Direction.Axis.Z;
        e.entityData.set(ALONG_X, alongX);
        e.setPos(at.x, at.y + 0.05, at.z);
        // Energy grows with v²: 40000 at 0.6 blocks/tick. Start it downhill.
        double v0 = 0.6 * Math.sqrt(energy / 40000.0);
        int hPlus = e.groundAt(at.add(alongX ? 3 : 0, 0, alongX ? 0 : 3));
        int hMinus = e.groundAt(at.add(alongX ? -3 : 0, 0, alongX ? 0 : -3));
        // Ground is compared three blocks to each side. Equal heights send it the positive way.
        e.v = hMinus < hPlus ? -v0 : v0;
        e.setYRot(alongX ? 90f : 0f);
        // Rebuilt here so the box uses the axis just set rather than the default one.
        e.setBoundingBox(e.makeBoundingBox(e.position()));
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ALONG_X, true);
        builder.define(SPEED, 0f);
        builder.define(WOBBLING, false);
    }

    /** Signed speed along the axis — the client reads the synced value, the server the
     * simulated one. */
    public double speed() {
        return level().isClientSide() ? entityData.get(SPEED) : v;
    }

    /** The energy matching the current speed, the inverse of the formula in create. */
    public int energy() {
        double s = speed() / 0.6;
        // Example: speed 0.3 gives s = 0.5 and 40000 × 0.25 = 10000, the energy that produced that
        // speed in create.
        return (int) Math.round(40000.0 * s * s);
    }

    private Vec3 axis() {
        return entityData.get(ALONG_X) ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
    }

    private int groundAt(Vec3 p) {
        // Leaves do not count as ground, so a wheel under or beside trees reads the slope of the
        // terrain.
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(p.x), Mth.floor(p.z));
    }

    /** The collision box: 2.9 long along the axis, 1 wide across it, 2.9 tall. */
    protected AABB makeBoundingBox(Vec3 p) {
        boolean x = entityData.get(ALONG_X);
        double hx = x ? 1.45 : 0.5;
        double hz = x ? 0.5 : 1.45;
        return new AABB(p.x - hx, p.y, p.z - hz, p.x + hx, p.y + 2.9, p.z + hz);
    }

    /** Rebuilds the box when the synced axis changes. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client learns the axis only through sync, so without this its box would keep the
        // default X orientation.
        if (ALONG_X.equals(key)) setBoundingBox(makeBoundingBox(position()));
    }

    @Override
    public void tick() {
        super.tick();
        // Physics runs only on the server. The client just animates from the synced speed and
        // wobble flag.
        if (level().isClientSide()) return;
        ServerLevel sl = (ServerLevel) level();
        // 1200 ticks is a minute at 20 ticks per second. age is saved, so the limit also counts
        // time before a reload.
        if (++age > 1200) { // after a minute, give the item back
            finish(sl);
            return;
        }
        if (wobble > 0) { // at rest: count down, then drop
            if (--wobble == 0) finish(sl);
            return;
        }
        Vec3 ax = axis();
        Vec3 here = position();
        // Slope along the direction of travel: ground height one block behind minus one block ahead, halved.
        double s = (groundAt(here.subtract(ax.scale(Math.signum(v) == 0 ? 1 : Math.signum(v)))) - groundAt(here.add(ax.scale(Math.signum(v) == 0 ? 1 : Math.signum(v))))) / 2.0;
        lastSlope = s;
        // Gravity with air drag.
        vy = (vy - 0.08) * 0.98;
        // Downhill adds 0.04 × s per tick in the direction of travel. Uphill subtracts it, and
        // enough of that can reverse the wheel.
        v += 0.04 * s * Math.signum(v == 0 ? 1 : v);
        // Water takes 10% of the speed per tick, ground 1.5%, and air nothing.
        v *= isInWater() ? 0.9 : onGround() ? 0.985 : 1.0;
        Vec3 before = position();
        move(MoverType.SELF, new Vec3(ax.x * v, vy, ax.z * v));
        // Clearing vy on landing stops gravity from piling up while the wheel sits on the ground.
        if (onGround()) vy = 0;
        if (horizontalCollision) wallHit(sl, ax);
        hitEntities(sl, ax);
        entityData.set(SPEED, (float) v);
        // Yaw follows the direction of travel, with a standing wheel counted as moving positive.
        setYRot(entityData.get(ALONG_X) ? (v >= 0 ? 270f : 90f) : (v >= 0 ? 0f : 180f));
        // The roll sound plays at most once a second, and only above the same 0.05 speed used for
        // rest.
        if (age % 20 == 0 && Math.abs(v) > 0.05) sl.playSound(null, getX(), getY(), getZ(), AllanexSounds.of("flywheel.roll"), SoundSource.BLOCKS, 0.8f, 0.5f);
        // before is taken ahead of the move, so a squared distance under 0.01 means it moved less
        // than 0.1 blocks this tick. Once wobble is set, tick skips the physics entirely.
        if (Math.abs(v) < 0.05 && Math.abs(lastSlope) < 0.1 && onGround() && before.distanceToSqr(position()) < 0.01) {
            wobble = 40; // two seconds of wobble before it drops
            entityData.set(WOBBLING, true);
        }
    }

    private void wallHit(ServerLevel sl, Vec3 ax) {
        // The probe sits 1.6 ahead of the centre, just past the 1.45 half-length of the box, and
        // half a block up.
        BlockPos p = BlockPos.containing(position().add(ax.scale(Math.signum(v) * 1.6)).add(0, 0.5, 0));
        BlockState st = sl.getBlockState(p);
        float hardness = st.getDestroySpeed(sl, p);
        // A wall breaks only above 0.3 speed and only if its hardness is between 0 and 1, with the
        // config allowing it. Negative hardness (unbreakable) and anything harder cause a bounce.
        if (Math.abs(v) > 0.3 && hardness >= 0 && hardness <= 1.0f && AllanexConfig.ROLLING_FLYWHEEL_BREAKS_BLOCKS.get() && !st.isAir()) {
            sl.destroyBlock(p, true, this);
            v *= 0.6; // breaking the block costs speed
        } else {
            v = -0.4 * v; // bounce back at 40% of the speed
        }
        sl.playSound(null, getX(), getY(), getZ(), AllanexSounds.of("flywheel.impact"), SoundSource.BLOCKS, 0.9f, 0.6f);
    }

    private void hitEntities(ServerLevel sl, Vec3 ax) {
        long now = sl.getGameTime();
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.1))) {
            // Each living entity is struck at most once per 10 ticks. The default of -100 lets the
            // first hit through.
            if (now - lastHit.getOrDefault(le.getId(), -100L) < 10) continue;
            // Hits slow the wheel inside the loop, so once it drops below 0.05 the remaining
            // entities are spared this tick.
            if (Math.abs(v) < 0.05) break; // slow enough that nothing is struck
            lastHit.put(le.getId(), now);
            // Example: speed 0.3 gives 2 + 9 = 11 damage, and 0.6 or faster gives the cap of 20.
            float dmg = (float) Mth.clamp(2 + 18 * Math.abs(v) / 0.6, 2, 20);
            le.hurtServer(sl, sl.damageSources().fallingBlock(this), dmg);
            // Knockback points along travel at 1.5 × speed, so 0.4 gives 0.6 with a small fixed
            // lift.
            Vec3 kb = ax.scale(Math.signum(v) * 1.5 * Math.abs(v));
            le.push(kb.x, 0.1, kb.z);
            le.needsSync = true; // send the knockback to the client
            v *= 0.8; // each hit slows it
        }
    }

    private void finish(ServerLevel sl) {
        // The dropped item is a plain stone flywheel. Any remaining speed or energy is not carried
        // into it.
        Containers.dropItemStack(sl, getX(), getY() + 0.5, getZ(), new ItemStack(AllanexItems.STONE_FLYWHEEL.get()));
        discard();
    }

    // Can be targeted, but takes no damage.
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Four ticks of blending, so the switch from rolling to wobble is not abrupt.
        controllers.add(new AnimationController<>("roll", 4, test -> {
            RollingFlywheelEntity fw = (RollingFlywheelEntity) test.animatable();
            if (fw.entityData.get(WOBBLING)) {
                test.setControllerSpeed(1f);
                return test.setAndContinue(WOBBLE);
            }
            // Speed 0.3 plays the roll at its normal rate. The 0.05 floor keeps a slow wheel from
            // freezing mid-pose.
            test.setControllerSpeed((float) Math.max(0.05, Math.abs(fw.speed()) / 0.3));
            return test.setAndContinue(ROLL);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Missing keys default to zero, so an entity saved without them loads standing still.
        v = in.getDoubleOr("v", 0);
        vy = in.getDoubleOr("vy", 0);
        age = in.getIntOr("age", 0);
        wobble = in.getIntOr("wobble", 0);
        entityData.set(WOBBLING, wobble > 0);
        // The default matches defineSynchedData. Setting it also rebuilds the box through
        // onSyncedDataUpdated.
        entityData.set(ALONG_X, in.getBooleanOr("alongX", true));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putDouble("v", v);
        out.putDouble("vy", vy);
        out.putInt("age", age);
        out.putInt("wobble", wobble);
        out.putBoolean("alongX", entityData.get(ALONG_X));
    }
}
