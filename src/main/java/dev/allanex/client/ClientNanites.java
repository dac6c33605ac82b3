/*
 * Produces client-side swarm effects every tick and bubble rings on request. tick() first prunes
 * hum loops that have stopped or belong to another level. It then scans for swarms within a
 * 96-block box around the camera's eye. For each swarm it spawns glow particles inside the
 * bounding box, and starts a looping sound for any swarm within SOUND_RANGE that has none. LOOPS
 * holds one loop per entity id. Each loop follows its swarm and stops itself when out of range or
 * removed, and the next prune then frees that id for a new loop.
 */
package dev.allanex.client;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.config.AllanexClientConfig;
import dev.allanex.network.NaniteBubblePayload;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.worker.NaniteSwarmEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Client-side effects of {@link NaniteSwarmEntity}: glow particles around swarms near the
 * camera (halved past 32 blocks), one looping hum per swarm within sound range, and the build
 * bubble the server asks for.
 */
public final class ClientNanites {
    private static final int SWARM_COLOR = 0xFFC9D1D9;
    private static final int BUBBLE_COLOR = 0xFFA0E8FF;
    private static final double SOUND_RANGE = 24.0;

    /**
     * Keyed by entity id. Entries leave only through the prune in tick() or through clear().
     */
    private static final Map<Integer, SwarmLoop> LOOPS = new HashMap<>();

    private ClientNanites() {
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var cam = mc.getCameraEntity();
        // The prune runs before the null and pause checks. When no level is loaded, level is null,
        // so every loop's swarm level differs and all loops are dropped.
        LOOPS.values().removeIf(l -> l.isStopped() || l.swarm.level() != level);
        if (level == null || cam == null || mc.isPaused()) {
            return;
        }

        var eye = cam.getEyePosition();
        // This is the configured particle count per swarm per tick. A base of 9 gives 9 near the
        // camera and 4 past 32 blocks, because of integer halving.
        int base = AllanexClientConfig.CLIENT_NANITE_PARTICLES.get();
        var r = level.getRandom();
        // The search box is a cube reaching 96 blocks in each axis, so swarms in its corners can
        // be about 166 blocks away. The 32-block and sound checks use true distance.
        for (var s : level.getEntitiesOfClass(NaniteSwarmEntity.class, new AABB(eye, eye).inflate(96.0))) {
            double d = s.position().distanceTo(eye);
            int n = d > 32.0 ? base / 2 : base;
            var b = s.getBoundingBox();
            var glow = GlowParticleOptions.of(SWARM_COLOR).size(0.05f).age(6);
            for (int i = 0; i < n; i++) {
                // Each particle lands at a uniformly random point inside the swarm's bounding box
                // and has no velocity.
                level.addParticle(glow,
                        b.minX + r.nextDouble() * b.getXsize(),
                        b.minY + r.nextDouble() * b.getYsize(),
                        b.minZ + r.nextDouble() * b.getZsize(),
                        0, 0, 0);
            }
            // The check by id keeps a humming swarm from getting a second loop. A swarm that left
            // range gets a new loop only after its old one has stopped and been pruned.
            if (d <= SOUND_RANGE && !LOOPS.containsKey(s.getId())) {
                var loop = new SwarmLoop(s);
                LOOPS.put(s.getId(), loop);
                mc.getSoundManager().play(loop);
            }
        }
    }

    /** Ring of glow particles around each given block position. */
    public static void bubble(final NaniteBubblePayload p) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        var glow = GlowParticleOptions.of(BUBBLE_COLOR).size(0.12f).age(20);
        for (var pos : p.positions()) {
            for (int i = 0; i < 16; i++) {
                // Sixteen steps of 22.5° trace a horizontal circle of radius 0.9 around the block
                // centre. For example, i = 4 gives π/2, placing the particle at centre x and z +
                // 0.9.
                double a = i * Math.PI * 2.0 / 16;
                level.addParticle(glow,
                        pos.getX() + 0.5 + Math.cos(a) * 0.9,
                        pos.getY() + 0.5,
                        pos.getZ() + 0.5 + Math.sin(a) * 0.9,
                        0, 0, 0);
            }
        }
    }

    public static void clear() {
        // This only forgets the loops; it does not call stop() on them.
        LOOPS.clear();
    }

    /**
     * A looping sound held 1.5 blocks above its swarm and moved every tick. It stops itself once
     * the swarm is removed, the camera is missing, or the camera is more than SOUND_RANGE away.
     */
    private static final class SwarmLoop extends AbstractTickableSoundInstance {
        private final NaniteSwarmEntity swarm;

        SwarmLoop(NaniteSwarmEntity swarm) {
            super(AllanexSounds.of("entity.nanite_swarm.loop"), SoundSource.NEUTRAL, RandomSource.create());
            this.swarm = swarm;
            this.looping = true;
            // Together with looping = true, a delay of 0 makes the sound repeat with no pause
            // between plays.
            this.delay = 0;
            follow();
        }

        private void follow() {
            this.x = swarm.getX();
            this.y = swarm.getY() + 1.5;
            this.z = swarm.getZ();
        }

        @Override
        public void tick() {
            var cam = Minecraft.getInstance().getCameraEntity();
            if (swarm.isRemoved() || cam == null || swarm.position().distanceTo(cam.getEyePosition()) > SOUND_RANGE) {
                this.stop();
            } else {
                follow();
            }
        }
    }
}
