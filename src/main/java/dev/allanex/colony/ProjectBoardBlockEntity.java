/*
 * Shows a colony's pending proposals in a Jade tooltip. The block entity joins the colony sensors
 * as the BOARD kind. When Jade asks for lines, it looks up the colony at its own position and
 * reports either that it is unlinked or how many PROPOSED projects exist and which one has the
 * highest priority.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** The Project Board's block entity — a colony sensor of the board kind
 *  that lists the colony's proposals in Jade. */
public class ProjectBoardBlockEntity extends AllanexBlockEntity implements ColonySensors.Member, JadeInfo {

    public ProjectBoardBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.PROJECT_BOARD.get(), pos, state);
    }

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.BOARD);
    }

    @Override
    public String jadeGroup() {
        return "colony";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // The colony is looked up only when the level is set and Colonies.server() is non-null;
        // otherwise the board shows as unlinked.
        Colony c = level != null && Colonies.server() != null
                ? Colonies.at(level, worldPosition) : null;
        if (c == null) {
            out.add(Component.translatable("jade.allanex.board.unlinked"));
            return;
        }
        List<Project> proposed = c.projects.stream()
                .filter(p -> p.state == Project.State.PROPOSED)
                .sorted(Comparator.comparingDouble(p -> -p.priority))
                .toList();
        out.add(Component.translatable("jade.allanex.board.proposals", proposed.size()));
        if (!proposed.isEmpty()) {
            var top = proposed.get(0);
            // The template's path is used to build a translation key, and the priority is rounded
            // for display, so 7.6 shows as 8.
            out.add(Component.translatable("jade.allanex.board.top",
                    Component.translatable("colony_template.allanex."
                            + top.template.getPath()),
                    Math.round(top.priority)));
        }
    }
}
