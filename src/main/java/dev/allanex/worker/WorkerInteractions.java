/*
 * Handles a player's right-click on a worker by testing three cases in a fixed order and acting on
 * the first that matches. An empty hand winds up a worker whose type is not FE-powered. The type's
 * repair item heals it. Shift-use with the wrench strips its upgrades into the player's inventory.
 * Anything else returns PASS.
 */
package dev.allanex.worker;

import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Right-click interactions: charging, servo repair, upgrade removal. */
public final class WorkerInteractions {

    private WorkerInteractions() {}

    public static InteractionResult interact(WorkerEntity worker, Player player, ItemStack stack) {
        // Hand-winding applies only to non-FE types that are below capacity, and each click adds a
        // flat 100 before recover() runs.
        if (stack.isEmpty() && !worker.workerType.fe() && worker.energy() < worker.workerType.capacity()) {
            worker.setEnergy(worker.energy() + 100);
            worker.recover();
            worker.sound("entity.worker.wind", 0.5f, 1.8f);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(worker.workerType.repairItem().get()) && worker.getHealth() < worker.getMaxHealth()) {
            worker.heal(worker.workerType.repairHealth());
            stack.consume(1, player);
            worker.sound("entity.worker.servo", 0.4f, 1.9f);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(AllanexItems.WRENCH.get()) && player.isShiftKeyDown()) {
            // A worker with no colony can be stripped by any player; inside a colony, only players
            // the colony lets manage may do it.
            if (worker.colony() != null && !worker.colony().canManage(player.getUUID())) {
                player.sendOverlayMessage(Component.translatable("message.allanex.upgrade.no_rights"));
                return InteractionResult.FAIL;
            }
            List<ItemStack> removed = worker.upgrades.removeAll();
            for (ItemStack r : removed) {
                player.getInventory().placeItemBackInInventory(r, Prediction.SERVER_ONLY);
            }
            player.sendOverlayMessage(Component.translatable("message.allanex.upgrade.removed", removed.size()));
            // The message is sent even when nothing came off, with a count of 0, but an empty
            // removal returns PASS rather than SUCCESS.
            return removed.isEmpty() ? InteractionResult.PASS : InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
