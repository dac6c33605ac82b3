// Stand-in for Jade's tooltip element factory (snownee.jade.api.ui.JadeUI); inert.
package snownee.jade.api.ui;

import net.minecraft.world.item.ItemStack;

import snownee.jade.api.view.ProgressView;

public final class JadeUI {
    private JadeUI() {}

    /** An item icon. */
    public static Element item(ItemStack stack) {
        return new ItemElement(stack);
    }

    /** A progress bar. */
    public static Element progress(ProgressView view) {
        return new ProgressElement(view);
    }

    /** The default progress bar style. */
    public static ProgressStyle progressStyle() {
        return new ProgressStyle();
    }

    private record ItemElement(ItemStack stack) implements Element {}

    private record ProgressElement(ProgressView view) implements Element {}
}
