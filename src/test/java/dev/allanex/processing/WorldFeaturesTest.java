/*
 * Calls OutcropOreFeature.place directly on the test level with a null generator argument and a
 * fixed-seed RandomSource. It also drives lattice geode shell growth by calling randomTick by hand
 * on a charged shell and a plain one. The first test checks that a tin outcrop block appears at
 * the surface only when the vein places enough blocks and lies shallow enough. The second checks
 * that clusters grow on every face pointing outward and that the plain shell leaves its neighbours
 * as air.
 */
package dev.allanex.processing;

import static dev.allanex.processing.MachineRigs.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.BlockReplacement;
import net.minecraft.world.level.material.PushReaction;

import org.junit.jupiter.api.Test;

/** The outcrop ore feature and the lattice geode shell, run on the live level without world generation. */
class WorldFeaturesTest {

    @Test
    void outcropMarksTheSurfaceAboveABigEnoughShallowVein() {
        BlockPos at = TestGame.area();
        // One BlockReplacement with an empty first argument and tin ore as its state. All three
        // features below use it.
        var tin = List.of(new BlockReplacement(Optional.empty(), AllanexBlocks.TIN_ORE.get().defaultBlockState()));
        var level = TestGame.level();

        // A vein 6 below the surface, asking for one placed block: the outcrop sits on the surface.
        assertTrue(new OutcropOreFeature(tin, 12, 0f, OreOutcropBlock.Ore.TIN, 1, 128)
                .place(level, null, RandomSource.create(1), at.below(6)));
        // place returned true, and the marker sits at at, six blocks above the vein origin, as a
        // dry tin outcrop.
        BlockState mark = level.getBlockState(at);
        assertTrue(mark.is(AllanexBlocks.ORE_OUTCROP.get()), mark.toString());
        assertEquals(OreOutcropBlock.Ore.TIN, mark.getValue(OreOutcropBlock.ORE));
        assertFalse(mark.getValue(OreOutcropBlock.WATERLOGGED));

        // Too few blocks placed, or too deep: the vein alone.
        BlockPos b = at.east(40), c = at.east(80);
        // The fifth argument is raised from 1 to 4096. The call still returns true, but nothing
        // appears at the surface.
        assertTrue(new OutcropOreFeature(tin, 12, 0f, OreOutcropBlock.Ore.TIN, 4096, 128)
                .place(level, null, RandomSource.create(1), b.below(6)));
        assertTrue(level.getBlockState(b).isAir());
        // The sixth argument is lowered from 128 to 5 and the vein is put 20 blocks down. Ore is
        // placed at the origin, but the surface stays air.
        assertTrue(new OutcropOreFeature(tin, 12, 0f, OreOutcropBlock.Ore.TIN, 1, 5)
                .place(level, null, RandomSource.create(1), c.below(20)));
        assertTrue(level.getBlockState(c).isAir());
        assertTrue(level.getBlockState(c.below(20)).is(AllanexBlocks.TIN_ORE.get()));
    }

    @Test
    void chargedShellGrowsClustersOutwardUnchargedStaysInert() {
        // The shell is lifted three blocks so the test area lies below it rather than beside it.
        // The plain shell sits four blocks east, out of reach of the charged shell's clusters.
        BlockPos at = TestGame.area().above(3), inert = at.east(4);
        BlockState charged = AllanexBlocks.LATTICE_GEODE_SHELL.get().defaultBlockState()
                .setValue(LatticeGeodeShellBlock.CHARGED, true);
        BlockState plain = AllanexBlocks.LATTICE_GEODE_SHELL.get().defaultBlockState();
        place(at, charged);
        place(inert, plain);
        // Only the charged state takes random ticks, and the charged shell blocks pistons.
        assertTrue(charged.isRandomlyTicking());
        assertFalse(plain.isRandomlyTicking());
        assertEquals(PushReaction.BLOCK, charged.getPistonPushReaction());

        // Seed 7 fixes the rolls. Both shells share one RandomSource and get randomTick 300 times,
        // the plain one included even though it reports no random ticking.
        RandomSource rnd = RandomSource.create(7);
        for (int i = 0; i < 300; i++) {
            charged.randomTick(TestGame.level(), at, rnd);
            plain.randomTick(TestGame.level(), inert, rnd);
        }
        int grown = 0;
        for (Direction d : Direction.values()) {
            BlockState s = TestGame.level().getBlockState(at.relative(d));
            if (s.is(AllanexBlocks.LATTICE_CLUSTER.get())) {
                grown++;
                // Each cluster found faces the direction it lies in from the shell.
                assertEquals(d, s.getValue(AmethystClusterBlock.FACING), "the cluster points away from the shell");
            }
            // Every neighbour of the plain shell stays air.
            assertTrue(TestGame.level().getBlockState(inert.relative(d)).isAir());
        }
        // 300 rolls at the default 0.2 chance: about 60 growths over six faces.
        assertEquals(6, grown);
    }
}
