/*
 * Keeps a shared list of active seed-unpacking markers and turns each into floor-level particles
 * on every client tick. start and clear feed the list from outside, and tick prunes it, draws, and
 * is the only place markers age. A marker's age is the level's game time minus the payload's start
 * tick, so no per-marker counter is stored. ring draws the growing outline phase, and tick draws
 * the sweep phase inline.
 */
package dev.allanex.client;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.network.SeedUnpackPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** Client side of a seed unpacking: a ring tracing the area's XZ outline, growing to
 *  full size, then a line sweeping from -X to +X. 140 ticks, then the marker expires.
 *  Purely cosmetic, derived from the payload. */
public final class ClientSeeds {
    private static final int RING = 0xFF7FFFF0;
    private static final int SWEEP = 0xFF9FE8FF;
    private static final int RING_TICKS = 40, END_TICKS = 140;
    private static final List<SeedUnpackPayload> ACTIVE = new ArrayList<>();

    private ClientSeeds() {}

    public static void start(SeedUnpackPayload p) { ACTIVE.add(p); }

    public static void clear() { ACTIVE.clear(); }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, every marker is dropped so none carries over to the next world.
        if (level == null) {
            ACTIVE.clear();
            return;
        }
        if (mc.isPaused()) return;
        RandomSource rnd = level.getRandom();
        // Expiry is checked against game time before drawing, so a marker draws for ages 0 to 139
        // and is gone at 140.
        ACTIVE.removeIf(seed -> level.getGameTime() - seed.start() >= END_TICKS);
        for (SeedUnpackPayload p : ACTIVE) {
            // Clamped at 0 so a start tick ahead of the client's clock still draws the smallest
            // ring.
            long age = Math.max(0, level.getGameTime() - p.start());
            double y = p.min().getY() + 0.15;
            // Max is an inclusive block coordinate, hence +1: min X 0 and max X 9 give center 5
            // and half-width 5, spanning 0 to 10.
            double cx = (p.min().getX() + p.max().getX() + 1) / 2.0;
            double cz = (p.min().getZ() + p.max().getZ() + 1) / 2.0;
            double hx = (p.max().getX() - p.min().getX() + 1) / 2.0;
            double hz = (p.max().getZ() - p.min().getZ() + 1) / 2.0;
            if (age < RING_TICKS) {
                // Age 0 gives 1/40 of the outline, and age 39 gives the full size.
                double f = (age + 1) / (double) RING_TICKS; // grows to the full outline
                ring(level, cx, y, cz, hx * f, hz * f);
                continue;
            }
            // -X to +X line sweep across the floor.
            double x = p.min().getX() + ((age - RING_TICKS + 1) / 100.0) * hx * 2;
            var line = GlowParticleOptions.of(SWEEP).size(0.2f).age(12);
            for (double z = cz - hz; z <= cz + hz; z += 1.0) {
                level.addParticle(line, x, y, z, 0, 0.02, 0);
            }
            var spark = GlowParticleOptions.of(RING).size(0.1f).age(16);
            for (int i = 0; i < 24; i++) {
                level.addParticle(spark, cx + (rnd.nextDouble() * 2 - 1) * hx, y,
                        cz + (rnd.nextDouble() * 2 - 1) * hz, 0, 0.04, 0);
            }
        }
    }

    private static void ring(ClientLevel level, double cx, double y, double cz,
            double hx, double hz) {
        var glow = GlowParticleOptions.of(RING).size(0.18f).age(8);
        // One segment per block of full width, at least 1, so a zero-size ring still divides
        // safely.
        int nx = Math.max(1, (int) Math.ceil(hx * 2));
        int nz = Math.max(1, (int) Math.ceil(hz * 2));
        for (int i = 0; i <= nx; i++) {
            double x = cx - hx + 2.0 * hx * i / nx;
            level.addParticle(glow, x, y, cz - hz, 0, 0, 0);
            level.addParticle(glow, x, y, cz + hz, 0, 0, 0);
        }
        // Starts at 1 and stops before nz because the X loop already placed the four corners.
        for (int i = 1; i < nz; i++) {
            double z = cz - hz + 2.0 * hz * i / nz;
            level.addParticle(glow, cx - hx, y, z, 0, 0, 0);
            level.addParticle(glow, cx + hx, y, z, 0, 0, 0);
        }
    }
}
