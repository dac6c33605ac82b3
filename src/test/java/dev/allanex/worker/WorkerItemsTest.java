/*
 * Tests two worker items end to end against a test level and a colony built by Fixture. A capsule
 * captures a worker only when its owner sneak-clicks it, which removes the entity and stores its
 * data on the stack. It releases the worker only inside the colony's domain and below its worker
 * cap, as a new entity with the same energy. Upgrade items fill two slots, change speed and cargo,
 * and need colony rights. A sneaking wrench returns the upgrades to the player's inventory.
 */
package dev.allanex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

class WorkerItemsTest {
    /**
     * Puts the stack in the main hand, sets sneaking and runs the item's living-entity interaction
     * as a right-click would; the finally clears sneaking even if the call throws, so later clicks
     * such as Fixture.useOn start unsneaked.
     */
    private static InteractionResult useOnWorker(ServerPlayer p, ItemStack stack, WorkerEntity w, boolean sneak) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.setShiftKeyDown(sneak);
        try {
            return stack.interactLivingEntity(p, w, InteractionHand.MAIN_HAND);
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    @Test
    void capsuleCapturesAnIdleWorkerAndReleasesItInTheDomainWithinTheCap() {
        BlockPos at = TestGame.area();
        Colony c = Fixture.colony(at, 1);
        WorkerEntity w = WorkerBlocksTest.spawn(AllanexEntities.PORTER.get(), at.offset(2, 0, 2), c);
        w.setEnergy(4321);
        ServerPlayer p = TestGame.player();
        ItemStack capsule = new ItemStack(AllanexItems.WORKER_CAPSULE.get());
        assertEquals(InteractionResult.PASS, useOnWorker(p, capsule, w, false), "capture needs sneaking");
        FakePlayer stranger = Fixture.fake("tcolony-capsule-stranger");
        // The stranger sneaks, so the FAIL comes from ownership alone and not from the sneak rule.
        assertEquals(InteractionResult.FAIL, useOnWorker(stranger, capsule, w, true));
        assertEquals("message.allanex.capsule.not_yours", Fixture.lastKey());
        assertEquals(InteractionResult.SUCCESS, useOnWorker(p, capsule, w, true));
        assertTrue(w.isRemoved() && capsule.has(DataComponents.ENTITY_DATA));
        // Zero cost shows capture also takes the worker out of the colony's count, not just out of
        // the level.
        assertEquals(0, c.workerCost());

        // outside the domain it stays in; at the cap it stays in; in the domain it comes out
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, capsule, at.offset(40, -1, 0), Direction.UP));
        for (int i = 0; i < 4; i++) {
            UUID id = UUID.randomUUID();
            c.workers.put(id, new Colony.WorkerEntry(id, WorkerType.PORTER.id(), 1, 0, 0));
        }
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, capsule, at.offset(3, -1, 0), Direction.UP));
        assertTrue(capsule.has(DataComponents.ENTITY_DATA));
        c.workers.clear();
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, capsule, at.offset(3, -1, 0), Direction.UP));
        assertTrue(!capsule.has(DataComponents.ENTITY_DATA));
        // The box around the origin, inflated by 8, covers the release spot; exactly one match
        // shows the captured worker is gone.
        List<WorkerEntity> out = TestGame.level().getEntitiesOfClass(WorkerEntity.class, new AABB(at).inflate(8));
        assertEquals(1, out.size());
        WorkerEntity back = out.getFirst();
        assertNotSame(w, back);
        assertEquals(4321, back.energy(), "the same spring");
        assertEquals(at.offset(3, 0, 0), back.blockPosition());
        assertEquals(1, c.workerCost());
    }

    @Test
    void upgradesFillTwoSlotsChangeTheWorkerAndNeedRights() {
        BlockPos at = TestGame.area();
        Colony c = Fixture.colony(at, 1);
        WorkerEntity w = WorkerBlocksTest.spawn(AllanexEntities.PORTER.get(), at.offset(2, 0, 2), c);
        ServerPlayer p = TestGame.player();
        double speed = w.getAttributeValue(Attributes.MOVEMENT_SPEED);
        int cargo = w.cargoStacks();
        ItemStack speedUp = new ItemStack(AllanexItems.WORKER_UPGRADE_SPEED.get(), 2);
        assertEquals(InteractionResult.FAIL, useOnWorker(Fixture.fake("tcolony-upgrade-stranger"), speedUp, w, false));
        assertEquals("message.allanex.upgrade.no_rights", Fixture.lastKey());
        assertEquals(InteractionResult.SUCCESS, useOnWorker(p, speedUp, w, false));
        assertEquals(1, speedUp.getCount());
        // Speed is multiplied by 1.2; a base of 0.25 would become 0.3.
        assertEquals(speed * 1.2, w.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        ItemStack cargoUp = new ItemStack(AllanexItems.WORKER_UPGRADE_CARGO.get());
        assertEquals(InteractionResult.SUCCESS, useOnWorker(p, cargoUp, w, false));
        assertEquals(cargo + 1, w.cargoStacks());
        // Speed and cargo already fill both slots, so this fails even though a speed item is left.
        assertEquals(InteractionResult.FAIL, useOnWorker(p, speedUp, w, false), "two slots");
        assertEquals(1, speedUp.getCount());
        // Installed upgrades are listed in the order they went in.
        assertEquals(List.of(WorkerUpgrades.Kind.SPEED, WorkerUpgrades.Kind.CARGO), w.upgrades.installed());

        // a sneaking wrench pops them out into the manager's inventory
        p.getInventory().clearContent();
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        p.setShiftKeyDown(true);
        // The wrench acts through the worker's own interact, while the player sneaks with it in
        // hand.
        assertEquals(InteractionResult.SUCCESS, w.interact(p, InteractionHand.MAIN_HAND, w.position()));
        p.setShiftKeyDown(false);
        assertTrue(w.upgrades.installed().isEmpty());
        // Speed returns to the base value, so the speed modifier was removed and not just hidden.
        assertEquals(speed, w.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        int back = 0;
        // All inventory slots are summed, because the returned items may land anywhere; one speed
        // plus one cargo makes 2.
        for (ItemStack s : p.getInventory()) if (s.is(AllanexItems.WORKER_UPGRADE_SPEED.get()) || s.is(AllanexItems.WORKER_UPGRADE_CARGO.get())) back += s.getCount();
        assertEquals(2, back);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
