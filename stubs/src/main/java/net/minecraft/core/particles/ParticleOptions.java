// Stand-in for the game's particle parameters (net.minecraft.core.particles.ParticleOptions); particles are inert.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
