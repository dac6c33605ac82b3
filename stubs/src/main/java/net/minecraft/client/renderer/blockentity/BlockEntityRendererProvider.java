// Stand-in for the game's block entity renderer factory (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    /**
     * Carries only an item model resolver and a font; the game's context also hands renderers
     * model sets and dispatchers.
     */
    BlockEntityRenderer<T, S> create(Context context);

    /** What block entity renderers are built with. */
    class Context {
        private final ItemModelResolver itemModelResolver;
        private final Font font;

        public Context(ItemModelResolver itemModelResolver, Font font) {
            this.itemModelResolver = itemModelResolver;
            this.font = font;
        }

        public ItemModelResolver itemModelResolver() {
            return itemModelResolver;
        }

        public Font font() {
            return font;
        }
    }
}
