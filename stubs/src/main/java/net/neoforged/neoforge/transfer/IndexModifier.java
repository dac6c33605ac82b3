// Stand-in for the transfer API's direct slot setter (net.neoforged.neoforge.transfer.IndexModifier).
package net.neoforged.neoforge.transfer;

/** Sets a slot's contents directly, outside any transaction (e.g. a handler's set method). */
@FunctionalInterface
public interface IndexModifier<T> {
    void set(int index, T resource, int amount);
}
