package dev.allanex.colony;

import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.GuiLayouts;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * The pattern loom's menu: the card slot, the player inventory and the loom's nine values
 * (offset, size, toggles, scan progress, max). Buttons 0-14 go to {@link PatternLoomBlockEntity#button}.
 */
public class PatternLoomMenu extends AbstractContainerMenu {

    /** The colony around the loom (the nil id outside one); the record action is sent to it. */
    public final UUID colonyId;
    public final BlockPos pos;
    private final ContainerData data;
    private final @Nullable PatternLoomBlockEntity be;

    /** Server side, from the loom. */
    public PatternLoomMenu(int id, Inventory playerInv, PatternLoomBlockEntity be, UUID colonyId) {
        this(id, playerInv, be.getBlockPos(), colonyId, be.card(), be.data(), be);
    }

    /** Client side: the position and the colony id, in the order PatternLoomBlock writes them. */
    public PatternLoomMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(id, playerInv, buf.readBlockPos(), UUIDUtil.STREAM_CODEC.decode(buf),
                new ItemStacksResourceHandler(1), new SimpleContainerData(9), null);
    }

    private PatternLoomMenu(int id, Inventory playerInv, BlockPos pos, UUID colonyId, ItemStacksResourceHandler card,
            ContainerData data, @Nullable PatternLoomBlockEntity be) {
        super(AllanexMenus.PATTERN_LOOM.get(), id);
        this.pos = pos;
        this.colonyId = colonyId;
        this.data = data;
        this.be = be;
        GuiLayout layout = GuiLayouts.PATTERN_LOOM;
        int[][] at = layout.slots();
        addSlot(new ResourceHandlerSlot(card, card::set, 0, at[0][0], at[0][1]));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        addDataSlots(data);
    }

    public int value(int i) {
        return data.get(i);
    }

    // Only those who may manage the colony around the loom (anyone, outside one) move its box.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (be == null || be.getLevel() == null || Colonies.server() == null) return false;
        Colony c = Colonies.at(be.getLevel(), pos);
        return (c == null || c.canManage(player.getUUID())) && be.button(id);
    }

    // Shift-click: the card goes to the player; a Pattern Card from the player goes into the slot.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true))
                return ItemStack.EMPTY;
        } else if (!stack.is(AllanexItems.PATTERN_CARD.get()) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof PatternLoomBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
