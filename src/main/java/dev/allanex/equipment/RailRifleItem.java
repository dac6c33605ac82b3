package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.registry.AllanexSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * RAIL RIFLE — the charged railgun. Hold to charge (0→FULL_CHARGE ticks): damage climbs with
 * the charge, MIN_CHARGE buys an 8-dmg snap and a full charge hits 24. Each shot costs
 * SHOT_COST and is a hitscan BEAM that passes THROUGH THE FRONT {@value #PIERCE} targets,
 * nearest first. Knockback shoves hit targets along the beam.
 */
public class RailRifleItem extends PoweredGeoItem {

    /**
     * Energy the stack can hold, at most 100 full-cost shots.
     */
    public static final int CAPACITY = 3_000_000;
    public static final int INPUT = 5_000;
    public static final int SHOT_COST = 20_000;        // per shot
    public static final int MIN_CHARGE = 10;           // ticks of brace for any shot at all
    public static final int FULL_CHARGE = 30;          // ticks to max damage
    public static final double RANGE = 96.0;
    public static final int PIERCE = 5;                // the beam hits the front five targets
    public static final double KNOCKBACK = 1.5;
    public static final int COOLDOWN = 40;             // ticks between shots

    public RailRifleItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0, "rail_rifle", "fire");
    }

    /** Charge-scaled payload: 8 dmg barely-braced → 24 fully charged. Linear once braced. */
    public static float damage(int charge) {
        // Below the brace threshold there is no shot; releaseUsing treats a 0 result as a
        // cancelled tap.
        if (charge < MIN_CHARGE) return 0f;
        // Linear between the thresholds and clamped above them: charge 10 gives 8, charge 20 gives
        // 8 + 10 × 0.8 = 16, and charge 30 or more gives 24.
        return 8f + (Math.min(charge, FULL_CHARGE) - MIN_CHARGE) * 0.8f;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only gates the start of a charge; energy is checked again by spend when the shot is
        // released.
        if (energy(stack) < SHOT_COST || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel sl) {
            triggerAnim(player, GeoItem.getOrAssignId(stack, sl), "main", "charge");
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AllanexSounds.of("item.rail_rifle.charge"), SoundSource.PLAYERS, 0.8f, 1.8f);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Use duration is a fixed 72000 counting down, so this is the number of ticks held;
        // remaining 71980 means a 20-tick charge.
        int charge = getUseDuration(stack, user) - remaining;
        float dmg = damage(charge);
        // The client spends nothing and fires nothing; it only reports whether the server will
        // count this release as a shot.
        if (!(level instanceof ServerLevel sl)) return dmg > 0f;  // client predicts by the same rule
        // The damage check runs before spend, so a too-short tap never costs energy.
        if (dmg <= 0f || !spend(stack, SHOT_COST)) {
            // tapped too quick (or dry) — un-bolt, silently
            stopTriggeredAnim(user, GeoItem.getOrAssignId(stack, sl), "main", "charge");
            return false;
        }
        fire(sl, user, dmg);
        playWork(user, stack);
        sl.playSound(null, user.getX(), user.getY(), user.getZ(),
                AllanexSounds.of("item.rail_rifle.fire"), SoundSource.PLAYERS, 0.4f, 2.0f);
        // Only players have a cooldown tracker; other users can fire again straight away.
        if (user instanceof Player p) p.getCooldowns().addCooldown(stack, COOLDOWN);
        return true;
    }

    /** Fires the beam: it stops at blocks and hurts the front targets along it. Returns those hit. */
    public static List<LivingEntity> fire(ServerLevel sl, LivingEntity shooter, float dmg) {
        Vec3 eye = shooter.getEyePosition();
        Vec3 dir = shooter.getLookAngle();
        // The beam stops at the first block collider and passes through fluids; with nothing in
        // the way it ends RANGE blocks out.
        Vec3 stop = sl.clip(new ClipContext(eye, eye.add(dir.scale(RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getLocation();
        List<LivingEntity> hit = targets(sl, shooter, eye, stop);
        DamageSource source = sl.damageSources().source(AllanexDamage.RAIL, shooter);
        for (LivingEntity e : hit) {
            e.setInvulnerableTime(0);   // ignores i-frames
            e.hurtServer(sl, source, dmg);
            // Knockback pushes away from the given vector, so negating the beam direction shoves
            // targets along the beam.
            e.knockback(KNOCKBACK, -dir.x, -dir.z, source, dmg);
        }
        Vec3 muzzle = eye.add(0, -0.2, 0);
        AllanexNetwork.toNear(sl, muzzle, 128, new BeamVisualPayload(
                shooter.getId(), muzzle, stop, 10, 0xFF5FB8B0, (byte) 3, 0.2f));
        return hit;
    }

    /** Living, non-spectator entities crossed by the ray, nearest-first, capped at {@link #PIERCE}. */
    private static List<LivingEntity> targets(ServerLevel sl, LivingEntity shooter, Vec3 eye, Vec3 stop) {
        List<Hit> hits = new ArrayList<>();
        // The search box covers the whole beam segment plus one block, and the shooter is excluded
        // up front.
        for (var e : sl.getEntities(shooter, new net.minecraft.world.phys.AABB(eye, stop).inflate(1.0),
                c -> c instanceof LivingEntity le && le.isAlive() && !c.isSpectator())) {
            // Hitboxes are widened by 0.3 so near misses still count; the distance is measured to
            // where the ray enters the box.
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(eye, stop);
            at.ifPresent(p -> hits.add(new Hit((LivingEntity) e, p.distanceToSqr(eye))));
        }
        hits.sort(java.util.Comparator.comparingDouble(Hit::distance));
        // Sorting before the cap keeps the nearest PIERCE targets; anything past a wall is already
        // out, because the ray ends at stop.
        return hits.stream().limit(PIERCE).map(Hit::entity).toList();
    }

    private record Hit(LivingEntity entity, double distance) {}

    /**
     * A charge never runs out by itself; it ends only on release.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        return net.minecraft.world.item.ItemUseAnimation.BOW;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<RailRifleItem> main =
                new AnimationController<>("main", 2, test -> test.setAndContinue(
                        RawAnimation.begin().thenLoop("animation.rail_rifle.idle")));
        main.triggerableAnim("charge", RawAnimation.begin().thenPlayAndHold("animation.rail_rifle.charge"));
        main.triggerableAnim("fire", RawAnimation.begin().thenPlay("animation.rail_rifle.fire"));
        controllers.add(main);
    }
}
