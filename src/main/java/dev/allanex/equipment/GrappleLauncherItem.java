/*
 * Powered item that fires a GrappleHookEntity and, while use is held, drives the user toward the
 * hook on each use tick, paying energy per tick. use() spends SHOT_COST on the server, discards
 * the player's previous hook, spawns a new one and starts item use; the hook watches that this use
 * continues. onUseTick runs on both sides so client motion matches the server; only the server
 * spends charge, shortens the rope and may fire a one-time event. Leaving the line records a
 * per-UUID safe-landing deadline in a static map, which the fall listener added by register()
 * reads to cancel fall damage.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import org.jspecify.annotations.Nullable;

public class GrappleLauncherItem extends PoweredGeoItem {
    /**
     * 1,000,000 / SHOT_COST of 2,000 gives the 500 shots.
     */
    public static final int CAPACITY = 1_000_000; // 500 shots
    public static final int INPUT = 5_000;

    public static final int SHOT_COST = 2_000;
    /**
     * Charged per use tick: 20 ticks of pulling cost 400, while hanging for the same 20 ticks
     * costs 100.
     */
    public static final int PULL_COST = 20;
    public static final int HANG_COST = 5;
    /**
     * Upper bound on the pull velocity in blocks per tick.
     */
    public static final double PULL_SPEED = 1.2;
    /** Safe-landing window granted after any departure from the line (2 s). */
    public static final int SAFE_TICKS = 40;
    /** Recast lockout after the line is released (0,5 s). */
    public static final int COOLDOWN = 10;
    /** Minimum line length for a pull to count as complete. */
    public static final double SWING_DISTANCE = 40.0;
    /**
     * Distance from the user's center to the hook within which a pull counts as arrived.
     */
    public static final double ARRIVE = 2.0;

    /**
     * Maps an entity UUID to the last game tick of its safe window. It is static and shared across
     * levels, and pruned only when protect() runs.
     */
    private static final Map<UUID, Long> SAFE_UNTIL = new HashMap<>();

    public GrappleLauncherItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0, "grapple_launcher", "fire");
    }

    public static void register() {
        // Must run once during setup, or onFall never runs and the safe window has no effect.
        NeoForge.EVENT_BUS.addListener(GrappleLauncherItem::onFall);
    }

    public static void protect(LivingEntity le) {
        long now = le.level().getGameTime();
        // Drops expired entries first, which keeps the map from growing with every use.
        SAFE_UNTIL.values().removeIf(t -> t < now);
        // Example: protect at tick 1000 stores 1040, and safe() uses <=, so fall damage is
        // cancelled through tick 1040 inclusive.
        SAFE_UNTIL.put(le.getUUID(), now + SAFE_TICKS);
    }

    public static boolean safe(LivingEntity le) {
        Long until = SAFE_UNTIL.get(le.getUUID());
        return until != null && le.level().getGameTime() <= until;
    }

    /** Cancels fall damage within the safe window after leaving the line. */
    private static void onFall(LivingFallEvent e) {
        // Server-side only. A multiplier of 0 removes the fall damage without cancelling the
        // event.
        if (!e.getEntity().level().isClientSide() && safe(e.getEntity())) {
            e.setDamageMultiplier(0);
        }
    }

    /** Finds the owner's hook, if any. */
    public static @Nullable GrappleHookEntity hook(Level level, Entity owner) {
        // Searches a box around the owner grown by 56 blocks and matches the owner by identity; a
        // hook farther away than that is not found.
        List<GrappleHookEntity> hooks = level.getEntitiesOfClass(GrappleHookEntity.class,
                owner.getBoundingBox().inflate(GrappleHookEntity.RANGE + 8),
                h -> h.getOwner() == owner);
        return hooks.isEmpty() ? null : hooks.get(0);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked on both sides, so a failed shot does not start use on either side.
        if (energy(stack) < SHOT_COST || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel sl) {
            // Discarding the old hook before spawning keeps hook() from returning a stale line.
            GrappleHookEntity old = hook(sl, player);
            if (old != null) {
                old.discard();
            }
            spend(stack, SHOT_COST);
            sl.addFreshEntity(new GrappleHookEntity(sl, player));
            playWork(player, stack);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AllanexSounds.of("item.grapple.fire"), SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        // Starting use on both sides is what makes onUseTick and releaseUsing run.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    // Pulls the user toward an attached hook, or holds them in place while sneaking.
    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        GrappleHookEntity hook = hook(level, user);
        // Nothing happens while the hook is still in flight.
        if (hook == null || !hook.attached()) {
            return;
        }
        boolean hang = user.isShiftKeyDown();
        int cost = hang ? HANG_COST : PULL_COST;
        // The client only compares charge, while the server actually deducts it through spend().
        // When spend() returns false, the server takes the out-of-charge branch.
        if (level.isClientSide() ? energy(stack) < cost : !spend(stack, cost)) {
            // out of charge: the line parts and the user is spared fall damage
            if (!level.isClientSide()) {
                protect(user);
                hook.discard();
            }
            return;
        }
        // Fall distance is reset every tick on the line, so only falling after leaving it counts.
        user.resetFallDistance();
        if (hang) {
            user.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 to = hook.position().subtract(GrappleHookEntity.center(user));
        double d = to.length();
        // Example: a hook 10 blocks away gives a vector scaled to length 1.2. At 0.9 blocks away
        // the raw vector is used, so the user lands on the hook instead of overshooting.
        user.setDeltaMovement(d <= PULL_SPEED ? to : to.scale(PULL_SPEED / d));
        if (!level.isClientSide()) {
            // Keeps the synced rope length at the closest distance reached so far.
            hook.reel(d);
            // Needs arrival within 2 blocks, and completePull() allows this only once per hook and
            // only for lines of at least 40 blocks.
            if (d <= ARRIVE && hook.completePull() && user instanceof ServerPlayer sp) {
                // first complete pull along a long line
                EventTrigger.EQUIPMENT.get().fire(sp, "grapple_40");
            }
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (level instanceof ServerLevel sl) {
            // Server-side: releasing discards the line, grants the safe window and stops the
            // looping reel animation.
            GrappleHookEntity hook = hook(sl, user);
            if (hook != null) {
                protect(user);
                hook.discard();
            }
            stopTriggeredAnim(user, GeoItem.getOrAssignId(stack, sl), "main", "reel");
        }
        if (user instanceof Player p) {
            // Applied on both sides so the 10-tick recast lockout matches on client and server.
            p.getCooldowns().addCooldown(stack, COOLDOWN);
        }
        return true;
    }

    /** Called server-side when the hook attaches: starts the reel controller for all viewers. */
    public void playReel(LivingEntity holder, ItemStack stack) {
        if (holder.level() instanceof ServerLevel sl) {
            // The stack gets an animatable ID on first use, which identifies it to the reel
            // controller.
            triggerAnim(holder, GeoItem.getOrAssignId(stack, sl), "main", "reel");
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // At 72,000 ticks, use in practice only ends when the player releases it or the hook cuts
        // it.
        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // NONE: no vanilla use pose while the line is held.
        return ItemUseAnimation.NONE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Idle loops by default with 2-tick transitions; "reel" loops until releaseUsing stops it.
        AnimationController<GrappleLauncherItem> main = new AnimationController<>("main", 2, state -> state
                .setAndContinue(RawAnimation.begin().thenLoop("animation.grapple_launcher.idle")));
        main.triggerableAnim("fire", RawAnimation.begin()
                .thenPlay("animation.grapple_launcher.fire"));
        main.triggerableAnim("reel", RawAnimation.begin()
                .thenLoop("animation.grapple_launcher.reel"));
        controllers.add(main);
    }
}
