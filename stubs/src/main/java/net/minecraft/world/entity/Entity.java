// Stand-in for the game's entity base class (net.minecraft.world.entity.Entity).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.EntityCapability;
import org.jspecify.annotations.Nullable;

/**
 * An entity in a level: id, UUID, position and rotation, motion with block collision, synched
 * data, persistent data and attachments, and removal. Subclasses add gravity and behaviour.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double COLLISION_EPSILON = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    /** Set when the motion changed in a way the client must be told about. */
    public boolean needsSync;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public double fallDistance;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    protected boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private int remainingFireTicks;
    private @Nullable RemovalReason removalReason;
    private @Nullable CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.stringUUID = uuid.toString();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    // -- identity ---------------------------------------------------------------------------

    public EntityType<?> getType() {
        return type;
    }

    public Holder<EntityType<?>> typeHolder() {
        return type.builtInRegistryHolder();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * This stub always returns the type's description; the game returns the custom name instead
     * when one is set.
     */
    public Component getName() {
        return type.getDescription();
    }

    /**
     * Returns the plain name here; the game formats it with the entity's team and adds hover and
     * click events.
     */
    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return stringUUID;
    }

    /**
     * Always false in this stub, unlike the game, which compares the two entities' scoreboard
     * teams.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    // -- position and rotation --------------------------------------------------------------

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public final double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public final Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y),
                Mth.lerp(partialTick, zo, position.z));
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public final double getEyeY() {
        return position.y + getEyeHeight();
    }

    public final Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public final Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    protected final AABB makeBoundingBox() {
        return makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return dimensions.makeBoundingBox(pos);
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /** Turns the entity so that the given anchor looks at the target. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) -(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG)));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // -- size -------------------------------------------------------------------------------

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 p) {
        return distanceToSqr(p.x, p.y, p.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // -- motion -----------------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    /** The motion of the last tick (players report it from the client; here it is the delta). */
    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        needsSync = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(yRot * Mth.DEG_TO_RAD);
        float cos = Mth.cos(yRot * Mth.DEG_TO_RAD);
        setDeltaMovement(deltaMovement.add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    /**
     * Moves by the given amount, stopped by the collision shapes of the blocks in the way (stepping
     * up to {@link #maxUpStep()}). Sets onGround and the collision flags, zeroes the blocked parts
     * of the motion and accounts the fall.
     */
    public void move(MoverType type, Vec3 movement) {
        // Unlike the game, this stub's move considers only block collision shapes: there are no
        // entity or world-border collisions, no block speed factors and no stuck-in-block
        // slowdown.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = verticalCollisionBelow = false;
            onGround = false;
            return;
        }
        Vec3 moved = collide(movement);
        if (moved.lengthSqr() > 1.0E-7 || movement.lengthSqr() - moved.lengthSqr() < 1.0E-7) {
            setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        }
        boolean xBlocked = !Mth.equal(movement.x, moved.x);
        boolean zBlocked = !Mth.equal(movement.z, moved.z);
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != moved.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        onGround = verticalCollisionBelow;
        checkFallDamage(moved.y, onGround);
        if (horizontalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(xBlocked ? 0.0 : d.x, d.y, zBlocked ? 0.0 : d.z);
        }
        if (verticalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, 0.0, d.z);
        }
    }

    /** Accumulates the fall while airborne; on landing hands it to causeFallDamage. */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0) {
                // The game hands the landing to the block underneath (its fallOn), so that block
                // can change the damage; this stub always calls causeFallDamage with multiplier 1
                // and the plain fall source.
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<AABB> shapes = blockShapes(box.expandTowards(movement));
        Vec3 result = movement.lengthSqr() == 0.0 ? movement : collideWithShapes(movement, box, shapes);
        boolean xChanged = movement.x != result.x;
        boolean zChanged = movement.z != result.z;
        boolean landing = movement.y != result.y && movement.y < 0.0;
        float step = maxUpStep();
        if (step > 0.0F && (onGround || landing) && (xChanged || zChanged)) {
            AABB start = landing ? box.move(0.0, result.y, 0.0) : box;
            List<AABB> stepShapes = blockShapes(start.expandTowards(movement.x, step, movement.z));
            Vec3 up = collideWithShapes(new Vec3(0.0, step, 0.0), start, stepShapes);
            AABB raised = start.move(up);
            Vec3 across = collideWithShapes(new Vec3(movement.x, 0.0, movement.z), raised, stepShapes);
            AABB moved = raised.move(across);
            Vec3 down = collideWithShapes(new Vec3(0.0, -up.y + (landing ? 0.0 : Math.min(0.0, movement.y)), 0.0),
                    moved, stepShapes);
            Vec3 stepped = new Vec3(across.x, up.y + down.y + (landing ? result.y : 0.0), across.z);
            if (stepped.horizontalDistanceSqr() > result.horizontalDistanceSqr() + 1.0E-7) return stepped;
        }
        return result;
    }

    /** The world-space collision boxes of the blocks touching the area. */
    private List<AABB> blockShapes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = Mth.floor(area.minX - COLLISION_EPSILON) - 1;
        int y0 = Mth.floor(area.minY - COLLISION_EPSILON) - 1;
        int z0 = Mth.floor(area.minZ - COLLISION_EPSILON) - 1;
        int x1 = Mth.floor(area.maxX + COLLISION_EPSILON) + 1;
        int y1 = Mth.floor(area.maxY + COLLISION_EPSILON) + 1;
        int z1 = Mth.floor(area.maxZ + COLLISION_EPSILON) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    for (AABB a : shape.toAabbs()) {
                        AABB w = a.move(x, y, z);
                        if (w.intersects(area.inflate(COLLISION_EPSILON))) out.add(w);
                    }
                }
            }
        }
        return out;
    }

    private static Vec3 collideWithShapes(Vec3 movement, AABB box, List<AABB> shapes) {
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = clip(Direction.Axis.Y, box, shapes, dy);
            if (dy != 0.0) box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clip(Direction.Axis.Z, box, shapes, dz);
            if (dz != 0.0) box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clip(Direction.Axis.X, box, shapes, dx);
            if (!zFirst && dx != 0.0) box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) dz = clip(Direction.Axis.Z, box, shapes, dz);
        return new Vec3(dx, dy, dz);
    }

    /** How far the box may move along one axis before it touches one of the shapes. */
    private static double clip(Direction.Axis axis, AABB box, List<AABB> shapes, double d) {
        for (AABB s : shapes) {
            if (Math.abs(d) < COLLISION_EPSILON) return 0.0;
            switch (axis) {
                case X -> {
                    if (!overlaps(box.minY, box.maxY, s.minY, s.maxY) || !overlaps(box.minZ, box.maxZ, s.minZ, s.maxZ))
                        continue;
                    if (d > 0.0 && s.minX >= box.maxX - COLLISION_EPSILON) d = Math.min(d, s.minX - box.maxX);
                    else if (d < 0.0 && s.maxX <= box.minX + COLLISION_EPSILON) d = Math.max(d, s.maxX - box.minX);
                }
                case Y -> {
                    if (!overlaps(box.minX, box.maxX, s.minX, s.maxX) || !overlaps(box.minZ, box.maxZ, s.minZ, s.maxZ))
                        continue;
                    if (d > 0.0 && s.minY >= box.maxY - COLLISION_EPSILON) d = Math.min(d, s.minY - box.maxY);
                    else if (d < 0.0 && s.maxY <= box.minY + COLLISION_EPSILON) d = Math.max(d, s.maxY - box.minY);
                }
                case Z -> {
                    if (!overlaps(box.minX, box.maxX, s.minX, s.maxX) || !overlaps(box.minY, box.maxY, s.minY, s.maxY))
                        continue;
                    if (d > 0.0 && s.minZ >= box.maxZ - COLLISION_EPSILON) d = Math.min(d, s.minZ - box.maxZ);
                    else if (d < 0.0 && s.maxZ <= box.minZ + COLLISION_EPSILON) d = Math.max(d, s.maxZ - box.minZ);
                }
            }
        }
        return Math.abs(d) < COLLISION_EPSILON ? 0.0 : d;
    }

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMin < bMax - COLLISION_EPSILON && aMax > bMin + COLLISION_EPSILON;
    }

    public boolean isInWater() {
        // Checks only the fluid at the block position; the game instead reports a touching-water
        // state that it updates each tick from the whole bounding box.
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        // This is the same block-position check for lava; the game measures lava over the bounding
        // box.
        return level.getFluidState(blockPosition).is(FluidTags.LAVA);
    }

    // -- state flags ------------------------------------------------------------------------

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // Follows the shift key here; the game tests for the crouching pose instead.
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        // Always false in this stub; the game reports whether the entity has a vehicle.
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /** Whether only out-of-world and kill damage (and creative players) can hurt it. */
    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Creative players and invulnerable entities ignore all but the out-of-world kinds. */
    public boolean isInvulnerableToBase(DamageSource source) {
        // This is narrower than the game's check, which uses the bypasses-invulnerability damage
        // tag instead of these two types and also makes fire-immune entities ignore fire damage
        // and fall-immune types ignore fall damage.
        return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL) && !source.isCreativePlayer();
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = Math.min(0, remainingFireTicks);
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    // -- ticking and removal ----------------------------------------------------------------

    /** One game tick. The level calls it on every entity that is not removed. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // Burning only counts down in this stub. The game also deals fire damage every 20 ticks to
        // entities that are not fire-immune and not in lava, and it puts the fire out at once in
        // water rather than shortening it by 4 per tick.
        if (remainingFireTicks > 0) {
            if (fireImmune() || isInWater()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else remainingFireTicks--;
        }
        if (getY() < level.getMinY() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    protected void setRemoved(RemovalReason reason) {
        // Only records the reason here; the game also dismounts the entity and its passengers and
        // tells the level callback about the removal.
        if (removalReason == null) removalReason = reason;
    }

    /** Called by the level once the entity has joined it. */
    public void onAddedToLevel() {
    }

    /** Called by the level once the entity has left it. */
    public void onRemovedFromLevel() {
    }

    public void handleEntityEvent(byte id) {
    }

    /**
     * Plays nothing in this stub; the game plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // -- synched data -----------------------------------------------------------------------

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // -- persistent data, attachments, capabilities ------------------------------------------

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    public <T, C> @Nullable T getCapability(EntityCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    public <T> @Nullable T getCapability(EntityCapability<T, @Nullable Void> capability) {
        return capability.getCapability(this, null);
    }

    // -- saving -----------------------------------------------------------------------------

    /** Writes "id" and the rest; false when the type is not saved. */
    public boolean save(ValueOutput output) {
        if (isRemoved() && !removalReason.shouldSave() || !type.canSerialize()) return false;
        output.putString("id", type.key().identifier().toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // Writes fewer fields than the game, which also saves air, custom name, tags, passengers
        // and serializable data attachments; values set through setData are not saved here.
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (persistentData != null) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        Vec3 pos = input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO);
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        setYRot(input.getFloatOr("YRot", 0.0F));
        setXRot(input.getFloatOr("XRot", 0.0F));
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        noGravity = input.getBooleanOr("NoGravity", false);
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).orElse(null);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + (removalReason != null ? ", removed=" + removalReason : "") + "]";
    }

    /** Why an entity left its level, and whether it is destroyed or kept on disk. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
