/*
 * Plants a Colony Core when the seed is used on ground. The `useOn` method first runs `check` for
 * terrain, spacing and link rules, then runs the Core block's own `canPlace`. Only when both pass
 * does it place the Core one block above the clicked block. It then either founds and registers a
 * new colony or moves the linked colony to the new spot. The shared state is the `Colonies`
 * registry: after changing it, the code rebuilds the index and marks a change, and only then
 * consumes one seed. The tooltip text depends only on whether the stack carries a colony link.
 */
package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * A Colony Core Seed: right-clicking the top of suitable ground plants a Core there. A stack
 * carrying a colony link re-anchors that dormant colony at the new spot; a stack with no link
 * founds a new colony.
 */
public class CoreSeedItem extends Item {
    public CoreSeedItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, or with a non-server player, this returns SUCCESS without changing
        // anything; only the server call plants.
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // A non-null result is a key suffix such as "top_face", which becomes
        // "message.allanex.seed.top_face" in the red overlay.
        String fail = check(ctx, level, player);
        if (fail != null) {
            Allanex.LOG.info("[colony] {} could not plant a Core at {}: {}", player.getName().getString(),
                    ctx.getClickedPos().toShortString(), fail);
            player.sendOverlayMessage(Component.translatable("message.allanex.seed." + fail)
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        BlockPos center = ctx.getClickedPos().above();
        Direction facing = ctx.getHorizontalDirection().getOpposite();  // toward the planter
        BlockState state = AllanexBlocks.COLONY_CORE.get().defaultBlockState()
                .setValue(BaseMultiblock.CENTER, true).setValue(HorizontalDirectionalBlock.FACING, facing);
        // The Core block's own multiblock placement check must pass as well.
        if (!AllanexBlocks.COLONY_CORE.get().canPlace(level, center, state, null, false)) {
            Allanex.LOG.info("[colony] {} could not plant a Core at {}: the Core shape does not fit",
                    player.getName().getString(), center.toShortString());
            player.sendOverlayMessage(Component.translatable("message.allanex.seed.blocked")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        UUID link = ctx.getItemInHand().get(AllanexComponents.COLONY_LINK.get());
        // `check` has already refused a link with no registered colony, so `c` is null here only
        // for an unlinked stack.
        Colony c = link == null ? null : Colonies.registry().get(link);
        if (c == null) {
            c = Colony.create(player.getUUID(), player.getName().getString() + "'s Colony",
                    level.dimension(), center);
            Colonies.registry().add(c);
        } else {
            // A linked Seed re-anchors the existing colony here instead of founding another one.
            c.corePos = center;
            c.dimension = level.dimension();
            c.growth = 0;
        }
        // Both branches end up GROWING, and a relinked colony also restarts from zero growth.
        c.state = Colony.State.GROWING;
        level.setBlock(center, state, Block.UPDATE_ALL);
        // If the new block entity is not a Core entity, the colony stays registered with its new
        // position but is not linked to any block.
        if (level.getBlockEntity(center) instanceof ColonyCoreBlockEntity core) {
            core.link(c);
        }
        // This runs after both the registry add and the `corePos` edit, so the rebuilt index sees
        // the colony's final position.
        Colonies.rebuildIndex();
        Colonies.changed();
        // The seed is consumed only here, so every refused attempt keeps the item.
        ctx.getItemInHand().consume(1, player);
        Allanex.LOG.info("[colony] {} planted a Core at {} ({})", player.getName().getString(),
                center.toShortString(), link == null ? "new" : "relink");
        return InteractionResult.SUCCESS;
    }

    /** The placement rules; returns a message-key suffix when the planting must be refused. */
    private static @Nullable String check(UseOnContext ctx, ServerLevel level, ServerPlayer player) {
        if (ctx.getClickedFace() != Direction.UP) return "top_face";
        BlockPos ground = ctx.getClickedPos();
        BlockState gs = level.getBlockState(ground);
        if (!gs.is(BlockTags.SUBSTRATE_OVERWORLD) && !gs.is(BlockTags.BASE_STONE_OVERWORLD))
            return "ground_type";
        BlockPos center = ground.above();
        // The footprint is 3×3: each ground block must have a sturdy top face, and the 3×3×3
        // volume starting at `center` must be replaceable. Clicking ground at y=64 checks y=65 to
        // y=67.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos below = ground.offset(dx, 0, dz);
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return "ground";
            for (int dy = 0; dy <= 2; dy++)
                if (!level.getBlockState(center.offset(dx, dy, dz)).canBeReplaced()) return "blocked";
        }
        // The new domain must keep clear of every other colony's domain in this dimension.
        UUID link = ctx.getItemInHand().get(AllanexComponents.COLONY_LINK.get());
        // The new domain's half-size comes from the linked colony's tier when that colony exists;
        // otherwise tier 1 is used.
        int half = ColonyTiers.domainHalf(link != null && Colonies.registry().get(link) != null
                ? Colonies.registry().get(link).tier : 1);
        for (Colony other : Colonies.registry().all()) {
            // The linked colony itself is skipped, so a re-anchored domain may overlap its old
            // one.
            if (other.id.equals(link) || !other.dimension.equals(level.dimension())) continue;
            int h = ColonyTiers.domainHalf(other.tier);
            // `d` is the horizontal Chebyshev distance to the other Core minus that Core's
            // half-size, i.e. the gap to its domain edge. For a Core 40 blocks away with h=16,
            // d=24. That is refused if half is at least 24 or d is below 16. A negative d means
            // the center lies inside the other domain.
            int d = Math.max(Math.abs(center.getX() - other.corePos.getX()),
                    Math.abs(center.getZ() - other.corePos.getZ())) - h;
            if (d <= half || d < 16) return d < 0 ? "inside_domain" : "near_domain";
        }
        // The per-player limit applies only when founding; relinking never counts against it.
        if (link == null && Colonies.ownedBy(player.getUUID()).size()
                >= AllanexConfig.COLONY_MAX_COLONIES_PER_PLAYER.get())
            return "too_many";
        // A linked stack also needs its colony still registered and dormant.
        if (link != null) {
            Colony c = Colonies.registry().get(link);
            if (c == null) return "lost_link";
            if (c.state != Colony.State.DORMANT) return "link_active";
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
            Consumer<Component> out, TooltipFlag flag) {
        UUID link = stack.get(AllanexComponents.COLONY_LINK.get());
        out.accept(Component.translatable(link == null ? "tooltip.allanex.core_seed"
                : "tooltip.allanex.core_seed.linked").withStyle(ChatFormatting.GRAY));
    }
}
