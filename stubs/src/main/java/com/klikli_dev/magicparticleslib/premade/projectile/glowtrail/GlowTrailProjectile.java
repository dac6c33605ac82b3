// Stand-in for MagicParticlesLib's glow trail visual (com.klikli_dev.magicparticleslib.premade.projectile.glowtrail.GlowTrailProjectile); inert.
package com.klikli_dev.magicparticleslib.premade.projectile.glowtrail;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A glowing trail flying from one point to another, with a head and a tail colour. */
public final class GlowTrailProjectile {
    private final Level level;
    private final Vec3 from;
    private final Vec3 to;
    private int headColor = -1;
    private int tailColor = -1;

    public GlowTrailProjectile(Level level, Vec3 from, Vec3 to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    public GlowTrailProjectile colors(int headColor, int tailColor) {
        this.headColor = headColor;
        this.tailColor = tailColor;
        return this;
    }
}
