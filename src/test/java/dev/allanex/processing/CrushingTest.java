/*
 * Exercises three crushing stations (hand-turned quern, powered stamp mill and jaw crusher) and
 * then MachineRecipe on its own. recipe looks a recipe up by mod id in the level's recipe map for
 * the rule checks in the last test. The machine tests feed inputs through use, insert, a raw
 * handler or a menu shift-click. They tick the level with or without FE and read progress, status,
 * queue size and output counts. The final test checks slot matching, station filters and chance
 * rolls directly on recipe objects.
 */
package dev.allanex.processing;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.fill;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.push;
import static dev.allanex.processing.MachineRigs.take;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.Allanex;
import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** Quern, stamp mill and jaw crusher, and the recipe rules every machine rests on. */
class CrushingTest {
    static MachineRecipe recipe(String id) {
        // The id is wrapped as a RECIPE registry key in the mod namespace; assertNotNull fails
        // with the id, and the cast assumes the holder's value is a MachineRecipe.
        var h = TestGame.level().recipeAccess().recipeMap().byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id)));
        assertNotNull(h, id);
        return (MachineRecipe) h.value();
    }

    @Test
    void quernGrindsWhatThePlayerFeedsWhileItIsTurnedByHand() {
        // The crate sits directly under the quern so finished output has somewhere to be pushed.
        BlockPos crate = TestGame.area(), quern = crate.above();
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        place(quern, AllanexBlocks.QUERN.get().defaultBlockState());
        QuernBlockEntity q = be(quern, QuernBlockEntity.class);

        // Using the quern with two raw tin moves the whole stack into its queue and empties the
        // hand.
        use(quern, new ItemStack(AllanexItems.RAW_TIN.get(), 2));
        assertTrue(TestGame.player().getMainHandItem().isEmpty());
        assertEquals(2, q.inventory().queue());
        TestGame.tick(20);
        assertEquals(0, q.machineStatus().progress(), "fed but untouched, the quern does not work");
        // What it can't grind stays in the hand, and the click turns the quern once: 6 ticks of work.
        use(quern, new ItemStack(Items.DIRT, 3));
        // The dirt stays in the hand. The click also counted as one turn: progress reads 6/80 =
        // 0.075 after 20 ticks, not more.
        assertEquals(3, TestGame.player().getMainHandItem().getCount());
        TestGame.tick(20);
        assertEquals(6f / 80f, q.machineStatus().progress(), 1e-4);
        // 8 turns of 10 ticks an ore; the player turns it every 4 ticks.
        for (int t = 0; t < 170; t++) {
            // Clicking when t % 4 == 0 turns the quern at t = 0, 4, ..., 168, which is 43 turns
            // across 170 ticks.
            if (t % 4 == 0) use(quern, ItemStack.EMPTY);
            TestGame.tick(1);
        }
        int crushed = count(crate, AllanexItems.CRUSHED_TIN.get());
        assertEquals(0, q.inventory().queue());
        // Two ores giving one or two crushed tin each makes 2 to 4 in the crate, with the queue
        // empty.
        assertTrue(crushed >= 2 && crushed <= 4, crushed + " crushed tin in the crate below");
        // Slots 1 and 2 are the output slots; both being empty shows the crushed tin went down
        // into the crate.
        assertTrue(q.inventory().get(1).isEmpty() && q.inventory().get(2).isEmpty(), "outputs pushed out");
    }

    @Test
    void stampMillRunsOnPowerWaitsWithoutItAndNeverOverfillsItsOutputs() {
        BlockPos mill = TestGame.area();
        assertTrue(TestGame.placeBig(mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH));
        StampMillBlockEntity m = be(mill, StampMillBlockEntity.class);
        // The top part hands out the centre's handler; the insert filter takes ore, not dirt.
        assertEquals(0, insert(mill.above(), new ItemStack(Items.DIRT, 4)));
        // Inserting at the top cell reaches the centre's handler: 3 raw iron are accepted, while 4
        // dirt are not.
        assertEquals(3, insert(mill.above(), new ItemStack(Items.RAW_IRON, 3)));
        // The transaction is never committed, so these probes only read what the handler reports
        // and leave the machine unchanged.
        var h = TestGame.level().getCapability(Capabilities.Item.BLOCK, mill, Direction.UP);
        try (var tx = Transaction.openRoot()) {
            var iron = ItemResource.of(Items.RAW_IRON);
            assertEquals(0, h.extract(0, iron, 1, tx), "automation can't pull queued inputs");
            assertEquals(0, h.insert(1, iron, 1, tx), "nor fill the outputs");
        }

        TestGame.tick(2);
        assertEquals(MachineStatus.State.NO_POWER, m.machineStatus().state());
        // 1000 FE are offered but only 64 are accepted.
        assertEquals(64, push(mill, 1000), "the buffer takes 64 FE a tick");
        TestGame.tick(10);
        assertEquals(MachineStatus.State.NO_POWER, m.machineStatus().state());
        // One 64 FE buffer fill paid for 4 of the 160 ticks of work; the state has returned to
        // NO_POWER, yet that progress is kept.
        assertEquals(4f / 160f, m.machineStatus().progress(), 1e-4, "progress is kept while power waits");

        int crushed = 0;
        // 160 ticks topped up with 64 FE each finish the first ore, giving 1 or 2 crushed iron and
        // leaving 2 ores queued.
        for (int t = 0; t < 160; t++) {
            push(mill, 64);
            TestGame.tick(1);
            crushed += take(m, AllanexItems.CRUSHED_IRON.get());
        }
        assertTrue(crushed >= 1 && crushed <= 2, crushed + " crushed iron from the first ore");
        assertEquals(2, m.inventory().queue());

        // Outputs full of something else: the mill stops without eating the ore.
        m.inventory().put(1, new ItemStack(Items.COBBLESTONE, 64));
        // Both outputs hold full 64-stacks of another item, so no result can be stored; the mill
        // reports BLOCKED_OUTPUT_FULL and keeps both queued ores.
        m.inventory().put(2, new ItemStack(Items.COBBLESTONE, 64));
        for (int t = 0; t < 200; t++) {
            push(mill, 64);
            TestGame.tick(1);
        }
        assertEquals(MachineStatus.State.BLOCKED_OUTPUT_FULL, m.machineStatus().state());
        assertEquals(2, m.inventory().queue());
    }

    @Test
    void jawCrusherFedThroughItsMenuDoublesOreOnlyOnItsFoundation() {
        BlockPos jaw = TestGame.area();
        // Foundation is laid from the jaw's position to one east and one south, one block down,
        // before placement.
        fill(jaw.offset(0, -1, 0), jaw.offset(1, -1, 1), AllanexBlocks.FOUNDATION.get().defaultBlockState());
        assertTrue(TestGame.placeBig(jaw, AllanexBlocks.JAW_CRUSHER.get(), Direction.NORTH));
        JawCrusherBlockEntity j = be(jaw, JawCrusherBlockEntity.class);

        use(jaw, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        // Inventory slot 9 is the first main-inventory slot after hotbar slots 0 to 8. In the
        // menu, index own is the first slot after the machine's own slots.
        TestGame.player().getInventory().setItem(9, new ItemStack(Items.RAW_COPPER, 2));
        int own = menu.layout.slots().length;
        menu.quickMoveStack(TestGame.player(), own); // shift-click the first backpack slot
        assertEquals(2, j.inventory().queue());
        TestGame.player().closeContainer();

        int crushed = 0;
        // 105 ticks at 768 FE crush exactly one ore into two crushed copper, since the jaw recipe
        // has no chance output.
        for (int t = 0; t < 105; t++) {
            push(jaw, 768);
            TestGame.tick(1);
            crushed += take(j, AllanexItems.CRUSHED_COPPER.get());
        }
        assertEquals(2, crushed, "the jaw recipe: two crushed copper for one ore, no chance");

        // Replacing the foundation block under the centre with stone makes the machine report
        // NO_CONDITION, and the remaining ore stays queued.
        place(jaw.below(), Blocks.STONE.defaultBlockState());
        for (int t = 0; t < 25; t++) {
            push(jaw, 768);
            TestGame.tick(1);
        }
        assertEquals(MachineStatus.State.NO_CONDITION, j.machineStatus().state());
        assertEquals(1, j.inventory().queue());
    }

    @Test
    void recipesMatchExactSlotsHonourStationsAndRollChancesWithinBounds() {
        MachineRecipe coil = recipe("drawing/copper_coil");
        ItemStack cu = new ItemStack(Items.COPPER_INGOT, 8), fe = new ItemStack(Items.IRON_INGOT, 2);
        // slotMatch returns, for each recipe ingredient, the index of the input slot it claimed.
        // With iron in slot 0 and copper in slot 1, that gives {1, 0}. It returns null when an
        // ingredient is absent or short, or when an unclaimed stack is present.
        assertArrayEquals(new int[] {1, 0}, coil.slotMatch(new MachineInput(List.of(fe, cu))), "each ingredient claims its own slot");
        assertNull(coil.slotMatch(new MachineInput(List.of(cu, ItemStack.EMPTY))), "an ingredient missing");
        assertNull(coil.slotMatch(new MachineInput(List.of(new ItemStack(Items.COPPER_INGOT, 3), fe))), "count is a minimum");
        assertNull(recipe("drawing/copper_wire_spool").slotMatch(new MachineInput(List.of(cu, fe))), "a stray stack");

        MachineRecipe quern = recipe("crushing/iron_from_raw"), jaw = recipe("crushing/copper_jaw");
        // The iron quern recipe lists quern and stamp mill but not the jaw crusher; the jaw recipe
        // lists only the jaw crusher side.
        assertTrue(quern.allows("quern") && quern.allows("stamp_mill") && !quern.allows("jaw_crusher"));
        assertTrue(jaw.allows("jaw_crusher") && !jaw.allows("stamp_mill"));
        assertTrue(recipe("washing/washed_iron").allows("anything"), "no station list: every station");

        // A fixed seed makes the 2000 rolls repeatable. Each roll yields the base stack plus at
        // most one bonus, so about 1000 bonus stacks are expected at 50%. The bounds 2850 to 3150
        // allow 150 either way, and allResults lists both possible results.
        RandomSource rnd = RandomSource.create(42);
        int out = 0;
        for (int i = 0; i < 2000; i++) {
            List<ItemStack> r = quern.roll(rnd);
            assertTrue(r.size() == 1 || r.size() == 2);
            out += r.size();
        }
        assertTrue(out > 2000 + 850 && out < 2000 + 1150, out + " crushed from 2000 ore at 1 + 50%");
        assertEquals(2, quern.allResults().size());
    }
}
