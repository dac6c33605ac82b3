// Stand-in for the game's vindicator (net.minecraft.world.entity.monster.illager.Vindicator).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No goals or axe attack here, unlike the game's vindicator.
 */
public class Vindicator extends Monster {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }
}
