// Stand-in for the transfer API's resource type (net.neoforged.neoforge.transfer.resource.Resource).
package net.neoforged.neoforge.transfer.resource;

/** An immutable kind of thing a handler stores (an item with its components, a fluid). */
public interface Resource {
    boolean isEmpty();
}
