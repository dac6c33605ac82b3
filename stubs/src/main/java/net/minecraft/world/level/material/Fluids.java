// Stand-in for the game's fluid constants (net.minecraft.world.level.material.Fluids).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** The game's fluids, registered under minecraft:<name> when this class initialises. */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    private static final FlowingFluid[] WATER_PAIR = FlowingFluid.pair(() -> Blocks.WATER, 5, true);
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", WATER_PAIR[1]);
    public static final FlowingFluid WATER = register("water", WATER_PAIR[0]);
    // Lava keeps still: the mod's jobs read lava sources only (magma tap, crucible).
    private static final FlowingFluid[] LAVA_PAIR = FlowingFluid.pair(() -> Blocks.LAVA, 30, false);
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", LAVA_PAIR[1]);
    public static final FlowingFluid LAVA = register("lava", LAVA_PAIR[0]);

    private Fluids() {}

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
