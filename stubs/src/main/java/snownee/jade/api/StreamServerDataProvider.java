// Stand-in for Jade's server data provider (snownee.jade.api.StreamServerDataProvider); inert.
package snownee.jade.api;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Computes data on the server for what the player looks at; the client decodes it to build the
 * tooltip. Server and client share one process here, so decoding asks the provider directly.
 */
public interface StreamServerDataProvider<A, D> {
    /** The data, or null for none. */
    @Nullable D streamData(A accessor);

    StreamCodec<RegistryFriendlyByteBuf, D> streamCodec();

    Identifier getUid();

    /** The data the server sent for the accessor, if any. */
    default Optional<D> decodeFromData(A accessor) {
        return Optional.ofNullable(streamData(accessor));
    }
}
