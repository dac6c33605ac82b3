// Stand-in for the game's vanilla item tags (net.minecraft.tags.ItemTags).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Tag ids only: members come from tag data bound on the registry. */
public final class ItemTags {
    public static final TagKey<Item> SIGNS = create("signs");

    private ItemTags() {}

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
