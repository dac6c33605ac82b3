// Stand-in for MagicParticlesLib's lightning particle (com.klikli_dev.magicparticleslib.premade.particle.lightning.LightningParticleOptions); inert.
package com.klikli_dev.magicparticleslib.premade.particle.lightning;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.phys.Vec3;

/** A lightning bolt from the particle's position to a target; a value the level ignores. */
public record LightningParticleOptions(Vec3 target, int color, float size, float spread, int seed, int lifetime)
        implements ParticleOptions {
    private static final ParticleType<LightningParticleOptions> TYPE = new ParticleType<>(false) {};

    @Override
    public ParticleType<LightningParticleOptions> getType() {
        return TYPE;
    }
}
