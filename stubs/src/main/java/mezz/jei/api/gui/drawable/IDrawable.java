// Stand-in for JEI's drawable (mezz.jei.api.gui.drawable.IDrawable); inert.
package mezz.jei.api.gui.drawable;

/** Something JEI draws, such as a category icon. */
public interface IDrawable {
}
