// Stand-in for the loader's payload registrar (net.neoforged.neoforge.network.registration.PayloadRegistrar).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload channels of one version; clientbound ones get their handler on the client. */
public final class PayloadRegistrar {
    /**
     * Kept only for version(); NetworkRegistry never sees it, unlike NeoForge, where client and
     * server versions of a required channel must match to connect.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public String version() {
        return version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(type.id(), codec, true, null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        NetworkRegistry.register(type.id(), codec, false, handler);
        return this;
    }
}
