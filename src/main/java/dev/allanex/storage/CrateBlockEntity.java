/*
 * Stores 27 item slots in a resource handler and shares that one handler with colony storage and
 * the crate menu. Every slot edit runs onContentsChanged, then contentsChanged, which marks the
 * block for saving and syncs it on the server. Contents travel on a crate item's CONTAINER
 * component. pickUp copies them out and sets pickedUp so removal drops nothing, while fill and
 * applyImplicitComponents load them back in. The isValid override refuses crate items that hold
 * anything, which stops crates from nesting.
 */
package dev.allanex.storage;

import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/** Crate inventory: 27 slots.  Its contents can be carried on a crate item's {@code CONTAINER}
 *  component and are loaded back from it; filled crates are refused at the slots. */
public class CrateBlockEntity extends AllanexBlockEntity implements MenuProvider, JadeInfo,
        ColonyStorage, ColonySensors.Member {
    /**
     * Returns the same handler as items(), so colony moves pass the same isValid check and change
     * notification.
     */
    @Override
    public ResourceHandler<ItemResource> colonyItems() {
        return items();
    }

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.STORAGE);
    }
    /**
     * Sets the handler size, every slot loop, the component copy size and the fill percentage.
     */
    public static final int SLOTS = 27;

    private final ItemStacksResourceHandler items = new ItemStacksResourceHandler(SLOTS) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Builds a one-item stack so isFilledCrate can be reused; empty crate items are still
            // accepted.
            return !isFilledCrate(resource.toStack(1));
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            contentsChanged();
        }
    };
    /** Set by {@link #pickUp()}: the contents moved onto the returned stack, so nothing drops on removal. */
    private boolean pickedUp;

    public CrateBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CRATE.get(), pos, state);
    }

    /** Nonempty {@code allanex:crate} — the check for the slot nesting guard. */
    public static boolean isFilledCrate(ItemStack stack) {
        if (!stack.is(AllanexItems.CRATE.get())) return false;
        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        // A missing component, or one whose slots are all empty, counts as not filled.
        return c != null && c.nonEmptyItemCopyStream().findAny().isPresent();
    }

    public ItemStacksResourceHandler items() {
        return items;
    }

    /** A slot as an {@link ItemStack} (render / tooltip convenience over the resource handler). */
    public ItemStack slot(int i) {
        return items.getResource(i).toStack(items.getAmountAsInt(i));
    }

    public int usedSlots() {
        // Counts occupied slots, not items: 10 used slots of any stack size give 10.
        int n = 0;
        for (int i = 0; i < SLOTS; i++) if (items.getAmountAsInt(i) > 0) n++;
        return n;
    }

    private void contentsChanged() {
        // The instanceof check skips syncing on a client level and when level is null.
        setChanged();
        if (level instanceof ServerLevel) syncNow();
    }

    /** Returns a crate item carrying a copy of the contents and marks this crate as picked up. */
    public ItemStack pickUp() {
        // Includes empty slots so every item keeps its slot index when fillFrom copies it back.
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) list.add(slot(i));
        ItemStack stack = new ItemStack(AllanexItems.CRATE.get());
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        // The slots keep their contents; the flag only stops preRemoveSideEffects from dropping
        // them.
        pickedUp = true;
        return stack;
    }

    /** Fill this crate from a crate item's stored contents. */
    public void fill(ItemStack crate) {
        // A crate item without the component leaves the slots unchanged, through the null check in
        // fillFrom.
        fillFrom(crate.get(DataComponents.CONTAINER));
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Contents carried by the item the block came from are loaded after the base components
        // are applied.
        fillFrom(components.get(DataComponents.CONTAINER));
    }

    private void fillFrom(@Nullable ItemContainerContents c) {
        if (c == null) return;
        // A 27-entry list padded with EMPTY; slots the component does not fill stay empty.
        NonNullList<ItemStack> stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        c.copyInto(stacks);
        // Every slot is overwritten, so earlier contents are replaced rather than merged.
        for (int i = 0; i < SLOTS; i++)
            items.set(i, ItemResource.of(stacks.get(i)), stacks.get(i).getCount());
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only on the server and only when not picked up, so contents already copied onto an item
        // are not also dropped.
        if (level instanceof ServerLevel && !pickedUp)
            for (int i = 0; i < SLOTS; i++)
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slot(i));
    }

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Shows used over total slots, for example 10 and 27.
        out.add(Component.translatable("jade.allanex.fill", usedSlots(), SLOTS));
    }

    @Override
    public Component getDisplayName() {
        // Fill percent: 10 used slots give Math.round(100f * 10 / 27) = round(37.04) = 37.
        return Component.translatable("container.allanex.crate", Math.round(100f * usedSlots() / SLOTS));
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // Passes a data container with zero values, so the menu syncs no extra numbers and works
        // directly on the slot handler.
        return new SlotMenu(AllanexMenus.CRATE.get(), id, playerInv, worldPosition, items,
                new SimpleContainerData(0), GuiLayouts.CRATE);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Written under the child key items, the same key loadAdditional reads.
        items.serialize(out.child("items"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // If the key is absent, the slots keep their current contents.
        in.child("items").ifPresent(items::deserialize);
    }
}
