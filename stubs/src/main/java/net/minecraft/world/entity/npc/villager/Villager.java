// Stand-in for the game's villager (net.minecraft.world.entity.npc.villager.Villager).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No professions or trading here, unlike the game's villager.
 */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
