package dev.allanex.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

/**
 * Contract for any block entity participating in wrench dispatch.
 */
public interface Wrenchable {

    /**
     * This is the plain verb. The wrench calls the face-aware overload, which reaches this one
     * unless it is overridden.
     */
    InteractionResult wrench(ServerPlayer player);

    /**
     * The face-aware verb: receives the clicked position and face. Default
     * ignores both and falls back to {@link #wrench(ServerPlayer)}.
     */
    default InteractionResult wrench(ServerPlayer player, BlockPos clicked, Direction face) {
        return wrench(player);
    }
}
