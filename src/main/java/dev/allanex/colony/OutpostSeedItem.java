/*
 * Plants an outpost when the item is used on a block, on the server only: it picks a colony from
 * the item's link or else the nearest one the player can manage, checks the site above the clicked
 * block, plants, then uses up one item.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexComponents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

// Plants an outpost for a colony the player manages.
public class OutpostSeedItem extends Item {
	public OutpostSeedItem(Properties props) {
		super(props);
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		// On the client, or without a server player, this returns SUCCESS and does nothing.
		if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer sp)) {
			return InteractionResult.SUCCESS;
		}
		// The outpost sits on top of the clicked block.
		BlockPos site = ctx.getClickedPos().above();
		Colony c = colony(ctx.getItemInHand().get(AllanexComponents.COLONY_LINK.get()), sp, site);
		if (c == null) {
			sp.sendOverlayMessage(Component.translatable("message.allanex.outpost.no_colony"));
			return InteractionResult.FAIL;
		}
		// A non-null result is a translation key that explains why the site is rejected.
		String reason = Outposts.invalid(level, c, site);
		if (reason != null) {
			sp.sendOverlayMessage(Component.translatable(reason));
			return InteractionResult.FAIL;
		}
		if (!Outposts.plant(level, c, site, null, sp)) {
			sp.sendOverlayMessage(Component.translatable("message.allanex.outpost.blocked"));
			return InteractionResult.FAIL;
		}
		// The item is used up only after planting succeeds, so every failure keeps the seed.
		ctx.getItemInHand().consume(1, sp);
		return InteractionResult.SUCCESS;
	}

	private static @Nullable Colony colony(
			@Nullable UUID link, ServerPlayer sp, BlockPos site) {
		// A linked seed whose colony the player cannot manage gives null.
		if (link != null) {
			Colony c = Colonies.registry().get(link);
			return c != null && c.canManage(sp.getUUID()) ? c : null;
		}
		// Unbound seed: bind to the nearest colony you can manage in this dimension.
		Colony best = null;
		// The comparison is strict, so on a tie the first colony found wins.
		for (Colony c : Colonies.registry().all()) {
			if (c.dimension.equals(sp.level().dimension()) && c.canManage(sp.getUUID())
					&& (best == null || Outposts.horizontal(c.corePos, site) < Outposts.horizontal(best.corePos, site))) {
				best = c;
			}
		}
		return best;
	}
}
