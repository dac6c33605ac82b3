package dev.allanex.equipment;

import dev.allanex.registry.BigMachineBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/**
 * The Forge of Ascension multiblock. Sneaking with empty hands and using the
 * center starts the forge instead of the default machine interaction.
 */
public class ForgeOfAscensionBlock extends BigMachineBlock {
    public ForgeOfAscensionBlock(BlockBehaviour.Properties props,
                                 Supplier<? extends BlockEntityType<?>> type) {
        super(props, type, footprint(), true);
    }

    /**
     * The box around the center; on layers 1 and 2 only the four corner
     * pillars are part of the structure.
     */
    public static java.util.List<Vec3i> footprint() {
        var out = new java.util.ArrayList<Vec3i>();
        // Layers 0 and 3 keep every cell. Layers 1 and 2 keep only cells with both x and z
        // non-zero, which are the corner pillars.
        for (Vec3i o : BigMachineBlock.box(-1, 0, -1, 1, 3, 1)) {
            boolean pillarLayer = o.getY() == 1 || o.getY() == 2;
            boolean corner = o.getX() != 0 && o.getZ() != 0;
            if (pillarLayer && !corner) continue; // open between the pillars
            out.add(o);
        }
        return out;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneak-use on the center with empty hands starts the forge; a refusal is shown as an overlay.
        BlockPos center = IMultiBlock.getCenter(level, pos);
        // Sneaking with an item in either hand falls through to the default machine interaction.
        if (player.isShiftKeyDown() && pos.equals(center)
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            // The client sees SUCCESS without starting anything. The forge only starts on the
            // server.
            if (player instanceof ServerPlayer sp
                    && level.getBlockEntity(center) instanceof ForgeOfAscensionBlockEntity forge) {
                // A null refusal means the forge started.
                var refusal = forge.start(sp);
                if (refusal != null) {
                    sp.sendOverlayMessage(refusal);
                    return InteractionResult.FAIL;
                }
            }
            // Also reached when the center holds no forge block entity.
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
