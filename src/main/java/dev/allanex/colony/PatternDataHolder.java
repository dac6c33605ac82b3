package dev.allanex.colony;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Implemented by a {@link net.minecraft.world.level.block.entity.BlockEntity}
 * that carries its own state into a captured Pattern and back out on spawn.
 */
public interface PatternDataHolder {

    /**
     * Write this holder's Pattern-scoped data into {@code output}.
     */
    void writePatternData(ValueOutput output);

    /**
     * Read back what {@link #writePatternData} wrote, from {@code input}.
     */
    void readPatternData(ValueInput input);
}
