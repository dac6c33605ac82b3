// Stand-in for MagicParticlesLib's client visual spawner (com.klikli_dev.magicparticleslib.premade.projectile.VisualEntitySpawner); inert.
package com.klikli_dev.magicparticleslib.premade.projectile;

import com.klikli_dev.magicparticleslib.premade.projectile.glowtrail.GlowTrailProjectile;

import net.minecraft.world.level.Level;

public final class VisualEntitySpawner {
    private VisualEntitySpawner() {}

    /** Adds a purely visual projectile to the client level; visuals are not shown, so it is dropped. */
    public static void spawn(Level level, GlowTrailProjectile projectile) {}
}
