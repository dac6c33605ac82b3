/*
 * Lets an upgrade item of a fixed tier start a Core's upgrade. On the server it requires an active
 * colony, management rights, no upgrade already running, and a colony exactly one tier below the
 * item. Only then does it call `startUpgrade` and consume one item.
 */
package dev.allanex.colony;

import dev.allanex.registry.MachineBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/**
 * A Core tier upgrade piece: used on an active Core one tier below its own, it starts that Core's
 * upgrade and is consumed.
 */
public class CoreUpgradeItem extends Item implements MachineBlock.BlockTool {
    private final int tier;

    public CoreUpgradeItem(Item.Properties props, int tier) {
        super(props);
        this.tier = tier;
    }

    public int tier() { return tier; }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // A click on any block of the multiblock resolves to its center; anything other than a
        // Core returns PASS.
        if (!(ctx.getLevel().getBlockEntity(IMultiBlock.getCenter(ctx.getLevel(), ctx.getClickedPos()))
                instanceof ColonyCoreBlockEntity core)) return InteractionResult.PASS;
        // The client returns SUCCESS without running the checks.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        Colony c = core.colony();
        if (c == null || c.state != Colony.State.ACTIVE) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.core_upgrade.inactive"));
            return InteractionResult.FAIL;
        }
        if (!c.canManage(sp.getUUID())) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.colony.no_rights"));
            return InteractionResult.FAIL;
        }
        if (core.upgrading()) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.core_upgrade.busy"));
            return InteractionResult.FAIL;
        }
        // For example, a tier 3 item needs a tier 2 colony; the message reports both the expected
        // tier and the actual one.
        if (c.tier != tier - 1) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.core_upgrade.wrong_tier",
                    tier - 1, c.tier));
            return InteractionResult.FAIL;
        }
        core.startUpgrade(tier);
        ctx.getItemInHand().consume(1, sp);
        return InteractionResult.SUCCESS;
    }
}
