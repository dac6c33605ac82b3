/*
 * Finishes a project whose work is complete: it marks the project done, bumps the colony's
 * per-template build count and cooldown, and fires the completion sound and events. It then
 * dispatches on the template path to a follow-up step, most of which queue item deliveries on the
 * colony. A template missing from ColonyPlans falls back to a 6000 cooldown and tier 1. Logging
 * and Colonies.changed() come last, after every change to the colony.
 */
package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.worker.WorkerAssemblerBlockEntity;
import dev.allanex.worker.WorkerAssemblyRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** Completion logic for projects whose work finished. */
public final class Projects {

    private Projects() {}

    public static void done(Colony c, ServerLevel level, Project p) {
        p.state = Project.State.DONE;
        String id = p.template.getPath();
        ColonyTemplate tpl = ColonyPlans.templates().get(id);
        Colony.TemplateState ts = c.template(id);
        ts.built++;
        // The cooldown is measured from the colony clock, e.g. clock 1000 with no template gives
        // 7000.
        ts.cooldownUntil = c.clock + (tpl == null ? 6000 : tpl.cooldown());
        c.stat("projects_done", 1);
        ColonyEvents.sound(c, "project_complete");
        // The tier is part of the event name, e.g. "job_complete:build_t1" when the template is
        // missing.
        ColonyEvents.worker(c, "job_complete:build_t" + (tpl == null ? 1 : tpl.tier()));
        // Fires only when the project is both auto and signed.
        if (p.auto && p.signed) ColonyEvents.fire(c, "it_fixed_itself");
        switch (id) {
            case "pattern_repair" -> {
                PatternRepair.restoreData(c, level, p);
                ColonyEvents.fire(c, "self_repair");
                ColonyEvents.worker(c, "repair_complete");
            }
            case "duplicate_line" -> {
                LineDuplication.finish(c, level, p);
                ColonyEvents.fire(c, "second_line");
            }
            case "fuse_box" -> ColonyEvents.worker(c, "fuse_installed");
            case "hv_link", "cable_car" -> OutpostProjects.finish(c, level, p);
            case "sentinel_post" -> orderSentinel(c, level, p);
            case "replicator_walker" -> Replication.order(c, level, p);
            case "span_upgrade" -> coolant(c, p);
            case "restoration_projector" -> Restoration.planBuilt(c, level, p);
            default -> {}
        }
        if (p.fromMemory) ColonyEvents.fire(c, "learned");
        ColonyRuntime.of(c).log("Done " + id);
        Allanex.LOG.info("[colony] {} finished {} at {}", c.name, id, p.origin.toShortString());
        Colonies.changed();
    }

    private static void coolant(Colony c, Project p) {
        for (Project.Cell cell : p.cells) {
            // Only cells planned as cryo nodes are used, and each gets its own delivery of 4
            // coolant cells, so three such cells make three deliveries.
            if (!cell.state().is(AllanexBlocks.CRYO_NODE.get())) continue;
            c.deliveries.add(new Colony.Delivery(BlockPos.of(cell.pos()), AllanexItems.COOLANT_CELL.get(), 4));
        }
    }

    /**
     * Orders the sentinel's assembly bill as deliveries to the colony's worker assembler nearest the project
     * origin; logs why when there is no sentinel recipe or no assembler in the domain.
     */
    private static void orderSentinel(Colony c, ServerLevel level, Project p) {
        // Takes the first worker-assembly recipe whose worker is the sentinel id, or null when
        // there is none.
        WorkerAssemblyRecipe r = level.recipeAccess().recipeMap().byType(AllanexRecipes.WORKER_ASSEMBLY.get()).stream()
                .map(h -> h.value()).filter(x -> x.worker().equals(Allanex.id("sentinel"))).findFirst().orElse(null);
        BlockPos assembler = null;
        // getChunkNow searches only chunks that are already loaded, so an assembler in an unloaded
        // chunk is not found.
        for (long packed : Colonies.chunks(c)) {
            LevelChunk ch = level.getChunkSource().getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            if (ch == null) continue;
            for (BlockEntity be : ch.getBlockEntities().values()) {
                // Keeps the centre block of an assembler inside the colony that is nearest the
                // origin by squared distance; on a tie the one found first stays.
                if (be instanceof WorkerAssemblerBlockEntity a && a.isCenter() && Colonies.inside(c, be.getBlockPos())
                        && (assembler == null || be.getBlockPos().distSqr(p.origin) < assembler.distSqr(p.origin)))
                    assembler = be.getBlockPos();
            }
        }
        if (r == null || assembler == null) {
            ColonyRuntime.of(c).log("Sentinel order skipped: "
                    + (r == null ? "no sentinel assembly recipe" : "no worker_assembler in the domain"));
            return;
        }
        for (SizedIngredient s : r.bill()) {
            // Copied into an effectively final local so the lambda can capture it.
            BlockPos at = assembler;
            // Orders only the first item of each ingredient, at that ingredient's count; an
            // ingredient with no items adds nothing.
            s.ingredient().items().findFirst().map(Holder::value)
                    .ifPresent(item -> c.deliveries.add(new Colony.Delivery(at, item, s.count())));
        }
        ColonyRuntime.of(c).log("Sentinel ordered at the assembler " + assembler.toShortString());
    }
}
