/*
 * Shows a froth flotation recipe using the inherited machine layout plus extras: an arrow timed by
 * the recipe, the water amount, percentages for results that are not certain, and a bottom line
 * with seconds and energy.
 */
package dev.allanex.integration.jei;

import dev.allanex.processing.MachineRecipe;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

/** Froth flotation page: the arrow, the water used, the chances of the
 * uncertain results, and the duration and energy. */
public class FlotationCategory extends MachineCategory {

  private static final int TIME = 200;
  private static final int ENERGY = 768;

  public FlotationCategory(IRecipeHolderType<MachineRecipe> type, IGuiHelper gui, List<Block> stations) {
    super(type, Component.translatable("jei.allanex.category.flotation"), gui, stations, TIME, ENERGY, 138, 40);
  }

  @Override
  public void createRecipeExtras(IRecipeExtrasBuilder extras, RecipeHolder<MachineRecipe> holder,
      IFocusGroup focuses) {
    MachineRecipe r = holder.value();
    // TIME and ENERGY are passed to timeOr and energyOr as fallbacks, and the same time value
    // drives both the arrow and the bottom line.
    int time = r.timeOr(TIME);
    extras.addAnimatedRecipeArrowWidget(time).setPosition(23, 1);
    extras.addText(Component.translatable("jei.allanex.water", r.water()), 60, 10)
        .setPosition(23, 20).setColor(0xFF2A5C9E);
    StringBuilder chances = new StringBuilder();
    for (MachineRecipe.Result res : r.results()) {
      if (res.certain()) continue;
      // Certain results are skipped. A chance of 0.25 rounds to 25, and entries are separated by
      // spaces, which gives text such as "25% 10%".
      chances.append(chances.isEmpty() ? "" : " ").append(Math.round(res.chance() * 100)).append('%');
    }
    // The chance text is only added when at least one result is uncertain. It sits right-aligned
    // in a 54-pixel box.
    if (!chances.isEmpty()) {
      extras.addText(Component.literal(chances.toString()), 54, 10)
          .setPosition(getWidth() - 54, 20).setColor(0xFF808080);
    }
    // Ticks become seconds at 20 per second, with one decimal in Locale.ROOT, so 200 ticks prints
    // as 10.0.
    String sec = String.format(Locale.ROOT, "%.1f", time / 20.0);
    extras.addText(Component.translatable("jei.allanex.time_energy", sec, r.energyOr(ENERGY)),
        getWidth(), 10)
        .setPosition(0, getHeight() - 10).setColor(0xFF606060);
  }
}
