// Stand-in for the loader's entity capability (net.neoforged.neoforge.capabilities.EntityCapability).
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/** A capability looked up on an entity: answered by the provider registered for its type. */
public final class EntityCapability<T, C> {
    private final Identifier name;
    private final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> providers = new ConcurrentHashMap<>();

    EntityCapability(Identifier name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    <E extends Entity> void register(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        // A second provider for the same type throws here, whereas the loader keeps both and asks
        // them in registration order.
        if (providers.putIfAbsent(type, (ICapabilityProvider<Entity, C, T>) provider) != null) {
            throw new IllegalArgumentException("Duplicate provider of " + name + " for " + type);
        }
    }

    public @Nullable T getCapability(Entity entity, C context) {
        ICapabilityProvider<Entity, C, T> provider = providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }

    @Override
    public String toString() {
        return "EntityCapability[" + name + "]";
    }
}
