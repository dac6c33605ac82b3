/*
 * Block entity for a fuse box whose fuse state lives in the level's grid saved data, keyed by
 * packed block position, not in the entity itself. serverTick registers a closed fuse the first
 * time the box ticks without one, and removal deletes that entry. Reset requests from the menu
 * button and from the wrench both go to the grid's resetFuse. A four-slot ContainerData derives
 * status, trips, countdown and a count from that shared state for the menu and the Jade lines.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

public class FuseBoxBlockEntity extends AllanexBlockEntity implements Ticking, JadeInfo, MenuProvider, Wrenchable,
        MenuButtons {

    /**
     * Read-only: every get recomputes its value from grid data, and set ignores writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            GridSavedData.FuseState f = state();
            return switch (index) {
                // Status code is 2 when locked, 1 when open, and 0 when closed or unregistered.
                // Locked is checked first, so a fuse that is both locked and open reads 2.
                case 0 -> f == null ? 0 : f.locked() ? 2 : f.open() ? 1 : 0;
                case 1 -> f == null ? 0 : f.recentTrips();
                // Seconds until auto-reset, rounded up: a resetAt 25 ticks ahead gives (25+19)/20
                // = 2. The value is 0 unless the fuse is open and not locked, and it is clamped at
                // 0 once the reset is overdue.
                case 2 -> f == null || !f.open() || f.locked() ? 0
                        : (int) Math.max(0, (f.resetAt() - level.getGameTime() + 19) / 20);
                // Index 3, and any other index, gives the number of entries the grid data holds at
                // this position, or 0 on the client.
                default -> level instanceof ServerLevel sl
                        ? Grid.of(sl).data().at(worldPosition.asLong()).size() : 0;
            };
        }

        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public FuseBoxBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.FUSE_BOX.get(), pos, state);
    }

    /**
     * Null on the client, or before serverTick has registered a fuse. Callers treat null as closed
     * with no trips.
     */
    private GridSavedData.@Nullable FuseState state() {
        return level instanceof ServerLevel sl
                ? Grid.of(sl).data().fuses.get(worldPosition.asLong()) : null;
    }

    /** True while the fuse is blown. */
    public boolean open() {
        GridSavedData.FuseState f = state();
        return f != null && f.open();
    }

    /** True while the fuse is locked out. */
    public boolean locked() {
        GridSavedData.FuseState f = state();
        return f != null && f.locked();
    }

    /** Recent trip count. */
    public int trips() {
        GridSavedData.FuseState f = state();
        return f == null ? 0 : f.recentTrips();
    }

    /** Sync clients after the fuse state changes. */
    public void stateChanged() {
        syncNow();
    }

    @Override
    public void serverTick() {
        // Register a closed fuse for this box if the grid has none yet.
        GridSavedData d = Grid.of(serverLevel()).data();
        // Runs every tick, but writes and marks the data dirty only when the entry is absent.
        if (!d.fuses.containsKey(worldPosition.asLong())) {
            d.fuses.put(worldPosition.asLong(), GridSavedData.FuseState.closed(worldPosition.asLong()));
            d.setDirty();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Drops the fuse entry, so a later box at the same position starts fresh from serverTick.
        if (level instanceof ServerLevel sl) {
            Grid.of(sl).data().fuses.remove(pos.asLong());
            Grid.of(sl).data().setDirty();
        }
    }

    // --- reset --------------------------------------------------------------------------------------

    @Override
    public boolean menuButton(Player player, int id) {
        // Only button 0 resets, and other ids report unhandled.
        if (id != 0) {
            return false;
        }
        Grid.of(serverLevel()).resetFuse(worldPosition.asLong());
        return true;
    }

    @Override
    public InteractionResult wrench(ServerPlayer player) {
        Grid.of(serverLevel()).resetFuse(worldPosition.asLong());
        player.sendOverlayMessage(Component.translatable("message.allanex.fuse.reset"));
        return InteractionResult.SUCCESS;
    }

    // --- Jade ---------------------------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Reuses the menu data so the Jade text matches the GUI. Index 2 supplies the seconds
        // shown in the open message.
        int s = data.get(0);
        out.add(s == 2
                ? Component.translatable("jade.allanex.fuse.locked")
                : s == 1
                ? Component.translatable("jade.allanex.fuse.open", data.get(2))
                : Component.translatable("jade.allanex.fuse.closed"));
    }

    // --- menu ---------------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.fuse_box");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SlotMenu(AllanexMenus.FUSE_BOX.get(), id, inv, worldPosition, new ItemStacksResourceHandler(0), data,
                GuiLayouts.FUSE_BOX);
    }
}
