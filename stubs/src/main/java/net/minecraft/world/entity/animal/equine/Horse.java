// Stand-in for the game's horse (net.minecraft.world.entity.animal.equine.Horse).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's horse extends AbstractHorse instead.
 */
public class Horse extends Animal {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }
}
