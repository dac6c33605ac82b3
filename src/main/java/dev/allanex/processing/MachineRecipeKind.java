package dev.allanex.processing;

/**
 * Every recipe type that the one {@link MachineRecipe} class serves. The {@code id}
 * names the kind's serializer and recipe type.
 */
public enum MachineRecipeKind {
    /**
     * Each id names this kind's serializer and recipe type. Renaming one changes which recipe data
     * resolves to it.
     */
    CRUSHING("crushing"),
    ALLOYING("alloying"),
    WASHING("washing"),
    PRESSING("pressing"),
    DRAWING("drawing"),
    SEPARATING("separating"),
    ELECTROLYZING("electrolyzing"),
    FABRICATING("fabricating"),
    FLOTATION("flotation"),
    PLASMA_SEPARATING("plasma_separating"),
    COMPILING("compiling");

    public final String id;

    MachineRecipeKind(String id) {
        this.id = id;
    }
}
