package dev.allanex.processing;

import static dev.allanex.TestGame.level;
import static dev.allanex.TestGame.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Rig building and player actions shared by the processing, logistics and storage tests. */
public final class MachineRigs {
    private MachineRigs() {}

    public static void place(BlockPos p, BlockState state) {
        level().setBlock(p, state, Block.UPDATE_ALL);
    }

    /** Fills the box between a and b (inclusive) with one state. */
    public static void fill(BlockPos a, BlockPos b, BlockState state) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) level().setBlock(p, state, Block.UPDATE_ALL);
    }

    /** The player right-clicks the top of the block holding {@code held} (EMPTY: a bare hand). */
    public static InteractionResult use(BlockPos p, ItemStack held) {
        player().setItemInHand(InteractionHand.MAIN_HAND, held);
        return player().gameMode.useItemOn(player(), level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(p).add(0, 0.5, 0), Direction.UP, p, false));
    }

    /** Energy pushed into the block's handler from above; what it took. */
    public static int push(BlockPos p, int amount) {
        var h = level().getCapability(Capabilities.Energy.BLOCK, p, Direction.UP);
        if (h == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int n = h.insert(amount, tx);
            tx.commit();
            return n;
        }
    }

    /** Items inserted into the block's handler from above; how many it took. */
    public static int insert(BlockPos p, ItemStack stack) {
        return insert(p, Direction.UP, stack);
    }

    public static int insert(BlockPos p, Direction side, ItemStack stack) {
        var h = level().getCapability(Capabilities.Item.BLOCK, p, side);
        if (h == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int n = h.insert(ItemResource.of(stack), stack.getCount(), tx);
            tx.commit();
            return n;
        }
    }

    /** Items taken out of the block's handler from above; how many came. */
    public static int extract(BlockPos p, Item item, int max) {
        var h = level().getCapability(Capabilities.Item.BLOCK, p, Direction.UP);
        if (h == null) return 0;
        try (var tx = Transaction.openRoot()) {
            int n = h.extract(ItemResource.of(item), max, tx);
            tx.commit();
            return n;
        }
    }

    /** How many of the item the block's handler holds. */
    public static int count(BlockPos p, Item item) {
        var h = level().getCapability(Capabilities.Item.BLOCK, p, Direction.UP);
        int n = 0;
        if (h != null) for (int i = 0; i < h.size(); i++) if (h.getResource(i).is(item)) n += (int) h.getAmountAsLong(i);
        return n;
    }

    /** Empties the machine's output slots, returning how many of the item were there. */
    public static int take(MachineBlockEntity m, Item item) {
        int n = 0;
        for (int i = m.inventory().inputs(); i < m.inventory().size(); i++) {
            if (m.inventory().get(i).is(item)) {
                n += m.inventory().get(i).getCount();
                m.inventory().put(i, ItemStack.EMPTY);
            }
        }
        return n;
    }

    /** A crate item holding {@code count} of the item in stacks of 64. */
    public static ItemStack crate(Item item, int count) {
        var items = net.minecraft.core.NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; count > 0 && i < 27; i++, count -= 64) items.set(i, new ItemStack(item, Math.min(64, count)));
        ItemStack crate = new ItemStack(dev.allanex.registry.AllanexItems.CRATE.get());
        crate.set(net.minecraft.core.component.DataComponents.CONTAINER,
                net.minecraft.world.item.component.ItemContainerContents.fromItems(items));
        return crate;
    }

    /** An ACTIVE colony of the given tier around core, owned by nobody online; the test player is trusted. */
    public static dev.allanex.colony.Colony colony(BlockPos core, int tier) {
        var c = dev.allanex.colony.Colony.create(java.util.UUID.randomUUID(), "Rig colony", level().dimension(), core);
        c.tier = tier;
        c.state = dev.allanex.colony.Colony.State.ACTIVE;
        c.trusted.add(player().getUUID());
        dev.allanex.colony.Colonies.registry().add(c);
        dev.allanex.colony.Colonies.rebuildIndex();
        return c;
    }

    public static <T> T be(BlockPos p, Class<T> type) {
        return type.cast(level().getBlockEntity(p));
    }
}
