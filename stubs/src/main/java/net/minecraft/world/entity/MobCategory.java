// Stand-in for the game's mob categories (net.minecraft.world.entity.MobCategory).
package net.minecraft.world.entity;

/**
 * There are only four categories here, each with just a name, whereas the game's enum has more,
 * with spawn limits.
 */
public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    AMBIENT("ambient"),
    MISC("misc");

    private final String name;

    MobCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
