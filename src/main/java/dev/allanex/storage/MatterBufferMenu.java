package dev.allanex.storage;

import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Matter buffer UI: only the player's inventory. The stored items are read by the screen from
 * the block entity and changed through MatterBufferActionPayload; shift-click feeds the buffer.
 */
public class MatterBufferMenu extends AbstractContainerMenu {

    /** The buffer's center block, where its block entity lives. */
    public final BlockPos pos;
    private final @Nullable MatterBufferBlockEntity be;

    /** Server-side construction. */
    public MatterBufferMenu(int id, Inventory playerInv, MatterBufferBlockEntity be) {
        this(id, playerInv, be.getBlockPos(), be);
    }

    /** Client-side construction from the opening packet. */
    public MatterBufferMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(id, playerInv, buf.readBlockPos(), null);
    }

    private MatterBufferMenu(int id, Inventory playerInv, BlockPos pos, @Nullable MatterBufferBlockEntity be) {
        super(AllanexMenus.MATTER_BUFFER.get(), id);
        this.pos = pos;
        this.be = be;
        int invY = GuiLayouts.MATTER_BUFFER.invY();
        for (int r = 0; r < 3; r++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + r * 9 + 9, 8 + col * 18, invY + r * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, invY + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // The client has no block entity; the server's result arrives through the slot sync.
        if (be == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The buffer takes what it accepts and has room for; nothing taken ends the move.
        int taken = be.insertItems(stack, false);
        if (taken <= 0) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        stack.shrink(taken);
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured to the center block's centre.
        return player.level().getBlockEntity(pos) instanceof MatterBufferBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
