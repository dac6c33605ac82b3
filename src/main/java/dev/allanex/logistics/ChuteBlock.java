/*
 * Defines a horizontally facing chute whose outline is a four-step staircase and which feeds held
 * items into its ChuteBlockEntity on right-click. The outlines are built once per horizontal
 * direction in a static table, and getShape looks up the entry for the direction opposite the
 * block's facing. Item use hands a capped copy of the stack to the entity and takes items from the
 * player only if the entity accepts them.
 */
package dev.allanex.logistics;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A chute. Right-clicking with an item feeds up to four of it into the {@link
 * ChuteBlockEntity}; block tools pass through.
 */
public class ChuteBlock extends MachineBlock {
    //four 4-pixel-deep steps, each 4 pixels lower than the one before
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape s = Shapes.empty();
            for (int k = 0; k < 4; k++) {
                // For NORTH, k = 0 gives a box spanning z 0–4 at height 14, and k = 3 gives one
                // spanning z 12–16 at height 2, so the tallest step sits on the side the shape is
                // named for.
                int lo = 4 * k, top = 14 - 4 * k;
                VoxelShape step = switch (d) {
                    case NORTH -> Block.box(0, 0, lo, 16, top, lo + 4);
                    case SOUTH -> Block.box(0, 0, 12 - lo, 16, top, 16 - lo);
                    case WEST -> Block.box(lo, 0, 0, lo + 4, top, 16);
                    default -> Block.box(12 - lo, 0, 0, 16 - lo, top, 16); //EAST
                };
                s = Shapes.or(s, step);
            }
            SHAPES.put(d, s);
        }
    }

    public ChuteBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.CHUTE, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The lookup uses the opposite of the facing, so a chute facing south gets the NORTH
        // staircase.
        return SHAPES.get(state.getValue(HORIZONTAL_FACING).getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets block tools carry out their own use on the chute instead of being fed into it.
        if (stack.getItem() instanceof BlockTool) return InteractionResult.PASS;

        if (!(level.getBlockEntity(pos) instanceof ChuteBlockEntity be)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND; //no chute entity
        }
        if (player instanceof ServerPlayer sp) {
            // A stack of 10 feeds MAX_ITEMS items, while a stack of 2 feeds both.
            int n = Math.min(ChuteBlockEntity.MAX_ITEMS, stack.getCount());
            // acceptFed receives a copy, so the held stack shrinks only after acceptance and never
            // for creative players.
            if (be.acceptFed(stack.copyWithCount(n), sp) && !player.getAbilities().instabuild) {
                stack.shrink(n);
            }
        }
        // SUCCESS is returned on both sides, but only the server-side player branch actually feeds
        // the item.
        return InteractionResult.SUCCESS;
    }
}
