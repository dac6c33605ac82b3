// Stand-in for JEI's helpers (mezz.jei.api.helpers.IJeiHelpers); inert.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
