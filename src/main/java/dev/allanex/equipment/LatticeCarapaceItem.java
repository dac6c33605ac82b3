/*
 * Armor piece built on FrontierSuitItem. On server inventory ticks while worn in its own armor
 * slot, it repairs REPAIR_POINTS of durability every REPAIR_PERIOD game ticks and pays REPAIR_COST
 * from its charge each time. At these numbers that is 1 point per second for 2,000, so a full
 * 5,000,000 charge covers 2,500 repairs. It also sets up an animation controller with an idle loop
 * and a triggerable "jet" animation.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;

import org.jspecify.annotations.Nullable;

/** Powered armor that slowly repairs itself while worn, active and charged. */
public class LatticeCarapaceItem extends FrontierSuitItem {
    public static final int CAPACITY = 5_000_000;
    public static final int INPUT = 20_000;
    public static final int REPAIR_PERIOD = 20;
    public static final int REPAIR_POINTS = 1;
    public static final int REPAIR_COST = 2_000;

    public LatticeCarapaceItem(Item.Properties props, ArmorType type) {
        // Public constructor with this piece's own capacity, input and model; the protected one
        // lets subclasses supply theirs.
        this(props, type, CAPACITY, INPUT, "lattice_carapace");
    }

    protected LatticeCarapaceItem(Item.Properties props, ArmorType type, int capacity, int input, String model) {
        super(props, type, capacity, input, model);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, entity, slot);
        // The slot must match the piece's own armor slot, so a carried but unworn piece never
        // repairs. spend() comes last in the chain, so charge is only taken on ticks that actually
        // repair.
        if (slot == armorType().getSlot()
                && level.getGameTime() % REPAIR_PERIOD == 0
                && stack.isDamaged() && active(stack)
                && PoweredItem.spend(stack, REPAIR_COST)) {
            // Lowering the damage value restores durability by one point.
            stack.setDamageValue(stack.getDamageValue() - REPAIR_POINTS);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Idle loops by default with 2-tick transitions, and "jet" plays once when triggered.
        AnimationController<LatticeCarapaceItem> main = new AnimationController<>("main", 2, state -> state
                .setAndContinue(RawAnimation.begin().thenLoop("animation.lattice_carapace.idle")));
        main.triggerableAnim("jet", RawAnimation.begin()
                .thenPlay("animation.lattice_carapace.jet"));
        controllers.add(main);
    }
}
