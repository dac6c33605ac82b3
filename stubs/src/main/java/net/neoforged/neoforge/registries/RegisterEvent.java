// Stand-in for the loader's registration event (net.neoforged.neoforge.registries.RegisterEvent).
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Fired on the mod bus once per registry; DeferredRegisters for that registry add their entries. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /**
     * Fires one RegisterEvent per registry on the mod bus, in the game's registry order (sounds,
     * data components, blocks, items, block entity types, entities, menus, recipe types and
     * serializers, features, creative tabs, triggers, memory/sensor/POI types, attachments), then
     * for any other registry a DeferredRegister was created for. Called once by the host's launcher.
     */
    public static void postAll(IEventBus modBus) {
        Map<Identifier, ResourceKey<? extends Registry<?>>> keys = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> k : List.<ResourceKey<? extends Registry<?>>>of(
                Registries.SOUND_EVENT, Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM,
                Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE, Registries.MENU, Registries.RECIPE_TYPE,
                Registries.RECIPE_SERIALIZER, Registries.FEATURE_TYPE, Registries.CREATIVE_MODE_TAB,
                Registries.TRIGGER_TYPE, Registries.MEMORY_MODULE_TYPE, Registries.SENSOR_TYPE,
                Registries.POINT_OF_INTEREST_TYPE, NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) {
            keys.put(k.identifier(), k);
        }
        for (ResourceKey<? extends Registry<?>> k : new ArrayList<>(DeferredRegister.usedRegistryKeys())) {
            keys.putIfAbsent(k.identifier(), k);
        }
        for (ResourceKey<? extends Registry<?>> k : keys.values()) {
            Registry<?> registry = NeoForgeRegistries.find(k);
            if (registry == null) throw new IllegalStateException("No registry for " + k);
            modBus.post(new RegisterEvent(k, registry));
        }
    }
}
