/*
 * Extends the Carapace armor so each piece draws charge from a tether column every inventory tick.
 * When a piece is worn inside a column, the suit's energy use is handed back to it. The refund
 * works by measuring total suit energy around the inherited tick, while costFree reports the same
 * tethered state to the inherited logic. On the client side the class sets up a looping idle
 * animation with a triggerable jet clip, and builds one glowing armor renderer lazily.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.allanex.Allanex;

import java.util.function.Consumer;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;

import org.jspecify.annotations.Nullable;

/**
 * Aegis armor: a {@link LatticeCarapaceItem} suit that charges from an
 * {@link AegisTether} column and runs cost-free while tethered. Outside a
 * column it behaves like the Carapace.
 */
public class AegisArmorItem extends LatticeCarapaceItem {

    public static final int CAPACITY = 10000000;
    public static final int INPUT = 50000;

    public AegisArmorItem(Item.Properties props, ArmorType type) {
        super(props, type, CAPACITY, INPUT, "aegis");
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // An Aegis piece charges from a tether column.
        AegisTether.charge(level, entity, stack);
        // While worn and tethered, whatever the regular tick drains from the
        // suit is refunded onto this piece.
        if (entity instanceof LivingEntity le
                && slot == armorType().getSlot()
                && AegisTether.tethered(level, entity)) {
            // Charging runs first, so its gain is already in the baseline and only the inherited
            // tick's drain counts as spent.
            long before = suitEnergy(le);
            super.inventoryTick(stack, level, entity, slot);
            // Example: a suit holding 1000 before and 940 after gives spent 60, which is added to
            // this piece alone even if other pieces paid it.
            long spent = before - suitEnergy(le);
            // A zero or negative difference leaves the piece untouched.
            if (spent > 0) {
                // The sum is done as a long and clamped before the int cast, so it cannot wrap
                // negative.
                PoweredItem.setEnergy(stack, (int) Math.min(Integer.MAX_VALUE,
                        PoweredItem.energy(stack) + spent));
            }
            // Returning here keeps the inherited tick from running twice.
            return;
        }
        super.inventoryTick(stack, level, entity, slot);
    }

    /** Total energy over the worn pieces. */
    private static long suitEnergy(LivingEntity le) {
        // A long total holds the sum of several int-valued pieces without overflow.
        long n = 0;
        for (ItemStack s : worn(le)) n += PoweredItem.energy(s);
        return n;
    }

    /** Inside a tether column the whole suit is free. */
    @Override
    protected boolean costFree(LivingEntity le) {
        // On the client level this is always false, since the tether check needs a ServerLevel.
        return le.level() instanceof ServerLevel sl && AegisTether.tethered(sl, le);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 2 is the transition length in ticks. The idle animation loops continuously, while
        // "jet" plays only when triggered by name.
        AnimationController<AegisArmorItem> main = new AnimationController<>("main", 2, test ->
                test.setAndContinue(RawAnimation.begin().thenLoop("animation.aegis.idle")));
        main.triggerableAnim("jet", RawAnimation.begin().thenPlay("animation.aegis.jet"));
        controllers.add(main);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoArmorRenderer<AegisArmorItem, HumanoidRenderState> renderer;

            @Override
            public GeoArmorRenderer<?, ?> getGeoArmorRenderer(
                    ItemStack stack, EquipmentSlot slot) {
                // The renderer is built on first request and reused for every later stack and
                // slot.
                if (this.renderer == null) {
                    this.renderer = new GeoArmorRenderer<>(
                            new DefaultedGeoModel<AegisArmorItem>(Allanex.id("aegis")) {
                                @Override
                                protected String subtype() {
                                    return "armor";
                                }
                            });
                    // The glow layer is attached once, when the renderer is built.
                    AegisArmorItem.glow(this.renderer);
                }
                return this.renderer;
            }
        });
    }

    private static void glow(GeoArmorRenderer<AegisArmorItem, HumanoidRenderState> renderer) {
        renderer.withRenderLayer(new AutoGlowingGeoLayer(renderer));
    }
}
