/*
 * Carries a client's order for an amount of an item from a named site and, on the server, checks
 * the sender's open menu and the block before handing the order to the shared domain stock. The
 * codec writes ledger position, site string, item stack and amount in that order. The handler
 * stays silent when a check fails, sends the refusal key or a success message otherwise, and plays
 * a sound at the ledger only on success.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DomainStockData;
import dev.allanex.storage.LedgerTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: order {@code amount} of {@code item} from {@code site} through the Ledger Terminal at
 *  {@code ledger}. A refusal comes back as a translated chat message. */
public record SiteRequestPayload(BlockPos ledger, String site, ItemStack item, int amount) implements CustomPacketPayload {
    public static final Type<SiteRequestPayload> TYPE = new Type<>(Allanex.id("site_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SiteRequestPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SiteRequestPayload::ledger,
            ByteBufCodecs.STRING_UTF8, SiteRequestPayload::site,
            ItemStack.STREAM_CODEC, SiteRequestPayload::item,
            ByteBufCodecs.VAR_INT, SiteRequestPayload::amount,
            SiteRequestPayload::new);

    /**
     * Three checks come before any stock change: the sender is a server player, the open menu is a
     * SlotMenu whose pos equals the ledger in the packet, and the block there is a Ledger
     * Terminal. An order only goes through for the terminal whose menu the player has open, and no
     * reply is sent when a check fails.
     */
    public static void handle(SiteRequestPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (!(sp.containerMenu instanceof SlotMenu m) || !m.pos.equals(p.ledger)) return;
        if (!(sp.level().getBlockEntity(p.ledger) instanceof LedgerTerminalBlockEntity)) return;
        // request returns null when the order is accepted, otherwise a translation key that is
        // sent back as is; site, item and amount reach it unchanged from the packet.
        String refused = DomainStockData.request(sp.level().getServer(), p.site, p.item, p.amount);
        if (refused != null) { sp.sendSystemMessage(Component.translatable(refused)); return; }
        sp.sendSystemMessage(Component.translatable("message.allanex.sites.ordered"));
        // A null player makes the sound play for everyone near the ledger, the sender included, at
        // volume 0.6 and pitch 1.2.
        sp.level().playSound(null, p.ledger, AllanexSounds.of("ledger_request"), SoundSource.BLOCKS, 0.6f, 1.2f);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
