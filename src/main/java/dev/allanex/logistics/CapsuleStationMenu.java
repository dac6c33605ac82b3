package dev.allanex.logistics;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.GuiLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * The capsule station's screen. Slots: 0-8 = inputs, 9-17 = outputs (the station's inventory in
 * the same order), 18-26 = the 3×3 ghost filter, followed by the player inventory.
 * {@code value(i)} reads the station's 8 synced values.
 */
public class CapsuleStationMenu extends AbstractContainerMenu {
    public static final int SLOTS = CapsuleStationBlockEntity.SLOTS;
    /** Menu index of the first ghost and of the first player slot. */
    public static final int GHOSTS = SLOTS * 2, OWN = SLOTS * 3;
    public final GuiLayout layout;
    private final BlockPos pos;
    private final ContainerData data;
    private final @Nullable CapsuleStationBlockEntity be;

    /** Server opener: the real inventory and filter, the BE as ContainerData. */
    public CapsuleStationMenu(int id, Inventory playerInv, CapsuleStationBlockEntity be) {
        this(id, playerInv, be.getBlockPos(), be.inventory(), new GhostFilter(be.filter(), be::setGhost), be.data(), be);
    }

    /** Client: rebuilt from the station pos with local stand-ins that the menu sync fills. */
    public CapsuleStationMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(id, playerInv, buf.readBlockPos(), new MachineInventory(SLOTS, SLOTS, s -> true, () -> {}),
                new GhostFilter(NonNullList.withSize(SLOTS, ItemStack.EMPTY), null), new SimpleContainerData(8), null);
    }

    private CapsuleStationMenu(int id, Inventory playerInv, BlockPos pos, MachineInventory inv, Container ghosts,
                               ContainerData data, @Nullable CapsuleStationBlockEntity be) {
        super(AllanexMenus.CAPSULE_STATION.get(), id);
        this.layout = GuiLayouts.CAPSULE_STATION;
        this.pos = pos;
        this.data = data;
        this.be = be;

        int[][] at = layout.slots();
        // Outputs refuse placement through the inventory, so only the inputs take player items.
        for (int i = 0; i < GHOSTS; i++) addSlot(new ResourceHandlerSlot(inv, inv::set, i, at[i][0], at[i][1]));
        for (int i = 0; i < SLOTS; i++) addSlot(new GhostFilter.GhostSlot(ghosts, i, at[GHOSTS + i][0], at[GHOSTS + i][1]));

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        addDataSlots(data);
    }

    public int value(int i) { return data.get(i); }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // A ghost click stores a one-item copy of the carried stack, or clears the slot when
        // nothing is carried; the carried stack is never consumed.
        if (slotId >= GHOSTS && slotId < OWN) {
            slots.get(slotId).set(getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    // 0-2 = mode, 3/4 = priority -/+, 5 = whitelist, 6 = component matching; all go to the station.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client be is null, so the press is only handled on the server.
        return be != null && be.button(id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot src = slots.get(index);
        if ((index >= GHOSTS && index < OWN) || !src.hasItem()) return ItemStack.EMPTY;
        ItemStack moving = src.getItem(), copy = moving.copy();
        // Inputs and outputs unload into the player inventory, hotbar end first; player items go
        // to the inputs.
        if (index < GHOSTS) {
            if (!moveItemStackTo(moving, OWN, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(moving, 0, SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (moving.isEmpty()) src.setByPlayer(ItemStack.EMPTY);
        else src.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof CapsuleStationBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
