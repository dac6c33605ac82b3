/*
 * Runs a warehouse terminal that keeps nine input slots, one empty-crate slot and eighteen output
 * slots in a single MachineInventory, and looks up the owning warehouse controller again on each
 * call. Once every 20 game ticks the server tick hands any pending input to the controller's
 * submitStore and sends a LedgerStatusPayload to players whose menu is open on this position.
 * Player orders go through request, which reports a refusal as a chat message. A key passed to
 * warn is reported for 200 ticks, and after that an open request stuck without a loader is
 * reported instead.
 */
package dev.allanex.storage;

import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.LedgerStatusPayload;
import dev.allanex.network.StockViewPayload;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.StacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * A terminal of the warehouse its position belongs to. Inputs are handed to
 * the controller for storing, requests are relayed to it, and delivered
 * items land in the output slots.
 *
 * <p>Slots: input × {@value #INPUTS} → one empty-crate slot → outputs;
 * filled crates are refused as input.
 */
public class LedgerTerminalBlockEntity extends AllanexBlockEntity implements Ticking, JadeInfo, MenuProvider {
    public static final int INPUTS = 9;
    /** Slot for empty crates, right after the inputs. */
    public static final int CRATE_SLOT = INPUTS;
    public static final int OUTPUTS = 18;

    /**
     * The first argument, CRATE_SLOT + 1, covers the inputs and the crate slot, and OUTPUTS
     * follows it. The isValid override decides which slot takes what: an index below 9 takes
     * anything but a filled crate, index 9 takes only crates, and any higher index such as 12
     * fails both tests and returns false.
     */
    private final MachineInventory inv = new MachineInventory(CRATE_SLOT + 1, OUTPUTS,
            s -> true, this::setChanged) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            // A one-item stack is built so the CrateBlockEntity and CrateItems checks can look at
            // the resource as a stack.
            var s = resource.toStack(1);
            return index < INPUTS
                    ? !CrateBlockEntity.isFilledCrate(s)
                    : index == CRATE_SLOT && CrateItems.isCrate(s);
        }
    };

    /** The last warning key set by {@link #warn(String)}, reported for a while. */
    private String warning = "";

    /**
     * Game time of the last warn call, or 0 if the terminal had no level then.
     */
    private long warnedAt;

    public LedgerTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.LEDGER_TERMINAL.get(), pos, state);
    }

    public ResourceHandler<ItemResource> items() {
        return inv.automation();
    }

    public MachineInventory inventory() {
        return inv;
    }

    /**
     * Null on the client, and on the server when Warehouses.ownerOf finds no warehouse for this
     * position.
     */
    public @Nullable WarehouseControllerBlockEntity controller() {
        return level instanceof ServerLevel sl
                ? Warehouses.ownerOf(sl, worldPosition) : null;
    }

    /**
     * Scans the inputs in index order and returns the first non-empty stack, so serverTick can
     * tell whether anything is waiting to be stored.
     */
    public ItemStack firstInput() {
        for (int i = 0; i < INPUTS; i++) {
            if (!inv.get(i).isEmpty()) {
                return inv.get(i);
            }
        }
        return ItemStack.EMPTY;
    }

    public ItemStack crateSlot() {
        return inv.get(CRATE_SLOT);
    }

    /**
     * Removes exactly one crate from the crate slot and returns it as a count-1 copy, or EMPTY
     * when the slot is empty.
     */
    public ItemStack takeEmptyCrate() {
        var s = inv.get(CRATE_SLOT);
        if (s.isEmpty()) {
            return ItemStack.EMPTY;
        }
        var one = s.copyWithCount(1);
        inv.shrink(CRATE_SLOT, 1);
        return one;
    }

    /** Packs the input slots into {@code crate}; what doesn't fit stays in its slot. */
    public void fillCrate(ItemStack crate) {
        for (int i = 0; i < INPUTS; i++) {
            var s = inv.get(i);
            if (!s.isEmpty()) {
                // CrateItems.put gets a copy, and the leftover it returns replaces the slot's
                // contents, which empties the slot when everything fits.
                var rest = CrateItems.put(crate, s.copy());
                inv.put(i, rest);
            }
        }
    }

    /** Puts delivered items into the output slots, merging first; returns what didn't fit. */
    public ItemStack output(ItemStack stack) {
        var rest = stack.copy();
        // Pass 0 only tops up output stacks of the same item and components, and pass 1 only fills
        // empty output slots. For example, 100 stone with one output slot holding 60 (max 64)
        // becomes 96 after pass 0, then fills two empty slots with 64 and 32.
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            // Starts at CRATE_SLOT + 1, index 10, so the inputs and the crate slot are never
            // written.
            for (int i = CRATE_SLOT + 1; i < inv.size() && !rest.isEmpty(); i++) {
                var cur = inv.get(i);
                if (pass == 0 && !cur.isEmpty()
                        && net.minecraft.world.item.ItemStack.isSameItemSameComponents(cur, rest)) {
                    int n = Math.min(rest.getCount(), cur.getMaxStackSize() - cur.getCount());
                    inv.put(i, cur.copyWithCount(cur.getCount() + n));
                    rest.shrink(n);
                } else if (pass == 1 && cur.isEmpty()) {
                    inv.put(i, rest.split(rest.getMaxStackSize()));
                }
            }
        }
        return rest;
    }

    public void warn(String key) {
        warning = key;
        // Recording the time lets warning() show this key only for the next 200 ticks.
        warnedAt = level == null ? 0 : level.getGameTime();
    }

    /**
     * Relays an order to the controller. Its refusal is sent to the player;
     * on success a confirmation sound plays.
     */
    public void request(ServerPlayer player, net.minecraft.world.item.ItemStack item, int amount) {
        var c = controller();
        // Checks run in order: a missing controller refuses with no_warehouse, then an empty item
        // refuses with none_available, then the controller's submit result decides. A null result
        // means the order was accepted.
        var refusal = c == null ? "message.allanex.ledger.no_warehouse"
                : item.isEmpty() ? "message.allanex.ledger.none_available"
                : c.submit(player, worldPosition, item, amount);
        if (refusal != null) {
            player.sendSystemMessage(Component.translatable(refusal));
            return;
        }
        serverLevel().playSound(null, worldPosition,
                dev.allanex.registry.AllanexSounds.of("ledger_request"),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
    }

    /** What the warehouse has in stock, for this terminal's panel. */
    public StockViewPayload stockView() {
        var out = new ArrayList<StockViewPayload.Stock>();
        var c = controller();
        if (c != null) {
            // Each stock entry becomes one row holding a one-item display stack, the controller's
            // available count for that key, and the map value.
            for (var e : c.stock().entrySet()) {
                out.add(new StockViewPayload.Stock(
                        e.getKey().toStack(1), c.available(e.getKey()), e.getValue()));
            }
        }
        return new StockViewPayload(worldPosition, out);
    }

    public String warning() {
        var c = controller();
        if (c == null) {
            return "no_warehouse";
        }
        // A warn key counts for 200 ticks. An empty key, the value before any warn, is never
        // reported.
        if (!warning.isEmpty() && level.getGameTime() - warnedAt < 200) {
            return warning;
        }
        // Otherwise report open requests that are waiting for a loader.
        return c.requests(worldPosition).stream()
                .anyMatch(r -> r.open() && "no_loader".equals(r.reason))
                ? "no_loader" : "";
    }

    @Override
    public void serverTick() {
        var sl = serverLevel();
        long now = sl.getGameTime();
        // The block position is added to the game time, so terminals fire on different ticks while
        // each one still runs once per 20 ticks.
        if ((now + worldPosition.asLong()) % 20 != 0) {
            return;
        }
        var c = controller();
        // Pending inputs are handed to the controller for storing.
        if (c != null && !firstInput().isEmpty()) {
            // Only a non-empty input with a linked controller triggers submitStore. The terminal
            // does not move the items itself here.
            c.submitStore(worldPosition);
        }
        // Store requests are filtered out, so the queue shows only item orders, each turned into a
        // view at the current time.
        var queue = c == null ? List.<LedgerRequest.View>of()
                : c.requests(worldPosition).stream()
                        .filter(r -> !r.store)
                        .map(r -> r.view(now))
                        .toList();
        // The latest 16 requests go to the players with this terminal's menu open.
        var shown = queue.subList(Math.max(0, queue.size() - 16), queue.size());
        // The second field tells whether a controller is linked. The loader count is 0 when none
        // is.
        var status = new LedgerStatusPayload(worldPosition, c != null,
                warning(), c == null ? 0 : c.loaders(), shown);
        for (var p : sl.players()) {
            // Only players whose open SlotMenu points at this terminal's position get the status.
            if (p.containerMenu instanceof SlotMenu m && m.pos.equals(worldPosition)) {
                AllanexNetwork.toPlayer(p, status);
            }
        }
    }

    // ---- Jade -----------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        var c = controller();
        out.add(Component.translatable(c != null ? "jade.allanex.ledger.linked"
                : "jade.allanex.ledger.unlinked"));
        if (c != null) {
            // Open requests of this terminal and the warehouse's loader count.
            long waiting = c.requests(worldPosition).stream()
                    .filter(LedgerRequest::open).count();
            out.add(Component.translatable("jade.allanex.ledger.queue", waiting, c.loaders()));
        }
    }

    // ---- menu --------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // The container data has no fields, so status reaches the screen only through the payloads
        // sent in serverTick.
        return new SlotMenu(AllanexMenus.LEDGER_TERMINAL.get(), id, playerInv, worldPosition,
                inv, new SimpleContainerData(0), GuiLayouts.LEDGER_TERMINAL);
    }

    // ---- lifecycle ---------------------------------------------------------

    // Drops every stored stack when the block is removed.
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null) {
            // Every slot is dropped, crate and output slots included, as a copy at the block's
            // centre.
            for (int i = 0; i < inv.size(); i++) {
                Containers.dropItemStack(level,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, inv.get(i).copy());
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Saves the inventory under the child key "items", the key loadAdditional reads back.
        inv.serialize(out.child("items"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // When the "items" child is missing, the inventory keeps whatever it already holds.
        in.child("items").ifPresent(inv::deserialize);
    }
}
