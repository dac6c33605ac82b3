package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Server → clients: a delta against a transit owner's item render list, stamped with {@code gameTime}. Each
 *  op is ADD, REMOVE, BLOCK or UNBLOCK for the piece {@code id}, with its stack and position. */
public record TransitDeltaPayload(BlockPos owner, long gameTime, List<Op> ops) implements CustomPacketPayload {
    public static final Type<TransitDeltaPayload> TYPE = new Type<>(Allanex.id("transit_delta"));
    /**
     * These byte values are the wire encoding of Op.kind. Renumbering them makes peers misread
     * every op.
     */
    public static final byte ADD = 0, REMOVE = 1, BLOCK = 2, UNBLOCK = 3;
    public record Op(byte kind, int id, ItemStack stack, int pos) {
        /**
         * OPTIONAL_STREAM_CODEC accepts an empty stack, so ops that carry no item still encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Op> CODEC = StreamCodec.composite(
                ByteBufCodecs.BYTE, Op::kind,
                ByteBufCodecs.VAR_INT, Op::id,
                ItemStack.OPTIONAL_STREAM_CODEC, Op::stack,
                ByteBufCodecs.VAR_INT, Op::pos,
                Op::new);
    }
    /**
     * Ops keep their list order on the wire, and the list has no size cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransitDeltaPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TransitDeltaPayload::owner,
            ByteBufCodecs.VAR_LONG, TransitDeltaPayload::gameTime,
            Op.CODEC.apply(ByteBufCodecs.list()), TransitDeltaPayload::ops,
            TransitDeltaPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
