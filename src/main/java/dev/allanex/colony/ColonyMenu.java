/*
 * Defines a slotless container menu behind three colony screens, carrying only the colony id, a
 * mode and a block position. open() builds the server-side menu and writes the id and position
 * into the opening buffer. client() reads them back in that order, and the colony data then
 * follows through ColonySync. type() maps each mode to its registered menu type.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * 三个界面共用一个 menu 类，用 mode 区分；殖民地数据由 ColonySync 另行发送。
 */
public class ColonyMenu extends AbstractContainerMenu {

    public enum Mode {CORE, BOARD, TABLET}

    public final UUID colonyId;
    public final Mode mode;
    public final BlockPos pos;

    public ColonyMenu(int containerId, Inventory inv, UUID colonyId, Mode mode, BlockPos pos) {
        super(type(mode), containerId);
        this.colonyId = colonyId;
        this.mode = mode;
        this.pos = pos;
    }

    /**
     * Decodes in the same order open() encodes: the UUID first, then the position. The mode is not
     * in the buffer and must come from the caller.
     */
    public static ColonyMenu client(Mode mode, int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new ColonyMenu(containerId, inv,
            UUIDUtil.STREAM_CODEC.decode(buf), mode, BlockPos.STREAM_CODEC.decode(buf));
    }

    private static MenuType<?> type(Mode mode) {
        return switch (mode) {
            case CORE -> AllanexMenus.COLONY_CORE.get();
            case BOARD -> AllanexMenus.PROJECT_BOARD.get();
            case TABLET -> AllanexMenus.PLANNING_TABLET.get();
        };
    }

    public static void open(ServerPlayer player, Colony c, Mode mode, BlockPos pos) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new ColonyMenu(id, inv, c.id, mode, pos),
            Component.translatable("menu.allanex." + (mode == Mode.CORE ? "colony_core"
                : mode == Mode.BOARD ? "project_board" : "planning_tablet"))
        ), buf -> {
            UUIDUtil.STREAM_CODEC.encode(buf, c.id);
            BlockPos.STREAM_CODEC.encode(buf, pos);
        });
        // Runs after openMenu, so the colony data follows the menu-opening packet.
        ColonySync.send(player, c, mode);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    /** tablet 模式要求手持规划板，其他模式要求在 8 格以内。 */
    @Override
    public boolean stillValid(Player player) {
        if (mode == Mode.TABLET)
            return player.getMainHandItem().is(AllanexItems.PLANNING_TABLET.get())
                || player.getOffhandItem().is(AllanexItems.PLANNING_TABLET.get());
        // Compares squared distance from the block center, so 64 corresponds to 8 blocks. For
        // example, a player 8.1 blocks away gives 65.61 and the menu is no longer valid.
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64;
    }
}
