/*
 * Builds the JEI page for worker assembly recipes. setRecipe lays out an optional frame slot at
 * the far left and the parts in a three-column grid starting at x 24. createRecipeExtras adds the
 * arrow, the worker's name with an optional description tooltip, and the station, tier, time and
 * energy lines. The result is an entity type, so it appears as text rather than as an output slot.
 */
package dev.allanex.integration.jei;

import dev.allanex.worker.WorkerAssemblyRecipe;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Worker assembly page: optional frame slot, a grid of parts, the arrow and the resulting worker,
 * with the required station, tier, time and energy below.
 */
public class WorkerAssemblyCategory extends AbstractRecipeCategory<RecipeHolder<WorkerAssemblyRecipe>> {
    /**
     * Fixed page size; HEIGHT also places the bottom text line.
     */
    public static final int WIDTH = 160;
    public static final int HEIGHT = 62;
    /**
     * Wrap width in pixels for the worker description tooltip.
     */
    private static final int TOOLTIP_WIDTH = 200;

    public WorkerAssemblyCategory(IRecipeHolderType<WorkerAssemblyRecipe> type, IGuiHelper gui, ItemLike assembler) {
        super(type, Component.translatable("jei.allanex.category.worker_assembly"),
                gui.createDrawableItemLike(assembler), WIDTH, HEIGHT);
    }

    /**
     * Custom ingredients go in as they are; otherwise each matching item becomes a stack carrying
     * the ingredient's count.
     */
    private static void fill(IRecipeSlotBuilder slot, SizedIngredient s) {
        if (s.ingredient().isCustom()) {
            slot.add(s.ingredient());
        } else {
            slot.addItemStacks(s.ingredient().getValues().stream().map(h -> new ItemStack(h, s.count())).toList());
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<WorkerAssemblyRecipe> holder, IFocusGroup focuses) {
        WorkerAssemblyRecipe r = holder.value();
        // At y 10 the frame slot sits between the two part rows at y 1 and y 19, and its tooltip
        // line marks it as the frame.
        r.frame().ifPresent(f -> fill(builder.addInputSlot(1, 10).setStandardSlotBackground()
                .addRichTooltipCallback((view, tip) -> tip.add(Component.translatable("jei.allanex.worker_assembly.frame"))), f));
        List<SizedIngredient> parts = r.parts();
        for (int i = 0; i < parts.size(); i++) {
            // Part 3 lands at x 24, y 19, so three columns span x 24 to 78, just left of the arrow
            // at 82.
            fill(builder.addInputSlot(24 + (i % 3) * 18, 1 + (i / 3) * 18).setStandardSlotBackground(), parts.get(i));
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, RecipeHolder<WorkerAssemblyRecipe> holder, IFocusGroup focuses) {
        WorkerAssemblyRecipe r = holder.value();
        // The arrow animation runs for the recipe's time in ticks.
        extras.addAnimatedRecipeArrowWidget(r.time()).setPosition(82, 10);
        // A 52 by 30 box starting at x 108 reaches exactly to the page width of 160.
        ITextWidget worker = extras.addText(r.entityType().getDescription(), 52, 30)
                .setPosition(108, 6).setColor(0xFF2A4A6A);
        // The description tooltip is shown only where a translation exists
        String info = "jei.allanex.info." + r.worker().getPath();
        if (Language.getInstance().has(info)) {
            // The description is wrapped into lines no wider than TOOLTIP_WIDTH for the tooltip.
            worker.setTooltip(Minecraft.getInstance().font.getSplitter().splitLines(
                    Component.translatable(info), TOOLTIP_WIDTH, Style.EMPTY));
        }
        // The machine block is looked up by its id, and its name and the minimum tier fill the
        // station translation at y 42.
        extras.addText(Component.translatable("jei.allanex.worker_assembly.station",
                BuiltInRegistries.BLOCK.getValue(r.machine()).getName(), r.minTier()), WIDTH, 10)
                .setPosition(0, 42).setColor(0xFF404040);
        // Ticks become seconds as on the machine pages, but energy is always shown here, even when
        // it is zero.
        String sec = String.format(Locale.ROOT, "%.1f", r.time() / 20.0);
        extras.addText(Component.translatable("jei.allanex.time_energy", sec, r.fePerTick()), WIDTH, 10)
                .setPosition(0, HEIGHT - 10).setColor(0xFF606060);
    }
}
