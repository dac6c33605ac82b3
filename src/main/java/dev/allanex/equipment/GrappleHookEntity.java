/*
 * Fires a projectile from the shooter's eye that flies straight and ignores engine physics until a
 * block sweep hits something. On the server it then records the rope length, sets the synced
 * attached flag and length, plays a sound and starts the launcher's reel animation. Once attached
 * the hook stays still, and GrappleLauncherItem's use tick pulls the owner and shortens the length
 * through reel(). Each server tick the hook also checks that its owner is still using a launcher.
 * If not, it grants the safe-landing window and discards itself, as it does after flying more than
 * RANGE from its launch point.
 */
package dev.allanex.equipment;

import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexSounds;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The fired grapple head. The attached state and rope length are synced to clients. */
public class GrappleHookEntity extends Projectile {
    /**
     * Used as the velocity in shootFromRotation, so each tick moves the hook 3 blocks and a miss
     * passes 48 blocks after about 16 ticks.
     */
    public static final float SPEED = 3.0F;
    /**
     * Measured from the launch point, not from the owner; the launcher's hook search box adds 8 to
     * this.
     */
    public static final double RANGE = 48.0;

    /**
     * Synced so that client-side use ticks can see the attachment and apply the same pull as the
     * server.
     */
    private static final EntityDataAccessor<Boolean> ATTACHED =
            SynchedEntityData.defineId(GrappleHookEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Current rope length: set at attach time, then only lowered by reel().
     */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(GrappleHookEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Launch point for the range check; it stays Vec3.ZERO for hooks built through the type-only
     * constructor.
     */
    private Vec3 origin = Vec3.ZERO;
    /**
     * Server-side only and not synced; written once in attach(), or 0 if the owner was missing at
     * that moment.
     */
    private float attachLength;
    private boolean fullPull;

    public GrappleHookEntity(EntityType<? extends GrappleHookEntity> type, Level level) {
        super(type, level);
        // Keeps the engine from moving or colliding the hook; tick() does its own clip-based
        // movement.
        this.noPhysics = true;
    }

    public GrappleHookEntity(Level level, LivingEntity shooter) {
        this(AllanexEntities.GRAPPLE_HOOK.get(), level);
        setOwner(shooter);
        Vec3 eye = shooter.getEyePosition();
        setPos(eye.x, eye.y - 0.1, eye.z);
        origin = position();
        // Zero inaccuracy and no pitch offset, so the hook flies exactly along the shooter's view.
        shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot(), 0.0F, SPEED, 0.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ATTACHED, false);
        builder.define(LENGTH, 0.0F);
    }

    public boolean attached() {
        return entityData.get(ATTACHED);
    }

    public float length() {
        return entityData.get(LENGTH);
    }

    /** The rope length locked at the moment of attachment. */
    public float attachLength() {
        return attachLength;
    }

    public boolean fullPull() {
        return fullPull;
    }

    /**
     * Only shortens the rope: with a length of 30, reel(28.8) sets 28.8, while reel(31) leaves 30.
     */
    public void reel(double distance) {
        if (distance < length()) {
            entityData.set(LENGTH, (float) distance);
        }
    }

    /** Marks the pull as complete once, if the line was at least 40 blocks long when it attached. */
    public boolean completePull() {
        // Returns true at most once per hook and never for a line shorter than 40 blocks, which
        // includes an attachLength of 0 from a missing owner.
        if (fullPull || attachLength < GrappleLauncherItem.SWING_DISTANCE) {
            return false;
        }
        fullPull = true;
        return true;
    }

    /**
     * Midpoint of the bounding box height, used both for the attach length and for the pull
     * vector, so both measure from the same point.
     */
    public static Vec3 center(Entity e) {
        return e.position().add(0, e.getBbHeight() / 2.0F, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Server-only check; clients learn of the removal through the normal entity removal.
        if (!level().isClientSide() && !ownerHolds()) {
            // Releasing the item retracts the line; the 2 s safe window still spares the user.
            if (getOwner() instanceof LivingEntity shooter) {
                GrappleLauncherItem.protect(shooter);
            }
            discard();
            return;
        }
        // Attached hooks skip the block sweep entirely, so they never move again.
        if (attached()) {
            setDeltaMovement(Vec3.ZERO);
            return; // the item's use tick drives the owner
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // Sweeps the segment this tick will cover against block collision shapes only, so fluids
        // and entities do not stop the hook.
        BlockHitResult hit = level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            // Snaps to the exact hit point so the attach length is measured to the surface. The
            // client stops here too but learns of the attachment through synced data.
            setPos(hit.getLocation());
            setDeltaMovement(Vec3.ZERO);
            if (!level().isClientSide()) {
                attach();
            }
            return;
        }
        setPos(to);
        // Distance is taken from origin, not from the owner, so a moving owner does not change
        // when the hook expires.
        if (!level().isClientSide() && position().distanceTo(origin) > RANGE) {
            discard();
        }
    }

    private boolean ownerHolds() {
        // False if the owner is missing, dead, in another level, no longer using an item, or using
        // something other than a launcher.
        return getOwner() instanceof LivingEntity le
                && le.isAlive() && le.level() == level()
                && le.isUsingItem() && le.getUseItem().getItem() instanceof GrappleLauncherItem;
    }

    private void attach() {
        Entity owner = getOwner();
        // Straight-line distance from the owner's center to the hook at the moment of impact.
        attachLength = owner == null ? 0 : (float) center(owner).distanceTo(position());
        entityData.set(LENGTH, attachLength);
        entityData.set(ATTACHED, true);
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(),
                    AllanexSounds.of("item.grapple.attach"), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // start the controller's reel animation
        if (owner instanceof LivingEntity le && le.getUseItem().getItem() instanceof GrappleLauncherItem g) {
            g.playReel(le, le.getUseItem());
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage, so attacks cannot break the line.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so crosshair targeting and interaction pass through the hook.
        return false;
    }
}
