// Stand-in for the game's llama (net.minecraft.world.entity.animal.equine.Llama).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's llama extends AbstractChestedHorse instead.
 */
public class Llama extends Animal {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }
}
