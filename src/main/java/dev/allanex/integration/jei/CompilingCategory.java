package dev.allanex.integration.jei;

import dev.allanex.processing.MachineRecipe;
import dev.allanex.processing.MatterCompilerBlockEntity;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

/** The matter compiler's page: the output item, its matter cost, and an
 * arrow timed from that cost with the duration and energy beneath. */
public class CompilingCategory extends MachineCategory {

  public CompilingCategory(IRecipeHolderType<MachineRecipe> type, IGuiHelper gui, List<Block> stations) {
    // The 20-tick base is never used for display, because the arrow time comes from each recipe's
    // matter cost. Energy is fixed at 16384, and the page is 110 by 30 pixels.
    super(type, Component.translatable("jei.allanex.category.compiling"),
        gui, stations, /* nominal base; the real duration comes from the matter cost */ 20,
        MatterCompilerBlockEntity.FE_PER_TICK, 110, 30);
  }

  /**
   * Only the first result is shown. A recipe with no results would throw here, in getFirst.
   */
  @Override
  public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<MachineRecipe> holder, IFocusGroup focuses) {
    // only the output; the matter cost is shown in the extras
    b.addOutputSlot(getWidth() - 17, 1).setOutputSlotBackground()
        .add(holder.value().results().getFirst().item().create());
  }

  @Override
  public void createRecipeExtras(IRecipeExtrasBuilder extras, RecipeHolder<MachineRecipe> holder,
      IFocusGroup focuses) {
    MachineRecipe r = holder.value();
    // The arrow and the seconds text both use this duration, so they always agree.
    int time = MatterCompilerBlockEntity.ticks(r.matter());
    // matter cost on top, then the arrow, then duration and energy beneath
    extras.addText(Component.translatable("jei.allanex.matter",
        MatterBufferBlockEntity.fmt(r.matter())), 58, 10)
        .setPosition(0, 5).setColor(0xFF6A3A8A);
    extras.addAnimatedRecipeArrowWidget(time).setPosition(60, 1);
    // The seconds are ticks divided by 20, with one decimal in the root locale. For example, 90
    // ticks shows as "4.5".
    String sec = String.format(Locale.ROOT, "%.1f", time / 20.0);
    // The energy shown is always 16384, whatever the recipe says.
    extras.addText(Component.translatable("jei.allanex.time_energy",
            sec, MatterCompilerBlockEntity.FE_PER_TICK),
        getWidth(), 10)
        .setPosition(0, getHeight() - 10).setColor(0xFF606060);
  }
}
