/*
 * Upgrade kit item that installs one upgrade of its own kind when a player uses it on a worker
 * entity. On the server it first checks the player's management rights on the worker's colony,
 * then asks the worker's upgrades to install the kind, and only on success consumes one item,
 * plays a servo sound and reports the installed upgrade. The item method maps each kind back to
 * its registered item.
 */
package dev.allanex.worker;

import dev.allanex.registry.AllanexItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade kit: used on a worker, it installs one upgrade of its kind.
 */
public class WorkerUpgradeItem extends Item {

    private final WorkerUpgrades.Kind kind;

    public WorkerUpgradeItem(Properties props, WorkerUpgrades.Kind kind) {
        super(props);
        this.kind = kind;
    }

    /** The upgrade item for the given kind. */
    public static Item item(WorkerUpgrades.Kind kind) {
        // The switch covers all four kinds with no default, so adding a kind to
        // WorkerUpgrades.Kind requires a new case here.
        return switch (kind) {
            case SPEED -> AllanexItems.WORKER_UPGRADE_SPEED.get();
            case CARGO -> AllanexItems.WORKER_UPGRADE_CARGO.get();
            case ARMOR -> AllanexItems.WORKER_UPGRADE_ARMOR.get();
            case RANGE -> AllanexItems.WORKER_UPGRADE_RANGE.get();
        };
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Targets that are not workers get PASS, leaving the interaction to other handlers.
        if (!(target instanceof WorkerEntity w)) return InteractionResult.PASS;
        // The client reports SUCCESS without changing anything; all checks and state changes
        // happen on the server.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        // A worker with no colony skips the rights check, so any player may upgrade it.
        if (w.colony() != null && !w.colony().canManage(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("message.allanex.upgrade.no_rights"));
            return InteractionResult.FAIL;
        }
        // A false result means no upgrade was installed, and in that case the kit is not consumed.
        if (!w.upgrades.install(kind)) {
            player.sendOverlayMessage(Component.translatable("message.allanex.upgrade.full"));
            return InteractionResult.FAIL;
        }
        Component label = stack.getHoverName(); // captured before consume can empty the stack
        stack.consume(1, player);
        w.sound("entity.worker.servo", 0.5F, 1.4F);
        player.sendOverlayMessage(Component.translatable("message.allanex.upgrade.installed", label));
        return InteractionResult.SUCCESS;
    }
}
