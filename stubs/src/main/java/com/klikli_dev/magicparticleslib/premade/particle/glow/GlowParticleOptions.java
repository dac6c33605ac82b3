// Stand-in for MagicParticlesLib's glow particle (com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions); inert.
package com.klikli_dev.magicparticleslib.premade.particle.glow;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** A glowing dot of an ARGB colour, a size (blocks) and an age (ticks); a value the level ignores. */
public record GlowParticleOptions(int color, float size, int age) implements ParticleOptions {
    private static final ParticleType<GlowParticleOptions> TYPE = new ParticleType<>(false) {};

    /** A glow of the colour with the default size and age. */
    public static GlowParticleOptions of(int color) {
        return new GlowParticleOptions(color, 0.25f, 20);
    }

    public GlowParticleOptions size(float size) {
        return new GlowParticleOptions(color, size, age);
    }

    public GlowParticleOptions age(int age) {
        return new GlowParticleOptions(color, size, age);
    }

    @Override
    public ParticleType<GlowParticleOptions> getType() {
        return TYPE;
    }
}
