/*
 * Loose cable end that the server swings as a damped pendulum: theta swings in a vertical plane
 * set by the fixed bearing phi, at radius half() from a synced anchor. Each server tick advances
 * the swing and moves the entity to the tip. It then damages living entities near the
 * anchor-to-tip segment, sends arc and lightning particles and may place fire. Once age reaches
 * the tier's snap lifetime it drops the cable items and discards itself. Anchor, tier ordinal and
 * half length are synced entity data, while swing state, age and drop count stay on the server and
 * are saved. Clients ignore the swing and relax an eight-point verlet chain between the anchor and
 * the received position.
 */
package dev.allanex.energy;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;
import com.klikli_dev.magicparticleslib.premade.particle.lightning.LightningParticleOptions;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.worker.WorkerCollectable;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The hanging end of a snapped cable. The server swings its tip as a damped
 * pendulum around the anchor, hurts living entities along the cable, throws
 * sparks and may start fires; when its lifetime runs out it drops the cable
 * items and leaves. Clients run a small verlet chain for the rendered sag.
 */
public class SnappedCableEntity extends Entity implements WorkerCollectable {
    private static final EntityDataAccessor<Vector3fc> ANCHOR =
            SynchedEntityData.defineId(SnappedCableEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> TIER =
            SynchedEntityData.defineId(SnappedCableEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> HALF =
            SynchedEntityData.defineId(SnappedCableEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Swing angle from straight down, in radians; the server adds omega to it each tick.
     */
    private double theta = 0.3;
    /**
     * Angular velocity in radians per tick; create() starts it at 0.6 with a random sign.
     */
    private double omega;
    /**
     * Horizontal bearing of the swing plane, fixed for the entity's life, so the tip moves only in
     * one vertical plane.
     */
    private double phi;
    private int age;
    /**
     * Count of cable items returned, one per 16 blocks of span length rounded up; collect() zeroes
     * it.
     */
    private int drops;
    /**
     * Entity id to the game time of its last hit, giving each entity a 10-tick damage cooldown.
     */
    private final Int2LongOpenHashMap lastHit = new Int2LongOpenHashMap();

    /**
     * Client-only render points: index 0 is the anchor, the last is the tip; they stay null until
     * the first client tick.
     */
    public final Vec3[] chain = new Vec3[8];
    /**
     * Previous chain positions; the verlet velocity of a point is its current position minus this
     * one.
     */
    public final Vec3[] chainOld = new Vec3[8];

    public SnappedCableEntity(EntityType<? extends SnappedCableEntity> type, Level level) {
        super(type, level);
        // The position comes only from setPos each tick, so the tip swings through blocks.
        this.noPhysics = true;
    }

    /**
     * Example: length 20 gives HALF 10 and drops ceil(20/16) = 2, with theta starting at 0.3.
     */
    public static SnappedCableEntity create(ServerLevel level, Vec3 anchor, double phi,
                                            CableTier tier, float length) {
        SnappedCableEntity e = new SnappedCableEntity(
                AllanexEntities.SNAPPED_CABLE.get(), level);
        e.entityData.set(ANCHOR, new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z));
        e.entityData.set(TIER, (byte) tier.ordinal());
        e.entityData.set(HALF, length / 2f);
        e.phi = phi;
        e.omega = level.getRandom().nextBoolean() ? 0.6 : -0.6;
        e.drops = (int) Math.ceil(length / 16.0);
        // Placing the entity at the tip before it is added lets clients and the first tick start
        // from the real tip.
        e.setPos(e.tipPos());
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(ANCHOR, new Vector3f());
        b.define(TIER, (byte) 0);
        b.define(HALF, 1f);
    }

    public Vec3 anchor() {
        Vector3fc a = entityData.get(ANCHOR);
        return new Vec3(a.x(), a.y(), a.z());
    }

    public CableTier tier() {
        // The tier is stored as an ordinal, so the order of CableTier constants must match what
        // was saved.
        return CableTier.values()[entityData.get(TIER)];
    }

    public float half() {
        return entityData.get(HALF);
    }

    /**
     * Spherical position at radius half: with half 10, theta 0 puts the tip 10 below the anchor,
     * and theta π/2 puts it 10 out horizontally along phi.
     */
    private Vec3 tipPos() {
        double lh = half();
        return anchor().add(
                lh * Math.sin(theta) * Math.cos(phi),
                -lh * Math.cos(theta),
                lh * Math.sin(theta) * Math.sin(phi));
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only follow the synced position and update the render chain; the swing, damage
        // and drops run on the server.
        if (level().isClientSide()) {
            tickChain();
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        // Semi-implicit Euler: gravity term, then 8% damping, then theta moves by the new omega.
        // Example: theta 0.3, omega 0.6 gives omega (0.6 − 0.0236) × 0.92 ≈ 0.530, so theta ≈
        // 0.830.
        omega += -0.08 * Math.sin(theta);
        omega *= 0.92;
        theta += omega;
        Vec3 tip = tipPos();
        setPos(tip);

        hitEntities(sl, tip);
        sparks(sl, tip);

        // Age counts server ticks and is saved, so the lifetime carries across reloads.
        if (++age >= tier().snapLifetime) {
            dropItems(sl, tip);
            discard();
        }
    }

    private void hitEntities(ServerLevel sl, Vec3 tip) {
        Vec3 a = anchor();
        // Cheap broad phase around the cable; the exact test below uses distance to the segment.
        AABB box = new AABB(a, tip).inflate(0.8);
        float dmg = tier().snapDamage * AllanexConfig.SNAPPED_CABLE_DAMAGE_MULTIPLIER.get().floatValue();
        long now = sl.getGameTime();
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box)) {
            Vec3 c = le.getBoundingBox().getCenter();
            // Hit only if the entity's box centre is within 0.8 plus half its width of the
            // anchor-to-tip segment.
            if (distToSegment(c, a, tip) > 0.8 + le.getBbWidth() / 2) continue;
            // The default of −100 lets the first contact always pass.
            if (now - lastHit.getOrDefault(le.getId(), -100L) < 10) continue;
            lastHit.put(le.getId(), now);
            // Rope deals generic damage and other tiers lightning damage; HV also sets the target
            // on fire for 40 ticks.
            DamageSource src = tier() == CableTier.ROPE
                    ? sl.damageSources().generic()
                    : sl.damageSources().lightningBolt();
            le.hurtServer(sl, src, dmg);
            if (tier() == CableTier.HV) le.igniteForTicks(40);
        }
    }

    private void sparks(ServerLevel sl, Vec3 tip) {
        CableTier t = tier();
        // Tiers that don't conduct lightning return here, so they never spark or start fires.
        if (!t.conductsLightning) return;
        RandomSource rnd = sl.getRandom();
        // HV arcs every tick and the other conducting tiers on even ages.
        if (age % (t == CableTier.HV ? 1 : 2) == 0) {
            // Arc end lands within ±1 horizontally and 0.5 to 1.5 below the tip.
            Vec3 target = tip.add(rnd.nextDouble() * 2 - 1, -0.5 - rnd.nextDouble(), rnd.nextDouble() * 2 - 1);
            sl.sendParticles(new ElectricArcParticleOptions(target, 0xFF9FD8FF, 1.0f, rnd.nextInt(), 3),
                    tip.x, tip.y, tip.z, 1, 0, 0, 0, 0);
        }
        if (t == CableTier.HV && age % 10 == 0) {
            Vec3 ground = new Vec3(tip.x, tip.y - 2, tip.z);
            sl.sendParticles(new LightningParticleOptions(ground, 0xFF9FD8FF, 0.5f, 0.75f, rnd.nextInt(), 4),
                    tip.x, tip.y, tip.z, 1, 0, 0, 0, 0);
        }
        // Per-tick fire chance: for example, HV with a multiplier of 1 has a 5% chance each tick;
        // other tiers get 0.
        double chance = switch (t) {
            case COPPER -> 0.01;
            case INSULATED -> 0.02;
            case HV -> 0.05;
            default -> 0;
        } * AllanexConfig.CABLE_FIRE_CHANCE_MULTIPLIER.get();
        BlockPos p = BlockPos.containing(tip);
        // Fire goes only into an air block at the tip where fire may spread, and only if some
        // neighbour can be lit by lava; it places at most one fire per tick.
        if (chance > 0 && rnd.nextDouble() < chance
                && sl.getBlockState(p).isAir()
                && sl.canSpreadFireAround(p)) {
            for (Direction side : Direction.values()) {
                if (sl.getBlockState(p.relative(side)).ignitedByLava()) {
                    sl.setBlockAndUpdate(p, BaseFireBlock.getState(sl, p));
                    return;
                }
            }
        }
    }

    /**
     * Projects p onto ab and clamps t to [0,1]; a near-zero segment uses a. Example: a (0,0,0), b
     * (0,−10,0), p (1,−15,0) clamps t to 1, giving √26 ≈ 5.10.
     */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double t = ab.lengthSqr() < 1e-9 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    private void dropItems(ServerLevel sl, Vec3 tip) {
        // A superconductor or zero drops gives no items.
        if (drops <= 0 || tier() == CableTier.SUPERCONDUCTOR) return;
        // Search starts at anchor height above the tip column and walks down to the first block
        // with a collision shape beneath, then up out of any solid block; the shared guard caps
        // the walk at 128 steps.
        BlockPos p = BlockPos.containing(tip.x, anchor().y, tip.z);
        int guard = 0;
        while (guard++ < 64 && sl.getBlockState(p.below()).getCollisionShape(sl, p.below()).isEmpty()
                && p.getY() > sl.getMinY())
            p = p.below();
        while (!sl.getBlockState(p).getCollisionShape(sl, p).isEmpty() && guard++ < 128)
            p = p.above();
        // Unlimited lifetime keeps the dropped stack from despawning.
        ItemEntity ie = new ItemEntity(sl, tip.x, p.getY() + 0.2, tip.z,
                new ItemStack(Grid.cableItem(tier()), drops));
        ie.setUnlimitedLifetime();
        sl.addFreshEntity(ie);
    }

    @Override
    public List<ItemStack> collect(ServerLevel level) {
        // Workers get the same stack a timed-out drop would give; zeroing drops keeps the items
        // from being handed out twice.
        List<ItemStack> out = drops > 0 && tier() != CableTier.SUPERCONDUCTOR
                ? List.of(new ItemStack(Grid.cableItem(tier()), drops)) : List.of();
        drops = 0;
        discard();
        return out;
    }

    /** Client-side sag chain between the anchor and the live tip. */
    private void tickChain() {
        Vec3 a = anchor();
        Vec3 tip = position();
        // First client tick seeds the points evenly on the straight line from anchor to tip.
        if (chain[0] == null) {
            for (int i = 0; i < chain.length; i++) {
                chain[i] = a.lerp(tip, i / (double) (chain.length - 1));
                chainOld[i] = chain[i];
            }
        }
        // Rest length per segment: with eight points and half 10, seg = 10/7 ≈ 1.43.
        double seg = half() / (chain.length - 1);
        for (int i = 1; i < chain.length - 1; i++) {
            // Interior points keep 96% of their last motion plus 0.04 of downward pull per tick.
            Vec3 v = chain[i].subtract(chainOld[i]).scale(0.96);
            chainOld[i] = chain[i];
            chain[i] = chain[i].add(v).add(0, -0.04, 0);
        }
        // Endpoints are pinned to the anchor and the current tip before the constraint passes.
        chain[0] = a;
        chain[chain.length - 1] = tip;
        // Six passes move each pair half its length error toward seg; a pinned endpoint is never
        // moved, so its neighbour takes only that half.
        for (int iter = 0; iter < 6; iter++) {
            for (int i = 0; i < chain.length - 1; i++) {
                Vec3 d = chain[i + 1].subtract(chain[i]);
                double len = d.length();
                if (len < 1e-6) continue;
                Vec3 corr = d.scale((len - seg) / len * 0.5);
                if (i != 0) chain[i] = chain[i].add(corr);
                if (i + 1 != chain.length - 1) chain[i + 1] = chain[i + 1].subtract(corr);
            }
        }
        // Interior points are lifted to 0.03 above the top of the collision shape in their block,
        // so the cable rests on blocks.
        for (int i = 1; i < chain.length - 1; i++) {
            BlockPos bp = BlockPos.containing(chain[i]);
            VoxelShape shape = level().getBlockState(bp).getCollisionShape(level(), bp);
            if (!shape.isEmpty()) {
                double top = bp.getY() + shape.max(Direction.Axis.Y) + 0.03;
                if (chain[i].y < top) chain[i] = new Vec3(chain[i].x, top, chain[i].z);
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // cannot be damaged
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // A missing drops value defaults to 1, so an entity without saved state still returns one
        // item.
        theta = in.getDoubleOr("theta", 0.3);
        omega = in.getDoubleOr("omega", 0.0);
        phi = in.getDoubleOr("phi", 0.0);
        age = in.getIntOr("age", 0);
        drops = in.getIntOr("drops", 1);
        entityData.set(ANCHOR, new Vector3f(in.getFloatOr("ax", 0), in.getFloatOr("ay", 0), in.getFloatOr("az", 0)));
        entityData.set(TIER, (byte) in.getIntOr("tier", 0));
        entityData.set(HALF, in.getFloatOr("half", 1f));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putDouble("theta", theta);
        out.putDouble("omega", omega);
        out.putDouble("phi", phi);
        out.putInt("age", age);
        out.putInt("drops", drops);
        Vector3fc a = entityData.get(ANCHOR);
        out.putFloat("ax", a.x());
        out.putFloat("ay", a.y());
        out.putFloat("az", a.z());
        out.putInt("tier", entityData.get(TIER));
        out.putFloat("half", half());
    }
}
