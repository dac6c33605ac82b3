// Stand-in for JEI's focus of a recipe lookup (mezz.jei.api.recipe.IFocusGroup); inert.
package mezz.jei.api.recipe;

/** The ingredients the player looked up, which a recipe layout may highlight. */
public interface IFocusGroup {
}
