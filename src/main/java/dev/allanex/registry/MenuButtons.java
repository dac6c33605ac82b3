package dev.allanex.registry;

import net.minecraft.world.entity.player.Player;

/** Handles a server-side button press from a block's menu. */
public interface MenuButtons {
    /** Button {@code id} was pressed by {@code player}.  Return {@code true} if the press was handled. */
    boolean menuButton(Player player, int id);
}
