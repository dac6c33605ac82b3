// Stand-in for the loader's connectionless server player (net.neoforged.neoforge.common.util.FakePlayer).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A server player that no client controls: it is not in the level's player list, does not tick,
 * and starts permanently invulnerable. Machines and tests use it to act as a player.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
        setPermanentlyInvulnerable(true);
    }

    @Override
    public void tick() {}
}
