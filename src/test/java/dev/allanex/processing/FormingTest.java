/*
 * Places a plate press, two wire drawers, a magnetic separator and an electrolyzer, loads each one
 * through the item handler, then runs all of them together for 165 ticks. Every tick, each machine
 * gets a fixed energy push before the level advances one tick. After the tick, take empties the
 * output slots and the counts are summed over the run. The final assertions check what each
 * machine produced and that the cored drawer's queue reads zero.
 */
package dev.allanex.processing;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.push;
import static dev.allanex.processing.MachineRigs.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Plate press, wire drawer, magnetic separator and electrolyzer. */
class FormingTest {

    @Test
    void formingMachinesPressDrawSeparateAndElectrolyze() {
        BlockPos at = TestGame.area();
        // The machines sit two blocks apart along east. The second wire drawer, named spool, gets
        // copper without iron, so its outputs can be checked apart from the cored drawer's.
        BlockPos press = at, drawer = at.east(2), spool = at.east(4), sep = at.east(6), ely = at.east(8);
        place(press, AllanexBlocks.PLATE_PRESS.get().defaultBlockState());
        place(drawer, AllanexBlocks.WIRE_DRAWER.get().defaultBlockState());
        place(spool, AllanexBlocks.WIRE_DRAWER.get().defaultBlockState());
        place(sep, AllanexBlocks.MAGNETIC_SEPARATOR.get().defaultBlockState());
        place(ely, AllanexBlocks.ELECTROLYZER.get().defaultBlockState());
        // A lone iron ingot is refused, so zero is inserted. The steel ingots on the next line are
        // accepted, but their return value and those of the later inserts are not checked.
        assertEquals(0, insert(press, new ItemStack(Items.IRON_INGOT)), "the press takes only what it can press");
        insert(press, new ItemStack(AllanexItems.STEEL_INGOT.get(), 2));
        // Four copper and one iron go into the same drawer. The drawer is expected to yield 2
        // coils and end with an empty queue.
        insert(drawer, new ItemStack(Items.COPPER_INGOT, 4));
        insert(drawer, new ItemStack(Items.IRON_INGOT, 1));
        insert(spool, new ItemStack(Items.COPPER_INGOT, 2));
        insert(sep, new ItemStack(AllanexItems.WASHED_COPPER.get(), 2));
        insert(ely, new ItemStack(AllanexItems.BASIC_CIRCUIT.get(), 1));
        insert(ely, new ItemStack(AllanexItems.VANTITE_INGOT.get(), 1));

        int plates = 0, coils = 0, spools = 0, wrongCoils = 0, pure = 0, slag = 0, nuggets = 0, circuits = 0;
        // 165 ticks covers two plates at 80 ticks each (160) with 5 ticks to spare. The push calls
        // come before tick so the energy is stored when the machines update.
        for (int t = 0; t < 165; t++) {
            push(press, 192);
            push(drawer, 160);
            push(spool, 160);
            push(sep, 512);
            push(ely, 1024);
            TestGame.tick(1);
            plates += take(be(press, MachineBlockEntity.class), AllanexItems.STEEL_PLATE.get());
            coils += take(be(drawer, MachineBlockEntity.class), AllanexItems.COPPER_COIL.get());
            spools += take(be(spool, MachineBlockEntity.class), AllanexItems.COPPER_WIRE_SPOOL.get());
            // This reads the same coreless drawer as the line above. Any coil found there is
            // counted, and the test expects none.
            wrongCoils += take(be(spool, MachineBlockEntity.class), AllanexItems.COPPER_COIL.get());
            pure += take(be(sep, MachineBlockEntity.class), AllanexItems.PURE_COPPER.get());
            slag += take(be(sep, MachineBlockEntity.class), AllanexItems.SLAG.get());
            // Gold nuggets are only bounded above by one, so the test passes whether none or one
            // appears.
            nuggets += take(be(sep, MachineBlockEntity.class), Items.GOLD_NUGGET);
            circuits += take(be(ely, MachineBlockEntity.class), AllanexItems.ADVANCED_CIRCUIT.get());
        }
        assertEquals(2, plates, "80 ticks a plate");
        assertEquals(2, coils, "4 copper round an iron core make 2 coils");
        assertEquals(1, spools, "copper alone draws a spool");
        assertEquals(0, wrongCoils, "no core, no coil");
        assertEquals(3, pure);
        assertEquals(1, slag);
        assertTrue(nuggets <= 1);
        assertEquals(1, circuits);
        // After the run, the cored drawer's queue reading is expected to be zero.
        assertEquals(0, be(drawer, MachineBlockEntity.class).inventory().queue());
    }
}
