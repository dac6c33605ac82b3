/*
 * Defines the Colony Core block: using it either reports growth or opens the colony screen, and
 * breaking it can drop a linked seed item. Both the use and break paths resolve any part of the
 * multiblock to its center, where the core block entity lives.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.BigMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/** The Colony Core multiblock. */
public class ColonyCoreBlock extends BigMachineBlock {
    public ColonyCoreBlock(BlockBehaviour.Properties props) {
        // The box spans -1 to 1 on two axes and 0 to 2 on the third, relative to the center.
        super(props, AllanexBlockEntities.COLONY_CORE, BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Clicking any part of the multiblock finds the shared block entity at the center; a
        // missing or different entity passes the interaction on.
        if (!(level.getBlockEntity(IMultiBlock.getCenter(level, pos)) instanceof ColonyCoreBlockEntity core))
            return InteractionResult.PASS;
        // Only the server side acts, yet both sides return SUCCESS so the client does not fall
        // through to other handling.
        if (player instanceof ServerPlayer sp) {
            Colony colony = core.colony();
            if (colony == null || colony.state != Colony.State.ACTIVE) {
                // Multiplying before dividing keeps the percentage exact in integer math, e.g. 300
                // of 1200 growth ticks shows 25.
                sp.sendOverlayMessage(Component.translatable("message.allanex.colony.growing",
                        core.growth() * 100 / ColonyCoreBlockEntity.GROWTH_TICKS));
            } else {
                ColonyMenu.open(sp, colony, ColonyMenu.Mode.CORE,
                        core.getBlockPos());
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Breaking the core outside creative drops a Core Seed linked to the colony. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // No seed drops in creative mode or for a core never linked to a colony.
        if (level instanceof ServerLevel sl
                && level.getBlockEntity(IMultiBlock.getCenter(level, pos)) instanceof ColonyCoreBlockEntity core
                && core.colonyId() != null && !player.isCreative()) {
            ItemStack seed = new ItemStack(AllanexItems.CORE_SEED.get());
            seed.set(AllanexComponents.COLONY_LINK.get(), core.colonyId());
            BlockPos c = core.getBlockPos();
            // Adding 0.5 to each coordinate drops the seed at the center of the core block rather
            // than at its corner.
            Containers.dropItemStack(sl, c.getX() + 0.5, c.getY() + 0.5,
                    c.getZ() + 0.5, seed);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
