/*
 * Mod entry point. The constructor registers the mod's content, the server config, the network
 * payloads and the game listeners. id() builds identifiers in this mod's namespace for the rest of
 * the code.
 */
package dev.allanex;

import com.mojang.logging.LogUtils;

import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.registry.AllanexRegistries;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(Allanex.MOD_ID)
public final class Allanex {
    public static final String MOD_ID = "allanex";
    public static final Logger LOG = LogUtils.getLogger();

    public Allanex(final IEventBus modBus, final ModContainer container) {
        AllanexRegistries.register(modBus);
        // synced config, shared with connected clients
        container.registerConfig(ModConfig.Type.SERVER, AllanexConfig.SPEC, "allanex-server.toml");
        // The payload registration is added as a listener on the mod bus, so it runs when the bus
        // fires that event and not during construction.
        modBus.addListener(AllanexNetwork::register);
        AllanexRegistries.registerGameListeners();
    }

    /**
     * Builds an identifier in this mod's namespace, e.g. id("ascension") gives
     * "allanex:ascension".
     */
    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
