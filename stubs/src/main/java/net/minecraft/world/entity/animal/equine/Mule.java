// Stand-in for the game's mule (net.minecraft.world.entity.animal.equine.Mule).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's mule extends AbstractChestedHorse instead.
 */
public class Mule extends Animal {
    public Mule(EntityType<? extends Mule> type, Level level) {
        super(type, level);
    }
}
