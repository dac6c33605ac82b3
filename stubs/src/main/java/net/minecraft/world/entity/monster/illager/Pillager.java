// Stand-in for the game's pillager (net.minecraft.world.entity.monster.illager.Pillager).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No goals or crossbow attack here, unlike the game's pillager.
 */
public class Pillager extends Monster {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}
