package dev.allanex.registry;

import dev.allanex.Allanex;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side advancement grants. */
public final class AllanexAdvancements {
    private AllanexAdvancements() {}

    /** Awards the advancement's "done" criterion; a missing advancement is an error, not a no-op. */
    public static void award(ServerPlayer player, String path) {
        // Ids are resolved in the allanex namespace. A wrong path throws here rather than
        // silently granting nothing.
        AdvancementHolder h = player.level().getServer().getAdvancements().get(Allanex.id(path));
        if (h == null)
            throw new IllegalStateException("Advancement allanex:" + path + " is not loaded");
        player.getAdvancements().award(h, "done");
    }

    /** Grants the advancement to every player within 32 blocks of {@code at}. */
    public static void awardNear(ServerLevel level, Vec3 at, String path) {
        // A zero-size box inflated by 32 is a 64-block cube around the point, not a sphere. One
        // missing advancement aborts the grants for the remaining players.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(at, at).inflate(32)))
            award(p, path);
    }
}
