// Stand-in for JEI's tooltip builder (mezz.jei.api.gui.builder.ITooltipBuilder); inert.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

/** The lines of a tooltip being built. */
public interface ITooltipBuilder {
    void add(FormattedText line);
}
