/*
 * Sends one tab's data for a colony UI to a client as a record of colony UUID, tab number and an
 * NBT compound.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S->C: one tab's data for a colony UI. */
public record ColonySyncPayload(UUID colony, int tab, CompoundTag data)
        implements CustomPacketPayload {

    public static final Type<ColonySyncPayload> TYPE =
            new Type<>(Allanex.id("colony_sync"));

    /**
     * The compound is sent whole and its keys are not checked, so the record puts no limit on what
     * each tab's data holds.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ColonySyncPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, ColonySyncPayload::colony,
                    ByteBufCodecs.VAR_INT, ColonySyncPayload::tab,
                    ByteBufCodecs.COMPOUND_TAG, ColonySyncPayload::data,
                    ColonySyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
