// Stand-in for JEI's recipe widget builder (mezz.jei.api.gui.widgets.IRecipeExtrasBuilder); inert.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

import net.minecraft.network.chat.FormattedText;

/** Adds the widgets of a recipe layout besides its slots. */
public interface IRecipeExtrasBuilder {
    /** An arrow that fills over the given number of ticks. */
    IPlaceable<?> addAnimatedRecipeArrowWidget(int ticksPerCycle);

    ITextWidget addText(FormattedText text, int maxWidth, int maxHeight);
}
