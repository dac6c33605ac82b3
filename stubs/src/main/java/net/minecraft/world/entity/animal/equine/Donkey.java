// Stand-in for the game's donkey (net.minecraft.world.entity.animal.equine.Donkey).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's donkey extends AbstractChestedHorse instead.
 */
public class Donkey extends Animal {
    public Donkey(EntityType<? extends Donkey> type, Level level) {
        super(type, level);
    }
}
