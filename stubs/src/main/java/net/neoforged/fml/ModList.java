// Stand-in for the loader's list of loaded mods (net.neoforged.fml.ModList).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    /** Ids of the loaded mods: the game, the loader and every constructed ModContainer. */
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        synchronized (loaded) {
            return loaded.contains(modId);
        }
    }

    void add(String modId) {
        synchronized (loaded) {
            loaded.add(modId);
        }
    }
}
