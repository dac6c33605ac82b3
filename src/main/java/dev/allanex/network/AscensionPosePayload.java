/*
 * Tells clients to start or stop an animation on a player, found by entity id. The animation is
 * named by an Identifier.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S→C: start ({@code play=true}) or stop ({@code play=false}) an ascension
 * animation on the player with entity id {@code playerId}.
 */
public record AscensionPosePayload(
        int playerId,
        Identifier animation,
        boolean play) implements CustomPacketPayload {

    public static final Type<AscensionPosePayload> TYPE =
            new Type<>(Allanex.id("ascension_pose"));

    /**
     * Two ids in the mod's namespace; animation may hold any Identifier, so the codec is not
     * limited to these two.
     */
    public static final Identifier FIT = Allanex.id("ascension_fit");
    public static final Identifier RISE = Allanex.id("ascension_rise");

    /**
     * The animation id is written even when play is false, so a stop message also names its
     * animation.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AscensionPosePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AscensionPosePayload::playerId,
                    Identifier.STREAM_CODEC, AscensionPosePayload::animation,
                    ByteBufCodecs.BOOL, AscensionPosePayload::play,
                    AscensionPosePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
