/*
 * Lists lamp positions for clients to flash. MAX_LAMPS caps the list, and FLASH_TICKS gives the
 * flash length.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: flash the listed lamps (at most MAX_LAMPS) for FLASH_TICKS. */
public record DomainFlashPayload(List<BlockPos> lamps) implements CustomPacketPayload {

    /**
     * The list codec fails on more than 256 positions, on encode and on decode.
     */
    public static final int MAX_LAMPS = 256;
    /**
     * This duration is not sent; only the positions travel on the wire.
     */
    public static final int FLASH_TICKS = 10;

    public static final Type<DomainFlashPayload> TYPE =
            new Type<>(Allanex.id("domain_flash"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DomainFlashPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LAMPS)),
                    DomainFlashPayload::lamps,
                    DomainFlashPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
