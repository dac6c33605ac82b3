package dev.allanex.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Hands an item from a node to whatever stands at the target position. */
public final class Transport {
    private Transport() {}

    /** Deliver all of {@code stack} into {@code target} seen from direction {@code dir}; true if it all went in. */
    public static boolean deliver(ServerLevel sl, BlockPos target, Direction dir, ItemStack stack) {
        BlockEntity other = sl.getBlockEntity(target);
        // Belts take the item through their own accept, not through the item capability.
        if (other instanceof BeltBlockEntity adj) return adj.accept(stack, BeltBlockEntity.MIDDLE);
        // Filters and chutes are handed the item directly.
        if (other instanceof FilterBlockEntity f) return f.facing() == dir && f.accept(stack);
        if (other instanceof ChuteBlockEntity ch) return ch.accept(stack);
        ResourceHandler<ItemResource> h =
                sl.getCapability(Capabilities.Item.BLOCK, target, dir.getOpposite());
        if (h == null) return false;
        try (var tx = Transaction.openRoot()) {
            int moved = h.insert(ItemResource.of(stack), stack.getCount(), tx);
            // Returning before commit rolls back a partial insert. The target keeps nothing unless
            // the whole count fits, and the stack itself is never shrunk here.
            if (moved != stack.getCount()) return false;
            tx.commit();
            return true;
        }
    }
}
