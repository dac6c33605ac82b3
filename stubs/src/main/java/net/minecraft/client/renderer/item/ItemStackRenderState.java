// Stand-in for the game's render state of an item stack (net.minecraft.client.renderer.item.ItemStackRenderState).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Inert: which stack is shown and how; submitting draws nothing. */
public class ItemStackRenderState {
    @Nullable ItemStack stack;
    @Nullable ItemDisplayContext displayContext;

    public ItemStackRenderState() {}

    public boolean isEmpty() {
        return stack == null;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {}
}
