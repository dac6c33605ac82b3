package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.GyroHeartBlockEntity;
import dev.allanex.energy.PhaseLinks;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.registry.AllanexBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Slot 1 of the M9 showcase: power as links — phase nodes on the gyro top, the singularity top
 * and a lamp post (gyro top → singularity top → post), two industrial lamps on the post, and the
 * singularity core ignited.
 */
public final class ShowcaseM9Power {
    private ShowcaseM9Power() {
    }

    public static void buildPower(ServerLevel level, BlockPos origin) {
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(0, 0, 0), origin.offset(19, 8, 19))) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(0, -1, 0), origin.offset(19, -1, 19))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        // The slab rebuilds in place, and last run's power spans hang above the machine tops —
        // clear the column or a rebuild inherits a floating span.
        SelfTest.clearSpans(level, AABB.encapsulatingFullBlocks(origin.offset(-1, -2, -1), origin.offset(20, 10, 20)));

        // Two big machines 10 blocks apart, with phase nodes on their tops and on the lamp post.
        BlockPos core = origin.offset(4, 0, 4);
        BlockPos gyro = origin.offset(14, 0, 4);
        BlockPos coreTop = origin.offset(4, 5, 4); // singularity top port
        BlockPos gyroTop = origin.offset(14, 3, 4); // gyro top port
        BlockPos post = origin.offset(10, 4, 16); // relay + lamp post
        // The non-short-circuit & runs both placements even if the first fails.
        boolean pair = TestM1.placeBigAt(level, core, AllanexBlocks.SINGULARITY_CORE.get(), Direction.SOUTH)
                & TestM1.placeBigAt(level, gyro, AllanexBlocks.GYRO_HEART.get(), Direction.SOUTH);
        // Four-block post under the relay, with a lamp on each side of it.
        for (int i = 0; i < 4; i++) {
            level.setBlock(post.below(4 - i), Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
        }
        level.setBlock(post.west(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState(), 3);
        level.setBlock(post.east(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState(), 3);
        // Nodes are placed before linking, since the links join these three positions.
        for (BlockPos p : List.of(coreTop, gyroTop, post)) {
            level.setBlock(p, AllanexBlocks.PHASE_NODE.get().defaultBlockState(), 3);
        }
        if (level.getBlockEntity(gyro) instanceof GyroHeartBlockEntity gyroEntity) {
            gyroEntity.buffer().fill(gyroEntity.buffer().room());
        }
        // The chain goes gyro top to singularity top, then singularity top to the post. The tops
        // sit at different heights (y 3 and y 5).
        var linkA = PhaseLinks.link(level, null, gyroTop, coreTop);
        var linkB = PhaseLinks.link(level, null, coreTop, post);
        if (level.getBlockEntity(core) instanceof SingularityCoreBlockEntity singularity) {
            singularity.ignite();
        }
        Allanex.LOG.info("[showcase m9] power piece at {}: placed {}, links {} / {}",
                origin.toShortString(), pair, linkA, linkB);
    }
}
