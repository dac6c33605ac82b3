// Stand-in for JEI's category registration (mezz.jei.api.registration.IRecipeCategoryRegistration); inert.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

public interface IRecipeCategoryRegistration {
    IJeiHelpers getJeiHelpers();

    /**
     * Narrower than JEI's, which accepts any IRecipeCategory.
     */
    void addRecipeCategories(AbstractRecipeCategory<?>... recipeCategories);
}
