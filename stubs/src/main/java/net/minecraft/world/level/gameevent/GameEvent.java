// Stand-in for the game's game event (vibration) type (net.minecraft.world.level.gameevent.GameEvent); inert.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
}
