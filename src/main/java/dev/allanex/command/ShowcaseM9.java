package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * A tiny M9 sandbox: a flat stone slab with the M9 machines and demos in a 3×2 grid, inside a
 * tier-6 showcase colony that is founded fresh whenever no colony covers the scene centre.
 */
public final class ShowcaseM9 {
    /**
     * A name-based UUID from a fixed string is the same on every run, so a later build can find
     * and dissolve the colonies an earlier build created.
     */
    private static final UUID OWNER =
            UUID.nameUUIDFromBytes("allanex-m9-showcase".getBytes(StandardCharsets.UTF_8));
    /**
     * Column pitch. Each pad is 20 blocks wide (0..19), so columns keep a 2-block gap; rows use a
     * fixed 24-block pitch instead.
     */
    private static final int SLOT = 22;
    private static final int X0 = -32;
    private static final int Z0 = 2;

    private ShowcaseM9() {
    }

    /**
     * col 0..2, row 0..1; for example slot(origin, 2, 1) = origin + (12, 0, 26).
     */
    private static BlockPos slot(BlockPos origin, int col, int row) {
        return origin.offset(X0 + col * SLOT, 0, Z0 + row * 24);
    }

    public static int build(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        ServerPlayer player = src.getPlayer();
        // The scene starts 4 blocks ahead of the player's facing, or to the south when there is no
        // player.
        BlockPos origin = BlockPos.containing(src.getPosition())
                .relative(player != null ? player.getDirection() : Direction.SOUTH, 4);

        // Wipe a generous footprint (including the power-link span above the slab) and lay the slab.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(X0 - 1, 0, 0), origin.offset(X0 + 3 * SLOT - 2, 20, 48))) {
            // This covers x -33..32, y 0..20 and z 0..48 from origin: the last column ends at
            // 12+19=31 and the second row at 26+19=45.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(X0 - 1, -2, 0), origin.offset(X0 + 3 * SLOT - 2, -1, 48))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        // Remove leftover non-player entities and power-link spans from a previous build.
        AABB band = AABB.encapsulatingFullBlocks(origin.offset(-35, -2, -2), origin.offset(34, 22, 50));
        // Players are excluded so the person running the command is not removed.
        level.getEntitiesOfClass(Entity.class, band, e -> !(e instanceof Player)).forEach(Entity::discard);
        SelfTest.clearSpans(level, band);

        // The colony lookup uses this point. Any colony already covering it is reused as is, tier
        // and trust unchanged.
        BlockPos coreWorld = origin.offset(0, 0, 24);
        Colony colony = Colonies.at(level, coreWorld);
        if (colony == null) {
            // Rebuild: purge any previous showcase colony, then found a fresh tier-6 one.
            for (var old : List.copyOf(Colonies.ownedBy(OWNER))) {
                Colonies.dissolve(old);
            }
            colony = Colony.create(OWNER, "M9 showcase", level.dimension(), coreWorld);
            colony.tier = 6;
            if (player != null) {
                colony.trusted.add(player.getUUID());
            }
            Colonies.registry().add(colony);
            // The index is rebuilt after the add so it includes the new colony.
            Colonies.rebuildIndex();
            Colonies.changed();
        }

        ShowcaseM9MatLog.buildMatLog(level, slot(origin, 0, 0));
        ShowcaseM9Power.buildPower(level, slot(origin, 1, 0));
        ShowcaseM9Gear.buildGear(level, slot(origin, 2, 0));
        ShowcaseM9Rule.buildRule(level, slot(origin, 0, 1));
        ShowcaseM9Restoration.buildRestoration(level, slot(origin, 1, 1));
        ShowcaseM9Seed.buildSeed(level, slot(origin, 2, 1));

        String state = "colony " + colony.name + " tier " + colony.tier + " at " + colony.corePos.toShortString();
        src.sendSuccess(() -> Component.literal("[showcase] M9 scene built at "
                        + origin.toShortString() + "; " + state), false);
        Allanex.LOG.info("[showcase] M9 scene at {}: {}", origin.toShortString(), state);
        // A single success for the command result.
        return 1;
    }
}
