/*
 * Powered sword whose direct melee hits have their armor reduction scaled by PIERCE, applied
 * through a listener on incoming damage. Piercing needs at least HIT_COST stored in the swung
 * stack. The charge is deducted afterwards in postHurtEnemy, so the piercing check sees the charge
 * as it was before the hit.
 */
package dev.allanex.equipment;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** A charged blade whose direct melee hits pierce armor; the piercing is applied as a damage event modifier. */
public class LatticeBladeItem extends PoweredItem {
    public static final int CAPACITY = 5_000_000;
    public static final int INPUT = 20_000;
    public static final int HIT_COST = 200;
    /** Armor effectiveness retained against a piercing hit (-50%). */
    public static final float PIERCE = 0.5F;

    public LatticeBladeItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, 0);
    }

    public static void register() {
        // Must run once during setup, or no hit ever pierces.
        NeoForge.EVENT_BUS.addListener(LatticeBladeItem::onIncoming);
    }

    /** A swung, charged lattice blade halves armor effectiveness against every target. */
    public static boolean piercing(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        // isDirect rules out projectile and other indirect damage, even when the source carries a
        // weapon.
        return weapon != null && source.isDirect()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))
                && weapon.getItem() instanceof LatticeBladeItem
                && energy(weapon) >= HIT_COST;
    }

    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (piercing(e.getSource())) {
            // Scales only the armor reduction step; other reductions are unaffected.
            e.getContainer().addModifier(DamageContainer.Reduction.ARMOR,
                    (container, reduction) -> reduction * PIERCE);
        }
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Charge is deducted on the server only. Below HIT_COST the blade still hits, just without
        // piercing.
        if (!attacker.level().isClientSide()) {
            spend(stack, HIT_COST);
        }
    }
}
