/*
 * Runs two matter-compiler rigs in turn, each on its own compiler at z 20, with the domain's free
 * matter emptied first. Afterwards it puts 1,000,000 free matter back for later sections. Each rig
 * places a compiler on foundations, waits two ticks, fills its energy, sets a compiling target and
 * inserts items at the block above it. Rig 22 samples the compiler every tick to record the peak
 * matter buffer and the tick of each output. Rig 23 waits a fixed 40 ticks and checks that nothing
 * was made and no energy was spent.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.processing.MachineStatus;
import dev.allanex.processing.MatterCompilerBlockEntity;
import dev.allanex.registry.AllanexBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Matter-compiler rigs 22 and 23. */
final class TestM9Materials {
    private TestM9Materials() {
    }

    /**
     * Runs both matter-compiler rigs, each with no free matter in the domain.
     */
    static void run(TestM9.Run r) {
        rig22(r);
        rig23(r);
        // Restore the free matter for the later sections.
        r.t().then(x -> TestM9.freeMatter(x, 1_000_000L));
    }

    /**
     * Null when the block at p holds no matter compiler.
     */
    private static @Nullable MatterCompilerBlockEntity compiler(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MatterCompilerBlockEntity c ? c : null;
    }

    /**
     * Places a matter compiler on a 2x2 of foundations.
     */
    private static boolean place(SelfTest t, BlockPos p) {
        // betweenClosed hands out one reused mutable position, so each one is made immutable
        // before it is passed to place.
        for (BlockPos f : BlockPos.betweenClosed(p.below(), p.offset(1, -1, 1)))
            TestM1.place(t, f.immutable(), AllanexBlocks.FOUNDATION.get().defaultBlockState());
        return TestM1.placeBig(t, p, AllanexBlocks.MATTER_COMPILER.get(), Direction.NORTH);
    }

    /**
     * Item count across the four output slots.
     */
    private static int outputs(MatterCompilerBlockEntity c) {
        int n = 0;
        // Slot 0 is the feed slot, which rig 23 checks separately, so the outputs are slots 1 to
        // 4.
        for (int i = 1; i <= 4; i++)
            n += c.inventory().get(i).getCount();
        return n;
    }

    /**
     * Sets the target to the compiling recipe of the given result.
     */
    private static void target(MatterCompilerBlockEntity c, String result) {
        // For example, iron_ingot becomes the compiling/iron_ingot id in the Allanex namespace.
        c.setTarget(Allanex.id("compiling/" + result));
    }

    /**
     * rig 22 — one raw iron, target iron ingot: 288 MU buffered, 8 ingots 20 ticks
     * apart, 36 MU per craft.
     */
    private static void rig22(TestM9.Run r) {
        SelfTest t = r.t();
        BlockPos p = r.at(180, 0, 20);
        // The FE cost is read as energyUsed minus start[0], so it does not depend on the stored
        // buffer level. start[1] anchors the tick offsets kept in done.
        long[] start = new long[2]; // FE, game time at feed
        // Starts at -1 so that any reading, including 0, replaces it.
        long[] maxMu = {-1};
        List<Long> done = new ArrayList<>(); // ticks after the feed at which each result appeared
        t.then(x -> {
            // With the domain's free matter emptied, the expected buffer levels come from the fed
            // item alone.
            TestM9.freeMatter(x, 0);
            x.report("03#22 rig: a matter compiler stands at x 180, z 20 on 4 foundations",
                    place(x, p), "placed");
        });
        t.waitTicks(2);
        // Fill the energy buffer, note the start, set the target and feed.
        t.then(x -> {
            MatterCompilerBlockEntity c = compiler(x, p);
            c.energy().fill(c.energy().capacity());
            start[0] = c.energyUsed();
            start[1] = x.level.getGameTime();
            target(c, "iron_ingot");
            TestM1.insertAt(x.level, p.above(), new ItemStack(Items.RAW_IRON));
        });
        // 175 ticks cover the eight 20-tick crafts (160 ticks) with room to spare.
        t.repeat(175, x -> {
            MatterCompilerBlockEntity c = compiler(x, p);
            maxMu[0] = Math.max(maxMu[0], c.matter());
            // A while rather than an if, so two outputs appearing in one tick each get an entry
            // with the same offset. The 20-tick gap test then fails.
            while (done.size() < outputs(c))
                done.add(x.level.getGameTime() - start[1]);
        });
        t.check("03#22 feed 1 raw_iron, target iron_ingot: the buffer shows 288 MU (36 x 8), "
                        + "8 iron ingots 20 ticks apart (160 ticks, 8 x 20 x 16,384 = 2,621,440 FE), "
                        + "the buffer is back to 0",
                () -> {
                    MatterCompilerBlockEntity c = compiler(t, p);
                    boolean steps = done.size() == 8;
                    for (int i = 1; steps && i < done.size(); i++)
                        steps = done.get(i) - done.get(i - 1) == 20;
                    // 288 MU is 36 per ingot times 8. The energy must equal 8 crafts of
                    // energyFor(36), and ticks(36) must be the 20-tick gap seen in done.
                    return maxMu[0] == 288 && steps
                            && c.inventory().get(1).is(Items.IRON_INGOT)
                            && outputs(c) == 8 && c.matter() == 0
                            && c.energyUsed() - start[0]
                            == 8L * MatterCompilerBlockEntity.energyFor(36)
                            && MatterCompilerBlockEntity.ticks(36) == 20;
                },
                () -> {
                    MatterCompilerBlockEntity c = compiler(t, p);
                    return "max buffer " + maxMu[0] + " MU, results at ticks " + done
                            + ", outputs " + outputs(c) + ", buffer now " + c.matter()
                            + " MU, FE used " + (c.energyUsed() - start[0]);
                });
    }

    /**
     * rig 23 — 64 cobblestone (64 MU) are not enough for an aegis_plate: the
     * compiler reports NO_CONDITION and uses no energy.
     */
    private static void rig23(TestM9.Run r) {
        SelfTest t = r.t();
        BlockPos p = r.at(200, 0, 20);
        int[] fe = new int[1];
        t.then(x -> {
            TestM9.freeMatter(x, 0);
            x.report("03#23 rig: a matter compiler stands at x 200, z 20 on 4 foundations",
                    place(x, p), "placed");
        });
        t.waitTicks(2);
        t.then(x -> {
            MatterCompilerBlockEntity c = compiler(x, p);
            c.energy().fill(c.energy().capacity());
            // The stored FE right after the fill, which must still be the same after 40 ticks.
            fe[0] = c.energy().stored();
            target(c, "aegis_plate");
            TestM1.insertAt(x.level, p.above(), new ItemStack(Items.COBBLESTONE, 64));
        });
        t.waitTicks(40);
        t.check("03#23 feed 64 cobblestone, target aegis_plate: 64 MU only, status "
                        + "NO_CONDITION (not enough MU), no output, no FE used",
                () -> {
                    MatterCompilerBlockEntity c = compiler(t, p);
                    // The 64 cobblestone should leave slot 0 and show as 64 MU, which is too
                    // little for aegis_plate. So the status must be NO_CONDITION, with no output
                    // and no energy drawn.
                    return c.matter() == 64
                            && c.inventory().get(0).isEmpty()
                            && c.machineStatus().state() == MachineStatus.State.NO_CONDITION
                            && outputs(c) == 0
                            && c.energy().stored() == fe[0];
                },
                () -> {
                    MatterCompilerBlockEntity c = compiler(t, p);
                    return "buffer " + c.matter() + " MU, feed " + c.inventory().get(0)
                            + ", status " + c.machineStatus().state() + ", outputs "
                            + outputs(c) + ", FE " + fe[0] + " to " + c.energy().stored();
                });
    }
}
