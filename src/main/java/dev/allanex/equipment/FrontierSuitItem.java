/*
 * Gives each worn piece of powered armour its effect and drains its energy on the server inventory
 * tick, but only while the stack sits in its own armour slot: the helmet gives night vision, the
 * chestplate knockback resistance, the leggings a sprint speed boost and the boots a jetpack. The
 * jetpack runs in two places that share the jetting test and thrust: a player tick listener on the
 * side that controls movement, and the boots' server tick, which also charges energy and plays the
 * sound and animation. clear undoes the attribute modifiers and the night vision this class adds.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexSounds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Frontier Suit: powered armour with night vision (helmet), knockback
 * resistance (chestplate), a sprint boost (leggings) and a jetpack (boots),
 * each drawing energy while active.
 */
public class FrontierSuitItem extends SuitItem {
    public static final int CAPACITY = 2_000_000;
    public static final int INPUT = 5_000;
    public static final int FALL_COST = 50;
    public static final int NIGHT_VISION_COST = 10;
    public static final int WIND_COST = 2;
    public static final int SPRINT_COST = 10;
    /**
     * Charged once per server tick of jetting, and also the least energy the boots need before
     * jetting is allowed.
     */
    public static final int JET_COST = 80;
    /**
     * Thrust adds this much upward speed per call until JET_MAX; from a fall of -0.3 the thrust
     * alone reaches 0.5 after 8 calls.
     */
    public static final double JET_ACCEL = 0.1;
    public static final double JET_MAX = 0.5;
    public static final float AIR_CONTROL = 0.04F;
    /** Vanilla air strafe gain, applied while jetting. */
    private static final float VANILLA_AIR_CONTROL = 0.02F;

    /**
     * Fixed modifier ids, so addOrUpdateTransientModifier replaces the earlier modifier each tick
     * rather than stacking a new one.
     */
    private static final Identifier KNOCKBACK = Allanex.id("frontier_knockback");
    private static final Identifier EXPLOSION = Allanex.id("frontier_explosion_knockback");
    private static final Identifier SPRINT = Allanex.id("frontier_sprint");

    public FrontierSuitItem(Item.Properties props, ArmorType type) {
        this(props, type, CAPACITY, INPUT, "frontier_suit");
    }

    /**
     * Lets subclasses reuse this behaviour with their own capacity, input rate and model name.
     */
    protected FrontierSuitItem(Item.Properties props, ArmorType type, int capacity, int input,
                               String model) {
        super(props, type, capacity, input, model);
        // Jet animations are triggered server-side and must reach the renderer.
        GeoItem.registerSyncedAnimatable(this);
    }

    /**
     * Call once: on the side that controls the player, jetting thrusts
     * upward and adds horizontal air control.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Pre e) -> {
            Player p = e.getEntity();
            // Only the instance that controls this player's movement applies the thrust here,
            // using its own jump state.
            if (p.isLocalInstanceAuthoritative() && jetting(p, p.isJumping())) {
                thrust(p);
                // Gives the player's strafe and forward input the usual air strafe gain while
                // jetting.
                p.moveRelative(VANILLA_AIR_CONTROL, new Vec3(p.xxa, 0.0, p.zza));
            }
        });
    }

    /** Whether jump is held with active, charged boots while airborne and not flying, swimming, gliding or riding. */
    public static boolean jetting(Player p, boolean jump) {
        ItemStack boots = p.getItemBySlot(EquipmentSlot.FEET);
        // Both callers pass their own jump state, so the rest of the test is the same on either
        // side.
        return jump && boots.getItem() instanceof FrontierSuitItem
                && SuitItem.active(boots) && PoweredItem.energy(boots) >= JET_COST
                && !p.onGround() && !p.getAbilities().flying
                && !p.isInWater() && !p.isFallFlying() && !p.isPassenger();
    }

    /** Accelerate upward up to {@link #JET_MAX} and reset the fall distance. */
    public static void thrust(LivingEntity le) {
        Vec3 v = le.getDeltaMovement();
        // Speed already at or above the cap is left alone, so thrust never slows a faster climb;
        // 0.45 becomes min(0.55, 0.5) = 0.5.
        if (v.y < JET_MAX) {
            le.setDeltaMovement(v.x, Math.min(v.y + JET_ACCEL, JET_MAX), v.z);
        }
        // Runs on every call, even at the cap, so a player who jets cancels the fall damage built
        // up so far.
        le.resetFallDistance();
    }

    @Override
    public int fallCost() {
        return FALL_COST;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, net.minecraft.world.entity.Entity entity,
                              @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, entity, slot);
        // Outside its armour slot (in the hotbar, or slot null) the stack only gets the base tick.
        if (!(entity instanceof LivingEntity le) || slot == null || slot != armorType().getSlot()) return;
        boolean on = active(stack);
        switch (armorType()) {
            case HELMET -> nightVision(le, stack, level, on && PoweredItem.energy(stack) >= NIGHT_VISION_COST);
            case CHESTPLATE -> {
                boolean wind = on && PoweredItem.energy(stack) >= WIND_COST;
                // An inactive or drained chestplate passes 0.0, which removes both modifiers
                // rather than leaving them at their last value.
                attribute(le, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, wind ? 0.3 : 0.0,
                        AttributeModifier.Operation.ADD_VALUE);
                attribute(le, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION, wind ? 0.5 : 0.0,
                        AttributeModifier.Operation.ADD_VALUE);
                // Charged every tick while active with enough energy for this tick.
                if (wind) PoweredItem.setEnergy(stack, PoweredItem.energy(stack) - WIND_COST);
            }
            case LEGGINGS -> {
                // Walking costs nothing; the boost and the charge apply only while sprinting.
                boolean sprint = on && le.isSprinting() && PoweredItem.energy(stack) >= SPRINT_COST;
                // +20% base speed while sprinting.
                attribute(le, Attributes.MOVEMENT_SPEED, SPRINT, sprint ? 0.2 : 0.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                if (sprint) PoweredItem.setEnergy(stack, PoweredItem.energy(stack) - SPRINT_COST);
            }
            case BOOTS -> {
                // The server reads the jump flag last sent by the client, since the input it must
                // test arrives from there.
                if (le instanceof ServerPlayer sp && jetting(sp, sp.getLastClientInput().jump())) {
                    PoweredItem.setEnergy(stack, PoweredItem.energy(stack) - JET_COST);
                    thrust(sp);
                    // Jet sound and animation every 6 ticks while jetting.
                    if (level.getGameTime() % 6L == 0L) {
                        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                                AllanexSounds.of("armor.jet.loop"), SoundSource.PLAYERS, 0.6F, 0.6F);
                        triggerArmorAnim(sp, GeoItem.getOrAssignId(stack, level), "main", "jet");
                    }
                }
            }
            default -> {
            }
        }
    }

    private static void nightVision(LivingEntity le, ItemStack stack, ServerLevel level, boolean on) {
        if (!on) {
            removeNightVision(le);
            return;
        }
        // Costs 10 energy every tick the helmet is active, even on ticks that do not refresh the
        // effect.
        PoweredItem.setEnergy(stack, PoweredItem.energy(stack) - NIGHT_VISION_COST);
        // Ambient, particle-free effect refreshed periodically.
        if (!le.hasEffect(MobEffects.NIGHT_VISION) || level.getGameTime() % 100 == 0) {
            le.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
        }
    }

    private static void removeNightVision(LivingEntity le) {
        MobEffectInstance nv = le.getEffect(MobEffects.NIGHT_VISION);
        // Removes only an ambient, hidden instance like the one this class adds, so night vision
        // from another source without those flags stays.
        if (nv != null && nv.isAmbient() && !nv.isVisible()) {
            le.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    private static void attribute(LivingEntity le, net.minecraft.core.Holder<Attribute> attr, Identifier id,
                                  double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = le.getAttribute(attr);
        // An entity without this attribute is skipped and no energy matters here.
        if (inst == null) return;
        // amount 0 removes the modifier.
        if (amount == 0.0) inst.removeModifier(id);
        else inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    @Override
    public void clear(LivingEntity le) {
        // Boots need no cleanup here, as jetting leaves no lasting modifier or effect.
        super.clear(le);
        switch (armorType()) {
            case HELMET -> removeNightVision(le);
            case CHESTPLATE -> {
                attribute(le, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, 0.0, AttributeModifier.Operation.ADD_VALUE);
                attribute(le, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION, 0.0, AttributeModifier.Operation.ADD_VALUE);
            }
            case LEGGINGS -> attribute(le, Attributes.MOVEMENT_SPEED, SPRINT, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            default -> {
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        var main = new AnimationController<FrontierSuitItem>("main", 2,
                test -> test.setAndContinue(RawAnimation.begin().thenLoop("animation.frontier_suit.idle")));
        // The jet clip plays once per trigger, and the boots trigger it again every 6 ticks while
        // jetting, so it keeps going as long as the jump is held.
        main.triggerableAnim("jet", RawAnimation.begin().thenPlay("animation.frontier_suit.jet"));
        controllers.add(main);
    }
}
