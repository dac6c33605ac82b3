/*
 * Packs a batch of capsule changes for one tube network into a single network packet. Each change
 * becomes an Op, built through a factory that fills the fields its kind does not use with an empty
 * stack, zeros or an empty array. That way the fixed-layout codec can always write every field.
 */
package dev.allanex.logistics;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Incremental capsule updates for the network at {@code anchor}: a list of add, remove, route, state and clear
 * operations stamped with the game time.
 */
public record CapsuleDeltaPayload(BlockPos anchor, long gameTime, List<Op> ops) implements CustomPacketPayload {
    public static final Type<CapsuleDeltaPayload> TYPE = new Type<>(Allanex.id("capsule_delta"));

    /**
     * Kind codes, written as the first byte of every encoded Op.
     */
    public static final byte ADD = 0;
    public static final byte REMOVE = 1;
    public static final byte ROUTE = 2;
    public static final byte STATE = 3;
    public static final byte CLEAR = 4;

    /** ROUTE carries a capsule's new route; STATE carries an ordinal in {@code pos}. */
    public record Op(byte kind, int id, ItemStack stack, long start, byte[] path, int pos) {
        /**
         * Fields are encoded in this order. The optional stack codec is needed because only ADD
         * carries a real stack; every other kind sends ItemStack.EMPTY.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Op> CODEC = StreamCodec.composite(
                ByteBufCodecs.BYTE, Op::kind,
                ByteBufCodecs.VAR_INT, Op::id,
                ItemStack.OPTIONAL_STREAM_CODEC, Op::stack,
                ByteBufCodecs.VAR_LONG, Op::start,
                ByteBufCodecs.BYTE_ARRAY, Op::path,
                ByteBufCodecs.VAR_INT, Op::pos,
                Op::new);

        public static Op add(Capsule c) {
            // The stack is copied, so later changes to the capsule's stack do not alter an op that
            // is already queued.
            return new Op(ADD, c.id, c.stack.copy(), c.start, c.path, c.pos);
        }

        public static Op remove(int id) {
            return new Op(REMOVE, id, ItemStack.EMPTY, 0, new byte[0], 0);
        }

        public static Op route(Capsule c) {
            return new Op(ROUTE, c.id, ItemStack.EMPTY, c.start, c.path, c.pos);
        }

        public static Op state(int ordinal) {
            // The ordinal rides in pos, and id is left at 0.
            return new Op(STATE, 0, ItemStack.EMPTY, 0, new byte[0], ordinal);
        }

        public static Op clear() {
            return new Op(CLEAR, 0, ItemStack.EMPTY, 0, new byte[0], 0);
        }
    }

    /**
     * Encoded as the anchor, then the game time, then the length-prefixed list of ops.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CapsuleDeltaPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CapsuleDeltaPayload::anchor,
            ByteBufCodecs.VAR_LONG, CapsuleDeltaPayload::gameTime,
            Op.CODEC.apply(ByteBufCodecs.list()), CapsuleDeltaPayload::ops,
            CapsuleDeltaPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
