/*
 * Tests four processing blocks whose work depends on what surrounds them. Crucibles sit over lava,
 * a lit campfire and an unlit one. A sluice is fed by flowing water, then by a still source. A
 * blast smelter must reach full heat on its foundation before it works, and flotation plants take
 * water by bucket or from an adjacent source. Each test builds its rig with place, fill or
 * TestGame.placeBig, loads items through the MachineRigs helpers, advances time with
 * TestGame.tick, and reads heat, water, progress or status back from the block entity.
 */
package dev.allanex.processing;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.extract;
import static dev.allanex.processing.MachineRigs.fill;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.push;
import static dev.allanex.processing.MachineRigs.take;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LiquidBlock;

import org.junit.jupiter.api.Test;

/** Crucible, sluice, blast smelter and froth flotation: machines that need heat, water or a foundation. */
class HeatAndWaterTest {

    @Test
    void crucibleAlloysBronzeAtTheSpeedOfTheHeatBelow() {
        BlockPos at = TestGame.area();
        // Each crucible sits one block above its heat block: lava at at, the lit campfire two
        // east, and the unlit campfire four east.
        BlockPos lava = at.above(), fire = at.offset(2, 1, 0), cold = at.offset(4, 1, 0);
        place(at, Blocks.LAVA.defaultBlockState());
        place(at.offset(2, 0, 0), Blocks.CAMPFIRE.defaultBlockState());
        place(at.offset(4, 0, 0), Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
        for (BlockPos p : new BlockPos[] {lava, fire, cold}) place(p, AllanexBlocks.CRUCIBLE.get().defaultBlockState());

        // The player loads the lava pot through its menu: shift-clicks copper, then tin.
        use(lava, ItemStack.EMPTY);
        // own is the number of the crucible's own slots in the menu. The test treats menu index
        // own as player inventory slot 9 and own + 1 as slot 10, which hold the copper and tin set
        // just below.
        SlotMenu menu = assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        int own = menu.layout.slots().length;
        TestGame.player().getInventory().setItem(9, new ItemStack(Items.COPPER_INGOT, 3));
        TestGame.player().getInventory().setItem(10, new ItemStack(AllanexItems.TIN_INGOT.get(), 1));
        menu.quickMoveStack(TestGame.player(), own);
        menu.quickMoveStack(TestGame.player(), own + 1);
        // The menu is closed before the fire and cold pots are loaded directly through their item
        // handlers.
        TestGame.player().closeContainer();
        for (BlockPos p : new BlockPos[] {fire, cold}) {
            insert(p, new ItemStack(Items.COPPER_INGOT, 3));
            insert(p, new ItemStack(AllanexItems.TIN_INGOT.get(), 1));
        }

        // Five ticks let the lava pot report LAVA heat and switch its block state to MOLTEN.
        TestGame.tick(5);
        CrucibleBlockEntity pot = be(lava, CrucibleBlockEntity.class);
        assertEquals(CrucibleBlockEntity.Heat.LAVA, pot.heat());
        assertTrue(TestGame.level().getBlockState(lava).getValue(CrucibleBlock.MOLTEN));
        TestGame.tick(196); // 300 ticks of work at 1.5 a tick
        // Slot 2 holds the output: 3 copper and 1 tin become 4 bronze ingots, and the queue then
        // reads zero.
        assertEquals(4, pot.inventory().get(2).getCount());
        assertTrue(pot.inventory().get(2).is(AllanexItems.BRONZE_INGOT.get()));
        assertEquals(0, pot.inventory().queue());
        // Two more ticks after the batch finishes let the pot clear MOLTEN.
        TestGame.tick(2);
        assertFalse(TestGame.level().getBlockState(lava).getValue(CrucibleBlock.MOLTEN), "cools when done");

        CrucibleBlockEntity camp = be(fire, CrucibleBlockEntity.class);
        assertEquals(CrucibleBlockEntity.Heat.CAMPFIRE, camp.heat());
        // By now the campfire pot has run 5 + 196 + 2 = 203 ticks at half rate. Its progress is
        // 203 × 0.5 / 300 ≈ 0.34 of one operation.
        assertEquals(203 * 0.5 / 300, camp.machineStatus().progress(), 0.01, "a campfire works at half speed");
        CrucibleBlockEntity none = be(cold, CrucibleBlockEntity.class);
        assertEquals(CrucibleBlockEntity.Heat.NONE, none.heat(), "an unlit campfire is no heat");
        // The unlit pot reports NO_CONDITION as its state.
        assertEquals(MachineStatus.State.NO_CONDITION, none.machineStatus().state());
    }

    @Test
    void sluiceWashesInFlowingWaterSlowerOnASourceAndStopsDry() {
        BlockPos c = TestGame.area();
        // placeBig returns true when the multiblock sluice is placed facing north around c.
        assertTrue(TestGame.placeBig(c, AllanexBlocks.SLUICE.get(), Direction.NORTH));
        SluiceBlockEntity s = be(c, SluiceBlockEntity.class);
        // Facing north, the head is one block south of c (z + 1). behind is two south, and the
        // crate two north sits past the tail, where outputs land.
        BlockPos behind = c.offset(0, 0, 2), crate = c.offset(0, 0, -2);
        assertEquals(c.offset(0, 0, 1), s.head());
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        // a walled channel behind the head: the source one further back keeps the cell behind flowing
        fill(behind.west(), behind.offset(1, 0, 2), Blocks.STONE.defaultBlockState());
        // The stone box also covers behind and the cell south of it. These two placements turn
        // them into a source and a level-1 flowing cell, and the rest of the stone becomes walls.
        place(behind.south(), Blocks.WATER.defaultBlockState());
        place(behind, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
        // Both crushed iron are accepted, so insert returns 2.
        assertEquals(2, insert(c, new ItemStack(AllanexItems.CRUSHED_IRON.get(), 2)));

        // 202 ticks let both crushed iron wash in flowing water and pass into the crate.
        TestGame.tick(202);
        assertEquals(SluiceBlockEntity.Water.FLOWING, s.water());
        assertEquals(2, count(crate, AllanexItems.WASHED_IRON.get()), "outputs go into the crate past the tail");

        // A third crushed iron is loaded, then both water blocks are removed, so the next 10 ticks
        // find the sluice dry.
        insert(c, new ItemStack(AllanexItems.CRUSHED_IRON.get(), 1));
        place(behind.south(), Blocks.AIR.defaultBlockState());
        place(behind, Blocks.AIR.defaultBlockState());
        TestGame.tick(10);
        assertEquals(MachineStatus.State.NO_CONDITION, s.machineStatus().state());
        // Stone on all four horizontal sides above the head stops the source placed next from
        // spreading, so the sluice sees still water.
        for (Direction d : Direction.Plane.HORIZONTAL) place(s.head().above().relative(d), Blocks.STONE.defaultBlockState());
        place(s.head().above(), Blocks.WATER.defaultBlockState());
        TestGame.tick(40);
        assertEquals(SluiceBlockEntity.Water.SOURCE, s.water());
        assertEquals(0.2f, s.machineStatus().progress(), 0.01f, "a still source washes at half speed");
    }

    @Test
    void blastSmelterHeatsOnItsFoundationBeforeWorkingAndSmeltsSingleStacks() {
        BlockPos c = TestGame.area();
        // The foundation layer is 2×2, running from c.below() to c.offset(1, -1, 1).
        fill(c.below(), c.offset(1, -1, 1), AllanexBlocks.FOUNDATION.get().defaultBlockState());
        assertTrue(TestGame.placeBig(c, AllanexBlocks.BLAST_SMELTER.get(), Direction.NORTH));
        BlastSmelterBlockEntity s = be(c, BlastSmelterBlockEntity.class);
        assertEquals(3, insert(c, new ItemStack(AllanexItems.WASHED_IRON.get(), 3)));
        // Dirt is refused, so insert returns 0.
        assertEquals(0, insert(c, new ItemStack(Items.DIRT)), "neither an alloy input nor smeltable");

        int iron = 0, slag = 0;
        // This warm-up loop pushes energy each tick but takes nothing out. The next two assertions
        // expect heat at MAX_HEAT and progress still at zero.
        for (int t = 0; t < 100; t++) {
            push(c, 256);
            TestGame.tick(1);
        }
        assertEquals(BlastSmelterBlockEntity.MAX_HEAT, s.heat(), "100 powered ticks to full heat");
        assertEquals(0f, s.machineStatus().progress(), "no work before full heat");
        // For 202 more ticks the outputs are drained each tick. Iron must total 4, and slag is
        // only bounded above by one.
        for (int t = 0; t < 202; t++) {
            push(c, 256);
            TestGame.tick(1);
            iron += take(s, Items.IRON_INGOT);
            slag += take(s, AllanexItems.SLAG.get());
        }
        assertEquals(4, iron, "3 washed iron make 4 ingots");
        assertTrue(slag <= 1);

        // A single stack with a smelting recipe gets a 100-tick fallback recipe.
        insert(c, new ItemStack(AllanexItems.RAW_ZINC.get(), 1));
        // The lambda pushes energy and checks for one zinc ingot, and tickUntil repeats it with a
        // limit of 102. That covers the 100-tick fallback recipe with a little slack.
        assertTrue(TestGame.tickUntil(() -> {
            push(c, 256);
            return take(s, AllanexItems.ZINC_INGOT.get()) == 1;
        }, 102));

        // Idle it cools 2 a tick; off its foundation it is cold and asks for nothing.
        TestGame.tick(50);
        // 50 idle ticks at 2 a tick take 100 off MAX_HEAT. This assumes heat was still at MAX_HEAT
        // when the zinc finished.
        assertEquals(BlastSmelterBlockEntity.MAX_HEAT - 100, s.heat());
        // Replacing one foundation block with stone breaks the foundation under the smelter.
        place(c.below(), Blocks.STONE.defaultBlockState());
        insert(c, new ItemStack(AllanexItems.RAW_ZINC.get(), 1));
        TestGame.tick(21); // the foundation is looked at once a second while there is work
        // stored is read after the foundation check has run. The next 10 ticks have no push, so
        // the equal reading afterward shows no energy was drawn.
        int stored = s.energy().stored();
        TestGame.tick(10);
        assertEquals(MachineStatus.State.NO_CONDITION, s.machineStatus().state());
        assertEquals(stored, s.energy().stored());
    }

    @Test
    void flotationUsesBucketOrPumpedWaterOnItsFoundation() {
        BlockPos c = TestGame.area(), dry = c.offset(6, 0, 0);
        for (BlockPos p : new BlockPos[] {c, dry}) {
            // Each plant gets a 3×3 foundation one layer below its centre.
            fill(p.offset(-1, -1, -1), p.offset(1, -1, 1), AllanexBlocks.FOUNDATION.get().defaultBlockState());
            assertTrue(TestGame.placeBig(p, AllanexBlocks.FROTH_FLOTATION_PLANT.get(), Direction.NORTH));
            // Each plant accepts one crushed gold.
            assertEquals(1, insert(p, new ItemStack(AllanexItems.CRUSHED_GOLD.get(), 1)));
        }
        FrothFlotationPlantBlockEntity f = be(c, FrothFlotationPlantBlockEntity.class);
        FrothFlotationPlantBlockEntity d = be(dry, FrothFlotationPlantBlockEntity.class);
        // An empty bucket is refused and a water bucket accepted. After 2 ticks the plant holds
        // 1000 mB, and the empty bucket can be extracted at c.
        assertEquals(0, insert(c.above(2), new ItemStack(Items.BUCKET)), "only water buckets go in");
        assertEquals(1, insert(c.above(2), new ItemStack(Items.WATER_BUCKET)));
        TestGame.tick(2);
        assertEquals(1000, f.waterAmount());
        assertEquals(1, extract(c, Items.BUCKET, 1), "the emptied bucket comes back out");

        int conc = 0;
        // Both plants get 3072 each tick, but only the wet plant's output is drained. One crushed
        // gold yields 2 concentrate, and water drops 1000 → 750.
        for (int t = 0; t < 201; t++) {
            push(c, 3072);
            push(dry, 3072);
            TestGame.tick(1);
            conc += take(f, AllanexItems.GOLD_CONCENTRATE.get());
        }
        assertEquals(2, conc, "two concentrate per crushed gold");
        assertEquals(750, f.waterAmount(), "250 mB per operation");
        assertEquals(MachineStatus.State.NO_CONDITION, d.machineStatus().state(), "no water, no work");
        // The dry plant still has its one crushed gold waiting.
        assertEquals(1, d.inventory().queue());

        // A water source beside the base is pumped at 50 mB a tick once the once-a-second survey sees it.
        place(dry.offset(2, 0, 0), Blocks.WATER.defaultBlockState());
        // 40 ticks allow up to 20 for the survey to run. Pumping 250 mB at 50 mB a tick then takes
        // 5 ticks.
        TestGame.tick(40);
        assertTrue(d.waterAmount() >= 250, d.waterAmount() + " mB pumped");
        assertEquals(MachineStatus.State.RUNNING, d.machineStatus().state());
    }
}
