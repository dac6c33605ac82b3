// Stand-in for the game's wolf (net.minecraft.world.entity.animal.wolf.Wolf).
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** A tamed wolf grows to 40 health, as in the game. */
    @Override
    protected void applyTamingSideEffects() {
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        health.setBaseValue(isTame() ? 40.0 : 8.0);
        if (isTame()) setHealth(getMaxHealth());
    }
}
