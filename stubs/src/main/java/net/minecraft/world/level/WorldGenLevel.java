// Stand-in for the game's level view given to features (net.minecraft.world.level.WorldGenLevel).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();
}
