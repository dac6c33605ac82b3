/*
 * Scripted colony self-test that builds a powered jaw crusher fed by an east-running belt, records
 * it at a pattern loom, then drives the colony until it plans and builds a second copy of that
 * line. Steps are queued on the SelfTest in order: set up the rig, confirm the recording is a line
 * Pattern, feed copper until the crusher queue metric reaches 32, wait for the duplicate_line
 * project, skip the colony clock, wait for the build, then check that both queues fall below 32.
 * Each wait calls service every tick to keep power and belt feeding going. Lambdas share results
 * through one-element arrays.
 */
package dev.allanex.command;

import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyClock;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.PatternLoomBlock;
import dev.allanex.colony.PatternLoomBlockEntity;
import dev.allanex.colony.Project;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.SteamTurbineBlockEntity;
import dev.allanex.logistics.BeltBlock;
import dev.allanex.logistics.BeltBlockEntity;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.processing.JawCrusherBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** W11: a belt-fed recording, the queue outrunning one line, and the colony duplicating it. The exit is a queue over 32. */
final class TestM6Line {
    /**
     * Every block is placed on this relative layer through r.at, and the foundation floor sits one
     * block below it.
     */
    private static final int Y = 0;

    private TestM6Line() {}

    /**
     * Covers x 60..92 and z 118..141, the same rectangle that service scans for belts and filters.
     */
    private static void floor(TestM6.Run r) {
        TestM6.box(r, 60, Y - 1, 118, 92, Y - 1, 141, AllanexBlocks.FOUNDATION.get().defaultBlockState());
    }

    /**
     * Keeps only jaw crushers among the colony runtime's machine positions. A size of 2 is how the
     * later steps tell that the copy exists.
     */
    private static List<MachineBlockEntity> crushers(SelfTest t) {
        List<MachineBlockEntity> out = new ArrayList<>();
        Colony c = TestM6Colony.colony();
        for (BlockPos p : ColonyRuntime.of(c).machines) {
            if (t.level.getBlockEntity(p) instanceof JawCrusherBlockEntity m) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * Per-tick upkeep during waits: powers the docks, fills the turbine buffer with 20,000, and
     * pushes 64 energy into each belt or filter in the floor rectangle. It also takes crushed
     * copper out of every crusher. When feed is true it adds raw copper at the belt head.
     */
    private static void service(SelfTest t, TestM6.Run r, BlockPos turbine, int[] fed, boolean feed) {
        TestM6Colony.powerDocks(t, r);
        if (t.level.getBlockEntity(turbine) instanceof SteamTurbineBlockEntity tb) {
            tb.buffer().fill(20_000);
        }
        for (BlockPos p : BlockPos.betweenClosed(r.at(60, Y, 118), r.at(92, Y, 141))) {
            BlockEntity be = t.level.getBlockEntity(p);
            if (be instanceof BeltBlockEntity || be instanceof FilterBlockEntity) {
                // betweenClosed yields a reused mutable position, so the position is made
                // immutable before it is handed on.
                TestM1.pushEnergy(t, p.immutable(), 64);
            }
        }
        for (MachineBlockEntity m : crushers(t)) {
            TestM6.take(m, AllanexItems.CRUSHED_COPPER.get());
        }
        // Feeds one raw copper only when game time is a multiple of 80, so tick 160 feeds and tick
        // 161 does not. fed[0] totals what insertAt reports as inserted.
        if (feed && t.level.getGameTime() % 80L == 0L) {
            fed[0] += TestM1.insertAt(t.level, r.at(64, Y, 125), new ItemStack(Items.RAW_COPPER, 1));
        }
    }

    /**
     * Reads the Pattern reference from the loom's card and counts watched colony instances with
     * that pattern id. It returns 0 when the card has no reference.
     */
    private static long lineInstances(SelfTest t, BlockPos loom) {
        Pattern.Ref ref = ((PatternLoomBlockEntity) t.level.getBlockEntity(loom)).cardStack().get(AllanexComponents.PATTERN_REF.get());
        return ref == null ? 0 : TestM6Colony.colony().instances.stream()
                .filter(in -> in.watched() && in.pattern().equals(ref.id())).count();
    }

    static void run(TestM6.Run r) {
        SelfTest t = r.t();
        BlockPos loom = r.at(74, Y, 121);
        BlockPos crusher = r.at(73, Y, 125);
        BlockPos pylon = r.at(75, Y, 126);
        BlockPos gen = r.at(75, Y, 132);
        BlockPos turbine = r.at(77, Y, 132);
        // One-element arrays let the queued lambdas write values that later steps read: fed counts
        // inserted copper, and dup holds the found project.
        int[] fed = new int[1];
        Project[] dup = new Project[1];

        t.then(x -> {
            floor(r);
            // The source crusher, fed by a belt running east into it.
            TestM1.placeBig(x, crusher, AllanexBlocks.JAW_CRUSHER.get(), Direction.NORTH);
            // Belts from x 64 to 72 on row z 125, all facing east, end right beside the crusher at
            // x 73.
            for (int dx = 64; dx <= 72; dx++) {
                TestM1.place(x, r.at(dx, Y, 125), AllanexBlocks.BELT.get().defaultBlockState()
                        .setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
            }
            TestM6.pylon(x, pylon);
            TestM6.pylon(x, gen);
            TestM1.placeBig(x, turbine, AllanexBlocks.STEAM_TURBINE.get(), Direction.NORTH);
            // The span result is not checked until the report below, which fails unless it is OK.
            Grid.SpanResult s = Grid.addSpan(x.level, pylon, gen, CableTier.INSULATED);
            // Loads 40 raw copper straight into the crusher, separately from the belt feed.
            TestM1.insertAt(x.level, crusher, new ItemStack(Items.RAW_COPPER, 40));
            TestM1.place(x, loom, AllanexBlocks.PATTERN_LOOM.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            // Records a 4x5x4 region from (72, Y, 124) under the given name. A null result means
            // the capture worked.
            String err = TestM6Colony.capture(x, loom, r.at(72, Y, 124), new Vec3i(4, 5, 4), "Crusher Line");
            Colony c = TestM6Colony.colony();
            // Only duplicate_line stays enabled, so no other template can raise a project during
            // this scenario.
            c.templates.forEach((k, v) -> v.enabled = k.equals("duplicate_line"));
            c.autonomy = Colony.Autonomy.AUTONOMOUS;
            TestM6Colony.clearStock(x, r);
            // Stock for the copy: the crusher, belts, a splitter, a pylon and cable spools for the
            // power span.
            TestM6Colony.stock(x, r, new ItemStack(AllanexItems.JAW_CRUSHER.get(), 1), new ItemStack(AllanexItems.BELT.get(), 48),
                    new ItemStack(AllanexItems.BELT_SPLITTER.get(), 1), new ItemStack(AllanexItems.STEEL_PYLON.get(), 1),
                    new ItemStack(AllanexItems.INSULATED_CABLE_SPOOL.get(), 4));
            x.report("W11 rig: belt-fed jaw crusher, pylon with an insulated span to the turbine pylon, recorded at the loom",
                    s == Grid.SpanResult.OK && err == null, s + ", " + err);
        });

        // Runs with feeding off. It passes once the loom card's Pattern id is in the library with
        // the role "line", compared without regard to case.
        t.waitUntil("W11 the capture is a LINE Pattern in the library", 60,
                () -> {
                    Pattern.Ref ref = ((PatternLoomBlockEntity) t.level.getBlockEntity(loom)).cardStack().get(AllanexComponents.PATTERN_REF.get());
                    return ref != null && TestM6Colony.colony().library.stream()
                            .anyMatch(e -> e.pattern().equals(ref.id()) && e.role().equalsIgnoreCase("line"));
                },
                x -> service(x, r, turbine, fed, false));

        // === Phase 1: belt-fed until the queue grows past 32 (W11) ===
        t.waitUntil("W11 fed faster than one crusher works, the queue passes 32 (S12 jaw_crusher)", 12000,
                () -> ColonyRuntime.of(TestM6Colony.colony()).snapshot.getOrDefault("S12.jaw_crusher", 0.0) >= 32.0,
                x -> service(x, r, turbine, fed, true));

        // === Phase 2: the colony proposes the duplicate (W11) ===
        t.waitUntil("W11 after the 2,400-tick hold the colony proposes duplicate_line", 6_000,
                () -> {
                    // Keeps the first project whose template path is duplicate_line. The failure
                    // text adds the template explanation and the last four log entries at most,
                    // and Math.max keeps the start index from going negative.
                    dup[0] = TestM6Colony.colony().projects.stream().filter(p -> p.template.getPath().equals("duplicate_line"))
                            .findFirst().orElse(null);
                    return dup[0] != null;
                },
                x -> service(x, r, turbine, fed, true),
                () -> ColonyCommand.explainText(TestM6Colony.colony(), t.level, "duplicate_line") + "; log "
                        + ColonyRuntime.of(TestM6Colony.colony()).log.subList(
                        Math.max(0, ColonyRuntime.of(TestM6Colony.colony()).log.size() - 4), ColonyRuntime.of(TestM6Colony.colony()).log.size()));
        // The splitter cell must sit on row z 125 at x no greater than 72, the feed belt. The plan
        // also needs a jaw crusher cell and at least one span.
        t.check("W11 the proposal puts a belt splitter on the feed belt and plans the copy with its power span",
                () -> dup[0] != null
                        && dup[0].cells.stream().anyMatch(cl -> cl.state().is(AllanexBlocks.BELT_SPLITTER.get())
                        && BlockPos.of(cl.pos()).getZ() == r.at(0, Y, 125).getZ()
                        && BlockPos.of(cl.pos()).getX() <= r.at(72, Y, 0).getX()) // on the feed belt, behind the source machine
                        && dup[0].cells.stream().anyMatch(cl -> cl.state().is(AllanexBlocks.JAW_CRUSHER.get()))
                        && !dup[0].spans.isEmpty(),
                () -> dup[0] == null ? "no project" : dup[0].cells.size() + " cells, " + dup[0].spans.size() + " spans");

        // === Phase 3: the drones build it, and the queue drops below 32 in BOTH (W11) ===
        t.then(x -> ColonyClock.skip(TestM6Colony.colony(), 24_000L));
        // Starts after the colony clock has been skipped by 24,000, and copper feeding continues
        // while the project moves to DONE.
        t.waitUntil("W11 the drones build the second line", 20_000,
                () -> dup[0] != null && dup[0].state == Project.State.DONE,
                x -> service(x, r, turbine, fed, true),
                () -> TestM6Colony.projectState(t, dup[0]));
        // Needs exactly two crushers in the colony machine list, each with a queue under 32.
        t.waitUntil("W11 with both lines running the queue drops below 32 in both", 15_000,
                () -> crushers(t).size() == 2 && crushers(t).stream().allMatch(m -> m.inventory().queue() < 32),
                x -> service(x, r, turbine, fed, true));
        // At least two watched instances, the source and the copy, must share the loom's Pattern
        // id.
        t.check("W11 the copy is a watched instance of the Pattern", () -> lineInstances(t, loom) >= 2L,
                () -> lineInstances(t, loom) + " instances of the line Pattern");

        // Turns every template back on once the scenario ends.
        t.then(x -> TestM6Colony.colony().templates.forEach((k, v) -> v.enabled = true));
    }
}
