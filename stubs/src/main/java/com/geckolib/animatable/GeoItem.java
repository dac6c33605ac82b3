// Stand-in for GeckoLib's animated item (com.geckolib.animatable.GeoItem); inert.
package com.geckolib.animatable;

import com.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * An item animated by GeckoLib. Animations are kept per stack: a stack gets a numeric id on the
 * server, and triggers are recorded on the animation state of that id.
 */
public interface GeoItem extends GeoAnimatable {
    /** Gives the stack its animation id (once) and returns it. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        return GeoItemIds.IDS.computeIfAbsent(stack, s -> GeoItemIds.NEXT.incrementAndGet());
    }

    /** Marks the item as one whose server-side triggers reach the clients. */
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        GeoItemIds.SYNCED.add(animatable);
    }

    /** Records a trigger of a triggerable animation on the stack with the given id. */
    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }

    /** Records the stop of a triggered animation on the stack with the given id. */
    default void stopTriggeredAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).stopTriggeredAnimation(controllerName, animName);
    }

    /** As {@link #triggerAnim}, for the stack worn as armour. */
    default void triggerArmorAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        triggerAnim(relatedEntity, instanceId, controllerName, animName);
    }

    /** Hands the item's renderers to the client; the base item has none. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
