// Stand-in for the game's grab-bag helpers (net.minecraft.util.Util).
package net.minecraft.util;

import java.util.UUID;
import java.util.function.Consumer;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private Util() {}

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }
}
