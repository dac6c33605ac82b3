/*
 * Runs three colony machines through full cycles on the live server. The replicator foundry prints
 * a REPLICATOR walker only after an order, all its parts, tier 5, matter from a matter buffer and
 * power. The nanite hive starts a claim requested through ColonyActionPayload and turns paste and
 * power into swarms. The restoration projector takes a snapshot once powered and rebuilds blocks
 * removed by anyone but the owner. load fills a block's menu by shift-clicking, and said captures
 * the chat lines that one action prints.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.Allanex;
import dev.allanex.TestGame;
import dev.allanex.network.ColonyActionPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.worker.NaniteSwarmEntity;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

class ColonyMachinesTest {
    /** The test player opens the block's menu and shift-clicks each stack in from its inventory. */
    private static SlotMenu load(BlockPos pos, int own, ItemStack... stacks) {
        ServerPlayer p = TestGame.player();
        Fixture.click(ItemStack.EMPTY, pos);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        for (ItemStack s : stacks) {
            // Inventory slot 9 is the first main-inventory slot; own must be that slot's index in
            // the menu, just after the block's own slots (ReplicatorFoundryBlockEntity.SLOTS for
            // the foundry, 1 for the hive).
            p.getInventory().setItem(9, s);
            menu.clicked(own, 0, ContainerInput.QUICK_MOVE, p);
            assertTrue(p.getInventory().getItem(9).isEmpty(), () -> s + " did not go in");
        }
        return menu;
    }

    /**
     * Runs the action and returns only the chat lines printed while it ran.
     */
    private static List<String> said(Runnable act) {
        int from = TestGame.chatSize();
        act.run();
        return TestGame.chatSince(from);
    }

    @Test
    void replicatorFoundryPrintsAWalkerForMatterAndPowerOnceOrdered() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 4);
        // A vantite deposit 300 blocks away, which is reserved once the print starts.
        c.deposits.add(new Colony.Deposit(UUID.randomUUID(), "vantite", at.offset(300, 0, 0), 200, 0, Optional.empty()));
        BlockPos f = at.offset(10, 0, 0);
        Fixture.placeBig(f, AllanexBlocks.REPLICATOR_FOUNDRY.get(), Direction.SOUTH);
        var be = (ReplicatorFoundryBlockEntity) level.getBlockEntity(f);
        // Parts loaded before any order: 2 walker frames, 1 AI core and 5 nanite paste.
        load(f, ReplicatorFoundryBlockEntity.SLOTS, new ItemStack(AllanexItems.WALKER_FRAME.get(), 2),
                new ItemStack(AllanexItems.AI_CORE.get()), new ItemStack(AllanexItems.NANITE_PASTE.get(), 5));
        TestGame.tick(1);
        assertEquals(ReplicatorFoundryBlockEntity.Status.IDLE, be.status(), "nothing runs before the order");
        // the approved print project files the order: the foundry latches and the rest of the bill is posted
        Project print = new Project(UUID.randomUUID(), Allanex.id(Replication.TEMPLATE),
                Allanex.id(Replication.TEMPLATE), f, Rotation.NONE,
                Project.State.DONE, new Project.Reason("replicator", List.of()), 0, 0, false, 0, 0, 0, Map.of(), 0, 0);
        // anchor ties the project to the foundry position as a packed long.
        print.anchor = f.asLong();
        Replication.order(c, level, print);
        assertTrue(be.ordered());
        // Only what is still missing is posted: 3 more paste on top of the 5 held, and nothing for
        // the AI core already inside.
        assertTrue(c.deliveries.contains(new Colony.Delivery(f, AllanexItems.NANITE_PASTE.get(), 3)), c.deliveries::toString);
        assertTrue(c.deliveries.stream().noneMatch(d -> d.item() == AllanexItems.AI_CORE.get()), "what it holds is not posted");
        TestGame.tick(1);
        assertEquals(ReplicatorFoundryBlockEntity.Status.NO_PARTS, be.status());
        load(f, ReplicatorFoundryBlockEntity.SLOTS, new ItemStack(AllanexItems.NANITE_PASTE.get(), 3),
                new ItemStack(AllanexItems.LATTICE_ALLOY_INGOT.get(), 16),
                new ItemStack(AllanexItems.ADVANCED_CIRCUIT.get(), 4), new ItemStack(AllanexItems.SERVO.get(), 8));
        TestGame.player().closeContainer();
        TestGame.tick(1);
        // With every part in place, the next check is the colony tier: 4 gives TIER_LOW and 5
        // passes.
        assertEquals(ReplicatorFoundryBlockEntity.Status.TIER_LOW, be.status());
        c.tier = 5;
        TestGame.tick(1);
        assertEquals(ReplicatorFoundryBlockEntity.Status.WAIT_MATTER, be.status(), "no matter buffer yet");
        BlockPos buffer = at.offset(-10, 0, 0);
        Fixture.placeBig(buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
        var mb = (MatterBufferBlockEntity) level.getBlockEntity(buffer);
        // The buffer gets the kit price plus 100, so exactly 100 should remain after payment.
        long kit = Replication.kitMu(c, level);
        mb.addFree(kit + 100);
        TestGame.tick(1);
        assertEquals(ReplicatorFoundryBlockEntity.Status.NO_POWER, be.status());
        assertEquals(100, mb.free(), "the kit price is paid when the print starts");
        assertTrue(c.deposits.getFirst().outpost().isPresent(), "the deposit is reserved");
        be.energy().fill(ReplicatorFoundryBlockEntity.CAPACITY);
        TestGame.tick(1);
        assertEquals(ReplicatorFoundryBlockEntity.Status.RUNNING, be.status());
        // Each running tick draws 2000 FE from the full buffer.
        assertEquals(ReplicatorFoundryBlockEntity.CAPACITY - 2000, be.energy().stored());
        // Energy is refilled on every check so power never stalls the 2400-tick print.
        assertTrue(TestGame.tickUntil(() -> {
            be.energy().fill(ReplicatorFoundryBlockEntity.CAPACITY);
            return !c.replicatorsActive.isEmpty();
        }, 2410), "the walker is printed after 2400 ticks");
        WorkerEntity w = (WorkerEntity) level.getEntity(c.replicatorsActive.getFirst());
        assertEquals(WorkerType.REPLICATOR, w.workerType);
        // The colony's worker cost equals one REPLICATOR's capCost.
        assertEquals(WorkerType.REPLICATOR.capCost(), c.workerCost());
        // More than 3 blocks south of the foundry, which faces SOUTH, so the walker has come out
        // of its front.
        assertTrue(w.getZ() > f.getZ() + 3, "it steps out of the south front");
        assertFalse(be.ordered(), "every print needs its own order");
        // The print uses up the stock: the first slot is empty and no servos are held.
        assertTrue(be.inventory().get(0).isEmpty() && be.held(AllanexItems.SERVO.get()) == 0);
        w.unbind();
        w.discard();
    }

    @Test
    void naniteHiveStartsAClaimBetweenTwoMarkersAndReleasesASwarmFromPasteAndPower() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 4);
        BlockPos hive = at.offset(0, 0, 10);
        Fixture.placeBig(hive, AllanexBlocks.NANITE_HIVE.get(), Direction.NORTH);
        var be = (NaniteHiveBlockEntity) level.getBlockEntity(hive);
        // 8 paste, enough for two swarms at 4 each.
        load(hive, 1, new ItemStack(AllanexItems.NANITE_PASTE.get(), 8));
        TestGame.player().closeContainer();
        BlockPos a = at.offset(4, 0, -10), b = at.offset(8, 0, -6);
        // The claim arguments are the hive and both markers as packed longs, then "1", which
        // matches the one-block drop of the floor checked below, then "off".
        List<String> claim = List.of("" + hive.asLong(), "" + a.asLong(), "" + b.asLong(), "1", "off");
        // The same request is sent four times, and the reply shows which rule stops it: tier, then
        // markers, then an existing claim.
        assertTrue(said(() -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "claim", claim)))
                .contains("Nanite claims need a tier 5 colony"));
        c.tier = 5;
        assertTrue(said(() -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "claim", claim)))
                .contains("Place two claim markers first"));
        level.setBlockAndUpdate(a, AllanexBlocks.CLAIM_MARKER.get().defaultBlockState());
        level.setBlockAndUpdate(b, AllanexBlocks.CLAIM_MARKER.get().defaultBlockState());
        assertTrue(said(() -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "claim", claim)))
                .contains("Nanite claim started"));
        assertEquals(1, c.claims.size());
        NaniteClaim cl = c.claims.getFirst();
        // min is marker a lowered by one block.
        assertEquals(at.offset(4, -1, -10), cl.min, "the floor sinks by the depth");
        assertTrue(said(() -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "claim", claim)))
                .contains("This hive already has a claim"));
        TestGame.tick(20);
        // After 20 ticks with no energy, the hive sets FLAG_NO_POWER.
        assertTrue((be.flags() & NaniteHiveBlockEntity.FLAG_NO_POWER) != 0);
        be.energy().fill(20_000);
        // 20,000 FE is 200 ticks at 100 FE, so assembling one swarm drains the hive to 0.
        assertTrue(TestGame.tickUntil(() -> !cl.swarms.isEmpty(), 205), "200 ticks of assembly at 100 FE");
        assertTrue(level.getEntity(cl.swarms.getFirst()) instanceof NaniteSwarmEntity);
        // 8 - 4 leaves 4 paste after one swarm.
        assertEquals(4, be.inventory().get(0).getCount(), "4 paste a swarm");
        assertEquals(0, be.energy().stored());
        // The swarm is registered as a colony worker under its UUID.
        assertTrue(c.workers.containsKey(cl.swarms.getFirst()));
        // Destroying the hive without drops sets its claim to DONE.
        level.destroyBlock(hive, false);
        assertEquals(NaniteClaim.State.DONE, cl.state, "a broken hive ends its claim");
    }

    @Test
    void restorationProjectorSnapshotsOnFirstPowerAndRebuildsLostBlocksButAcceptsTheOwners() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        Colony c = Fixture.colony(at, 5);
        Fixture.placeBig(at, AllanexBlocks.RESTORATION_PROJECTOR.get(), Direction.NORTH);
        var be = (RestorationProjectorBlockEntity) level.getBlockEntity(at);
        // A 2 x 2 cobblestone wall six and seven blocks east of the projector.
        List<BlockPos> wall = List.of(at.offset(6, 0, 0), at.offset(6, 1, 0), at.offset(7, 0, 0), at.offset(7, 1, 0));
        wall.forEach(w -> level.setBlockAndUpdate(w, Blocks.COBBLESTONE.defaultBlockState()));
        TestGame.tick(2);
        // Without power, no snapshot has been taken.
        assertEquals(RestorationProjectorBlockEntity.Status.NO_SNAPSHOT, be.status());
        be.energy().fill(RestorationProjectorBlockEntity.CAPACITY);
        // The first power lets a snapshot be taken, the status turns WATCHING within 40 ticks, and
        // the colony gains one field.
        assertTrue(TestGame.tickUntil(() -> be.status() == RestorationProjectorBlockEntity.Status.WATCHING, 40));
        assertEquals(1, c.fields.size());

        // blown away: rebuilt from the rubble lying around, 512 FE a block
        wall.forEach(w -> level.setBlockAndUpdate(w, Blocks.AIR.defaultBlockState()));
        // Four cobblestone lying near the wall supply the four blocks to rebuild.
        ItemEntity rubble = new ItemEntity(level, at.getX() + 4, at.getY(), at.getZ(), new ItemStack(Items.COBBLESTONE, 4));
        level.addFreshEntity(rubble);
        assertTrue(TestGame.tickUntil(() -> wall.stream().allMatch(w -> level.getBlockState(w).is(Blocks.COBBLESTONE)), 200),
                "rebuilt within a scan period");
        assertTrue(rubble.isRemoved());
        // 4 blocks x 512 FE = 2048 FE taken from the full buffer.
        assertEquals(RestorationProjectorBlockEntity.CAPACITY - 4 * 512, be.energy().stored());

        // what the owner breaks stays broken
        assertTrue(p.gameMode.destroyBlock(wall.getFirst()));
        // Every item within 20 blocks is cleared, the owner's drop included, and fresh rubble is
        // laid out so that only the owner rule can keep the cell empty.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(20)).forEach(ItemEntity::discard);
        level.addFreshEntity(new ItemEntity(level, at.getX() + 4, at.getY(), at.getZ(), new ItemStack(Items.COBBLESTONE, 4)));
        TestGame.tick(200);
        assertTrue(level.getBlockState(wall.getFirst()).isAir());

        // A click one block above the projector opens its SlotMenu.
        Fixture.click(ItemStack.EMPTY, at.offset(0, 1, 0));
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        // The snapshot button returns false for a stranger and true for the owner; button 1 is
        // refused because its box would reach outside the domain.
        assertFalse(menu.clickMenuButton(Fixture.fake("tcolony-projector-stranger"), RestorationProjectorBlockEntity.BUTTON_SNAPSHOT));
        assertTrue(menu.clickMenuButton(p, RestorationProjectorBlockEntity.BUTTON_SNAPSHOT));
        assertFalse(menu.clickMenuButton(p, 1), "a box reaching out of the domain is refused");
        p.closeContainer();
        TestGame.tick(1);
        // One tick after the owner's request, the status is SNAPSHOT.
        assertEquals(RestorationProjectorBlockEntity.Status.SNAPSHOT, be.status());
    }
}
