// Stand-in for JEI's drawing helpers (mezz.jei.api.helpers.IGuiHelper); inert.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    /** A drawable of the item, used as a category icon. */
    IDrawable createDrawableItemLike(ItemLike itemLike);
}
