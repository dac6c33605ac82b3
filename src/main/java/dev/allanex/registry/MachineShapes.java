package dev.allanex.registry;

import dev.allanex.Allanex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Per-cell outlines of the big machines drawn with GeckoLib, keyed by the cell's offset from the
 * center in the north-facing frame (BigMachineBlock turns them with the facing). Every cell of the
 * machine's own footprint gets an outline: a full block, unless the table gives the machine one.
 */
public final class MachineShapes {
    /** Upright posts: poles and pylons. */
    private static final VoxelShape POST = Block.box(4, 0, 4, 12, 16, 12);

    /** Machines whose cells are not full blocks, by block id. */
    private static final Map<String, Function<Vec3i, VoxelShape>> OUTLINES = Map.of(
            "wooden_pole", o -> POST,
            "steel_pylon", o -> POST,
            "hv_pylon", o -> POST,
            "cryo_node", o -> POST,
            "treadwheel", MachineShapes::treadwheel);

    /** Built once per machine; the footprints don't change after registration. */
    private static final Map<String, Map<Vec3i, VoxelShape>> CACHE = new ConcurrentHashMap<>();

    private MachineShapes() {}

    /** The outline of every footprint cell of big machine {@code id}; null when it is no big machine. */
    public static @Nullable Map<Vec3i, VoxelShape> of(String id) {
        return CACHE.computeIfAbsent(id, MachineShapes::build);
    }

    private static @Nullable Map<Vec3i, VoxelShape> build(String id) {
        if (!(BuiltInRegistries.BLOCK.getValue(Allanex.id(id)) instanceof BigMachineBlock block)) return null;
        Function<Vec3i, VoxelShape> outline = OUTLINES.getOrDefault(id, o -> Shapes.block());
        Map<Vec3i, VoxelShape> shapes = new HashMap<>();
        for (Vec3i o : block.offsets()) shapes.put(o, outline.apply(o));
        return Map.copyOf(shapes);
    }

    /** The wheel is walked from inside: a floor plank under the walker and headroom above it. */
    private static VoxelShape treadwheel(Vec3i o) {
        if (o.getX() != 0 || o.getY() == 2) return Shapes.block();
        // 2/16 matches the walker's floor height in TreadwheelBlockEntity.floor().
        return o.getY() == 0 ? Block.box(0, 0, 0, 16, 2, 16) : Shapes.empty();
    }
}
