// Stand-in for JEI's plugin loading (mezz.jei.library); inert: it records what a plugin registers.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/**
 * Runs a plugin's registration steps in JEI's order ({@link #load}) and keeps, in lists, what
 * it was given: categories, recipes per type, info pages, catalysts per type, screen handlers
 * and click areas. Nothing is shown.
 */
public final class PluginRecorder implements IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration {
    public final List<AbstractRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<ItemLike, List<Component>> infoPages = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();

    /**
     * Icons made here only hold the item and draw nothing, unlike JEI's, which render it.
     */
    private final IGuiHelper guiHelper = ItemIcon::new;
    private final IJeiHelpers helpers = () -> guiHelper;

    /** Calls the plugin's registration steps, recording into this. */
    public void load(IModPlugin plugin) {
        // A step that throws stops the later ones here; JEI catches and logs a plugin's errors.
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerGuiHandlers(this);
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    @Override
    public void addRecipeCategories(AbstractRecipeCategory<?>... recipeCategories) {
        // Duplicate recipe types are kept here, where JEI throws on a second category of one type.
        categories.addAll(Arrays.asList(recipeCategories));
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes) {
        this.recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(recipes);
    }

    @Override
    public void addIngredientInfo(ItemLike ingredient, Component... descriptionComponents) {
        infoPages.computeIfAbsent(ingredient, i -> new ArrayList<>()).addAll(Arrays.asList(descriptionComponents));
    }

    @Override
    public void addCraftingStation(IRecipeType<?> recipeType, ItemLike... ingredients) {
        catalysts.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(Arrays.asList(ingredients));
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                                                                              IGuiContainerHandler<T> guiHandler) {
        guiHandlers.put(guiClass, guiHandler);
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> guiContainerClass,
                                                                          int xPos, int yPos, int width, int height,
                                                                          IRecipeType<?>... recipeTypes) {
        // Kept apart from guiHandlers; JEI registers such an area as a container handler for the
        // class.
        clickAreas.add(new ClickArea(guiContainerClass, xPos, yPos, width, height, List.of(recipeTypes)));
    }

    /** A click area registered for a screen class. */
    public record ClickArea(Class<?> screenClass, int x, int y, int width, int height, List<IRecipeType<?>> recipeTypes) {}

    /** A category icon showing an item. */
    private record ItemIcon(ItemLike item) implements IDrawable {}
}
