/*
 * Drives the fabricator, plasma separator and matter compiler in a live level. onFoundation lays a
 * 2x2 foundation one block down and places the multiblock on it. indexOf finds a recipe's place in
 * a machine's target list. The fabricator and compiler tests pick a target through SlotMenu
 * buttons and check it against the same list that the static targets method builds from the
 * level's recipe map. Each run loop then pushes FE, ticks once and takes finished outputs, so
 * counts accumulate tick by tick.
 */
package dev.allanex.processing;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.fill;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.push;
import static dev.allanex.processing.MachineRigs.take;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** Fabricator, plasma separator and matter compiler. */
class AdvancedMachinesTest {

    static BlockPos onFoundation(Block block) {
        // Uses a fresh test area as the multiblock's anchor.
        return onFoundation(TestGame.area(), block);
    }

    static BlockPos onFoundation(BlockPos c, Block block) {
        // The foundation spans c.below() to c.offset(1, -1, 1), a 2x2 square at y-1. It is laid
        // before placement so a machine that checks its foundation sees it from the first tick.
        fill(c.below(), c.offset(1, -1, 1), AllanexBlocks.FOUNDATION.get().defaultBlockState());
        assertTrue(TestGame.placeBig(c, block, Direction.NORTH));
        return c;
    }

    static int indexOf(List<RecipeHolder<MachineRecipe>> list, String id) {
        // Each holder's identifier is compared with the mod-namespaced id; a missing recipe throws
        // AssertionError naming the id instead of returning -1.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().identifier().equals(Allanex.id(id))) return i;
        throw new AssertionError(id + " not listed");
    }

    @Test
    void fabricatorBuildsTheTargetChosenThroughItsMenu() {
        BlockPos c = TestGame.area();
        assertTrue(TestGame.placeBig(c, AllanexBlocks.FABRICATOR.get(), Direction.NORTH));
        FabricatorBlockEntity f = be(c, FabricatorBlockEntity.class);
        insert(c, new ItemStack(AllanexItems.STEEL_PLATE.get()));
        insert(c, new ItemStack(AllanexItems.COPPER_COIL.get()));
        insert(c, new ItemStack(AllanexItems.STEEL_GEAR.get()));
        TestGame.tick(5);
        // All three parts are inserted, yet without a target the machine reports IDLE_NO_INPUT.
        assertEquals(MachineStatus.State.IDLE_NO_INPUT, f.machineStatus().state(), "no target, no work");

        // Using the cell above the centre opens the same menu as the centre itself.
        use(c.above(), ItemStack.EMPTY); // any cell opens the centre's menu
        SlotMenu menu = assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        var list = FabricatorBlockEntity.targets(TestGame.level().recipeAccess().recipeMap());
        int servo = indexOf(list, "fabricating/servo");
        // Button 1 steps back from no target to the last recipe, button 0 steps forward past the
        // end to no target, and button 3 is refused.
        assertTrue(menu.clickMenuButton(TestGame.player(), 1));
        assertEquals(list.getLast().id().identifier(), f.target(), "previous from none: the last");
        assertTrue(menu.clickMenuButton(TestGame.player(), 0));
        assertNull(f.target(), "next past the end: none");
        assertFalse(menu.clickMenuButton(TestGame.player(), 3));
        // From no target, the first next press selects index 0, so servo + 1 presses land on index
        // servo. value(5) then reports that place counted from 1.
        for (int i = 0; i <= servo; i++) menu.clickMenuButton(TestGame.player(), 0);
        assertEquals(Allanex.id("fabricating/servo"), f.target());
        assertEquals(servo + 1, menu.value(5), "the menu shows the target's place, 1-based");
        TestGame.player().closeContainer();

        int made = 0;
        // 202 ticks at 640 FE each should yield exactly one servo and leave the input queue empty.
        for (int t = 0; t < 202; t++) {
            push(c, 640);
            TestGame.tick(1);
            made += take(f, AllanexItems.SERVO.get());
        }
        assertEquals(1, made);
        assertEquals(0, f.inventory().queue());
    }

    @Test
    void plasmaSeparatorSplitsOreAndFallsBackToItsOwnAlloys() {
        BlockPos ore = onFoundation(AllanexBlocks.PLASMA_SEPARATOR.get());
        BlockPos alloy = onFoundation(ore.east(4), AllanexBlocks.PLASMA_SEPARATOR.get());
        PlasmaSeparatorBlockEntity a = be(ore, PlasmaSeparatorBlockEntity.class);
        PlasmaSeparatorBlockEntity b = be(alloy, PlasmaSeparatorBlockEntity.class);
        var h = TestGame.level().getCapability(Capabilities.Item.BLOCK, ore, Direction.UP);
        // Slot B refuses raw iron, while slot 0 accepts it. Committing before the try block closes
        // is what keeps that one raw iron in the machine.
        try (var tx = Transaction.openRoot()) {
            assertEquals(0, h.insert(PlasmaSeparatorBlockEntity.SLOT_B, ItemResource.of(Items.RAW_IRON), 1, tx),
                    "slot B takes alloy inputs only");
            assertEquals(1, h.insert(0, ItemResource.of(Items.RAW_IRON), 1, tx));
            tx.commit();
        }
        // The second separator gets the lattice crystal and vantite steel ingot for its alloying
        // recipe.
        insert(alloy, new ItemStack(AllanexItems.LATTICE_CRYSTAL.get()));
        insert(alloy, new ItemStack(AllanexItems.VANTITE_STEEL_INGOT.get()));

        // Both separators receive exactly FE_PER_TICK each tick, so neither is starved or
        // overfilled.
        int iron = 0, lattice = 0;
        for (int t = 0; t < 202; t++) {
            push(ore, PlasmaSeparatorBlockEntity.FE_PER_TICK);
            push(alloy, PlasmaSeparatorBlockEntity.FE_PER_TICK);
            TestGame.tick(1);
            iron += take(a, Items.IRON_INGOT);
            lattice += take(b, AllanexItems.LATTICE_ALLOY_INGOT.get());
        }
        assertEquals(6, iron, "six ingots from one raw iron");
        // The ore separator's energy use is pinned at 100 ticks' worth of FE_PER_TICK for
        // splitting the one raw iron.
        assertEquals(100L * PlasmaSeparatorBlockEntity.FE_PER_TICK, a.energyUsed());
        assertEquals(1, lattice, "the alloying recipe offered at this station");
    }

    @Test
    void matterCompilerCreditsFedItemsAndCompilesTheTargetFromMatter() {
        BlockPos c = onFoundation(AllanexBlocks.MATTER_COMPILER.get());
        MatterCompilerBlockEntity m = be(c, MatterCompilerBlockEntity.class);
        use(c, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        var list = MatterCompilerBlockEntity.targets(TestGame.level().recipeAccess().recipeMap());
        int iron = indexOf(list, "compiling/iron_ingot");
        // TARGET_BUTTON + list.size() is one past the last target and is refused. TARGET_BUTTON +
        // iron selects the ingot, and value(6) shows its place counted from 1.
        assertFalse(menu.clickMenuButton(TestGame.player(), MatterCompilerBlockEntity.TARGET_BUTTON + list.size()));
        assertTrue(menu.clickMenuButton(TestGame.player(), MatterCompilerBlockEntity.TARGET_BUTTON + iron));
        assertEquals(Identifier.parse("allanex:compiling/iron_ingot"), m.target());
        assertEquals(iron + 1, menu.value(6));
        TestGame.player().closeContainer();

        // A stick has no matter value, so 0 are accepted; all 30 cobblestone are taken.
        assertEquals(0, insert(c, new ItemStack(Items.STICK)), "no matter value, not accepted");
        assertEquals(30, insert(c, new ItemStack(Items.COBBLESTONE, 30)));
        for (int t = 0; t < 25; t++) {
            push(c, MatterCompilerBlockEntity.FE_PER_TICK);
            TestGame.tick(1);
        }
        // Thirty cobblestone are credited as 30 matter. The iron recipe needs 36, and with no
        // colony matter bank the status is NO_CONDITION.
        assertEquals(30, m.matter(), "fed items are credited at their value");
        assertEquals(MachineStatus.State.NO_CONDITION, m.machineStatus().state(), "short of matter, no colony bank");

        // Six more cobblestone bring the matter to 36. One ingot is compiled within 22 ticks, and
        // the matter is spent down to 0.
        insert(c, new ItemStack(Items.COBBLESTONE, 6));
        int made = 0;
        for (int t = 0; t < 22; t++) {
            push(c, MatterCompilerBlockEntity.FE_PER_TICK);
            TestGame.tick(1);
            made += take(m, Items.IRON_INGOT);
        }
        assertEquals(1, made, "36 matter compile one ingot in 20 ticks");
        assertEquals(0, m.matter());
        assertEquals(20, MatterCompilerBlockEntity.ticks(36));
        // ticks(4096) = 4096 / 32 = 128, while ticks(36) is asserted as 20 rather than 36 / 32.
        assertEquals(128, MatterCompilerBlockEntity.ticks(4096), "32 matter a tick");
    }

    @Test
    void matterCompilerInAColonyDrawsWholeRecipesFromItsMatterBank() {
        // The matter buffer stands 4 blocks east, and MachineRigs.colony ties both blocks to one
        // colony so the compiler can reach the bank.
        BlockPos c = onFoundation(AllanexBlocks.MATTER_COMPILER.get()), buffer = c.east(4);
        MachineRigs.colony(c, 5);
        assertTrue(TestGame.placeBig(buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH));
        dev.allanex.storage.MatterBufferBlockEntity bank = be(buffer, dev.allanex.storage.MatterBufferBlockEntity.class);
        // Auto-dissolve is turned off so the bank's free matter changes only through the
        // compiler's pulls.
        bank.setAutoDissolve(false);
        assertEquals(100, bank.addFree(100));
        MatterCompilerBlockEntity m = be(c, MatterCompilerBlockEntity.class);
        m.setTarget(Allanex.id("compiling/iron_ingot"));
        int made = 0;
        for (int t = 0; t < 22; t++) {
            push(c, MatterCompilerBlockEntity.FE_PER_TICK);
            TestGame.tick(1);
            made += take(m, Items.IRON_INGOT);
        }
        assertEquals(1, made);
        // The compiler pulls whole recipes only: two of 36 make 72 out of 100, leaving 28 in the
        // bank. One ingot uses 36, so 36 remains in the compiler.
        assertEquals(72, m.pulled(), "two whole recipes of 36 out of 100");
        assertEquals(28, bank.free());
        assertEquals(36, m.matter());
        // The bank's log for this colony ends with an entry carrying the compiler's REASON, which
        // records where the pulled matter went.
        assertEquals(MatterCompilerBlockEntity.REASON, dev.allanex.storage.MatterBank.log(
                dev.allanex.colony.Colonies.at(TestGame.level(), c)).getLast().reason());
    }
}
