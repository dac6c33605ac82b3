/*
 * Adds GeckoLib animation and rendering to the powered item base. Each instance creates its
 * animation cache and registers as a synced animatable, so server-side triggers reach clients. One
 * "main" controller loops "animation.<model>.idle" and holds a triggerable
 * "animation.<model>.<work>", which mining with stored energy fires on the server. The default
 * renderer loads the model under the model id, with its texture under model + "_geo"; subclasses
 * may replace it.
 */
package dev.allanex.equipment;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// common base for powered items that render as GeckoLib animatables
public class PoweredGeoItem extends PoweredItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final String model;
    private final String work;

    public PoweredGeoItem(Item.Properties props, int capacity, int input, int blockCost, String model, String work) {
        super(props, capacity, input, blockCost);
        this.model = model;
        this.work = work;
        // Synced registration is what lets the server-side triggerAnim in playWork reach clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    // plays this item's one-shot work animation for the given holder; server side only
    public void playWork(LivingEntity holder, ItemStack stack) {
        if (holder.level() instanceof ServerLevel level) {
            // getOrAssignId ties the animation to this stack; "main" must match the controller
            // name registered below.
            triggerAnim(holder, GeoItem.getOrAssignId(stack, level), "main", work);
        }
    }

    // mining with energy left plays the work animation
    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // The check runs before super deducts the block cost. For example, a stack holding 50 FE
        // with a cost of 100 still plays the animation, and then super clamps its energy to 0.
        if (energy(stack) > 0) playWork(miner, stack);
        return super.mineBlock(stack, level, state, pos, miner);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // the "main" controller loops the idle animation and holds the triggerable work animation
        AnimationController<PoweredGeoItem> main = new AnimationController<>("main", 2,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation." + model + ".idle")));
        // The trigger name equals the work string, so playWork(…, "use") plays
        // "animation.<model>.use".
        main.triggerableAnim(work, RawAnimation.begin().thenPlay("animation." + model + "." + work));
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoItemRenderer<PoweredGeoItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                if (renderer == null) {
                    renderer = new GeoItemRenderer<>(new DefaultedItemGeoModel(Allanex.id(model))
                            .withAltTexture(Allanex.id(model + "_geo")));
                }
                return renderer;
            }
        });
    }
}
