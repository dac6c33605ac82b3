/*
 * Planning tablet item: on right-click it links the stack to the colony the player may manage at
 * their position and opens that colony's menu. Linking and menu opening happen on the server only;
 * an unlinked or inactive colony yields an overlay message instead.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexComponents;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Planning tablet. Right-click links it to the colony the player manages at
 * their position and opens the menu of the linked colony.
 */
public class PlanningTabletItem extends Item {

    public PlanningTabletItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client side reports success without doing anything.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = player.getItemInHand(hand);
        Colony here = Colonies.at(level, player.blockPosition());
        // Relinks only when standing in a colony the player may manage; otherwise the existing
        // link is kept.
        if (here != null && here.canManage(player.getUUID())) {
            stack.set(AllanexComponents.COLONY_LINK.get(), here.id);
        }
        UUID link = stack.get(AllanexComponents.COLONY_LINK.get());
        Colony c = link == null ? null : Colonies.registry().get(link);
        // A missing link, an unknown colony id or a non-ACTIVE colony all give the unlinked
        // message and FAIL.
        if (c == null || c.state != Colony.State.ACTIVE) {
            sp.sendOverlayMessage(Component.translatable("message.allanex.tablet.unlinked"));
            return InteractionResult.FAIL;
        }
        // The player's position is passed to the menu in tablet mode.
        ColonyMenu.open(sp, c, ColonyMenu.Mode.TABLET, player.blockPosition());
        return InteractionResult.SUCCESS;
    }
}
