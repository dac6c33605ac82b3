/*
 * Sets up the mod's network channel: register binds every payload type to its codec, and each
 * server-bound type also to its handler, under the VERSION string. The three static helpers wrap
 * NeoForge's PacketDistributor, so callers pick recipients by chunk tracking, by distance from a
 * point, or as one player.
 */
package dev.allanex.network;

import dev.allanex.logistics.CapsuleDeltaPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Central payload registration. */
public final class AllanexNetwork {
    // Protocol version; client and server must match.
    public static final String VERSION = "9";

    private AllanexNetwork() {
    }

    /**
     * Registers twenty client-bound and ten server-bound payloads on one versioned registrar; it
     * takes the registration event, so it runs while payload handlers are being registered.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // A peer with a different VERSION under the "allanex" namespace cannot use these
        // payloads. Bump it whenever any codec's fields, order or types change, or the peers will
        // misread the bytes.
        PayloadRegistrar r = event.registrar("allanex").versioned(VERSION);
        // Client-bound payloads are given only a type and codec here; no handler is attached to
        // them in this method.
        r.playToClient(SpanListPayload.TYPE, SpanListPayload.CODEC);
        r.playToClient(SpanStatePayload.TYPE, SpanStatePayload.CODEC);
        r.playToClient(BeamVisualPayload.TYPE, BeamVisualPayload.CODEC);
        r.playToClient(ProjectPreviewPayload.TYPE, ProjectPreviewPayload.CODEC);
        r.playToClient(MultimeterReadingPayload.TYPE, MultimeterReadingPayload.CODEC);
        r.playToClient(TransitDeltaPayload.TYPE, TransitDeltaPayload.CODEC);
        // Server-bound payloads also name a static handle method, which receives the decoded
        // payload and the sender's context.
        r.playToServer(EquipmentActionPayload.TYPE, EquipmentActionPayload.CODEC,
                EquipmentActionPayload::handle);
        r.playToClient(ColonySyncPayload.TYPE, ColonySyncPayload.CODEC);
        r.playToClient(WorkerDebugPayload.TYPE, WorkerDebugPayload.CODEC);
        r.playToServer(ColonyActionPayload.TYPE, ColonyActionPayload.CODEC,
                ColonyActionPayload::handle);
        r.playToServer(PreviewRequestPayload.TYPE, PreviewRequestPayload.CODEC,
                PreviewRequestPayload::handle);
        r.playToClient(LightningPulsePayload.TYPE, LightningPulsePayload.CODEC);
        r.playToClient(RackStatePayload.TYPE, RackStatePayload.CODEC);
        r.playToServer(LedgerRequestPayload.TYPE, LedgerRequestPayload.CODEC,
                LedgerRequestPayload::handle);
        r.playToServer(StockViewRequestPayload.TYPE, StockViewRequestPayload.CODEC,
                StockViewRequestPayload::handle);
        r.playToClient(LedgerStatusPayload.TYPE, LedgerStatusPayload.CODEC);
        r.playToClient(StockViewPayload.TYPE, StockViewPayload.CODEC);
        r.playToServer(SiteRequestPayload.TYPE, SiteRequestPayload.CODEC,
                SiteRequestPayload::handle);
        r.playToServer(DepotNamePayload.TYPE, DepotNamePayload.CODEC,
                DepotNamePayload::handle);
        // This is the only payload here imported from the logistics package; the rest are resolved
        // from this package.
        r.playToClient(CapsuleDeltaPayload.TYPE,
                CapsuleDeltaPayload.CODEC);
        r.playToClient(MatterValuesPayload.TYPE, MatterValuesPayload.CODEC);
        r.playToServer(MatterBufferActionPayload.TYPE, MatterBufferActionPayload.CODEC,
                MatterBufferActionPayload::handle);
        r.playToServer(MagRailStationPayload.TYPE, MagRailStationPayload.CODEC,
                MagRailStationPayload::handle);
        r.playToClient(NaniteBubblePayload.TYPE, NaniteBubblePayload.CODEC);
        r.playToClient(ReformFxPayload.TYPE, ReformFxPayload.CODEC);
        r.playToClient(AscensionPosePayload.TYPE, AscensionPosePayload.CODEC);
        r.playToClient(SeedUnpackPayload.TYPE, SeedUnpackPayload.CODEC);
        r.playToServer(ArchiveRequestPayload.TYPE, ArchiveRequestPayload.CODEC,
                ArchiveRequestPayload::handle);
        r.playToClient(DomainFlashPayload.TYPE, DomainFlashPayload.CODEC);
        // Its codec works over plain ByteBuf, which the registrar accepts because
        // RegistryFriendlyByteBuf is a ByteBuf.
        r.playToClient(AegisStatusPayload.TYPE, AegisStatusPayload.CODEC);
    }

    /** Send to all players tracking {@code chunk}. */
    public static void toTracking(ServerLevel level, ChunkPos chunk,
                                  CustomPacketPayload payload) {
        // Reaches every player whose client has this chunk loaded in the given level.
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk, payload);
    }

    /** Send to all players within {@code radius} of a point. */
    public static void toNear(ServerLevel level, Vec3 pos, double radius,
                              CustomPacketPayload payload) {
        // The null argument is the player to leave out, so every player within radius of the point
        // in this level receives it.
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, radius, payload);
    }

    /** Send to one player. */
    public static void toPlayer(ServerPlayer player,
                                CustomPacketPayload payload) {
        // Sends straight to this player's connection, wherever they are.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
