// Stand-in for GeckoLib's item renderer provider (com.geckolib.animatable.client.GeoRenderProvider); inert.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoItemRenderer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** What an item hands the client to draw it with; null where it has no such renderer. */
public interface GeoRenderProvider {
    default @Nullable GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }

    default @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
        return null;
    }
}
