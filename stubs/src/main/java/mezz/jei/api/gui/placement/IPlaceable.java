// Stand-in for JEI's positioned element (mezz.jei.api.gui.placement.IPlaceable); inert.
package mezz.jei.api.gui.placement;

/** Something placed at a position in a recipe layout. */
public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int x, int y);
}
