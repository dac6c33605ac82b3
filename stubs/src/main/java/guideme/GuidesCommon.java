// Stand-in for GuideME's common-side entry points (guideme.GuidesCommon); inert.
package guideme;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class GuidesCommon {
    /** The guide each player was last asked to open (no guide is shown). */
    private static final Map<UUID, Identifier> OPENED = new ConcurrentHashMap<>();

    private GuidesCommon() {}

    /** Asks the player's client to open the guide; recorded only. */
    public static void openGuide(Player player, Identifier guideId) {
        OPENED.put(player.getUUID(), guideId);
    }
}
