// Stand-in for JEI's text widget (mezz.jei.api.gui.widgets.ITextWidget); inert.
package mezz.jei.api.gui.widgets;

import java.util.List;

import mezz.jei.api.gui.placement.IPlaceable;

import net.minecraft.network.chat.FormattedText;

/** Text in a recipe layout. */
public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setColor(int color);

    ITextWidget setTooltip(List<FormattedText> tooltip);
}
