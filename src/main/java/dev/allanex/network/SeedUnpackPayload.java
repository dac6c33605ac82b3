package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → clients: the seed unpack reveal over the box {@code min}..{@code max} around {@code center}, started
 * at game time {@code start}.
 */
public record SeedUnpackPayload(BlockPos center, BlockPos min, BlockPos max, long start) implements CustomPacketPayload {

    public static final Type<SeedUnpackPayload> TYPE = new Type<>(Allanex.id("seed_unpack"));
    /**
     * Fields are read back in write order. Nothing here checks that min lies below max or that
     * center is inside the box. The receiver gets exactly the positions the sender built.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeedUnpackPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SeedUnpackPayload::center,
            BlockPos.STREAM_CODEC, SeedUnpackPayload::min,
            BlockPos.STREAM_CODEC, SeedUnpackPayload::max,
            ByteBufCodecs.VAR_LONG, SeedUnpackPayload::start,
            SeedUnpackPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
