// Stand-in for the transfer API's menu slot over a handler (net.neoforged.neoforge.transfer.item.ResourceHandlerSlot).
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;

import org.jspecify.annotations.Nullable;

/** A menu slot that shows one index of a handler and writes through the handler's direct setter. */
public class ResourceHandlerSlot extends Slot {
    private static final Container NO_CONTAINER = new SimpleContainer(0);

    private final ResourceHandler<ItemResource> handler;
    private final IndexModifier<ItemResource> modifier;
    private final int index;
    /** The stack last handed out by getItem(); menus change it in place and then call setChanged(). */
    private @Nullable ItemStack handedOut;
    /** What the handed-out stack held when it was handed out. */
    private ItemStack handedOutWas = ItemStack.EMPTY;

    public ResourceHandlerSlot(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> slotModifier,
                               int index, int x, int y) {
        super(NO_CONTAINER, index, x, y);
        this.handler = handler;
        this.modifier = slotModifier;
        this.index = index;
    }

    @Override
    public ItemStack getItem() {
        ItemStack stack = handler.getResource(index).toStack(handler.getAmountAsInt(index));
        handedOut = stack;
        handedOutWas = stack.copy();
        return stack;
    }

    @Override
    public void set(ItemStack stack) {
        handedOut = null;
        modifier.set(index, ItemResource.of(stack), stack.getCount());
        super.setChanged();
    }

    /** Writes back the stack last handed out by getItem() when it was changed in place since. */
    @Override
    public void setChanged() {
        ItemStack stack = handedOut;
        if (stack != null && (stack.getCount() != handedOutWas.getCount()
                || !ItemStack.isSameItemSameComponents(stack, handedOutWas))) {
            modifier.set(index, ItemResource.of(stack), stack.getCount());
            handedOutWas = stack.copy();
        }
        super.setChanged();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && handler.isValid(index, ItemResource.of(stack));
    }

    @Override
    public int getMaxStackSize() {
        return (int) Math.min(Integer.MAX_VALUE, handler.getCapacityAsLong(index, handler.getResource(index)));
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return (int) Math.min(Integer.MAX_VALUE, handler.getCapacityAsLong(index, ItemResource.of(stack)));
    }

    @Override
    public ItemStack remove(int amount) {
        ItemStack current = getItem();
        int n = Math.min(amount, current.getCount());
        if (n <= 0) return ItemStack.EMPTY;
        ItemStack taken = current.copyWithCount(n);
        set(current.copyWithCount(current.getCount() - n));
        return taken;
    }
}
