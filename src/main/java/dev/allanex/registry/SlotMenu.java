package dev.allanex.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The menu of every block whose screen is described by a {@link GuiLayout}: one slot per layout
 * position over the block's handler, then the player inventory, then the block's synced values.
 * Button presses go to a block entity that implements {@link MenuButtons}.
 */
public class SlotMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    public final GuiLayout layout;
    private final ContainerData data;
    /** Menu index of the first player slot; the block's slots come before it. */
    private final int own;

    /** Server opener: the block's real handler and values. */
    public SlotMenu(MenuType<?> type, int id, Inventory playerInv, BlockPos pos,
                    ItemStacksResourceHandler items, ContainerData data, GuiLayout layout) {
        super(type, id);
        this.pos = pos;
        this.layout = layout;
        this.data = data;

        // Menu slot i shows handler slot i, so the layout order is the handler order.
        int[][] at = layout.slots();
        for (int i = 0; i < at.length; i++)
            addSlot(new ResourceHandlerSlot(items, items::set, i, at[i][0], at[i][1]));
        this.own = at.length;

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        addDataSlots(data);
    }

    /**
     * Client: rebuilt from the block pos with an empty handler and zeroed values of the layout's
     * sizes; slot and data sync fill them.
     */
    public SlotMenu(MenuType<?> type, int id, Inventory playerInv, RegistryFriendlyByteBuf buf, GuiLayout layout) {
        this(type, id, playerInv, buf.readBlockPos(), new ItemStacksResourceHandler(layout.slots().length),
                new SimpleContainerData(layout.data()), layout);
    }

    public int value(int i) {
        return data.get(i);
    }

    // Buttons belong to the block entity; the client copy never handles one itself.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        return !player.level().isClientSide()
                && player.level().getBlockEntity(pos) instanceof MenuButtons mb && mb.menuButton(player, id);
    }

    // Shift-click: block slots go to the player, searched from the hotbar end; player items go to
    // the input slots, or to every block slot when the layout names no inputs (crates, depots).
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot src = slots.get(index);
        if (!src.hasItem()) return ItemStack.EMPTY;
        ItemStack moving = src.getItem(), copy = moving.copy();
        if (index < own) {
            if (!moveItemStackTo(moving, own, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Output slots refuse placement through the handler, so they are never filled here.
            int end = layout.inputs() > 0 ? Math.min(layout.inputs(), own) : own;
            if (!moveItemStackTo(moving, 0, end, false)) return ItemStack.EMPTY;
        }
        if (moving.isEmpty()) src.setByPlayer(ItemStack.EMPTY);
        else src.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) != null
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
