package dev.allanex.client.render;

import dev.allanex.energy.Wind;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Wind-driven sway of HV line spans. The motion is a deterministic function of the game time,
 * the span's length and id, and the wind at its midpoint — never randomness.
 */
public final class HvSway {
    private HvSway() {}

    /** Sway displacement in blocks: half the wind-scaled amplitude as a steady offset, plus a sine
     *  swell of the full amplitude whose period grows with the span's length. */
    public static double amplitude(ClientLevel level, ClientSpans.Span s) {
        double len = s.a.distanceTo(s.b);
        Vec3 mid = s.a.add(s.b).scale(0.5);
        // Capped at 2 blocks. Example: len 25 at wind strength 1 gives 1.0.
        double amp = Math.min(2, 0.04 * len * Wind.strength(level, mid));
        // Example: a 20-block span has a period of 80 ticks.
        double period = 40 + 2 * len; // longer spans swing slower
        // The id-based phase offset keeps neighbouring spans from swinging in unison.
        double t = level.getGameTime() + s.id * 7;
        // The result ranges from -0.5·amp to 1.5·amp.
        return 0.5 * amp + amp * Math.sin(2 * Math.PI * t / period);
    }

    /** Horizontal sway direction — the frozenlib wind at the line's midpoint, or +X when the wind
     *  manager is not usable or the horizontal wind is negligible. */
    public static Vec3 direction(ClientLevel level, ClientSpans.Span s) {
        WindManager wm = WindManager.getOrCreate(level);
        Vec3 w = wm.usable() ? wm.getWindMovement(s.a.add(s.b).scale(0.5)) : new Vec3(1, 0, 0);
        Vec3 h = new Vec3(w.x, 0, w.z);
        // A near-zero horizontal vector is not normalised; +X is used instead.
        return h.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : h.normalize();
    }
}
