/*
 * Builds the seed-matrix showcase relative to origin o and supplies the demo pattern library it
 * uses. buildSeed places a matrix at o+(4,0,4), loads it with one pattern card per demo pattern
 * and fills its energy, then raises a 7×7 pad at o+(10,0,10) and sends the unpack effect to nearby
 * players. demoPatterns describes each structure as a map from relative position to block state.
 * pattern turns that map into a palette, a packed index array, a bill of materials and a hash, and
 * stores the result on the server before card wraps it in an item.
 */
package dev.allanex.command;

import dev.allanex.colony.Builds;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.RisingBlockEntity;
import dev.allanex.colony.SeedMatrixBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.SeedUnpackPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/**
 * Showcase of the seed matrix: the matrix loaded with a demo library of
 * pattern cards and full energy, plus a rising pad with the unpack effect
 * sent to nearby players.
 */
public final class ShowcaseM9Seed {
    private ShowcaseM9Seed() {}

    public static void buildSeed(ServerLevel level, BlockPos o) {
        BlockPos m = o.offset(4, 0, 4);
        // A blocked matrix footprint is not an error here: the matrix is left unstocked and the
        // pad is still built.
        if (TestM1.placeBigAt(level, m, AllanexBlocks.SEED_MATRIX.get(), Direction.SOUTH)
                && level.getBlockEntity(m) instanceof SeedMatrixBlockEntity se) {
            List<Pattern> demo = demoPatterns(level, new UUID(0L, 0L));
            // Card i goes to slot i, so the three demo patterns fill slots 0 to 2; demoPatterns
            // stores each pattern with a random id, so every call stores three new patterns.
            for (int i = 0; i < demo.size(); i++) se.inventory().put(i, card(demo.get(i)));
            se.energy().fill(se.energy().room());
        }

        // Rising 7×7 pad: gilded rim with sea lanterns, polished blackstone inside.
        BlockPos plate = o.offset(10, 0, 10);
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                boolean rim = x == 0 || z == 0 || x == 6 || z == 6;
                RisingBlockEntity.rise(level, plate.offset(x, 0, z), rim
                        ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                // A rim cell gets a lantern on top when x+z is a multiple of 3, which picks eight
                // cells: (0,0), (0,3), (0,6), (3,0), (3,6), (6,0), (6,3) and (6,6).
                if (rim && (x + z) % 3 == 0) {
                    RisingBlockEntity.rise(level, plate.offset(x, 1, z),
                            Blocks.SEA_LANTERN.defaultBlockState());
                }
            }
        }
        // floor is the pad's center cell and highestNew is the far corner one layer up, so
        // together with plate the payload spans the pad and its lantern layer.
        BlockPos floor = plate.offset(3, 0, 3);
        BlockPos highestNew = plate.offset(6, 1, 6);
        // Unpack effect for players within 96 blocks of the pad's center.
        AllanexNetwork.toNear(level, Vec3.atCenterOf(floor), 96.0,
                new SeedUnpackPayload(floor, plate, highestNew, level.getGameTime()));
    }

    /** A pattern card referencing {@code p}. */
    static ItemStack card(Pattern p) {
        ItemStack card = new ItemStack(AllanexItems.PATTERN_CARD.get());
        card.set(AllanexComponents.PATTERN_REF.get(), Pattern.Ref.of(p, p.blocks()));
        return card;
    }

    /**
     * The demo library: an outpost around its core, a yard of two wooden poles
     * joined by a copper cable, and a tower.
     */
    static List<Pattern> demoPatterns(ServerLevel level, UUID author) {
        List<Pattern> out = new ArrayList<>();
        {   // Seed Outpost — walled stone-brick floor with corner lights and the outpost core.
            Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
            floor(cells, 21, 21, Blocks.STONE_BRICKS.defaultBlockState());
            for (int i = 0; i < 21; i++) {
                // Corner cells come up twice in these edges; the map keeps one entry per position,
                // so the repeat only overwrites a cell with the same state.
                for (int[] edge : new int[][]{ {i, 0}, {i, 20}, {0, i}, {20, i} }) {
                    cells.put(new BlockPos(edge[0], 1, edge[1]), Blocks.STONE_BRICKS.defaultBlockState());
                }
            }
            for (int[] corner : new int[][]{ {0, 0}, {0, 20}, {20, 0}, {20, 20} }) {
                cells.put(new BlockPos(corner[0], 2, corner[1]), Blocks.POLISHED_ANDESITE.defaultBlockState());
                cells.put(new BlockPos(corner[0], 3, corner[1]), Blocks.SEA_LANTERN.defaultBlockState());
            }
            // The core sits at the pattern's center, one above the floor, flagged as multiblock
            // center and facing north.
            cells.put(new BlockPos(10, 1, 10), AllanexBlocks.OUTPOST_CORE.get().defaultBlockState()
                    .setValue(BaseMultiblock.CENTER, true)
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            out.add(pattern(level, "Seed Outpost", author, new Vec3i(21, 4, 21), "outpost", cells, List.of()));
        }
        {   // Seed Yard — two wooden poles linked by one copper cable.
            Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
            floor(cells, 21, 21, Blocks.SMOOTH_STONE.defaultBlockState());
            BlockState pole = AllanexBlocks.WOODEN_POLE.get().defaultBlockState()
                    .setValue(BaseMultiblock.CENTER, true);
            cells.put(new BlockPos(4, 1, 10), pole);
            cells.put(new BlockPos(16, 1, 10), pole);
            // The span joins the two pole centers, 12 blocks apart along x; pattern adds its cable
            // cost to the bill of materials.
            out.add(pattern(level, "Seed Yard", author, new Vec3i(21, 4, 21), "generic", cells,
                    List.of(new Pattern.SpanRecord(new BlockPos(4, 1, 10), new BlockPos(16, 1, 10), CableTier.COPPER))));
        }
        {   // Seed Tower — hollow andesite shaft with a stone-brick roof.
            Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
            floor(cells, 11, 11, Blocks.POLISHED_ANDESITE.defaultBlockState());
            // Walls run from y 1 to 10 and the roof sits at y 11, which is why this pattern's
            // height is 12 while the others use 4.
            for (int y = 1; y <= 10; y++) {
                for (int i = 0; i < 11; i++) {
                    for (int[] edge : new int[][]{ {i, 0}, {i, 10}, {0, i}, {10, i} }) {
                        cells.put(new BlockPos(edge[0], y, edge[1]), Blocks.POLISHED_ANDESITE.defaultBlockState());
                    }
                }
            }
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 11; z++) cells.put(new BlockPos(x, 11, z), Blocks.STONE_BRICKS.defaultBlockState());
            }
            out.add(pattern(level, "Seed Tower", author, new Vec3i(11, 12, 11), "generic", cells, List.of()));
        }
        return out;
    }

    private static void floor(Map<BlockPos, BlockState> cells, int sx, int sz, BlockState s) {
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) cells.put(new BlockPos(x, 0, z), s);
        }
    }

    /**
     * Builds and stores a pattern from the given cells and cable spans, with
     * its palette, packed indices, bill of materials and role.
     */
    private static Pattern pattern(ServerLevel level, String name, UUID author, Vec3i size, String role,
            Map<BlockPos, BlockState> cells, List<Pattern.SpanRecord> spans) {
        // Palette entry 0 is air and idx starts all zero, so any cell missing from the map decodes
        // as air.
        List<BlockState> pal = new ArrayList<>(List.of(Blocks.AIR.defaultBlockState()));
        int[] idx = new int[size.getX() * size.getY() * size.getZ()];
        Map<Item, Integer> bom = new LinkedHashMap<>();
        for (var cell : cells.entrySet()) {
            // indexOf compares states with equals, so a repeated state reuses its palette slot;
            // the search is linear in the palette size.
            int i = pal.indexOf(cell.getValue());
            if (i < 0) {
                pal.add(cell.getValue());
                i = pal.size() - 1;
            }
            BlockPos p = cell.getKey();
            // Indices run x fastest, then z, then y: in the 11×12×11 tower, cell (1,2,3) lands at
            // 1 + 11×(3 + 11×2) = 276.
            idx[p.getX() + size.getX() * (p.getZ() + size.getZ() * p.getY())] = i;
            // Every placed cell, floor included, adds one of its item to the bill.
            bom.merge(Builds.itemFor(cell.getValue()), 1, Integer::sum);
        }
        for (Pattern.SpanRecord s : spans) {
            // Cable cost comes from the straight-line length between the endpoints; for the yard
            // span distSqr is 144, so itemCost gets 12.0.
            bom.merge(Grid.cableItem(s.tier()),
                    s.tier().itemCost(Math.sqrt(s.a().distSqr(s.b()))), Integer::sum);
        }
        int bits = Pattern.bitsFor(pal.size());
        // The hash is taken over the unpacked indices, and the palette, spans and bill are copied
        // into unmodifiable collections.
        Pattern p = new Pattern(UUID.randomUUID(), name, author, level.getGameTime(),
                size, List.copyOf(pal), Pattern.pack(idx, bits), bits,
                List.of(), List.of(), Map.of(), List.copyOf(spans), List.of(),
                Map.copyOf(bom), Arrays.hashCode(idx), role);
        Pattern.store(level.getServer(), p);
        return p;
    }
}
