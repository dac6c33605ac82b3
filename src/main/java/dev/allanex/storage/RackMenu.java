/*
 * Presents a rack block entity to a player as a row of single-crate slots, then a 3×9 grid showing
 * the storage of whichever position is opened, then the player's inventory and hotbar. On the
 * server the crate row and the grid are adapters (Crates, Opened) that read and write the block
 * entity directly. On the client they are plain SimpleContainers filled by slot sync. The opened
 * index lives in a one-element array shared by the Opened adapter and data slot 5, so
 * clickMenuButton retargets every grid slot without rebuilding any slot.
 */
package dev.allanex.storage;

import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * Rack UI: one row of crate slots, one per position, the 27-slot grid
 * of the opened position below it, then the player's inventory.
 * Opening a position is a menu-button press whose id is the position index.
 */
public class RackMenu extends AbstractContainerMenu {

    /**
     * Screen layout in pixels: crate slots start at x=8 and sit 40 apart, so crate 2 is drawn at
     * x=88.
     */
    public static final int CRATE_X = 8;
    public static final int CRATE_STEP = 40;
    public static final int CRATE_Y = 18;
    public static final int GRID_X = 8;
    public static final int GRID_Y = 60;
    /**
     * Main inventory rows start at y=134; the hotbar is placed at y=192, which is INV_Y + 58.
     */
    public static final int INV_Y = 134;

    public final BlockPos pos;
    /**
     * Number of crate slots, which must match between server and client because slots are synced
     * by index.
     */
    public final int positions;
    private final ContainerData data;
    /**
     * Nested records are implicitly static, so Opened cannot see an instance field; passing this
     * shared array lets Opened, the data wrapper and clickMenuButton all see one index.
     */
    private final int[] opened = {0};

    /** The crate row, one slot per rack position. */
    private record Crates(RackBlockEntity be) implements Container {
        @Override
        public int getContainerSize() {
            return be.positionCount();
        }

        @Override
        public boolean isEmpty() {
            return be.crateCount() == 0;
        }

        @Override
        public ItemStack getItem(int slot) {
            return be.crate(slot);
        }

        /**
         * The count is ignored and the whole crate is taken out, which matches the stack limit of
         * 1.
         */
        @Override
        public ItemStack removeItem(int slot, int count) {
            ItemStack out = be.crate(slot);
            be.setCrate(slot, ItemStack.EMPTY);
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Goes through removeItem, so the block entity is still written via setCrate.
            return removeItem(slot, 1);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            be.setCrate(slot, stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            be.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Always true here; the menu's own stillValid does the position and distance check.
            return true;
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < getContainerSize(); i++) be.setCrate(i, ItemStack.EMPTY);
        }
    }

    /**
     * The opened position's storage viewed as a 27-slot container; slots
     * ask the handler whether a stack may be placed.
     */
    private record Opened(RackBlockEntity be, int[] opened) implements Container {
        /**
         * Resolved again on every call from opened[0], so after a button press every grid
         * operation hits the newly opened position's handler.
         */
        private ItemStacksResourceHandler handler() {
            return be.position(opened[0]);
        }

        @Override
        public int getContainerSize() {
            return RackBlockEntity.CRATE_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < getContainerSize(); i++) {
                if (handler().getAmountAsInt(i) > 0) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            // The stack is built from the handler's resource and amount, which is why the grid
            // slots write changed counts back in setChanged.
            return handler().getResource(slot).toStack(handler().getAmountAsInt(slot));
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            // Splits the built stack and stores the remainder, e.g. 10 stored with count 4 returns
            // 4 and leaves the handler at 6.
            ItemStack now = getItem(slot);
            ItemStack out = now.split(count);
            handler().set(slot, ItemResource.of(now), now.getCount());
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Empties the slot outright, whatever amount it held.
            ItemStack out = getItem(slot);
            handler().set(slot, ItemResource.EMPTY, 0);
            return out;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Overwrites both resource and amount with the stack's item and count.
            handler().set(slot, ItemResource.of(stack), stack.getCount());
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return handler().isValid(slot, ItemResource.of(stack));
        }

        @Override
        public void setChanged() {
            be.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < getContainerSize(); i++) {
                handler().set(i, ItemResource.EMPTY, 0);
            }
        }
    }

    /** Server-side construction. */
    public RackMenu(int id, Inventory playerInv, RackBlockEntity be) {
        // The server passes the block entity, so the live adapters and data are used.
        this(id, playerInv, be.getBlockPos(), be);
    }

    /** Client-side construction from the opening packet. */
    public RackMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Only the position is read from the packet; the server must write the block pos as the
        // first thing in the buffer.
        this(id, playerInv, buf.readBlockPos(), null);
    }

    private RackMenu(int id, Inventory playerInv, BlockPos pos, @Nullable RackBlockEntity be) {
        super(AllanexMenus.RACK.get(), id);
        this.pos = pos;
        // On the client the count comes from the RackBlock at pos, else 2; if this differs from
        // the server's positionCount the slot indices would not line up.
        this.positions = be != null ? be.positionCount() : (playerInv.player.level().getBlockState(pos).getBlock() instanceof RackBlock rb ? rb.positions : 2);

        // Client-side placeholders have the same sizes as the server adapters, so indices line up.
        Container crateContainer = be != null ? new Crates(be) : new SimpleContainer(positions);
        Container openedContainer = be != null ? new Opened(be, opened) : new SimpleContainer(RackBlockEntity.CRATE_SLOTS);

        // Crate slots take menu indices 0 to positions-1 and accept only single CRATE items.
        for (int i = 0; i < positions; i++) {
            addSlot(new Slot(crateContainer, i, CRATE_X + i * CRATE_STEP, CRATE_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.is(AllanexItems.CRATE.get());
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int col = 0; col < 9; col++) {
                // Grid slots follow the crate row; container index is col + r*9, e.g. row 1,
                // column 3 is slot 12.
                addSlot(new Slot(openedContainer, col + r * 9, GRID_X + col * 18, GRID_Y + r * 18) {
                    // The last stack handed out and its count, kept so setChanged can tell whether
                    // the caller edited it in place.
                    private ItemStack shown = ItemStack.EMPTY;
                    private int shownCount;

                    @Override
                    public ItemStack getItem() {
                        shown = super.getItem();
                        shownCount = shown.getCount();
                        return shown;
                    }

                    @Override
                    public void setChanged() {
                        // getItem may hand out a copy, so a count changed on it in place is
                        // written back to the container here.
                        if (shown.getCount() != shownCount) container.setItem(getContainerSlot(), shown);
                        // Re-baselined so a second setChanged without a further edit does not
                        // write again.
                        shownCount = shown.getCount();
                        super.setChanged();
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Defer to the handler's filter.
                        return container.canPlaceItem(getContainerSlot(), stack);
                    }
                });
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int col = 0; col < 9; col++) {
                // Player main inventory uses inventory indices 9–35, e.g. row 0, column 0 is 9.
                addSlot(new Slot(playerInv, col + r * 9 + 9, 8 + col * 18, INV_Y + r * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar uses inventory indices 0–8.
            addSlot(new Slot(playerInv, col, 8 + col * 18, 192));
        }
        // Data layout: indices 0–4 mirror the block entity's data and index 5 is the opened
        // position.
        ContainerData base = be != null ? be.data() : new net.minecraft.world.inventory.SimpleContainerData(5);
        this.data = be != null ? new ContainerData() {
            @Override
            public int get(int i) {
                return i < 5 ? base.get(i) : opened[0];
            }

            @Override
            public void set(int i, int v) {
                // Only index 5 is writable; writes to 0–4 are dropped so the block entity's values
                // are not changed from here.
                if (i == 5) opened[0] = v;
            }

            @Override
            public int getCount() {
                return 6;
            }
        } : new net.minecraft.world.inventory.SimpleContainerData(6);
        // Registering the six ints syncs them to the client's SimpleContainerData(6), so the
        // client learns the opened position through index 5.
        addDataSlots(data);
    }

    /**
     * On the client, value(5) is the opened position and 0–4 are the rack's own values.
     */
    public int value(int i) {
        return data.get(i);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is the position index; ids outside 0 to positions-1 are refused.
        if (id < 0 || id >= positions) return false;
        opened[0] = id;
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The stack is worked on in place and written back at the end, because grid slots hand out
        // built stacks.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Count of the menu's own slots; with 2 positions that is 29, so 0–28 are rack slots and
        // 29 onward are the player's.
        int own = positions + RackBlockEntity.CRATE_SLOTS;
        if (index < own) {
            // Rack or opened crate out to the player inventory, which
            // follows the menu's own slots.
            if (!moveItemStackTo(stack, own, slots.size(), true)) return ItemStack.EMPTY;
        } else if (stack.is(AllanexItems.CRATE.get())
                && moveItemStackTo(stack, 0, positions, false)) {
            slot.setChanged();
        } else if (!moveItemStackTo(stack, positions, own, false)) {
            // Returning EMPTY reports that nothing moved.
            return ItemStack.EMPTY;
        }
        // Writing the remainder back through the slot is what updates grid storage, since the grid
        // stack is not backed by it.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.set(stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while a rack is still at pos and the player is within 8 blocks of its centre
        // (64 is 8 squared).
        return player.level().getBlockEntity(pos) instanceof RackBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
