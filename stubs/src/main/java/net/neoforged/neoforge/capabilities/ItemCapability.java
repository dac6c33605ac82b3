// Stand-in for the loader's item capability (net.neoforged.neoforge.capabilities.ItemCapability).
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A capability looked up on an item stack: answered by the provider registered for its item. */
public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new ConcurrentHashMap<>();

    ItemCapability(Identifier name) {
        this.name = name;
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        // A second provider for the same item throws here, whereas the loader keeps both and asks
        // them in registration order.
        if (providers.putIfAbsent(item, provider) != null) {
            throw new IllegalArgumentException("Duplicate provider of " + name + " for " + item);
        }
    }

    public @Nullable T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }

    @Override
    public String toString() {
        return "ItemCapability[" + name + "]";
    }
}
