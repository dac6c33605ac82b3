/*
 * Builds the data a client needs to draw a colony project as ghost blocks and cable lines, and
 * sends it to one player. answer chooses the projects, either one project by id in any colony of
 * the player's dimension or every open project of colonies containing the player, and calls build
 * for each. build collects unplaced cells, expanding multiblocks to all their positions, plus
 * unstrung spans, and tints them by project state. Ghosts are sorted nearest to the player first
 * and cut to the configured maximum.
 */
package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.ProjectPreviewPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * What the client needs to draw one project: only the cells and spans the world does not
 * have yet.
 */
public final class ColonyPreview {
    /**
     * Packed colors passed unchanged into the payload; all three share the same top byte.
     */
    private static final int CYAN = 0x734DCCFF;
    private static final int GREEN = 0x7366FF66;
    private static final int RED = 0x73FF4D4D;

    private ColonyPreview() {}

    /** A null projectId means every open project of the colony the player stands in. */
    public static void answer(ServerPlayer player, @Nullable UUID projectId) {
        // Without a running server there is no registry to read, so nothing is sent.
        if (Colonies.server() == null) return;
        ServerLevel level = player.level();
        for (Colony c : Colonies.registry().all()) {
            if (!c.dimension.equals(level.dimension())) continue;
            for (Project p : c.projects) {
                // With an explicit id, neither the player's position nor the project state is
                // checked here; build still sends a closed project, but with no ghosts or spans.
                boolean wanted = projectId != null
                        ? p.id.equals(projectId)
                        : Colonies.inside(c, player.blockPosition()) && p.state.open();
                if (wanted) AllanexNetwork.toPlayer(player, build(level, player, p));
            }
        }
    }

    public static ProjectPreviewPayload build(ServerLevel level, ServerPlayer player, Project p) {
        // Ghost tint by project state.
        int color = switch (p.state) {
            case PROPOSED -> CYAN;
            case BLOCKED -> RED;
            default -> GREEN;
        };

        List<ProjectPreviewPayload.Ghost> ghosts = new ArrayList<>();
        if (p.state.open()) {
            for (Project.Cell cell : p.cells) {
                if (Builds.placed(level, cell)) continue; // already placed
                BlockState st = cell.state();
                BlockPos at = BlockPos.of(cell.pos());
                // A multiblock adds a ghost for each of its global positions, and each one carries
                // the controller cell's state id.
                if (st.getBlock() instanceof BaseMultiblock mb) {
                    for (BlockPos part : mb.getMultiblockShape(level, at, st).getGlobalPositions()) {
                        ghosts.add(new ProjectPreviewPayload.Ghost(part.asLong(), Block.getId(st)));
                    }
                } else {
                    ghosts.add(new ProjectPreviewPayload.Ghost(cell.pos(), Block.getId(st)));
                }
            }
        }
        // The cap keeps the cells nearest the player.
        BlockPos eye = player.blockPosition();
        // Sorting by squared distance before the cap decides which ghosts survive it.
        ghosts.sort(Comparator.comparingDouble(g -> BlockPos.of(g.pos()).distSqr(eye)));
        int max = AllanexConfig.COLONY_GHOST_MAX_BLOCKS.get();
        List<ProjectPreviewPayload.Ghost> cut =
                ghosts.size() > max ? new ArrayList<>(ghosts.subList(0, max)) : ghosts;

        List<ProjectPreviewPayload.SpanLine> spans = new ArrayList<>();
        if (p.state.open()) {
            for (Project.SpanRec s : p.spans) {
                if (!Builds.strung(level, s.a(), s.b())) {
                    // The tier is sent as its ordinal byte, so the client's decoding depends on
                    // CableTier's declaration order.
                    spans.add(new ProjectPreviewPayload.SpanLine(s.a(), s.b(), (byte) s.tier().ordinal()));
                }
            }
        }
        return new ProjectPreviewPayload(p.id, color, cut, spans);
    }
}
