package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Reads FrozenLib's wind at a point as a horizontal strength relative to the configured
 * reference, clamped to 0..1.5; 0.5 while the wind is not usable yet.
 */
public final class Wind {
    /**
     * Static, so the warning is logged at most once for all levels, and only from the server side.
     */
    private static boolean warned;

    private Wind() {
    }

    public static boolean available(Level level) {
        return WindManager.getOrCreate(level).usable();
    }

    public static double strength(Level level, Vec3 p) {
        WindManager wm = WindManager.getOrCreate(level);
        if (!wm.usable()) {
            if (!warned && !level.isClientSide()) {
                warned = true;
                Allanex.LOG.warn("FrozenLib wind is not usable yet (world seed unknown); wind generators use strength 0.5");
            }
            // This 0.5 is the neutral value: in the generators, 0.5 + 0.5 gives a wind factor of
            // exactly 1.0.
            return 0.5;
        }
        Vec3 w = wm.getWindMovement(p);
        // Only the horizontal magnitude counts. A wind equal to the configured reference gives
        // 1.0.
        return Mth.clamp(Math.sqrt(w.x * w.x + w.z * w.z) / AllanexConfig.WIND_REFERENCE.get(), 0, 1.5);
    }
}
