package dev.allanex.client;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.network.ReformFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client side of a Reform cast: for ~1s a matter stream flows from the source to the
 *  target point. Purely cosmetic, derived from the payload. */
public final class ReformVisuals {
    private static final int COLOR = 0xFF9FB4C8;
    private static final int TICKS = 20;
    private static final List<Run> RUNS = new ArrayList<>();

    /**
     * Age sits in a one-element array so the removeIf lambda can advance it inside the record.
     */
    private record Run(Vec3 from, Vec3 to, int[] age) {}

    private ReformVisuals() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    public static void handle(ReformFxPayload p) {
        RUNS.add(new Run(p.from(), p.to(), new int[] {0}));
    }

    private static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // No level: pending runs are dropped.
        if (level == null) {
            RUNS.clear();
            return;
        }
        RandomSource r = level.getRandom();
        // Particle lifetime equals the run length of 20 ticks.
        var glow = GlowParticleOptions.of(COLOR).size(0.15f).age(TICKS);
        RUNS.removeIf(run -> {
            // t is the age before the increment, so 0 on a run's first tick.
            int t = run.age()[0]++;
            // Charge cloud at the source, decaying.
            int cloud = Math.max(2, 12 - t / 2);
            for (int i = 0; i < cloud; i++) {
                level.addParticle(glow, run.from().x + (r.nextDouble() - 0.5) * 0.8,
                        run.from().y + r.nextDouble() * 1.8,
                        run.from().z + (r.nextDouble() - 0.5) * 0.8, 0, 0.01, 0);
            }
            // Stream particles along an arc, reaching the target over the first 12 ticks.
            Vec3 d = run.to().subtract(run.from());
            // reach = (t + 1) / 12, which is 1/12 at t = 0 and 1.0 from t = 11 on.
            double reach = Math.min(1.0, (t + 1) / (TICKS * 0.6));
            for (int i = 0; i < 6; i++) {
                double f = reach * r.nextDouble();
                Vec3 p = run.from().add(d.scale(f));
                // Lifted 0.9 with an arc of up to 0.8 at the midpoint, and no arc at either end.
                level.addParticle(glow, p.x, p.y + 0.9 + Math.sin(f * Math.PI) * 0.8,
                        p.z, 0, 0, 0);
            }
            // Burst at the target once the stream has arrived.
            if (t >= TICKS * 0.6) {
                // Runs for t = 12 through 19, eight ticks in all.
                for (int i = 0; i < 10; i++) {
                    level.addParticle(glow, run.to().x + (r.nextDouble() - 0.5) * 0.6,
                            run.to().y + r.nextDouble() * 1.8,
                            run.to().z + (r.nextDouble() - 0.5) * 0.6, 0, 0, 0);
                }
            }
            // Removed after drawing t = 19, its twentieth tick.
            return t + 1 >= TICKS;
        });
    }
}
