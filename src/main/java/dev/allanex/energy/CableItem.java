/*
 * Handles a cable reel's right-click on the server, building a span between two grid nodes in two
 * clicks. The first click on a node records a pending start for that player in an in-memory map
 * keyed by UUID. A second click within the timeout in the same dimension asks Grid whether the
 * span is valid. It then prices the span from the distance between the two attach points, checks
 * the player's cable count, commits the span and takes the items. A sneak-click drops a pending
 * start.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.MachineBlock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

/** The reel in hand: right-click a node to start a span, right-click another node within {@link #LINK_TIMEOUT} ticks to place it. Sneak-clicking clears a pending start. Pending starts are kept per player on the item. */
public class CableItem extends Item implements MachineBlock.BlockTool {
    /** Game ticks a pending start stays valid. */
    public static final int LINK_TIMEOUT = 600;

    private final CableTier tier;
    /** Pending span start per player. */
    private final Map<UUID, AllanexComponents.LinkStart> starts = new HashMap<>();

    public CableItem(Item.Properties props, CableTier tier) {
        super(props);
        this.tier = tier;
    }

    public CableTier tier() {
        return tier;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, or with no player, it reports success and does nothing, so all span logic
        // and the map run only on the server.
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getPlayer() == null) return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockPos clicked = ctx.getClickedPos();

        // Sneak clears the pending span.
        if (player.isShiftKeyDown() && starts.remove(player.getUUID()) != null) {
            // Reached only when a start was actually removed; a sneak-click with nothing pending
            // falls through and acts as a normal click.
            player.sendOverlayMessage(Component.translatable("message.allanex.span.cleared"));
            return InteractionResult.SUCCESS;
        }

        // A null result means the clicked block is not a grid node, so no start is recorded.
        Grid.Node node = Grid.resolve(level, clicked);
        if (node == null) {
            player.sendOverlayMessage(Grid.SpanResult.NOT_A_NODE.message(tier));
            return InteractionResult.FAIL;
        }

        AllanexComponents.LinkStart start = starts.get(player.getUUID());
        long now = level.getGameTime();
        // A pending start only counts in the same dimension and within LINK_TIMEOUT ticks; with a
        // start at tick 1000, a click at 1600 connects but one at 1601 records a new start
        // instead.
        boolean connecting = start != null
                && start.node().dimension().equals(level.dimension())
                && now >= start.time() && now - start.time() <= LINK_TIMEOUT;
        if (connecting) {
            // This call passes true and only its result is used, before any items are counted; the
            // same call with false further down places the span.
            Grid.SpanResult check = Grid.addSpan(level, start.node().pos(), start.face(), clicked, ctx.getClickedFace(), tier, true);
            if (check != Grid.SpanResult.OK) {
                player.sendOverlayMessage(check.message(tier));
                return InteractionResult.FAIL;
            }
            // Cost from the attach-to-attach length.
            Grid.Node startNode = Grid.resolve(level, start.node().pos());
            // Cost comes from the straight distance between attach points, not from the sagging
            // length; COPPER with 16 blocks per item and 20.3 blocks costs ceil(1.27) = 2 items.
            double length = Grid.attachPoint(startNode, start.node().pos(), start.face())
                    .distanceTo(Grid.attachPoint(node, clicked, ctx.getClickedFace()));
            int cost = tier.itemCost(length);
            // Creative players skip both this count and the later consumption.
            if (!player.getAbilities().instabuild && countCable(player) < cost) {
                player.sendOverlayMessage(Component.translatable("message.allanex.span.needs_items", cost, getName(stack)));
                return InteractionResult.FAIL;
            }
            // The result is ignored here and rests on the check above passing.
            Grid.addSpan(level, start.node().pos(), start.face(), clicked, ctx.getClickedFace(), tier, false);
            // The start is cleared only on success, so after a failed second click it stays
            // pending for another target.
            starts.remove(player.getUUID());
            if (player instanceof ServerPlayer sp) {
                AllanexAdvancements.award(sp, "power/first_span");
                AllanexAdvancements.award(sp, "guide/first_span");
            }
            if (!player.getAbilities().instabuild) consumeCable(player, cost);
            player.sendOverlayMessage(Component.translatable("message.allanex.span.placed",
                    String.format(Locale.ROOT, "%.1f", length), cost));
            return InteractionResult.SUCCESS;
        }

        // Start a link; only the tier check is done here, the rest waits for the second click.
        if (node.connector() != null && !node.connector().acceptsTier(tier)) {
            player.sendOverlayMessage(Grid.SpanResult.WRONG_TIER.message(tier));
            return InteractionResult.FAIL;
        }

        // This overwrites any earlier start, including one that expired or is in another
        // dimension.
        starts.put(player.getUUID(), new AllanexComponents.LinkStart(GlobalPos.of(level.dimension(), clicked), ctx.getClickedFace(), now));
        player.sendOverlayMessage(Component.translatable("message.allanex.span.start"));
        return InteractionResult.SUCCESS;
    }

    /** Strips any link start stored on the stack. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Runs on every inventory tick, so the LINK_START component never persists on the stack.
        if (stack.has(AllanexComponents.LINK_START.get())) stack.remove(AllanexComponents.LINK_START.get());
    }

    /**
     * Sums every stack of this exact item, so other cable tiers do not count.
     */
    private int countCable(Player player) {
        int n = 0;
        for (ItemStack s : player.getInventory()) if (s.is(this)) n += s.getCount();
        return n;
    }

    /**
     * Drains stacks in inventory order until the amount is met; the caller has already checked
     * that enough exist.
     */
    private void consumeCable(Player player, int amount) {
        for (ItemStack s : player.getInventory()) {
            if (amount <= 0) return;
            if (s.is(this)) {
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
    }
}
