// Stand-in for the game's creeper (net.minecraft.world.entity.monster.Creeper).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A creeper: once ignited it swells each tick and explodes when the swell reaches its fuse (twice the radius when powered). */
public class Creeper extends Monster {
    private int swell;
    private int maxSwell = 30;
    private int explosionRadius = 3;
    private boolean powered;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (isAlive() && ignited) {
            // Swell only grows here, while the game's swell shrinks back when a target moves out
            // of range.
            swell++;
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        if (level().isClientSide()) return;
        dead = true;
        // No cloud of the creeper's active effects is left, unlike the game.
        level().explode(this, getX(), getY(), getZ(), explosionRadius * (powered ? 2.0F : 1.0F), Level.ExplosionInteraction.MOB);
        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (powered) output.putBoolean("powered", true);
        output.putInt("Fuse", maxSwell);
        output.putInt("ExplosionRadius", explosionRadius);
        output.putBoolean("ignited", ignited);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        powered = input.getBooleanOr("powered", false);
        maxSwell = input.getIntOr("Fuse", 30);
        explosionRadius = input.getIntOr("ExplosionRadius", 3);
        ignited = input.getBooleanOr("ignited", false);
    }
}
