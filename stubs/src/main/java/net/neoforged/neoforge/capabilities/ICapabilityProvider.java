// Stand-in for the loader's capability provider callback (net.neoforged.neoforge.capabilities.ICapabilityProvider).
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

/** Answers a capability for one object (block entity, entity, item stack) and context. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable T getCapability(O object, C context);
}
