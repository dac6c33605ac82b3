package dev.allanex.equipment;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Aegis blade: a {@link PoweredItem}.
 * <ul>
 *   <li>Armor pierce — a {@link NeoForge#EVENT_BUS} listener scales the armor
 *       reduction by {@link #PIERCE} on a direct melee blow, gated by
 *       {@link #piercing}. Each hit drains {@link #HIT_COST}.</li>
 *   <li>Charged melee sweep — all Enemies within {@link #SWEEP_RADIUS} take
 *       {@code playerAttack} damage, behind a cooldown.</li>
 * </ul>
 */
public class AegisBladeItem extends PoweredItem {

    public static final int CAPACITY = 100000000;
    public static final int INPUT = 50000;
    /** Charge drained per hit. */
    public static final int HIT_COST = 500;
    /** Fraction of the armor reduction left on a piercing hit. */
    public static final float PIERCE = 0.25f;

    public static final double SWEEP_RADIUS = 6.0;
    public static final float SWEEP_DAMAGE = 20.0f;
    public static final int SWEEP_COST = 50_000;
    public static final int SWEEP_COOLDOWN = 100;

    public AegisBladeItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0); // hits are billed in postHurtEnemy
    }

    /** Gate for the armor pierce. */
    public static boolean piercing(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        // All conditions must hold: a weapon item, direct damage of the player or mob melee type,
        // an Aegis blade, and at least HIT_COST charge.
        return weapon != null && source.isDirect()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))
                && weapon.getItem() instanceof AegisBladeItem
                && PoweredItem.energy(weapon) >= HIT_COST;
    }

    public static void register() {
        // Call this once. Each extra call adds another listener, and the armor reduction
        // compounds, for example 0.25 × 0.25.
        NeoForge.EVENT_BUS.addListener(AegisBladeItem::onIncoming);
    }

    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (piercing(e.getSource())) {
            // The armor reduction is multiplied by PIERCE. Armor that would block 8 damage blocks
            // only 2.
            e.getContainer().addModifier(DamageContainer.Reduction.ARMOR,
                    (container, reduction) -> reduction * PIERCE);
        }
    }

    /** Each blow drains {@link #HIT_COST} on the server. */
    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Billing only on the server keeps one charge per blow.
        if (!attacker.level().isClientSide()) {
            // The spend result is ignored, so a blow still lands below HIT_COST; only the pierce
            // is gated.
            spend(stack, HIT_COST);
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // This runs on both sides. It fails while on cooldown or below 50,000 charge.
        if (player.getCooldowns().isOnCooldown(stack) || PoweredItem.energy(stack) < SWEEP_COST) {
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel sl) sweep(sl, player, stack);
        return InteractionResult.SUCCESS;
    }

    /** Hurt every Enemy inside the radius. Returns the struck list. */
    public static List<LivingEntity> sweep(ServerLevel sl, Player player, ItemStack stack) {
        // The charge is spent before the cooldown is set. A failed spend sets no cooldown and
        // strikes nothing.
        if (!PoweredItem.spend(stack, SWEEP_COST)) return List.of();
        // The cooldown is 100 ticks, which is 5 seconds at 20 ticks per second.
        player.getCooldowns().addCooldown(stack, SWEEP_COOLDOWN);
        Vec3 center = player.getBoundingBox().getCenter();
        // The box is a 12-block cube around the player's center. The filter narrows it to a
        // sphere: center distance squared ≤ 36.
        List<LivingEntity> hit = sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(SWEEP_RADIUS),
                e -> e instanceof Enemy && e.isAlive()
                        && e.getBoundingBox().getCenter().distanceToSqr(center) <= SWEEP_RADIUS * SWEEP_RADIUS);
        DamageSource source = sl.damageSources().playerAttack(player);
        for (LivingEntity target : hit) target.hurtServer(sl, source, SWEEP_DAMAGE);
        // Visual: a ring of sweep particles + the sweep sound.
        int ring = 24;
        // There are 24 particles, one every 15°, on a ring of half the radius (3 blocks).
        for (int i = 0; i < ring; i++) {
            double a = Math.PI * 2 * i / ring;
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    center.x + Math.cos(a) * SWEEP_RADIUS * 0.5, center.y, center.z + Math.sin(a) * SWEEP_RADIUS * 0.5,
                    1, 0, 0, 0, 0);
        }
        sl.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        return hit;
    }

    /**
     * This replaces the inherited tick entirely; tether charging is the only per-tick work.
     */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Charges in a tether column.
        AegisTether.charge(level, entity, stack);
    }

    /**
     * Only replay the re-equip animation on a slot or item change, not when
     * the same blade's data (such as its charge) updates.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }
}
