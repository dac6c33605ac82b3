/*
 * Tests the worker assembler, the winding post and the recharge dock in a running test game.
 * Colonies come from Fixture, workers are spawned and bound to them, and the server is ticked
 * until statuses, energy or worker counts change. Each block has an energy buffer that the tests
 * fill or drain directly to choose the case under test. Entities made only for one check are
 * discarded afterwards, and the second Lineman is unbound before it goes.
 */
package dev.allanex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Fixture;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WorkerBlocksTest {
    /**
     * Creates the worker, centres it on the block, adds it to the level and then binds it to the
     * colony.
     */
    static WorkerEntity spawn(EntityType<? extends WorkerEntity> type, BlockPos at, Colony c) {
        WorkerEntity w = type.create(TestGame.level(), EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(w);
        w.bind(c);
        return w;
    }

    /**
     * Every worker within 12 blocks of the position, used to find the Porter the assembler
     * produced.
     */
    private static List<WorkerEntity> workers(BlockPos around) {
        return TestGame.level().getEntitiesOfClass(WorkerEntity.class, new AABB(around).inflate(12));
    }

    @Test
    void assemblerBuildsAPorterFromPartsShiftClickedIntoItsMenu() {
        BlockPos at = TestGame.area();
        Colony c = Fixture.colony(at, 1);
        // Assembler four blocks east of the tier 1 colony's position, facing south.
        BlockPos a = at.offset(4, 0, 0);
        Fixture.placeBig(a, AllanexBlocks.WORKER_ASSEMBLER.get(), Direction.SOUTH);
        ServerPlayer p = TestGame.player();
        Fixture.click(ItemStack.EMPTY, a);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        // Menu slot own + i is quick-moved right after inventory slot 9 + i is filled, so the test
        // relies on menu slot 7 being inventory slot 9.
        int own = 7;
        // A Porter takes a walker frame, 2 mainsprings, 4 bronze gears and 4 bronze ingots; the
        // frame must land in slot 0.
        List<ItemStack> parts = List.of(new ItemStack(AllanexItems.WALKER_FRAME.get()),
                new ItemStack(AllanexItems.MAINSPRING.get(), 2), new ItemStack(AllanexItems.BRONZE_GEAR.get(), 4),
                new ItemStack(AllanexItems.BRONZE_INGOT.get(), 4));
        for (int i = 0; i < parts.size(); i++) {
            p.getInventory().setItem(9 + i, parts.get(i));
            menu.clicked(own + i, 0, ContainerInput.QUICK_MOVE, p);
        }
        p.closeContainer();
        var be = (WorkerAssemblerBlockEntity) TestGame.level().getBlockEntity(a);
        assertTrue(be.inventory().get(0).is(AllanexItems.WALKER_FRAME.get()));
        TestGame.tick(2);
        // Unpowered it reports NO_POWER; filled to 40 000 it turns RUNNING.
        assertEquals(WorkerAssemblerBlockEntity.Status.NO_POWER, be.status());
        be.energy().fill(40_000);
        TestGame.tick(2);
        assertEquals(WorkerAssemblerBlockEntity.Status.RUNNING, be.status());
        // The colony's worker cost becoming 1 marks the finished Porter; 620 ticks allows 20
        // beyond the 600 the build takes.
        assertTrue(TestGame.tickUntil(() -> c.workerCost() == 1, 620), "a Porter after 600 ticks");
        // 40 000 − 600 × 20 = 28 000 FE left.
        assertEquals(40_000 - 600 * 20, be.energy().stored(), "20 FE a tick");
        WorkerEntity w = workers(a).getFirst();
        assertEquals(WorkerType.PORTER, w.workerType);
        // A z past the block's centre means the Porter left through the south face.
        assertTrue(w.getZ() > a.getZ() + 0.5, "it steps out of the south front");
        assertTrue(be.inventory().get(0).isEmpty() && be.inventory().get(3).isEmpty(), "the parts are used");
    }

    @Test
    void assemblerWaitsOutsideAColonyBelowTheRecipeTierAndAtTheWorkerCap() {
        BlockPos at = TestGame.area();
        BlockPos a = at.offset(4, 0, 0);
        Fixture.placeBig(a, AllanexBlocks.WORKER_ASSEMBLER.get(), Direction.SOUTH);
        var be = (WorkerAssemblerBlockEntity) TestGame.level().getBlockEntity(a);
        // Hauler Crab parts go straight into the inventory and the buffer is full, so power is
        // never the status shown.
        be.inventory().put(0, new ItemStack(AllanexItems.CRAB_FRAME.get()));
        be.inventory().put(1, new ItemStack(AllanexItems.MAINSPRING.get(), 2));
        be.inventory().put(2, new ItemStack(AllanexItems.STEEL_GEAR.get(), 4));
        be.inventory().put(3, new ItemStack(AllanexItems.BRASS_PLATE.get(), 4));
        be.energy().fill(40_000);
        TestGame.tick(1);
        // With no colony it reports OUTSIDE; once a tier 1 colony exists it reports TIER_LOW.
        assertEquals(WorkerAssemblerBlockEntity.Status.OUTSIDE, be.status());
        Colony c = Fixture.colony(at, 1);
        TestGame.tick(1);
        assertEquals(WorkerAssemblerBlockEntity.Status.TIER_LOW, be.status(), "the Hauler Crab needs tier 2");
        c.tier = 2;
        // Four Porter entries with 2 as their third field fill what the message counts as 8 of 8,
        // so it reports CAP_FULL with stage 0; clearing the entries lets it run.
        for (int i = 0; i < 4; i++) {
            UUID id = UUID.randomUUID();
            c.workers.put(id, new Colony.WorkerEntry(id, WorkerType.PORTER.id(), 2, 0, 0));
        }
        TestGame.tick(1);
        assertEquals(WorkerAssemblerBlockEntity.Status.CAP_FULL, be.status(), "8 of 8 taken");
        assertEquals(0, be.stage());
        c.workers.clear();
        TestGame.tick(1);
        assertEquals(WorkerAssemblerBlockEntity.Status.RUNNING, be.status());
    }

    @Test
    void windingPostWindsALowPorterFromItsBufferOrByHandAndServesNoElectricWorker() {
        BlockPos at = TestGame.area();
        Colony c = Fixture.colony(at, 1);
        BlockPos post = at.offset(3, 0, 0);
        TestGame.level().setBlockAndUpdate(post, AllanexBlocks.WINDING_POST.get().defaultBlockState());
        var be = (WindingPostBlockEntity) TestGame.level().getBlockEntity(post);
        be.gridBuffer().fill(4000);
        WorkerEntity w = spawn(AllanexEntities.PORTER.get(), at.offset(0, 0, 3), c);
        // At 100 T the Porter is low enough to seek the post within 400 ticks.
        w.setEnergy(100);
        assertTrue(TestGame.tickUntil(() -> w.state() == WorkerEntity.State.RECHARGING && be.winding(), 400),
                "the low Porter goes to the post: " + w.stateName());
        int e0 = w.energy();
        TestGame.tick(1);
        assertEquals(e0 + 40, w.energy(), "40 T a tick from a full buffer");
        // an empty buffer: only a hand on the crank winds, 10 T a tick for six ticks a click
        be.gridBuffer().drain(be.gridBuffer().stored());
        TestGame.tick(1);
        int e1 = w.energy();
        TestGame.tick(3);
        assertEquals(e1, w.energy());
        Fixture.click(ItemStack.EMPTY, post);
        TestGame.tick(8);
        assertEquals(e1 + 60, w.energy());
        // a nearly full Porter draws only the FE for the 5 T it has room for
        be.gridBuffer().fill(4000);
        // Five short of capacity, one tick fills it exactly, and the buffer loses 5 times the
        // config FE per tension, with 2 as the floor.
        w.setEnergy(w.workerType.capacity() - 5);
        int b0 = be.gridBuffer().stored();
        TestGame.tick(1);
        assertEquals(w.workerType.capacity(), w.energy());
        assertEquals(b0 - 5 * Math.max(2, AllanexConfig.WINDING_FE_PER_TENSION.get()), be.gridBuffer().stored(),
                "5 T of room takes 5 T worth of FE");
        WorkerEntity lineman = AllanexEntities.LINEMAN.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        // The post serves the Porter but not the electric Lineman.
        assertTrue(!be.serves(lineman) && be.serves(w));
        lineman.discard();
    }

    @Test
    void rechargeDockChargesTheElectricWorkerThatHoldsItsSeat() {
        BlockPos at = TestGame.area();
        // Tier 3 colony, where the Lineman is spawned and bound.
        Colony c = Fixture.colony(at, 3);
        BlockPos dock = at.offset(3, 0, 0);
        TestGame.level().setBlockAndUpdate(dock, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
        var be = (RechargeDockBlockEntity) TestGame.level().getBlockEntity(dock);
        be.buffer().fill(50_000);
        WorkerEntity w = spawn(AllanexEntities.LINEMAN.get(), at.offset(0, 0, 3), c);
        // At 300 energy the Lineman is low enough to dock within 400 ticks.
        w.setEnergy(300);
        assertTrue(TestGame.tickUntil(be::charging, 400), "the low Lineman docks: " + w.stateName());
        int e0 = w.energy(), b0 = be.buffer().stored();
        TestGame.tick(1);
        int rate = dev.allanex.config.AllanexConfig.DOCK_CHARGE_RATE.get();
        assertTrue(w.energy() > e0, "charged (less what the Lineman itself used this tick)");
        // The buffer drops by exactly DOCK_CHARGE_RATE in one tick, while the Lineman's gain is
        // only checked as positive because it uses energy too.
        assertEquals(b0 - rate, be.buffer().stored());
        // A second Lineman is refused while the first holds the seat.
        WorkerEntity other = spawn(AllanexEntities.LINEMAN.get(), at.offset(0, 0, -3), c);
        assertTrue(!be.dock(other), "one seat");
        WorkerEntity porter = AllanexEntities.PORTER.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        assertTrue(!be.serves(porter));
        porter.discard();
        other.unbind();
        other.discard();
    }
}
