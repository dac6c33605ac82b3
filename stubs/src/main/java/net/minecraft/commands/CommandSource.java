// Stand-in for the game's receiver of command feedback (net.minecraft.commands.CommandSource), e.g. a player or the server console.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
