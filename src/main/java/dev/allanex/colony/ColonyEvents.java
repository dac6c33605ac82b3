/*
 * Sends colony happenings out to players. fire, equipment and worker pass an event name to the
 * matching EventTrigger for each online member, and sound plays a sound at the colony's core
 * position. alert writes the message to the colony runtime log and shows it on the action bar.
 * Members are the owner followed by trusted players, narrowed to those online; with no server, the
 * list is empty and nothing is sent.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.EventTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class ColonyEvents {

    private ColonyEvents() {
    }

    private static List<ServerPlayer> members(Colony c) {
        var server = Colonies.server();
        var out = new ArrayList<ServerPlayer>();
        if (server == null) return out;
        var ids = new ArrayList<UUID>(c.trusted);
        // Puts the owner at index 0, so the owner is always handled before trusted players.
        ids.add(0, c.owner);
        for (UUID id : ids) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    public static void fire(Colony c, String event) {
        members(c).forEach(p -> EventTrigger.COLONY.get().fire(p, event));
    }

    public static void equipment(Colony c, String event) {
        members(c).forEach(p -> EventTrigger.EQUIPMENT.get().fire(p, event));
    }

    public static void worker(Colony c, String event) {
        members(c).forEach(p -> EventTrigger.WORKER.get().fire(p, event));
    }

    public static void sound(Colony c, String sound) {
        // Does nothing when Colonies finds no level for the colony.
        var level = Colonies.level(c);
        if (level != null) level.playSound(null, c.corePos,
            AllanexSounds.of(sound), SoundSource.BLOCKS, 1f, 1f);
    }

    /** 提示：action bar 推给殖民地内的成员 + 运行日志。 */
    public static void alert(Colony c, String key, Object... args) {
        // Logs unconditionally, so the runtime log records the alert even if no member is nearby.
        ColonyRuntime.of(c).log(Component.translatable(key, args).getString());
        for (ServerPlayer p : members(c)) {
            // Only members in the colony's dimension who are standing inside its bounds get the
            // overlay message.
            if (!p.level().dimension().equals(c.dimension)) continue;
            if (!Colonies.inside(c, p.blockPosition())) continue;
            p.sendOverlayMessage(Component.translatable(key, args));
        }
    }
}
