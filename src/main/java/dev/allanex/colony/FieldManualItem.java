package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexItems;

import guideme.GuidesCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The Field Manual: the mod's guide book (a GuideME guide read from guides/allanex). */
public class FieldManualItem extends Item {

    /** The guide's id; the client builds the guide under it. */
    public static final Identifier GUIDE = Allanex.id("field_manual");

    public FieldManualItem(Item.Properties props) {
        super(props);
    }

    /** Using the manual opens the guide: the server asks the player's client to show it. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> {
            if (!e.getItemStack().is(AllanexItems.FIELD_MANUAL.get())) return;
            if (e.getEntity() instanceof ServerPlayer sp) GuidesCommon.openGuide(sp, GUIDE);
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
        });
    }
}
