package dev.allanex.client.render;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.energy.Catenary;
import dev.allanex.network.LightningPulsePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Client end of LightningPulse: each run travels along its span starting at its given tick. */
public final class ClientLightning {
    private ClientLightning() {}

    /**
     * start is an absolute game tick; speed is the distance per tick, shared by every span of one
     * payload.
     */
    private record Run(int spanId, long start, boolean fromA, float speed) {}

    private static final List<Run> RUNS = new ArrayList<>();

    public static void handle(LightningPulsePayload p) {
        for (LightningPulsePayload.Entry e : p.spans()) {
            RUNS.add(new Run(e.spanId(), e.startTick(), e.fromA(), p.speed()));
        }
    }

    /** Per tick: glow spots at each run's current arc length; a run past the end is dropped. */
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level every pending run is discarded.
        if (level == null) { RUNS.clear(); return; }
        long now = level.getGameTime();
        RUNS.removeIf(r -> {
            ClientSpans.Span s = ClientSpans.get(r.spanId);
            // A run whose span is gone is dropped.
            if (s == null) return true;
            // A run that has not started yet is kept but draws nothing.
            if (now < r.start) return false;
            // arc length of the span's rendered polyline
            Vec3[] pts = s.points != null ? s.points : Catenary.points(s.a, s.b, s.sag());
            double len = 0d;
            double[] cum = new double[pts.length];
            for (int i = 1; i < pts.length; i++) { len += pts[i].distanceTo(pts[i - 1]); cum[i] = len; }
            // Speed 0.5 and 10 ticks since start give d = 5; on a span 4 long the run is dropped.
            double d = (now - r.start) * r.speed;
            if (d > len) return true; // reached the far end
            // a short trail: three spots over the last block behind the head
            for (double back = 0d; back <= 1d; back += 0.5d) {
                // Spots at d, d - 0.5 and d - 1, clamped at 0 so early spots gather on the start
                // point.
                double at = Math.max(0d, d - back);
                // A run not from A measures its distance from the far end.
                Vec3 p = along(pts, cum, r.fromA ? at : len - at);
                level.addParticle(GlowParticleOptions.of(-1).age(8), p.x, p.y, p.z, 0, 0, 0);
            }
            return false;
        });
    }

    /**
     * Returns the point at arc length d along the polyline; a d past the end gives the last point.
     */
    private static Vec3 along(Vec3[] pts, double[] cum, double d) {
        for (int i = 1; i < pts.length; i++) {
            if (cum[i] >= d) {
                double seg = cum[i] - cum[i - 1];
                // A zero-length segment would divide by zero, so it yields its first point.
                return pts[i - 1].lerp(pts[i], seg <= 1e-9 ? 0d : (d - cum[i - 1]) / seg);
            }
        }
        return pts[pts.length - 1];
    }
}
