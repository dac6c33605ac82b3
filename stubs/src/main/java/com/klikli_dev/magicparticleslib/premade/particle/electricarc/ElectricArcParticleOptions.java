// Stand-in for MagicParticlesLib's electric arc particle (com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions); inert.
package com.klikli_dev.magicparticleslib.premade.particle.electricarc;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.phys.Vec3;

/** An arc from the particle's position to a target, with colour, size, random seed and lifetime; a value the level ignores. */
public record ElectricArcParticleOptions(Vec3 target, int color, float size, int seed, int lifetime)
        implements ParticleOptions {
    private static final ParticleType<ElectricArcParticleOptions> TYPE = new ParticleType<>(false) {};

    @Override
    public ParticleType<ElectricArcParticleOptions> getType() {
        return TYPE;
    }
}
