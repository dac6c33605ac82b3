package dev.allanex.logistics;

import dev.allanex.registry.AllanexAdvancements;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A reference to the player who linked something: stored and saved by UUID, with the last seen
 * {@code ServerPlayer} cached alongside (the cache is not saved).
 */
public final class LinkerRef {
    /**
     * Only the UUID is saved; it is null when nothing is linked.
     */
    private @Nullable UUID id;

    /** The player last set — may have disconnected since. */
    private @Nullable ServerPlayer player;

    public void set(ServerPlayer p) {
        this.id = p.getUUID();
        this.player = p;
    }

    public void clear() {
        this.id = null;
        this.player = null;
    }

    /**
     * The linked player: looked up by UUID in the server's player list, and otherwise the cached player,
     * as long as it has not disconnected and still has the same UUID.
     */
    public @Nullable ServerPlayer resolve(ServerLevel level) {
        if (id == null) return null;
        var p = level.getServer().getPlayerList().getPlayer(id);
        if (p != null) return p;
        // The cached player is only a fallback, used when the player list has no entry for the
        // UUID.
        return player != null && !player.hasDisconnected() && player.getUUID().equals(id) ? player : null;
    }

    /**
     * Awards the advancement to the players near the given point, and to the linked player as well
     * if it can be resolved.
     */
    public void award(ServerLevel level, Vec3 at, String path) {
        AllanexAdvancements.awardNear(level, at, path);
        var p = resolve(level);
        if (p != null) AllanexAdvancements.award(p, path);
    }

    public void save(ValueOutput out) {
        // With no id, nothing is written, and load then reads back null.
        if (id != null) out.store("linker", UUIDUtil.CODEC, id);
    }

    public void load(ValueInput in) {
        this.id = in.read("linker", UUIDUtil.CODEC).orElse(null);
        // The cache is dropped on load, so after loading, resolve depends on the player list
        // alone.
        this.player = null;
    }
}
