// Stand-in for JEI's recipe type (mezz.jei.api.recipe.types.IRecipeType); inert.
package mezz.jei.api.recipe.types;

/** Identifies a JEI recipe category and the class of recipes it shows. */
public interface IRecipeType<T> {
}
