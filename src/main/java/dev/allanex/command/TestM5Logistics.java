/*
 * Drives in-world checks of belt lines, a belt splitter and overloaded wooden racks by queueing
 * steps on a SelfTest: then, repeat and waitTicks run actions, waitUntil polls a condition with a
 * per-tick action and a tick limit, and check records a pass or fail with a detail message. run
 * queues three sequences in order, each on its own row of the test area. State that later steps
 * read is kept in small arrays captured by the lambdas, because the lambdas cannot reassign local
 * variables. Belt and rack helpers return null when the expected block entity is absent, and every
 * caller tests for that.
 */
package dev.allanex.command;

import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.BeltBlockEntity;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.logistics.TransitSegment;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.RackBlock;
import dev.allanex.storage.RackBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * M5 logistics verification (§04): the belt line behaviours, splitters and wooden racks.
 */
final class TestM5Logistics {

    /**
     * The belt line runs along row Z from X0 to X0 + LEN - 1, and its crate sits at X0 + LEN, just
     * past the last belt.
     */
    private static final int Z = 100;
    private static final int X0 = 8;
    private static final int LEN = 40;

    private TestM5Logistics() {}

    /**
     * Returns null instead of throwing when the block at p is not a belt, so checks fail with a
     * message rather than an exception.
     */
    private static BeltBlockEntity belt(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof BeltBlockEntity b ? b : null;
    }

    /** Total items currently on belts in a range of line indices. */
    private static int entries(SelfTest t, TestM5.Run r, int from, int to) {
        // Adds stack counts rather than entries, so one entry holding three ingots counts as 3.
        int n = 0;
        for (int i = from; i <= to; i++) {
            BeltBlockEntity b = belt(t, r.at(X0 + i, 0, Z));
            if (b != null) {
                for (TransitSegment.Entry e : b.segment().entries) {
                    n += e.stack.getCount();
                }
            }
        }
        return n;
    }

    /** Order-sensitive sum over the whole line: changes if any item moves. */
    private static long posSum(SelfTest t, TestM5.Run r) {
        long s = 0;
        for (int i = 0; i < LEN; i++) {
            BeltBlockEntity b = belt(t, r.at(X0 + i, 0, Z));
            if (b != null) {
                for (TransitSegment.Entry e : b.segment().entries) {
                    // Each entry adds its in-belt position times 31 plus its belt index times
                    // 1000; for example an entry at pos 250 on belt 3 adds 7750 + 3000 = 10750.
                    s += e.pos * 31L + i * 1000L;
                }
            }
        }
        return s;
    }

    /**
     * The order matters only for timing: the three sections use separate rows (z 100, 108 and
     * 112–113), so their blocks do not touch.
     */
    static void run(TestM5.Run r) {
        line(r);
        splitter(r);
        racks(r);
    }

    // -- L3-L6: the 40-belt line -----------------------------------------------------------

    private static void line(TestM5.Run r) {
        SelfTest t = r.t();
        BlockPos head = r.at(X0, 0, Z);
        BlockPos crate = r.at(X0 + LEN, 0, Z);
        // power is read by feed on every call; clearing it stops energy pushes into the head belt.
        boolean[] power = {true};
        int[] fed = new int[2];                      // [0] = items fed in the current phase
        // A zero in either slot means "not yet recorded"; feed sets first[0] and the waitUntil
        // action below sets first[1].
        long[] first = new long[2];                  // [first push, first arrival at crate]

        // Places 40 east-facing belts so that items flow toward the crate at X0 + LEN.
        t.then(x -> {
            for (int i = 0; i < LEN; i++) {
                TestM1.place(x, r.at(X0 + i, 0, Z), AllanexBlocks.BELT.get()
                        .defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
            }
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
        });

        t.check("04 belts: 40 belts form one line with its head at the first belt", () -> {
            // The belts count as one connected line only if the head sees all 40 and a middle belt
            // reports the same head.
            return belt(t, head) != null && belt(t, head).line().size() == LEN
                    && belt(t, r.at(X0 + 20, 0, Z)).headPos().equals(head);
        }, () -> belt(t, head) == null ? "missing" : belt(t, head).line().size() + " belts");

        // Push at 4 ticks/item (5 items/s) and time the first arrival: 39.5 blocks at
        // 2 blocks/s is about 400 ticks.
        t.waitUntil("04 L3 the first iron ingot arrives", 900,
                () -> TestM1.crateCount(t, crate, Items.IRON_INGOT) > 0, x -> {
                    // The budget of 64 means later calls keep pushing energy but stop inserting
                    // once 64 ingots are in.
                    feed(x, head, power, fed, 64, first);
                    // This runs in the per-tick action, so the arrival tick is at most one tick
                    // late; the travel time checked next is first[1] minus first[0].
                    if (first[1] == 0 && TestM1.crateCount(x, crate, Items.IRON_INGOT) > 0) {
                        first[1] = x.level.getGameTime();
                    }
                });
        // At 2 blocks/s and 20 ticks/s, 39.5 blocks take 395 ticks, and the window allows about
        // ±15 ticks around that.
        t.check("04 L3 items move at 2 blocks/s: 39.5 blocks in 380 to 420 ticks",
                () -> first[1] - first[0] >= 380 && first[1] - first[0] <= 420,
                () -> (first[1] - first[0]) + " ticks");

        // L3: all 64 arrive.
        t.waitUntil("04 L3 the crate fills with the 64 ingots", 1200,
                () -> TestM1.crateCount(t, crate, Items.IRON_INGOT) == 64,
                x -> feed(x, head, power, fed, 64, first));
        long[] before = new long[1];
        // fed is reset so the next phase counts its own budget of 16 from zero.
        t.then(x -> fed[0] = 0);
        // Across 120 ticks there are 30 feed slots, so all 16 ingots go in within about 64 ticks
        // and the rest of the time carries them partway down the line.
        t.repeat(120, x -> feed(x, head, power, fed, 16, first)); // put items on the line

        // L4: cut power: everything stops in place.
        t.then(x -> {
            // Clearing the flag stops new energy, and draining the line buffer removes stored
            // energy, so the belts cannot keep running on what is left.
            power[0] = false;
            belt(x, head).lineBuffer().drain(belt(x, head).lineBuffer().stored());
        });
        // The short wait lets the belts register the power loss before the position snapshot is
        // taken.
        t.waitTicks(4);
        t.then(x -> before[0] = posSum(x, r));
        t.waitTicks(100);
        // A single moved entry changes posSum, and entries > 0 makes sure there was something on
        // the line to stand still.
        t.check("04 L4 without power every item stops in place and the belts say No power", () -> {
            return posSum(t, r) == before[0] && entries(t, r, 0, LEN - 1) > 0
                    && !belt(t, head).powered() && !belt(t, r.at(X0 + LEN - 1, 0, Z)).powered();
        }, () -> entries(t, r, 0, LEN - 1) + " items on the line");

        // L4: power back: the line moves again and the last 16 arrive.
        t.then(x -> power[0] = true);
        // 64 from L3 plus 16 from L4 gives the expected 80.
        t.waitUntil("04 L4 with power back the items resume and reach the crate", 900,
                () -> TestM1.crateCount(t, crate, Items.IRON_INGOT) == 80,
                x -> feed(x, head, power, fed, 16, first));

        // L5: fill the crate with junk so the last 20 back up; they compress to half-block
        // spacing and the line jams after the warning window.
        t.then(x -> {
            // 27 slots of 64 stone leave the crate no room, so ingots pile up at the end of the
            // line; fed is reset for a new budget of 20.
            if (x.level.getBlockEntity(crate) instanceof CrateBlockEntity c) {
                for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
                    c.items().set(i, ItemResource.of(new ItemStack(Items.STONE)), 64);
                }
            }
            fed[0] = 0;
        });
        // 20 items on the last 10 belts means two per belt, which is half-block spacing.
        t.waitUntil("04 L5 items compress to half-block spacing and stop at the full crate", 1200, () -> {
            return entries(t, r, LEN - 10, LEN - 1) == 20;
        }, x -> feed(x, head, power, fed, 20, first));
        // Energy keeps flowing through the jam window plus a 20-tick margin, so the jam comes from
        // the backup and not from a power loss.
        t.repeat(AllanexConfig.JAM_WARNING_TICKS.get() + 20, x -> TestM1.pushEnergy(x, head, 80));

        t.check("04 L5 after 30 s the line is JAMMED: red stripe state on the end belt and "
                + "transport.belt_jammed_lines = 1", () -> {
                    BeltBlockEntity end = belt(t, r.at(X0 + LEN - 1, 0, Z));
                    Colony c = TestM5Colony.colony();
                    if (end == null || !end.jammed() || c == null) {
                        return false;
                    }
                    // At least two entries are needed to measure a gap; entry 0 is the one
                    // furthest along, so its pos is the larger.
                    if (end.segment().entries.size() < 2) {
                        return false;
                    }
                    // The first two entries sit at least half a block (500) apart.
                    long gap = end.segment().entries.get(0).pos - end.segment().entries.get(1).pos;
                    // Sampling refreshes the colony snapshot before the jam sensor is read.
                    ColonySensors.sample(c, t.level);
                    double jam = ColonyRuntime.of(c).snapshot
                            .getOrDefault("transport.belt_jammed_lines", 0.0);
                    return jam == 1.0 && gap >= 500;
                }, () -> {
                    Colony c = TestM5Colony.colony();
                    return c == null ? "no colony"
                            : "sensor " + ColonyRuntime.of(c).snapshot.get("transport.belt_jammed_lines");
                });

        // Queued here so the save and load check runs on the jammed end belt while it still holds
        // entries.
        saveFormat(r, r.at(X0 + LEN - 1, 0, Z));

        // L6: break the belt at index 36: only its items drop; the others stay on their belts.
        int[] counts = new int[4];
        // Loose items near the cut are cleared first, and both counts are taken before the break
        // so the checks compare against the loaded state.
        t.then(x -> {
            BlockPos cut = r.at(X0 + 36, 0, Z);
            TestM1.killItems(x, cut, 4.0);
            counts[0] = entries(x, r, 36, 36);               // on the cut belt
            counts[1] = entries(x, r, 0, LEN - 1) - counts[0]; // the rest
            // With drop set to false, the belt block itself yields no item, so any ingots counted
            // afterward come from its entries.
            x.level.destroyBlock(cut, false);
        });
        // Two ticks give the dropped item entities time to appear in the world.
        t.waitTicks(2);
        t.check("04 L6 breaking one loaded belt drops only its items; the others stay on their belts",
                () -> {
                    int dropped = TestM1.countItems(t, r.at(X0 + 36, 0, Z), 2.0, Items.IRON_INGOT);
                    // Belt 36 is left out because it no longer exists; the sum must equal the
                    // earlier count of everything else.
                    int rest = entries(t, r, 0, 35) + entries(t, r, 37, LEN - 1);
                    return counts[0] > 0 && dropped == counts[0] && rest == counts[1];
                }, () -> counts[0] + " on the cut belt, "
                        + TestM1.countItems(t, r.at(X0 + 36, 0, Z), 2.0, Items.IRON_INGOT)
                        + " dropped, " + (entries(t, r, 0, 35) + entries(t, r, 37, LEN - 1))
                        + " of " + counts[1] + " remain");
    }

    /** Pushes energy into the head while powered, and one iron ingot every 4 game ticks up to
        the budget; records the tick of the first push. */
    private static void feed(SelfTest t, BlockPos head, boolean[] power, int[] fed, int max, long[] first) {
        // Energy is pushed on every call while powered, but an item only on game ticks divisible
        // by 4, which is 5 items/s.
        if (power[0]) {
            TestM1.pushEnergy(t, head, 80);
        }
        if (fed[0] >= max || t.level.getGameTime() % 4 != 0) {
            return;
        }
        // Only an insert that is accepted (result 1) uses up budget, so a refused ingot is tried
        // again four ticks later.
        if (TestM1.insertAt(t.level, head, new ItemStack(Items.IRON_INGOT)) == 1) {
            // first[0] is never reset, so it keeps the tick of the very first push of the whole
            // line test.
            if (fed[0] == 0 && first[0] == 0) {
                first[0] = t.level.getGameTime();
            }
            fed[0]++;
        }
    }

    /** L10: entries with id, position and stack survive a save + load of the block entity. */
    private static void saveFormat(TestM5.Run r, BlockPos endBelt) {
        SelfTest t = r.t();
        t.check("04 L10 belt entries keep id, position and stack through a save and load of the block entity", () -> {
            BeltBlockEntity b = belt(t, endBelt);
            if (b == null || b.segment().entries.isEmpty()) {
                return false;
            }
            // The round trip builds a new block entity that is not placed in the level, then
            // compares its segment field by field with the live one.
            CompoundTag tag = b.saveWithFullMetadata(t.level.registryAccess());
            var loaded = BlockEntity
                    .loadStatic(endBelt, b.getBlockState(), tag, t.level.registryAccess());
            if (!(loaded instanceof BeltBlockEntity c)) {
                return false;
            }
            return same(b.segment(), c.segment());
        }, () -> belt(t, endBelt) == null ? "missing" : belt(t, endBelt).segment().entries.size() + " entries");
    }

    private static boolean same(TransitSegment a, TransitSegment b) {
        // Segments differ if their entry counts or blocked flags differ, before any entry is
        // examined.
        if (a.entries.size() != b.entries.size() || a.blocked != b.blocked) {
            return false;
        }
        for (int i = 0; i < a.entries.size(); i++) {
            TransitSegment.Entry x = a.entries.get(i);
            TransitSegment.Entry y = b.entries.get(i);
            // Entries are compared pairwise in list order, so the same items in a different order
            // count as a mismatch.
            if (x.id != y.id || x.pos != y.pos || !ItemStack.matches(x.stack, y.stack)) {
                return false;
            }
        }
        return true;
    }

    // -- L7: splitter ---------------------------------------------------------------------

    private static void splitter(TestM5.Run r) {
        SelfTest t = r.t();
        int z = 108;                                  // own row
        BlockPos head = r.at(8, 0, z);
        BlockPos split = r.at(10, 0, z);
        BlockPos front = r.at(11, 0, z);
        // The side crate is one block north (z - 1) of the splitter; the front crate is east, in
        // its facing direction.
        BlockPos side = r.at(10, 0, z - 1);
        int[] fed = new int[1];

        // Two belts at x 8 and 9 feed the splitter at x 10.
        t.then(x -> {
            for (int i = 0; i < 2; i++) {
                TestM1.place(x, r.at(8 + i, 0, z), AllanexBlocks.BELT.get()
                        .defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
            }
            TestM1.place(x, split, AllanexBlocks.BELT_SPLITTER.get()
                    .defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
            TestM1.place(x, front, AllanexBlocks.CRATE.get().defaultBlockState());
            TestM1.place(x, side, AllanexBlocks.CRATE.get().defaultBlockState());
        });

        // feedOne inserts one ingot every 6 ticks, so 64 take about 384 ticks before travel time.
        t.waitUntil("04 L7 the splitter in ALTERNATE passes 64 items", 1600,
                () -> TestM1.crateCount(t, front, Items.COPPER_INGOT)
                        + TestM1.crateCount(t, side, Items.COPPER_INGOT) == 64,
                x -> feedOne(x, head, fed, 64, Items.COPPER_INGOT));
        t.check("04 L7 32 go to the front and 32 to the side", () -> {
            // An exact 32/32 split is required, matching strict alternation over 64 items.
            return TestM1.crateCount(t, front, Items.COPPER_INGOT) == 32
                    && TestM1.crateCount(t, side, Items.COPPER_INGOT) == 32;
        }, () -> TestM1.crateCount(t, front, Items.COPPER_INGOT) + " front, "
                + TestM1.crateCount(t, side, Items.COPPER_INGOT) + " side");
        t.check("04 L10 the splitter buffer survives a save and load", () -> {
            if (!(t.level.getBlockEntity(split) instanceof FilterBlockEntity f)) {
                return false;
            }
            var loaded = BlockEntity
                    .loadStatic(split, f.getBlockState(), f.saveWithFullMetadata(t.level.registryAccess()),
                            t.level.registryAccess());
            // isSplitter is also checked after reload, so the splitter mode must survive the round
            // trip along with the buffer.
            return loaded instanceof FilterBlockEntity g && same(f.segment(), g.segment())
                    && g.isSplitter();
        }, () -> "splitter");

        // L7: the side target is blocked: everything goes front (no loss).
        t.then(x -> {
            // The side crate is filled with stone so it accepts nothing, and fed is reset for 16
            // more items.
            if (x.level.getBlockEntity(side) instanceof CrateBlockEntity c) {
                for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
                    c.items().set(i, ItemResource.of(new ItemStack(Items.STONE)), 64);
                }
            }
            fed[0] = 0;
        });
        // 32 already in front plus all 16 new ones gives 48, so none may be lost or stuck.
        t.waitUntil("04 L7 with the side blocked all 16 more items go to the front", 800,
                () -> TestM1.crateCount(t, front, Items.COPPER_INGOT) == 48,
                x -> feedOne(x, head, fed, 16, Items.COPPER_INGOT));
    }

    private static void feedOne(SelfTest t, BlockPos head, int[] fed, int max, Item item) {
        // Energy is pushed on every call, and an item only on game ticks divisible by 6.
        TestM1.pushEnergy(t, head, 40);
        if (fed[0] >= max || t.level.getGameTime() % 6 != 0) {
            return;
        }
        if (TestM1.insertAt(t.level, head, new ItemStack(item)) == 1) {
            fed[0]++;
        }
    }

    // -- L11-L12: wooden rack collapse ------------------------------------------------------

    /** A crate block item holding {@code count} of an item spread over its 27 slots. */
    static ItemStack filledCrate(Item item, int count) {
        // Slots fill with 64 each until count runs out, then stay empty; 1222 gives 19 full slots,
        // one of 6 and 7 empty, while 1728 fills all 27, and any amount past 27 × 64 is not
        // stored.
        List<ItemStack> list = new ArrayList<>();
        int left = count;
        for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
            int n = Math.min(64, left);
            list.add(n > 0 ? new ItemStack(item, n) : ItemStack.EMPTY);
            left -= n;
        }
        ItemStack s = new ItemStack(AllanexItems.CRATE.get());
        // The stacks are stored in the CONTAINER component, so the crate item carries its contents
        // when placed or inserted.
        s.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        return s;
    }

    private static RackBlockEntity rack(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof RackBlockEntity rb ? rb : null;
    }

    /** Counts crate block entities landed around a position and the iron/cobblestone they hold. */
    private static int[] landed(SelfTest t, BlockPos around) {
        int[] n = new int[3]; // crates, iron, cobble
        // The box spans 6 blocks each way horizontally, 2 below and 3 above, wide enough to find
        // crates that fall out of a collapsed rack.
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-6, -2, -6), around.offset(6, 3, 6))) {
            if (t.level.getBlockEntity(p) instanceof CrateBlockEntity c) {
                n[0]++;
                for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
                    ItemStack s = c.slot(i);
                    n[1] += s.is(Items.IRON_INGOT) ? s.getCount() : 0;
                    n[2] += s.is(Items.COBBLESTONE) ? s.getCount() : 0;
                }
            }
        }
        return n;
    }

    private static void racks(TestM5.Run r) {
        SelfTest t = r.t();
        BlockPos a = r.at(20, 0, 112);      // 127%
        BlockPos b = r.at(36, 0, 112);      // 115%
        long[] start = new long[1];

        t.then(x -> {
            // A stone wall at z 113, from x 14 to 42 and heights 0 to 3, stands directly south of
            // both racks.
            TestM5.box(r, 14, 0, 113, 42, 3, 113, Blocks.STONE.defaultBlockState());
            for (BlockPos p : List.of(a, b)) {
                TestM1.place(x, p, AllanexBlocks.WOOD_RACK.get().defaultBlockState()
                        .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            }
            // Rack a gets two full crates; rack b gets one full crate and one holding 1222
            // cobblestone, the lighter load.
            rack(x, a).insertCrate(filledCrate(Items.IRON_INGOT, 1728));
            rack(x, a).insertCrate(filledCrate(Items.COBBLESTONE, 1728));
            rack(x, b).insertCrate(filledCrate(Items.IRON_INGOT, 1728));
            rack(x, b).insertCrate(filledCrate(Items.COBBLESTONE, 1222));
            // start is the load tick that both the collapse timing and the 6,000-tick endurance
            // check measure from.
            start[0] = x.level.getGameTime();
        });

        t.check("04 L11 the 127% rack is in stage 3 at once with a 60 s countdown and bend = 3", () -> {
            return rack(t, a) != null && rack(t, a).stage() == 3
                    && rack(t, a).secondsLeft() == 60
                    && t.level.getBlockState(a).getValue(RackBlock.BEND) == 3
                    && Math.round(rack(t, a).ratio() * 100.0) == 127;
        }, () -> rack(t, a) == null ? "missing"
                : Math.round(rack(t, a).ratio() * 100.0) + "%, stage " + rack(t, a).stage()
                  + ", " + rack(t, a).secondsLeft() + " s");
        t.check("04 L12 the 115% rack is in stage 2 (bend = 2)", () -> {
            return rack(t, b) != null && rack(t, b).stage() == 2
                    && t.level.getBlockState(b).getValue(RackBlock.BEND) == 2;
        }, () -> rack(t, b) == null ? "missing" : Math.round(rack(t, b).ratio() * 1000.0) / 10.0 + "%");
        t.check("04 S10 and storage.racks_critical see the critical rack; the board shows its warning", () -> {
            Colony c = TestM5Colony.colony();
            if (c == null) {
                return false;
            }
            ColonySensors.sample(c, t.level);
            ColonyRuntime rt = ColonyRuntime.of(c);
            // 1.26 sits just below the 127% ratio of rack a, so the sensor must report at least
            // that rack's load.
            return rt.snapshot.getOrDefault("S10", 0.0) >= 1.26
                    && rt.snapshot.getOrDefault("storage.racks_critical", 0.0) == 1.0
                    && rt.rackWarning.contains("Rack critical");
        }, () -> TestM5Colony.colony() == null ? "no colony"
                : String.valueOf(ColonyRuntime.of(TestM5Colony.colony()).snapshot.get("S10"))
                  + ", " + ColonyRuntime.of(TestM5Colony.colony()).rackWarning);

        // L11: collapse after exactly 60 s of stage 3, salvage drop, two crate blocks land.
        t.waitUntil("04 L11 the rack collapses after 1,200 ticks", 1300,
                () -> !t.level.getBlockState(a).is(AllanexBlocks.WOOD_RACK.get()), x -> {});
        t.check("04 L11 it held for 1,200 ticks", () -> {
            // 60 s at 20 ticks/s is 1,200 ticks; the window from 1199 to 1205 allows for polling
            // delay.
            long dt = t.level.getGameTime() - start[0];
            return dt >= 1199 && dt <= 1205;
        }, () -> (t.level.getGameTime() - start[0]) + " ticks");
        // Both crates must land with their full contents, so the collapse must not lose any items.
        t.waitUntil("04 L11 two crate blocks land with all 1,728 iron and 1,728 cobblestone", 600, () -> {
            int[] n = landed(t, a);
            return n[0] == 2 && n[1] == 1728 && n[2] == 1728;
        }, x -> {});
        t.check("04 L11 the salvage drops and the colony remembers rack_collapse", () -> {
            // Exactly three sticks within 3 blocks count as the salvage from the rack.
            return TestM1.countItems(t, a, 3.0, Items.STICK) == 3
                    && TestM5Colony.colony() != null
                    && TestM5Colony.colony().memories.stream().anyMatch(m -> m.type().equals("rack_collapse"));
        }, () -> TestM1.countItems(t, a, 3.0, Items.STICK) + " sticks");

        // L12: 6,000 ticks at 115% with no collapse.
        t.waitUntil("04 L12 6,000 ticks pass with the 115% rack standing", 6000,
                () -> t.level.getGameTime() - start[0] >= 6000 || rack(t, b) == null, x -> {});
        // Both stage 2 and the full 6,000 ticks are required, so an early exit from the wait fails
        // here.
        t.check("04 L12 no collapse, stage 2", () -> rack(t, b) != null && rack(t, b).stage() == 2
                && t.level.getGameTime() - start[0] >= 6000,
                () -> rack(t, b) == null ? "collapsed"
                : (t.level.getGameTime() - start[0]) + " ticks, stage " + rack(t, b).stage());
    }
}
