/*
 * Defines the pattern loom machine block, which faces horizontally. On use on the server, it opens
 * its block entity's menu and writes the loom position and then the id of the colony containing it
 * into the open buffer, so a reader of that buffer must take them in that order.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Pattern loom machine; opens its menu with the block position and the containing colony's id. */
public class PatternLoomBlock extends MachineBlock {

    public PatternLoomBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.PATTERN_LOOM, true);
    }

    @Override
    protected Facing facingMode() { return Facing.HORIZONTAL; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Returns PASS when the block entity is missing or of another type.
        if (!(level.getBlockEntity(pos) instanceof PatternLoomBlockEntity be)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            // When no colony server is available, or no colony holds this position, c stays null
            // and the nil UUID is sent.
            Colony c = Colonies.server() == null ? null : Colonies.at(sl, pos);
            // Nil id when the loom is outside any colony.
            UUID id = c == null ? new UUID(0L, 0L) : c.id;
            sp.openMenu(be, buf -> {
                buf.writeBlockPos(pos);
                UUIDUtil.STREAM_CODEC.encode(buf, id);
            });
        }
        // Returns SUCCESS on both sides; only the server branch opens the menu.
        return InteractionResult.SUCCESS;
    }
}
