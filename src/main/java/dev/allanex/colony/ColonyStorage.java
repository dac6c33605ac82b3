package dev.allanex.colony;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * An item store a colony can use.
 */
public interface ColonyStorage {
    /** Handler over the store's items. */
    ResourceHandler<ItemResource> colonyItems();
}
