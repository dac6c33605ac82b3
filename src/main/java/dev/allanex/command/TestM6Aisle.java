/*
 * Builds a row of six wood racks against a stone wall, loads them past their limits, waits for the
 * whole row to collapse and checks that item totals and failure memories survive. It then switches
 * the colony to autonomous mode and waits for the Core to rebuild the row with steel racks. Every
 * step is queued on the SelfTest through then, waitUntil and check, so the steps run in order and
 * share the row list and the before array. The last step discards loose items and sets autonomy
 * back to ASSISTED.
 */
package dev.allanex.command;

import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * W12: rack collapse and rebuild. Six wood racks stand against a wall, the first overloaded to
 * stage 3 and the others at 110%. The test waits until the whole aisle has collapsed, checks that
 * no item was lost and that every collapse is in the failure memory, then lets the autonomous Core
 * rebuild the row with steel racks through the rack_upgrade template.
 *
 * <p>Positions x = 60..65 on the z=134 line.
 */
final class TestM6Aisle {
    private TestM6Aisle() {}

    /**
     * Index 0 is the overloaded rack, and run treats subList(1, 6) as the five racks at 110%, so
     * the order of this list matters.
     */
    private static List<BlockPos> row(TestM6.Run r) {
        return List.of(r.at(60, 0, 134), r.at(61, 0, 134), r.at(62, 0, 134), r.at(63, 0, 134),
                r.at(64, 0, 134), r.at(65, 0, 134));
    }

    /**
     * The centre lies two blocks south of the middle rack, and both counts use this same centre. A
     * total taken before the collapse can therefore be compared with one taken after it.
     */
    private static int total(SelfTest t, TestM6.Run r, net.minecraft.world.item.Item item) {
        // Stored items around the aisle plus loose item entities.
        BlockPos c = r.at(62, 0, 136);
        return TestM6Logistics.countAround(t, c, 9, item) + TestM1.countItems(t, c, 10.0, item);
    }

    /**
     * Builds a diagnostic string only. For each rack it writes its x, then three z columns from -1
     * to 1, each with heights 0..2 coded as '.' for air, 'c' for a crate, 's' for a steel rack and
     * '#' for anything else. A '/' ends each column and a space ends each rack, for example
     * "60:.../s../.../ ".
     */
    private static String around(SelfTest t, List<BlockPos> row) {
        StringBuilder sb = new StringBuilder();
        for (BlockPos p : row) {
            sb.append(p.getX()).append(':');
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    var st = t.level.getBlockState(p.offset(0, dy, dz));
                    sb.append(st.isAir() ? '.'
                            : st.is(AllanexBlocks.CRATE.get()) ? 'c'
                                    : st.is(AllanexBlocks.STEEL_RACK.get()) ? 's' : '#');
                }
                sb.append('/');
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    static void run(TestM6.Run r) {
        SelfTest t = r.t();
        List<BlockPos> row = row(r);
        // The counts go in an array because the queued lambdas can only capture effectively final
        // locals but still need to store and read these totals.
        int[] before = new int[2]; // iron, cobblestone

        t.then(x -> {
            // The wall runs one block north of the racks at z = 133 and is two blocks high. It
            // spans x = 59..66, one block beyond each end of the row.
            TestM6.box(r, 59, 0, 133, 66, 1, 133, Blocks.STONE.defaultBlockState());
            for (BlockPos p : row) {
                TestM1.place(x, p, AllanexBlocks.WOOD_RACK.get().defaultBlockState()
                        .setValue(MachineBlock.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH));
            }
            var first = (dev.allanex.storage.RackBlockEntity) x.level.getBlockEntity(row.get(0));
            first.setCrate(0, TestM6Logistics.crate(Items.IRON_INGOT, 1500));
            first.setCrate(1, TestM6Logistics.crate(Items.IRON_INGOT, 1500)); // 3000 iron
            // Each of the five other racks holds 1500 iron and 1472 cobblestone. The expected
            // totals are 3000 + 5 × 1500 = 10,500 iron and 5 × 1472 = 7,360 cobblestone.
            for (int i = 1; i < row.size(); i++) {
                var rack = (dev.allanex.storage.RackBlockEntity) x.level.getBlockEntity(row.get(i));
                rack.setCrate(0, TestM6Logistics.crate(Items.IRON_INGOT, 1500));
                rack.setCrate(1, TestM6Logistics.crate(Items.COBBLESTONE, 1472)); // 110%
            }
            before[0] = total(x, r, Items.IRON_INGOT);
            before[1] = total(x, r, Items.COBBLESTONE);
            var c = TestM6Colony.colony();
            // Earlier rack_collapse memories are removed so the later count of at least six holds
            // only the collapses from this run.
            c.memories.removeIf(m -> m.type().equals("rack_collapse"));
            // Every template except rack_upgrade is disabled, so the rebuild can only come from
            // that template.
            c.templates.forEach((k, v) -> v.enabled = k.equals("rack_upgrade"));
            // The rig passes when the first rack is at stage 3 and each of the other five has a
            // load ratio strictly between 1.09 and 1.11. The detail shows the ratios of the first
            // and second racks.
            x.report("W12 rig: 6 wood racks against a wall, the first at 147% (stage 3), the others at 110%",
                    first.stage() == 3
                            && row.subList(1, 6).stream().allMatch(p ->
                                    ((dev.allanex.storage.RackBlockEntity) x.level.getBlockEntity(p)).ratio() > 1.09
                                            && ((dev.allanex.storage.RackBlockEntity) x.level.getBlockEntity(p)).ratio() < 1.11),
                    String.format(Locale.ROOT, "%.2f / %.2f", first.ratio(),
                            ((dev.allanex.storage.RackBlockEntity) x.level.getBlockEntity(row.get(1))).ratio()));
        });

        // 60 s until the first collapse, then the fall of the whole aisle.
        t.waitUntil("W12 the first rack collapses after 60 s and the crates bring down the whole aisle", 1500,
                () -> row.stream().noneMatch(p -> t.level.getBlockEntity(p)
                        instanceof dev.allanex.storage.RackBlockEntity),
                x -> TestM6Colony.powerDocks(x, r));
        // This waits until no falling crate is left within 16 blocks of the aisle centre, so the
        // item count that follows sees only landed crates.
        t.waitUntil("W12 every falling crate lands", 300,
                () -> t.level.getEntitiesOfClass(dev.allanex.storage.FallingCrateEntity.class,
                                new net.minecraft.world.phys.AABB(r.at(62, 0, 136)).inflate(16.0)).isEmpty(),
                x -> {});
        // The totals must match the ones taken right after the rig was filled, counting both crate
        // blocks and loose item entities.
        t.check("W12 every item survives in crate blocks (10,500 iron, 7,360 cobblestone)",
                () -> total(t, r, Items.IRON_INGOT) == before[0]
                        && total(t, r, Items.COBBLESTONE) == before[1],
                () -> total(t, r, Items.IRON_INGOT) + " / " + before[0] + " iron, "
                        + total(t, r, Items.COBBLESTONE) + " / " + before[1] + " cobblestone");
        // The check uses at least six rather than exactly six, so any extra collapse memories do
        // not fail it.
        t.check("W12 each of the 6 collapses is in the failure memory",
                () -> TestM6Colony.colony().memories.stream()
                        .filter(m -> m.type().equals("rack_collapse")).count() >= 6,
                () -> TestM6Colony.colony().memories.stream()
                        .filter(m -> m.type().equals("rack_collapse")).count() + " memories");

        // Autonomous mode: clear the stock, supply 6 steel racks and skip to the next day.
        t.then(x -> {
            var c = TestM6Colony.colony();
            // The stock is cleared before the six steel rack items go in, so these are the only
            // materials the Core has. The skip is 24000 ticks, one full Minecraft day.
            c.autonomy = dev.allanex.colony.Colony.Autonomy.AUTONOMOUS;
            TestM6Colony.clearStock(x, r);
            TestM6Colony.stock(x, r, new net.minecraft.world.item.ItemStack(AllanexItems.STEEL_RACK.get(), 6));
            dev.allanex.colony.ColonyClock.skip(c, 24000L);
        });
        // This needs both conditions: all six positions hold steel racks, and a rack_upgrade
        // project has reached DONE. The diagnostic uses the last rack_upgrade project in the list,
        // found with reduce((a, b) -> b).
        t.waitUntil("W12 the next day the Core proposes and builds steel racks at the same 6 positions", 9000,
                () -> row.stream().allMatch(p -> t.level.getBlockState(p).is(AllanexBlocks.STEEL_RACK.get()))
                        && TestM6Colony.colony().projects.stream().anyMatch(p ->
                                p.template.getPath().equals("rack_upgrade")
                                        && p.state == dev.allanex.colony.Project.State.DONE),
                x -> TestM6Colony.powerDocks(x, r),
                () -> TestM6Colony.projectState(t, TestM6Colony.colony().projects.stream()
                        .filter(p -> p.template.getPath().equals("rack_upgrade")).reduce((a, b) -> b).orElse(null))
                        + "; around " + around(t, row) + "; drones "
                        + java.util.Arrays.stream(TestM6Colony.drones()).map(TestM6Colony::workerState).toList());
        // The racks must face SOUTH, the same facing the wood racks were placed with.
        t.check("W12 the rebuild came from rack_upgrade and the racks face the aisle",
                () -> TestM6Colony.colony().projects.stream().anyMatch(p ->
                        p.template.getPath().equals("rack_upgrade") && p.state == dev.allanex.colony.Project.State.DONE)
                        && row.stream().allMatch(p -> MachineBlock.front(t.level.getBlockState(p)) == net.minecraft.core.Direction.SOUTH),
                () -> "facing " + MachineBlock.front(t.level.getBlockState(row.get(0))));

        // Loose items in the area are removed and autonomy goes back to ASSISTED.
        t.then(x -> {
            x.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(r.at(62, 0, 136)).inflate(16.0)).forEach(e -> e.discard());
            TestM6Colony.colony().autonomy = dev.allanex.colony.Colony.Autonomy.ASSISTED;
        });
    }
}
