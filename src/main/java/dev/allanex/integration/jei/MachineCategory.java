/*
 * Builds a JEI recipe page for machine recipes. setRecipe places input slots in a three-column
 * grid from the left and output slots packed against the right edge. createRecipeExtras adds the
 * arrow, a time and energy line, the chance percentages and the list of allowed stations. The
 * constructor's station list supplies both the page icon (its first block) and the candidates for
 * the station line. The default time and energy are handed to the recipe's timeOr and energyOr.
 */
package dev.allanex.integration.jei;

import dev.allanex.processing.MachineRecipe;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** Shared layout for machine-family JEI pages. */
public class MachineCategory extends AbstractRecipeCategory<RecipeHolder<MachineRecipe>> {
    private final List<Block> stations;
    private final int defaultTime;
    private final int defaultEnergy;

    public MachineCategory(IRecipeHolderType<MachineRecipe> type, Component title, IGuiHelper gui,
                           List<Block> stations, int defaultTime, int defaultEnergy, int width, int height) {
        // stations must not be empty: getFirst throws on an empty list, and its first block
        // becomes the page icon.
        super(type, title, gui.createDrawableItemLike(stations.getFirst()), width, height);
        this.stations = stations;
        this.defaultTime = defaultTime;
        this.defaultEnergy = defaultEnergy;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<MachineRecipe> holder, IFocusGroup focuses) {
        MachineRecipe r = holder.value();
        List<SizedIngredient> in = r.inputs();
        for (int i = 0; i < in.size(); i++) {
            SizedIngredient s = in.get(i);
            // Slots sit on an 18-pixel pitch with a 1-pixel inset, three per row; input 4 lands in
            // column 1, row 1, at x 19, y 19.
            IRecipeSlotBuilder slot = builder.addInputSlot(1 + (i % 3) * 18, 1 + (i / 3) * 18).setStandardSlotBackground();
            // Custom ingredients are handed to JEI as they are; otherwise each matching item
            // becomes a stack with the ingredient's count, so the slot shows the required amount.
            if (s.ingredient().isCustom()) {
                slot.add(s.ingredient());
            } else {
                slot.addItemStacks(s.ingredient().getValues().stream().map(h -> new ItemStack(h, s.count())).toList());
            }
        }
        for (int i = 0; i < r.results().size(); i++) {
            MachineRecipe.Result res = r.results().get(i);
            // Outputs are packed against the right edge: with two results and width 120, result 0
            // gets x 85 and result 1 gets x 103.
            IRecipeSlotBuilder slot = builder.addOutputSlot(getWidth() - 18 * (r.results().size() - i) + 1, 1)
                    .setOutputSlotBackground().add(res.item().create());
            if (!res.certain()) {
                // The fraction becomes a whole percent for the tooltip, so a chance of 0.25 shows
                // 25.
                int pct = Math.round(res.chance() * 100);
                slot.addRichTooltipCallback((view, tip) -> tip.add(Component.translatable("jei.allanex.chance", pct)));
            }
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, RecipeHolder<MachineRecipe> holder, IFocusGroup focuses) {
        MachineRecipe r = holder.value();
        int time = r.timeOr(defaultTime);
        // The arrow sits 4 pixels right of the input grid, counting at least one and at most three
        // columns; five inputs give 1 + 3 * 18 + 4 = 59, and zero inputs still count one column.
        int arrowX = 1 + Math.min(3, Math.max(1, r.inputs().size())) * 18 + 4;
        extras.addAnimatedRecipeArrowWidget(time).setPosition(arrowX, 1);

        int fe = r.energyOr(defaultEnergy);
        // Time is in ticks at 20 per second, so 50 becomes "2.5"; Locale.ROOT keeps the dot as the
        // decimal separator.
        String sec = String.format(Locale.ROOT, "%.1f", time / 20.0);
        // Energy is mentioned only when positive; zero or less shows the time alone.
        Component info = fe > 0 ? Component.translatable("jei.allanex.time_energy", sec, fe)
                : Component.translatable("jei.allanex.time", sec);
        // This line takes the bottom 10 pixels, and the station list sits in the 10 pixels above
        // it.
        extras.addText(info, getWidth(), 10).setPosition(0, getHeight() - 10).setColor(0xFF606060);

        // Chance percentages of the uncertain results, right-aligned below the outputs
        StringBuilder chances = new StringBuilder();
        for (MachineRecipe.Result res : r.results()) {
            // Certain results are skipped; chances of 0.5 and 0.1 give "50% 10%".
            if (!res.certain()) chances.append(chances.isEmpty() ? "" : " ").append(Math.round(res.chance() * 100)).append('%');
        }
        if (!chances.isEmpty()) {
            // A 60-pixel box at the right edge, at y 20, just under the 18-pixel output row.
            extras.addText(Component.literal(chances.toString()), 60, 10).setPosition(getWidth() - 60, 20).setColor(0xFF808080);
        }

        // Only the stations this recipe allows are listed, matched by registry path
        StringBuilder names = new StringBuilder();
        for (Block b : stations) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            // allows is given only the registry path, without the namespace.
            if (r.allows(id.getPath())) {
                names.append(names.isEmpty() ? "" : ", ").append(b.getName().getString());
            }
        }
        // The text is added even when no station matches, in which case it is empty.
        extras.addText(Component.literal(names.toString()), getWidth(), 10).setPosition(0, getHeight() - 20).setColor(0xFF404040);
    }
}
