/*
 * Lays out one ascension fitting recipe for JEI: the worn piece on the left, the sized inputs in a
 * grid, and the result on the right. An arrow is timed by looking up the recipe's step number in
 * the forge's STEPS table, and a grey line at the bottom shows the step and its energy.
 */
package dev.allanex.integration.jei;

import dev.allanex.equipment.AscensionFittingRecipe;
import dev.allanex.equipment.ForgeOfAscensionBlockEntity;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** Recipe view: worn piece + inputs → result, an arrow timed by the matching
 * forge step, and the step number with its energy cost. */
public class AscensionFittingCategory extends AbstractRecipeCategory<RecipeHolder<AscensionFittingRecipe>> {

  public static final int WIDTH = 150;
  public static final int HEIGHT = 60;

  public AscensionFittingCategory(IRecipeHolderType<AscensionFittingRecipe> type, IGuiHelper gui, ItemLike forge) {
    super(type, Component.translatable("jei.allanex.category.ascension_fitting"), gui.createDrawableItemLike(forge),
        WIDTH, HEIGHT);
  }

  @Override
  public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<AscensionFittingRecipe> holder, IFocusGroup focuses) {
    AscensionFittingRecipe r = holder.value();
    // The worn piece, with a tooltip explaining its role.
    builder.addInputSlot(1, 10).setStandardSlotBackground()
        .add(new ItemStack(r.worn()))
        .addRichTooltipCallback((view, tip) -> tip.add(Component.translatable("jei.allanex.ascension.worn")));
    List<SizedIngredient> in = r.inputs();
    for (int i = 0; i < in.size(); i++) {
      SizedIngredient s = in.get(i);
      // Inputs wrap four per row at 18-pixel spacing starting from x 24, so input index 5 lands at
      // (42, 19). A ninth input starts a third row at y 37.
      IRecipeSlotBuilder slot = builder.addInputSlot(24 + (i % 4) * 18, 1 + (i / 4) * 18).setStandardSlotBackground();
      // A custom ingredient is added as the ingredient itself. Any other ingredient is expanded to
      // one stack per matching item at the required count, and JEI cycles through those stacks.
      if (s.ingredient().isCustom()) slot.add(s.ingredient());
      else slot.addItemStacks(s.ingredient().getValues().stream()
          .map(h -> new ItemStack(h, s.count())).toList());
    }
    builder.addOutputSlot(132, 10).setOutputSlotBackground()
        .add(new ItemStack(r.result()));
  }

  @Override
  public void createRecipeExtras(IRecipeExtrasBuilder extras, RecipeHolder<AscensionFittingRecipe> holder,
      IFocusGroup focuses) {
    AscensionFittingRecipe r = holder.value();
    // The duration is end minus start of the first step whose number matches the recipe. For
    // example, a step running from 1200 to 1800 gives a 600-tick arrow; if no step matches, the
    // value falls back to 600.
    int ticks = ForgeOfAscensionBlockEntity.STEPS.stream()
        .filter(s -> s.number() == r.step())
        .mapToInt(s -> s.end() - s.start())
        .findFirst().orElse(600);
    extras.addAnimatedRecipeArrowWidget(ticks).setPosition(106, 10);
    // The energy is grouped with Locale.ROOT, so 1500000 prints as 1,500,000 whatever the client's
    // locale. The text spans the full 150-pixel width across the bottom 10 pixels.
    extras.addText(
            Component.translatable("jei.allanex.ascension.step", r.step(),
                String.format(Locale.ROOT, "%,d", r.energy())), WIDTH, 10)
        .setPosition(0, 50).setColor(0xFF606060);
  }
}
