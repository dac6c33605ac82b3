// Stand-in for FrozenLib's wind (net.frozenblock.lib.wind.WindManager).
package net.frozenblock.lib.wind;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.frozenblock.lib.FrozenLibMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The wind of one level, a value the level holds: the natural wind (still air here, the stand-in
 * simulates no weather) unless an override is set, which then blows everywhere in the level.
 * The override is set by code or by the {@code frozenlib wind override} command.
 */
public final class WindManager {
    private static final Map<Level, WindManager> MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        FrozenLibMod.init();
    }

    /** The wind that blows everywhere in the level while present. */
    public Optional<Vec3> windOverride = Optional.empty();

    private final boolean seedKnown;
    private Vec3 naturalWind = Vec3.ZERO;
    private Optional<Vec3> syncedOverride = Optional.empty();

    private WindManager(Level level) {
        // The server knows the world seed the natural wind comes from; nothing is synced to a client level.
        this.seedKnown = level instanceof ServerLevel;
    }

    /** The level's wind manager, made the first time it is asked for. */
    public static WindManager getOrCreate(Level level) {
        return MANAGERS.computeIfAbsent(level, WindManager::new);
    }

    /** Whether the wind can be read: the level knows the world seed. */
    public boolean usable() {
        return seedKnown;
    }

    /** The wind at the position: the override when set, else the natural wind. */
    public Vec3 getWindMovement(Vec3 pos) {
        return windOverride.orElse(naturalWind);
    }

    /** Sends the override to the level's players (recorded as the synced value; nothing is sent). */
    public void trySync(Level level) {
        syncedOverride = windOverride;
    }
}
