// Stand-in for the game's custom packet payload (net.minecraft.network.protocol.common.custom.CustomPacketPayload).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's channel id; the network registrar keys handlers and codecs by it. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
