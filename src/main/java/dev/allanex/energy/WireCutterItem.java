/*
 * Cuts a grid span in two server-side clicks. The first click stores the clicked node on the
 * cutter stack. A second click within the time window finds the span joining both nodes, removes
 * it, refunds its cable and wears the tool. The pending node lives in the LINK_START component, so
 * it belongs to the stack rather than the player, and a shift-click clears it.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.MachineBlock;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Wire cutters: right-click two grid nodes to sever the span between them.
 * The cable is refunded per the tier's itemCost (not in creative).
 */
public class WireCutterItem extends Item implements MachineBlock.BlockTool {

    public WireCutterItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Client calls report SUCCESS without changing anything; all state changes happen on the
        // server level.
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getPlayer() == null)
            return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand(); // stack-keyed first node

        // Shift only clears when a start is pending; otherwise a sneaking click is handled like a
        // normal one.
        if (player.isShiftKeyDown() && stack.has(AllanexComponents.LINK_START.get())) {
            stack.remove(AllanexComponents.LINK_START.get());
            player.sendOverlayMessage(Component.translatable("message.allanex.span.cleared"));
            return InteractionResult.SUCCESS;
        }

        Grid.Node node = Grid.resolve(level, ctx.getClickedPos());
        if (node == null) {
            player.sendOverlayMessage(Component.translatable("message.allanex.cutter.not_a_node"));
            return InteractionResult.FAIL;
        }

        AllanexComponents.LinkStart start = stack.get(AllanexComponents.LINK_START.get());
        long now = level.getGameTime();
        // 600 game ticks is 30 seconds at 20 ticks per second. A stale or other-dimension start
        // does not cut: control falls to the bottom and the clicked node becomes the new start.
        // For example, a start at tick 1000 and a click at 1700 gives 700 > 600.
        if (start != null && start.node().dimension().equals(level.dimension())
                && now - start.time() <= 600L) {
            // The start is cleared before searching, so a second click that finds no span still
            // resets the pairing.
            stack.remove(AllanexComponents.LINK_START.get());
            // find the span between the two clicked nodes
            BlockPos startPos = start.node().pos();
            GridLevel gridLevel = Grid.of(level);
            // Only spans registered at the start position are scanned, and the loop stops at the
            // first one that joins both nodes.
            IntArrayList ids = gridLevel.data().at(startPos.asLong());
            Span found = null;
            for (int i = 0; i < ids.size() && found == null; i++) {
                Span s = gridLevel.data().spans.get(ids.getInt(i));
                if (s != null && s.joins(startPos.asLong(), node.pos().asLong()))
                    found = s;
            }
            if (found == null) {
                player.sendOverlayMessage(Component.translatable("message.allanex.cutter.no_span"));
                return InteractionResult.FAIL;
            }
            var tier = found.tier;
            // Tier and length are read from the span before it is removed from the grid.
            int cost = tier.itemCost(found.length);
            Grid.removeSpan(level, startPos, node.pos());
            // Creative players and zero-cost spans get no cable back.
            if (!player.getAbilities().instabuild && cost > 0) {
                var back = new ItemStack(Grid.cableItem(tier), cost);
                // Whatever the inventory can't take is dropped at the player's position.
                if (!player.getInventory().add(back))
                    Containers.dropItemStack(level,
                            player.getX(), player.getY(), player.getZ(), back);
            }
            // Durability drops by one only on a successful cut.
            stack.hurtAndBreak(1, player, ctx.getHand());
            player.sendOverlayMessage(Component.translatable("message.allanex.cutter.cut", cost));
            return InteractionResult.SUCCESS;
        }

        stack.set(AllanexComponents.LINK_START.get(), new AllanexComponents.LinkStart(
                GlobalPos.of(level.dimension(), node.pos()), ctx.getClickedFace(), now));
        player.sendOverlayMessage(Component.translatable("message.allanex.cutter.start"));
        return InteractionResult.SUCCESS;
    }
}
