// Stand-in for the loader's datapack sync event (net.neoforged.neoforge.event.OnDatapackSyncEvent).
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Fired on the game bus when data is sent to players: to one player as it joins, or to all after a
 * reload (player null). Records which recipe types are to be sent along.
 */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final @Nullable ServerPlayer player;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    /** The joining player, or every player after a reload. */
    public Stream<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers().stream() : Stream.of(player);
    }

    public void sendRecipes(Collection<RecipeType<?>> types) {
        recipeTypes.addAll(types);
    }

    public Set<RecipeType<?>> getRecipeTypes() {
        return Collections.unmodifiableSet(recipeTypes);
    }
}
