// Stand-in for the game's note block instrument property value (net.minecraft.world.level.block.state.properties.NoteBlockInstrument).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    /**
     * Only two of the game's many instruments.
     */
    HARP("harp"), BASEDRUM("basedrum");

    private final String name;

    NoteBlockInstrument(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
