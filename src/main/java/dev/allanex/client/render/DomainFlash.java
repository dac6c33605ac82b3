/*
 * Shows a short glow on a set of lamp positions when a DomainFlashPayload arrives. handle queues a
 * flash, and tick, called once per client tick, spawns glow particles on each lamp of every queued
 * flash and drops a flash once its countdown runs out.
 */
package dev.allanex.client.render;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.network.DomainFlashPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** Brief glow flash on every lamp of a domain. */
public final class DomainFlash {

    /**
     * The countdown is a one-element array because record fields are final, yet the count has to
     * drop each tick.
     */
    private record Flash(java.util.List<BlockPos> lamps, int[] left) {}

    private static final List<Flash> FLASHES = new ArrayList<>();

    private DomainFlash() {}

    public static void handle(DomainFlashPayload payload) {
        FLASHES.add(new Flash(List.copyOf(payload.lamps()), new int[]{DomainFlashPayload.FLASH_TICKS})); // ~0.5 s
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, nothing can be drawn, so pending flashes are discarded.
        if (level == null) { FLASHES.clear(); return; }
        FLASHES.removeIf(flash -> {
            // The particle size shrinks as the remaining ticks fall, from 0.6 + 0.6·t down toward
            // 0.6.
            float t = flash.left[0] / 10f;   // fade out
            for (BlockPos pos : flash.lamps) {
                level.addParticle(GlowParticleOptions.of(0xFFFFF5D0)
                                .size(0.6f + 0.6f * t).age(3),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0, 0);
            }
            // Particles are spawned before the decrement, so a flash starting at N ticks emits on
            // N ticks.
            return --flash.left[0] <= 0;
        });
    }
}
