package dev.allanex.energy;

import static dev.allanex.TestGame.level;
import static dev.allanex.TestGame.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/** Rig building and player actions shared by the power tests. */
final class PowerRigs {
    private PowerRigs() {}

    static void place(BlockPos p, BlockState state) {
        level().setBlock(p, state, Block.UPDATE_ALL);
    }

    /** A multiblock placed by code the way the mod's self-tests do: canPlace, then the centre. */
    static void big(BlockPos center, Block block, Direction facing) {
        BlockState state = block.defaultBlockState().setValue(BaseMultiblock.CENTER, true)
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        if (!((BaseMultiblock) block).canPlace(level(), center, state, null, false))
            throw new IllegalStateException("cannot place " + block + " at " + center);
        level().setBlock(center, state, Block.UPDATE_ALL);
    }

    /** The player right-clicks a face of the block holding {@code held} (EMPTY for a bare hand). */
    static InteractionResult use(BlockPos p, Direction face, ItemStack held) {
        player().setItemInHand(InteractionHand.MAIN_HAND, held);
        return player().gameMode.useItemOn(player(), level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(p), face, p, false));
    }

    /** Leaves the player as the other tests expect it: empty hand, not sneaking, no menu open. */
    static void release() {
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player().setShiftKeyDown(false);
        if (player().containerMenu != player().inventoryMenu) player().closeContainer();
    }

    /** Energy pushed into the block's handler from above; what it took. */
    static int push(BlockPos p, int amount) {
        var h = level().getCapability(Capabilities.Energy.BLOCK, p, Direction.UP);
        if (h == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int n = h.insert(amount, tx);
            tx.commit();
            return n;
        }
    }

    /** Items inserted into the block's handler from above; how many it took. */
    static int insert(BlockPos p, ItemStack stack) {
        var h = level().getCapability(Capabilities.Item.BLOCK, p, Direction.UP);
        if (h == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int n = h.insert(ItemResource.of(stack), stack.getCount(), tx);
            tx.commit();
            return n;
        }
    }

    static Span span(BlockPos a, BlockPos b) {
        for (Span s : Grid.of(level()).data().spans.values()) if (s.joins(a.asLong(), b.asLong())) return s;
        return null;
    }

    static <T> T be(BlockPos p, Class<T> type) {
        return type.cast(level().getBlockEntity(p));
    }
}
