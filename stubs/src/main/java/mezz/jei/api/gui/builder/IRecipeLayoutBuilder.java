// Stand-in for JEI's recipe layout builder (mezz.jei.api.gui.builder.IRecipeLayoutBuilder); inert.
package mezz.jei.api.gui.builder;

/** Places the slots of a recipe layout. */
public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addInputSlot(int x, int y);

    IRecipeSlotBuilder addOutputSlot(int x, int y);
}
