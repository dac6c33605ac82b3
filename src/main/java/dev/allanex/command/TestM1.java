/*
 * Runs an in-world self-test of the hand-crank energy grid and the first processing machines: it
 * builds rigs at fixed offsets from the test origin, drives them tick by tick with a fake player,
 * and reports a pass or fail for each expectation. run registers steps on a SelfTest in order:
 * setup actions, repeated per-tick actions, waits with a tick limit, and checks that carry a
 * failure message. It calls the private section methods in turn so each adds its own steps, then
 * returns t.start(). Each section uses its own range of x offsets inside the area cleared first.
 * Values a later step must read live in one-element arrays, since lambdas may only capture
 * effectively final locals. The static helpers place blocks, move items and energy through block
 * capabilities inside committed transactions, and count dropped or stored items.
 */
package dev.allanex.command;

import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridSavedData;
import dev.allanex.energy.HandCrankBlockEntity;
import dev.allanex.energy.Span;
import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.processing.CrucibleBlockEntity;
import dev.allanex.processing.MachineRecipeKind;
import dev.allanex.processing.MachineStatus;
import dev.allanex.processing.QuernBlockEntity;
import dev.allanex.processing.StampMillBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/** M1 self-tests: the hand-crank energy net and processing foundations. */
public final class TestM1 {
    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private TestM1() {}

    // ---------------------------------------------------------------------------------------------
    //  World helpers
    // ---------------------------------------------------------------------------------------------

    static void place(SelfTest t, BlockPos p, BlockState state) {
        // UPDATE_ALL both notifies neighbours and sends the change to clients, so adjacent blocks
        // react as they would to an ordinary placement.
        t.level.setBlock(p, state, Block.UPDATE_ALL);
    }

    /** Places a multiblock by code (canPlace, then setBlock on the center) facing {@code facing}. */
    static boolean placeBig(SelfTest t, BlockPos center, Block block, Direction facing) {
        // Delegates to the level-based form so code that has only a ServerLevel can place a
        // multiblock the same way.
        return placeBigAt(t.level, center, block, facing);
    }

    /**
     * Builds the center state with CENTER true and the given FACING, and asks the multiblock
     * whether it fits before setting only the center block. On a refusal nothing is placed and
     * false comes back; Section 1 reports that result, and the other callers ignore it.
     */
    static boolean placeBigAt(ServerLevel level, BlockPos center, Block block, Direction facing) {
        var state = block.defaultBlockState()
                .setValue(BaseMultiblock.CENTER, true)
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        // The block must be a BaseMultiblock, since any other block makes this cast throw
        // ClassCastException.
        var multiblock = (BaseMultiblock) block;
        if (!multiblock.canPlace(level, center, state, null, false)) return false;
        level.setBlock(center, state, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Inserts through the block's item capability as seen from the top face and returns how many
     * items were accepted, or 0 when the block exposes no handler. The given stack's count is only
     * read here, never changed.
     */
    static int insertAt(ServerLevel level, BlockPos p, ItemStack stack) {
        var handler = level.getCapability(Capabilities.Item.BLOCK, p, Direction.UP);
        if (handler == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int inserted = handler.insert(ItemResource.of(stack), stack.getCount(), tx);
            // Committing makes the insert stick; closing the root transaction without a commit
            // would roll it back.
            tx.commit();
            return inserted;
        }
    }

    /**
     * Sums stack sizes rather than entity counts for dropped items of one kind, in a box grown by
     * r in every direction around the block; for example, one entity holding 2 coils counts as 2.
     */
    static int countItems(SelfTest t, BlockPos around, double r, Item item) {
        int n = 0;
        for (var e : t.level.getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(r))) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }

    /**
     * Discards every item entity in the same kind of box, so a later count sees only items dropped
     * after this call.
     */
    static void killItems(SelfTest t, BlockPos around, double r) {
        t.level.getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(r)).forEach(ItemEntity::discard);
    }

    /**
     * Returns -1 when no crate is at p, so a missing crate fails count checks instead of reading
     * as empty; otherwise it returns the item's total across all SLOTS slots.
     */
    static int crateCount(SelfTest t, BlockPos p, Item item) {
        if (!(t.level.getBlockEntity(p) instanceof CrateBlockEntity crate)) return -1;
        int n = 0;
        for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
            if (crate.slot(i).is(item)) n += crate.slot(i).getCount();
        }
        return n;
    }

    /** Pushes energy into the block's energy capability from above. */
    static int pushEnergy(SelfTest t, BlockPos p, int amount) {
        return pushEnergyAt(t.level, p, amount);
    }

    /**
     * Follows the same pattern as insertAt for the energy capability: the top face, 0 without a
     * handler, a committed root transaction, and the accepted amount, which stampMill adds up to
     * know how much FE went in.
     */
    static int pushEnergyAt(ServerLevel level, BlockPos p, int amount) {
        var handler = level.getCapability(Capabilities.Energy.BLOCK, p, Direction.UP);
        if (handler == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int inserted = handler.insert(amount, tx);
            tx.commit();
            return inserted;
        }
    }

    static int insertItems(SelfTest t, BlockPos p, ItemStack stack) {
        return insertAt(t.level, p, stack);
    }

    /**
     * Scans every saved span linearly for the one joining a and b as packed longs. It returns null
     * when no such span exists, and the slip section relies on that null to detect a snap.
     */
    static Span spanBetween(SelfTest t, BlockPos a, BlockPos b) {
        var data = Grid.of(t.level).data();
        for (var s : data.spans.values()) {
            if (s.joins(a.asLong(), b.asLong())) return s;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    //  The test
    // ---------------------------------------------------------------------------------------------

    public static int run(CommandSourceStack src) {
        // Each lambda below receives a SelfTest as s, with its level, offsets and tick, which the
        // helpers above accept.
        SelfTest t = SelfTest.create("m1", src);
        // The fake player is the actor passed to crank() here and in the slip section, and the
        // quern section receives it too.
        FakePlayer fake = FakePlayerFactory.getMinecraft(t.level);

        // The Section 1 rig puts the crank at x 0, the pulley at x 8 and the stamp mill center at
        // x 11, so the two rope spans are 8 and 3 blocks long.
        BlockPos crank = t.at(0, 0, 0);
        BlockPos pulley = t.at(8, 0, 0);
        BlockPos mill = t.at(11, 0, 0);

        // rebuilds holds a baseline of the grid's rebuild counter for a later comparison.
        long[] rebuilds = new long[1];
        int[] crankTick = new int[1];

        // --- Section 1: world + a two-span rig ------------------------------------------------
        t.then(s -> s.clear(-2, 0, -4, 92, 10, 6));
        t.then(s -> {
            place(s, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            place(s, pulley, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            s.report("place stamp mill by code", placeBig(s, mill, AllanexBlocks.STAMP_MILL.get(), Direction.SOUTH),
                    "canPlace then setBlock on the center");
        });
        t.then(s -> {
            // The crank's east side joins the pulley's west side, and the pulley's east side joins
            // the mill's west side, so the pulley is the shared node of one network.
            var r1 = Grid.addSpan(s.level, crank, Direction.EAST, pulley, Direction.WEST, CableTier.ROPE, false);
            var r2 = Grid.addSpan(s.level, pulley, Direction.EAST, mill, Direction.WEST, CableTier.ROPE, false);
            s.report("02#1 spans crank-pulley-mill", r1 == Grid.SpanResult.OK && r2 == Grid.SpanResult.OK,
                    r1 + ", " + r2);
            // The 16 raw iron give the mill work, so its RUNNING state can be checked once energy
            // arrives over the spans.
            insertItems(s, mill, new ItemStack(Items.RAW_IRON, 16));
        });

        // --- Section 2: gameplay, tick by tick ------------------------------------------------
        // Crank every fourth game tick.
        t.repeat(300, s -> {
            // Game time, not the step's own counter, sets the rhythm; crankTick records the
            // SelfTest tick of each crank.
            if (s.level.getGameTime() % 4L == 0L && s.level.getBlockEntity(crank) instanceof HandCrankBlockEntity c) {
                c.crank(fake);
                crankTick[0] = (int) s.tick;
            }
        });

        // This check is evaluated after the 300 cranking ticks; it passes only on RUNNING, and its
        // message says missing when the block entity is gone.
        t.check("02#1 stamp mill runs on the crank", () -> {
            return be(t, mill) instanceof StampMillBlockEntity m && m.machineStatus().state() == MachineStatus.State.RUNNING;
        }, () -> "state " + (be(t, mill) instanceof StampMillBlockEntity m ? m.machineStatus() : "missing"));

        // Generation must land strictly between 15 and 24 and loss strictly between 0.2 and 1.2,
        // around the 20 and 0.6 in the label, and the pulley must read as connected.
        t.check("02#1 multimeter generation ~20, loss ~0.6", () -> {
            var r = Grid.reading(t.level, pulley);
            return r != null && r.connected() && r.generation() > 15 && r.generation() < 24
                    && r.loss() > 0.2 && r.loss() < 1.2;
        }, () -> {
            var r = Grid.reading(t.level, pulley);
            return r == null ? "no reading" : "gen %.2f demand %.2f loss %.3f phi %.2f"
                    .formatted((Object) r.generation(), r.demand(), r.loss(), r.phi());
        });

        // --- Section 3: output stops on release -----------------------------------------------
        t.waitTicks(7);
        // The 7 idle ticks give one tick of margin over the 6 in the label, and the crank's output
        // must be back to exactly 0.
        t.check("02#1 output stops within 6 ticks of release", () -> {
            return be(t, crank) instanceof HandCrankBlockEntity c && c.output() == 0;
        }, () -> {
            return "output " + (be(t, crank) instanceof HandCrankBlockEntity c ? c.output() : -1);
        });

        // The pulley carries both rig spans, so its reading must list 2 lines and report the ROPE
        // tier.
        t.check("multimeter reading lists both pulley spans", () -> {
            var r = Grid.reading(t.level, pulley);
            return r != null && r.lines().size() == 2 && r.tier() == CableTier.ROPE;
        }, () -> "lines " + (Grid.reading(t.level, pulley) == null ? -1 : Grid.reading(t.level, pulley).lines().size()));

        // --- Section 4: break the pulley, drop all coils; network splits ----------------------
        t.then(s -> {
            // Item entities near the pulley are cleared first, so the coil count below sees only
            // what breaking it drops.
            killItems(s, pulley, 3);
            // Breaking with drops removes both attached spans. By the ceil(L/16) rule named in the
            // snap check, the 8-block and 3-block spans give 1 coil each, hence the 2 expected.
            s.level.destroyBlock(pulley, true);
            // This reading is overwritten in Section 5 before anything compares it.
            rebuilds[0] = Grid.of(s.level).rebuildsTotal;
        });
        t.waitTicks(5);
        t.check("02#2 breaking the pulley drops the span items",
                () -> countItems(t, pulley, 2.5, AllanexItems.ROPE_COIL.get()) == 2,
                () -> countItems(t, pulley, 2.5, AllanexItems.ROPE_COIL.get()) + " rope coils");
        // With the pulley gone, the crank has no span left, so the grid must hold no network for
        // its position.
        t.check("02#2 network split: crank has no network",
                () -> Grid.of(t.level).network(crank.asLong()) == null, () -> "crank network gone");

        // --- Section 5: nothing rebuilds without a topology op --------------------------------
        t.then(s -> rebuilds[0] = Grid.of(s.level).rebuildsTotal);
        // The baseline was taken after the split's 5-tick wait, so the split's own rebuild is
        // already counted. 40 ticks with no placing or breaking must leave rebuildsTotal
        // unchanged.
        t.waitTicks(40);
        t.check("02#2 no rebuild in later ticks", () -> Grid.of(t.level).rebuildsTotal == rebuilds[0],
                () -> "rebuilds " + rebuilds[0] + " -> " + Grid.of(t.level).rebuildsTotal);

        // --- Section 6: span refusals ---------------------------------------------------------
        refusals(t);

        // --- Section 7: slip, wear, snap, breakage items --------------------------------------
        slipAndSnap(t, fake);

        // --- Section 8: persistence round trip ------------------------------------------------
        saveFormat(t);

        // --- Section 9: recipes and insert filter ---------------------------------------------
        recipesAndFilter(t, mill);

        // --- Section 10: quern 03#7 -----------------------------------------------------------
        quern(t, fake);

        // --- Section 11: crucibles and heat 03#9 ----------------------------------------------
        crucibles(t);

        // --- Section 12: stamp mill slow throughput 03#10 -------------------------------------
        stampMill(t);

        // --- Section 13: tin ore generates near the origin (03#1) -----------------------------
        worldgen(t);

        // --- Section 14: chute 04 L1 fill, 04 L2 blocked buffer -------------------------------
        chute(t);

        // --- Section 15: loot tables ----------------------------------------------------------
        loot(t);

        // Every world change above sits inside a lambda handed to t, and run ends by returning
        // whatever t.start() returns to the command.
        return t.start();
    }

    /**
     * Returns Object so that call sites pattern-match the block entity type they expect with
     * instanceof and take their fallback when it is absent.
     */
    private static Object be(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p);
    }

    // ---------------------------------------------------------------------------------------------
    //  Section: span refusals
    // ---------------------------------------------------------------------------------------------

    private static void refusals(SelfTest t) {
        // Node p1 at x 20 is the near end of every refusal below; those attempts are expected to
        // add no span, which leaves p1 empty for the node-full count.
        BlockPos p1 = t.at(20, 0, 0);
        t.then(s -> {
            var pul = AllanexBlocks.ROPE_PULLEY.get().defaultBlockState();
            place(s, p1, pul);
            place(s, s.at(34, 0, 0), pul);                       // 14 out: too long
            place(s, s.at(26, 0, 2), pul);                       // stone in the chord
            // The chord from (20,0,0) to (26,0,2) has its midpoint at (23,0,1), exactly where this
            // stone sits.
            place(s, s.at(23, 0, 1), Blocks.STONE.defaultBlockState());
            // The dirt next to p1 is the target that is no node.
            place(s, s.at(20, 0, 1), Blocks.DIRT.defaultBlockState());
            // From x 20 to x 34 is 14 blocks, over the 12 the report names, so TOO_LONG is
            // expected.
            boolean tooLong = Grid.addSpan(s.level, p1, Direction.UP, s.at(34, 0, 0), Direction.UP,
                    CableTier.ROPE, true) == Grid.SpanResult.TOO_LONG;
            s.report("span refused: too long", tooLong, "14 blocks > 12");
            boolean blocked = Grid.addSpan(s.level, p1, Direction.UP, s.at(26, 0, 2), Direction.UP,
                    CableTier.ROPE, true) == Grid.SpanResult.BLOCKED;
            s.report("span refused: blocked chord", blocked, "stone in the chord");
            boolean notNode = Grid.addSpan(s.level, p1, Direction.UP, s.at(20, 0, 1), Direction.UP,
                    CableTier.ROPE, true) == Grid.SpanResult.NOT_A_NODE;
            s.report("span refused: not a node", notNode, "dirt");
            // The copper attempt reuses the 14-block target, so this check also requires the tier
            // refusal to be reported rather than TOO_LONG.
            boolean wrong = Grid.addSpan(s.level, p1, Direction.UP, s.at(34, 0, 0), Direction.UP,
                    CableTier.COPPER, true) == Grid.SpanResult.WRONG_TIER;
            s.report("span refused: wrong tier", wrong, "copper on a rope pulley");
            // Four short spans fill the node; the fifth is refused.
            int ok = 0;
            // The distances from p1 are 3, about 2.83 (the square root of 8), about 2.83 and 3,
            // all well under the length limit, so all four should succeed.
            var more = List.of(s.at(20, 0, -3), s.at(18, 0, -2), s.at(22, 0, -2), s.at(20, 3, 0));
            for (var q : more) {
                place(s, q, pul);
                if (Grid.addSpan(s.level, p1, Direction.UP, q, Direction.UP, CableTier.ROPE, false)
                        == Grid.SpanResult.OK) ok++;
            }
            // The fifth target at x 17 is only 3 blocks away, so only a full node can explain a
            // refusal.
            BlockPos q5 = s.at(17, 0, 0);
            place(s, q5, pul);
            // Exactly 4 successes are required first, and && skips the fifth attempt entirely when
            // fewer succeeded.
            int filled = ok;
            s.report("span refused: node full (5th span)",
                    filled == 4 && Grid.addSpan(s.level, p1, Direction.UP, q5, Direction.UP, CableTier.ROPE, true)
                            == Grid.SpanResult.NODE_FULL, filled + " spans placed, then refused");
        });
    }

    // ---------------------------------------------------------------------------------------------
    //  Section: slip, wear, snap, breakage items
    // ---------------------------------------------------------------------------------------------

    private static void slipAndSnap(SelfTest t, FakePlayer fake) {
        // A 10-block span away from the other sections; three cranks feed the near end, three stamp
        // mills drain the far end, so the rope is loaded past 40 FE/t.
        BlockPos pa = t.at(42, 0, 0);
        // pa at x 42 and pb at x 52 give the 10-block span; the cranks sit on three sides of pa
        // and the mill centers on three sides of pb.
        BlockPos pb = t.at(52, 0, 0);
        var cranks = List.of(t.at(42, 0, 1), t.at(42, 0, -1), t.at(41, 0, 0));
        var mills = List.of(t.at(53, 0, 0), t.at(52, 0, 1), t.at(52, 0, -1));
        t.then(s -> {
            place(s, pa, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            place(s, pb, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            for (var c : cranks) place(s, c, AllanexBlocks.HAND_CRANK.get().defaultBlockState());
            for (var m : mills) {
                placeBig(s, m, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
                // A full stack of raw copper per mill keeps demand up for the whole slip, wear and
                // snap run.
                insertItems(s, m, new ItemStack(Items.RAW_COPPER, 64));
            }
            var r = Grid.addSpan(s.level, pa, Direction.UP, pb, Direction.UP, CableTier.ROPE, false);
            s.report("slip rig span", r == Grid.SpanResult.OK, "10 blocks");
        });

        // Crank until the span reports slip, then track the largest flow it carries.
        t.waitUntil("rope slips above 40 FE/t", 200,
                () -> { var s = spanBetween(t, pa, pb); return s != null && s.slip; },
                s -> crankAll(s, cranks, fake));
        // maxFlow holds the largest per-tick flow seen so far; solved holds the grid tick of the
        // last solve used, which is -1 until one is seen.
        float[] maxFlow = new float[1];
        long[] solved = {-1};
        t.repeat(100, s -> {
            crankAll(s, cranks, fake);
            var sp = spanBetween(s, pa, pb);
            var net = Grid.of(s.level).network(pa.asLong());
            // Flow is signed by direction along the span, so its magnitude is tracked. A null
            // span, for example after a snap, leaves the maximum unchanged. Flow is FE per solve:
            // a solve the grid's time budget put off a tick covers two ticks, so each new solve's
            // flow is divided by the ticks since the solve before.
            if (sp != null && net != null && net.lastTick != solved[0]) {
                // The first solve seen only sets the baseline. For example, solves at ticks 200
                // and 202 with a flow of -80 give 80 / 2 = 40 per tick.
                if (solved[0] >= 0) maxFlow[0] = (float) Math.max(maxFlow[0],
                        Math.abs(sp.flow) / (net.lastTick - solved[0]));
                solved[0] = net.lastTick;
            }
        });
        // The peak must exceed 30, showing the rope really carried load, and stay at or under
        // 40.5, showing the cap held with half a unit of tolerance.
        t.check("rope slip caps delivered flow at 40", () -> maxFlow[0] <= 40.5f && maxFlow[0] > 30f,
                () -> "max flow " + maxFlow[0]);
        // Wear is read from the live span, and the message says gone when the span has already
        // snapped.
        t.check("rope wear rises while slipping", () -> spanBetween(t, pa, pb) != null
                && spanBetween(t, pa, pb).wear > 0.05f,
                () -> "wear " + (spanBetween(t, pa, pb) == null ? "gone" : spanBetween(t, pa, pb).wear));

        // Clear the items around the rig so only the snap's drops are counted, then crank until it snaps.
        t.then(s -> killItems(s, s.at(47, 0, 0), 8));
        // A span that disappears from the saved data counts as snapped, and cranking goes on for
        // up to 2000 ticks until then.
        t.waitUntil("rope snaps from wear", 2000, () -> spanBetween(t, pa, pb) == null,
                s -> crankAll(s, cranks, fake));
        t.waitTicks(110); // let the lifetime of both cable ends run out
        // For the 10-block span, ceil(10/16) = 1, so two ends give 2 coils. They are counted
        // within 9 blocks of the midpoint at x 47, one more than the radius of 8 that was cleared.
        t.check("snap: two cable ends drop ceil(L/16) rope coil each after their lifetime",
                () -> countItems(t, t.at(47, 0, 0), 9, AllanexItems.ROPE_COIL.get()) == 2,
                () -> countItems(t, t.at(47, 0, 0), 9, AllanexItems.ROPE_COIL.get()) + " rope coils");
    }

    /**
     * Turns every crank only on game ticks divisible by 4 and skips positions without a crank
     * block entity, so callers can invoke it every tick from waitUntil and repeat.
     */
    private static void crankAll(SelfTest t, List<BlockPos> cranks, FakePlayer fake) {
        if (t.level.getGameTime() % 4L != 0L) return;
        for (var c : cranks) {
            if (t.level.getBlockEntity(c) instanceof HandCrankBlockEntity be) be.crank(fake);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Section: persistence round trip
    // ---------------------------------------------------------------------------------------------

    private static void saveFormat(SelfTest t) {
        // Encodes the live grid data to NBT with registry-aware ops, parses it back with the same
        // codec, and compares the span count, nextSpanId and each span by id: its ends, its tier,
        // its length within 1e-4 and its wear within 1e-6. getOrThrow throws on a codec error
        // instead of returning false.
        t.check("grid save format round trip", () -> {
            var data = Grid.of(t.level).data();
            var ops = t.level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            var tag = GridSavedData.CODEC.encodeStart(ops, data).getOrThrow();
            var loaded = GridSavedData.CODEC.parse(ops, tag).getOrThrow();
            if (loaded.spans.size() != data.spans.size() || loaded.nextSpanId != data.nextSpanId) return false;
            for (var s : data.spans.values()) {
                var l = loaded.spans.get(s.id);
                if (l == null || l.a != s.a || l.b != s.b || l.tier != s.tier
                        || Math.abs(l.length - s.length) > 1e-4 || Math.abs(l.wear - s.wear) > 1e-6) return false;
            }
            return true;
        }, () -> Grid.of(t.level).data().spans.size() + " spans");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section: recipes and insert filter
    // ---------------------------------------------------------------------------------------------

    /** Checks the crushing, alloying and smelting recipes and the stamp mill insert filter. */
    private static void recipesAndFilter(SelfTest t, BlockPos mill) {
        // Starts with all four metals and removes each one whose recipe id path is
        // crushing/<metal>_from_raw and that allows both the quern and the stamp mill; the check
        // passes only when none is left. The ArrayList copy is needed because List.of is
        // immutable, and removeIf would throw on it.
        t.check("crushing recipes for iron, copper, gold, tin", () -> {
            var metals = new ArrayList<>(List.of("iron", "copper", "gold", "tin"));
            var holders = t.level.recipeAccess().recipeMap()
                    .byType(AllanexRecipes.type(MachineRecipeKind.CRUSHING));
            for (var holder : holders) {
                String path = holder.id().identifier().getPath();
                metals.removeIf(m -> path.equals("crushing/" + m + "_from_raw")
                        && holder.value().allows("quern") && holder.value().allows("stamp_mill"));
            }
            return metals.isEmpty();
        }, () -> "quern and stamp_mill stations");

        // Any alloying recipe counts if it allows the crucible and its result, built here with a
        // null input, is exactly 4 bronze ingots.
        t.check("alloying bronze recipe (crucible)", () -> t.level.recipeAccess().recipeMap()
                .byType(AllanexRecipes.type(MachineRecipeKind.ALLOYING)).stream().anyMatch(h ->
                        h.value().allows("crucible") && h.value().assemble(null).is(AllanexItems.BRONZE_INGOT.get())
                                && h.value().assemble(null).getCount() == 4),
                () -> "4 bronze from 3 copper + 1 tin");

        // Insert filter: the stamp mill refuses dirt and accepts raw iron.
        t.check("insert filter: stamp mill refuses dirt, accepts raw iron", () ->
                insertItems(t, mill, new ItemStack(Items.DIRT, 4)) == 0
                        && insertItems(t, mill, new ItemStack(Items.RAW_IRON, 1)) == 1, () -> "automation handler");

        // Looks up the vanilla smelting recipe for one crushed tin and passes only if the result
        // is a tin ingot; with no matching recipe the Optional is empty and the check yields
        // false.
        t.check("03#8 crushed tin smelts to 1 tin ingot", () -> {
            var input = new SingleRecipeInput(new ItemStack(AllanexItems.CRUSHED_TIN.get()));
            return t.level.recipeAccess().getRecipeFor(RecipeType.SMELTING, input, t.level)
                    .map(h -> h.value().assemble(input)
                            .is(AllanexItems.TIN_INGOT.get())).orElse(false);
        }, () -> "furnace recipe");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 10: quern, 03#7
    // ---------------------------------------------------------------------------------------------

    private static void quern(SelfTest t, FakePlayer fake) {
        // The quern sits one block above a crate at x 60, and the check counts crushed tin in that
        // crate.
        BlockPos q = t.at(60, 1, 0);
        BlockPos below = t.at(60, 0, 0);
        t.then(s -> {
            place(s, below, AllanexBlocks.CRATE.get().defaultBlockState());
            place(s, q, AllanexBlocks.QUERN.get().defaultBlockState());
            if (s.level.getBlockEntity(q) instanceof QuernBlockEntity be) {
                // Four inserts of 16 load 64 raw tin.
                for (int i = 0; i < 4; i++) be.insert(new ItemStack(AllanexItems.RAW_TIN.get(), 16));
            }
        });

        int[] start = new int[1];
        // The start tick is taken in its own step after the loading step, so the timing below
        // covers only the grinding.
        t.then(s -> start[0] = (int) s.tick);
        // The run is done when the queue is 0 and slots 1 and 2 are empty; the limit of 5520 ticks
        // leaves 200 beyond the latest accepted finish at 5320.
        t.waitUntil("03#7 quern empties 64 raw tin", 5520, () -> be(t, q) instanceof QuernBlockEntity be
                        && be.inventory().queue() == 0 && be.inventory().get(1).isEmpty()
                        && be.inventory().get(2).isEmpty(),
                s -> { // turn every fourth game tick
                    if (s.level.getGameTime() % 4L == 0L && s.level.getBlockEntity(q) instanceof QuernBlockEntity be) {
                        be.turn();
                    }
                });
        // The window of 5120 to 5320 ticks is 80 to about 83 ticks per ore over 64 ores (5120 = 64
        // × 80), and 88 to 104 crushed tin is 1.375 to 1.625 per ore.
        t.check("03#7 quern yields 88 to 104 crushed tin, 8 turns per ore", () -> {
            int crushed = crateCount(t, below, AllanexItems.CRUSHED_TIN.get());
            int ticks = (int) t.tick - start[0];
            return crushed >= 88 && crushed <= 104 && ticks >= 5120 && ticks <= 5320;
        }, () -> crateCount(t, below, AllanexItems.CRUSHED_TIN.get()) + " crushed in " + ((int) t.tick - start[0])
                + " ticks");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 11: crucibles and heat, 03#9
    // ---------------------------------------------------------------------------------------------

    private static void crucibles(SelfTest t) {
        // Four crucibles stand two blocks apart: p1 over a lit furnace, p2 over a campfire, p3
        // over lava and p4 over nothing, so p4 has no heat source.
        BlockPos p1 = t.at(64, 1, 0);
        BlockPos p2 = t.at(66, 1, 0);
        BlockPos p3 = t.at(68, 1, 0);
        BlockPos p4 = t.at(70, 1, 0);
        var pots = new BlockPos[] { p1, p2, p3, p4 };
        // Finish ticks for p1 to p3 stay -1 until the first tick their slot 2 holds output; p4 is
        // never timed.
        int[] done = { -1, -1, -1 };
        int[] start = new int[1];
        t.then(s -> {
            var furnace = Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.LIT, true);
            place(s, s.at(64, 0, 0), furnace);
            if (s.level.getBlockEntity(s.at(64, 0, 0)) instanceof FurnaceBlockEntity f) {
                // Cobblestone to smelt and coal to burn give the furnace a real job, since a
                // vanilla furnace only burns fuel while it has something it can smelt.
                f.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                f.setItem(1, new ItemStack(Items.COAL, 16));
            }
            place(s, s.at(66, 0, 0), Blocks.CAMPFIRE.defaultBlockState());
            // Lava pot: lava ringed by four stone blocks.
            for (var rim : List.of(s.at(67, 0, 0), s.at(69, 0, 0), s.at(68, 0, 1), s.at(68, 0, -1))) {
                place(s, rim, Blocks.STONE.defaultBlockState());
            }
            place(s, s.at(68, 0, 0), Blocks.LAVA.defaultBlockState());

            for (var p : pots) {
                place(s, p, AllanexBlocks.CRUCIBLE.get().defaultBlockState());
                // Each pot gets the bronze recipe's 3 copper ingots and 1 tin ingot, inserted from
                // above.
                insertItems(s, p, new ItemStack(Items.COPPER_INGOT, 3));
                insertItems(s, p, new ItemStack(AllanexItems.TIN_INGOT.get(), 1));
            }
            // The start tick is set in the same step as the loading, so the finish times count
            // from the moment the pots were filled.
            start[0] = (int) s.tick;
        });

        // The wait ends once the campfire pot finishes, which is index 1 and expected slowest at
        // 600 ticks, or after 700 ticks.
        t.waitUntil("03#9 crucibles finish", 700, () -> done[1] >= 0, s -> {
            for (int i = 0; i < 3; i++) {
                if (done[i] >= 0) continue;
                if (s.level.getBlockEntity(pots[i]) instanceof CrucibleBlockEntity be
                        && !be.inventory().get(2).isEmpty()) {
                    done[i] = (int) s.tick - start[0];
                }
            }
        });
        // Each time must fall within 3 ticks of its target, and a pot that never finished keeps -1
        // and fails. p1's output slot must also hold exactly 4 bronze.
        t.check("03#9 furnace 300, campfire 600, lava 200 ticks for 4 bronze", () ->
                        Math.abs(done[0] - 300) <= 3 && Math.abs(done[1] - 600) <= 3 && Math.abs(done[2] - 200) <= 3
                                && be(t, p1) instanceof CrucibleBlockEntity be1 && be1.inventory().get(2).getCount() == 4,
                () -> "furnace " + done[0] + ", campfire " + done[1] + ", lava " + done[2]);
        // With no heat below it, p4 must report NO_CONDITION.
        t.check("03#9 no heat: NO_CONDITION", () -> be(t, p4) instanceof CrucibleBlockEntity be
                        && be.machineStatus().state() == MachineStatus.State.NO_CONDITION,
                () -> be(t, p4) instanceof CrucibleBlockEntity be ? be.machineStatus().state().toString() : "missing");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 12: stamp mill throughput, 03#10
    // ---------------------------------------------------------------------------------------------

    private static void stampMill(SelfTest t) {
        BlockPos m = t.at(74, 0, 0);
        BlockPos out = t.at(74, 0, 3);
        // fe totals the FE the mill accepted, and crushed totals the items taken out of its output
        // slots.
        long[] fe = new long[1];
        int[] crushed = new int[1];
        t.then(s -> {
            placeBig(s, m, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
            place(s, out, AllanexBlocks.CRATE.get().defaultBlockState());
            insertItems(s, m, new ItemStack(Items.RAW_IRON, 64));
        });
        // Push 64 FE a tick and empty the output slots as they fill.
        t.waitUntil("03#10 stamp mill crushes 64 raw iron", 10840,
                () -> be(t, m) instanceof StampMillBlockEntity sm
                        && sm.inventory().queue() == 0 && !sm.running(),
                s -> {
                    // Only the accepted energy is added, so pushes refused by a full buffer do not
                    // inflate the total.
                    fe[0] += pushEnergy(s, m, 64);
                    if (s.level.getBlockEntity(m) instanceof StampMillBlockEntity sm) {
                        for (int i = 1; i <= 2; i++) {
                            // Slots 1 and 2 are counted before they are cleared each tick, so
                            // every crushed item lands in the tally.
                            crushed[0] += sm.inventory().get(i).getCount();
                            sm.inventory().put(i, ItemStack.EMPTY);
                        }
                    }
                });
        // The energy used is the total pushed minus what is still stored. It must be exactly
        // 163,840 FE, which is 64 ores × 2,560 FE, with no tolerance.
        t.check("03#10 88 to 104 crushed iron, 2,560 FE per ore", () -> {
            int stored = be(t, m) instanceof StampMillBlockEntity sm && sm.energy() != null
                    ? sm.energy().stored() : 0;
            long used = fe[0] - stored;
            return crushed[0] >= 88 && crushed[0] <= 104 && used == 163840L;
        }, () -> crushed[0] + " crushed, " + (fe[0] - (be(t, m) instanceof StampMillBlockEntity sm
                && sm.energy() != null ? sm.energy().stored() : 0)) + " FE used");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 13: tin ore generates near the origin, 03#1
    // ---------------------------------------------------------------------------------------------

    private static void worldgen(SelfTest t) {
        // Scans 65 × 65 columns centered on the test origin over y -16 to 96, which is 113 levels
        // and about 477,000 block reads; a single block of either tin ore passes.
        t.check("03#1 tin ore generates in the chunks around the test", () -> {
            int n = 0;
            BlockPos c = t.origin;
            for (int dx = -32; dx <= 32; dx++) {
                for (int dz = -32; dz <= 32; dz++) {
                    for (int y = -16; y <= 96; y++) {
                        var st = t.level.getBlockState(new BlockPos(c.getX() + dx, y, c.getZ() + dz));
                        if (st.is(AllanexBlocks.TIN_ORE.get()) || st.is(AllanexBlocks.DEEPSLATE_TIN_ORE.get())) n++;
                    }
                }
            }
            return n > 0;
        }, () -> "scan 65 x 65 columns, y -16 to 96");
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 15: loot tables
    // ---------------------------------------------------------------------------------------------

    private static List<ItemStack> drops(SelfTest t, BlockPos p, ItemStack tool) {
        // Builds loot parameters by hand from the block center as the origin, the given tool, and
        // the block entity when present. It then evaluates the state's drop table without breaking
        // the block.
        var state = t.level.getBlockState(p);
        var params = new LootParams.Builder(t.level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(p))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, t.level.getBlockEntity(p));
        return state.getDrops(params);
    }

    /** The block loot tables, through vanilla's loot machinery. */
    private static void loot(SelfTest t) {
        // The ore, stamp mill and crate stand at x 88, 90 and 86.
        BlockPos ore = t.at(88, 0, 0);
        BlockPos mill = t.at(90, 0, 0);
        BlockPos crate = t.at(86, 0, 0);
        t.then(s -> {
            place(s, ore, AllanexBlocks.TIN_ORE.get().defaultBlockState());
            placeBig(s, mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
            place(s, crate, AllanexBlocks.CRATE.get().defaultBlockState());
        });
        t.check("loot: tin ore drops raw tin with a pickaxe", () -> {
            var d = drops(t, ore, new ItemStack(Items.IRON_PICKAXE));
            // Exactly one stack is required, so a second drop or no drop at all fails.
            return d.size() == 1 && d.getFirst().is(AllanexItems.RAW_TIN.get());
        }, () -> drops(t, ore, new ItemStack(Items.IRON_PICKAXE)).toString());
        t.check("loot: stamp mill center drops 1 stamp mill, top position drops nothing", () -> {
            var center = drops(t, mill, ItemStack.EMPTY);
            // The position above the center belongs to the multiblock and must give an empty drop
            // list.
            var top = drops(t, mill.above(), ItemStack.EMPTY);
            return center.size() == 1 && center.getFirst().is(AllanexItems.STAMP_MILL.get()) && top.isEmpty();
        }, () -> drops(t, mill, ItemStack.EMPTY) + " / " + drops(t, mill.above(), ItemStack.EMPTY));
        t.check("loot: crate drops itself", () -> {
            // With an empty tool, the crate must drop exactly one crate item.
            var d = drops(t, crate, ItemStack.EMPTY);
            return d.size() == 1 && d.getFirst().is(AllanexItems.CRATE.get());
        }, () -> drops(t, crate, ItemStack.EMPTY).toString());
    }

    // ---------------------------------------------------------------------------------------------
    //  Section 14: chute 04 L1 fill, 04 L2 blocked buffer
    // ---------------------------------------------------------------------------------------------

    private static void chute(SelfTest t) {
        // The chute stands at y 1 over crate c1 at x 82 and faces east toward crate c2 at x 83, y
        // 0.
        BlockPos c1 = t.at(82, 0, 0);
        BlockPos ch = t.at(82, 1, 0);
        BlockPos c2 = t.at(83, 0, 0);
        // fed counts accepted entries; a refused accept leaves it unchanged, so the same entry is
        // offered again on a later tick.
        int[] fed = new int[1];
        t.then(s -> {
            // Clear stray items around the chute first.
            killItems(s, ch, 6);
            place(s, c1, AllanexBlocks.CRATE.get().defaultBlockState());
            place(s, ch, AllanexBlocks.CHUTE.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
            place(s, c2, AllanexBlocks.CRATE.get().defaultBlockState());
        });
        // 04 L1: 16 items as four entries of 4.
        t.waitUntil("04 L1 four entries slide into the lower crate", 400,
                () -> crateCount(t, c2, Items.COBBLESTONE) == 16, s -> {
                    // At most 4 entries of 4 cobblestone are fed, at most one per tick, for 16 in
                    // all.
                    if (fed[0] < 4 && s.level.getBlockEntity(ch) instanceof ChuteBlockEntity chute
                            && chute.accept(new ItemStack(Items.COBBLESTONE, 4))) {
                        fed[0]++;
                    }
                });
        // Besides the count, no item entity may exist within 4 blocks, so nothing left the chute
        // as drops.
        t.check("04 L1 16 cobblestone arrive, no item entities", () ->
                crateCount(t, c2, Items.COBBLESTONE) == 16
                        && t.level.getEntitiesOfClass(ItemEntity.class, new AABB(ch).inflate(4)).isEmpty(),
                () -> crateCount(t, c2, Items.COBBLESTONE) + " in the crate");

        // 04 L2: feed one more entry and remove the receiving crate, so the entry waits at the low end.
        t.then(s -> {
            // A fifth entry of 4 goes in, and then c2 is removed, so that entry reaches the low
            // end with nowhere to go.
            if (s.level.getBlockEntity(ch) instanceof ChuteBlockEntity chute)
                chute.accept(new ItemStack(Items.COBBLESTONE, 4));
            s.level.removeBlock(c2, false);
            // Clears anything lying within 4 blocks after the removal, so the later no-entities
            // check concerns only the chute.
            killItems(s, ch, 4);
        });
        // 640 ticks is 32 s at 20 ticks per second, past the 30 s after which the chute should
        // report stuck.
        t.waitTicks(640);
        // Requires the blocked flag, stuck(), exactly the one waiting entry, and still no item
        // entities nearby.
        t.check("04 L2 items wait at the low end, stuck after 30 s, nothing drops", () ->
                be(t, ch) instanceof ChuteBlockEntity chute
                        && chute.segment().blocked && chute.stuck() && chute.segment().entries.size() == 1
                        && t.level.getEntitiesOfClass(ItemEntity.class, new AABB(ch).inflate(4)).isEmpty(),
                () -> be(t, ch) instanceof ChuteBlockEntity chute
                        ? "blocked " + chute.segment().blocked + ", ticks " + chute.blockedTicks() : "missing");
    }
}
