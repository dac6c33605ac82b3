// Stand-in for the loader's common (c:) tags (net.neoforged.neoforge.common.Tags).
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class Tags {
    private Tags() {}

    public static final class Items {
        /**
         * The loader's Tags.Items holds many more c: tags.
         */
        public static final TagKey<Item> RAW_MATERIALS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "raw_materials"));

        private Items() {}
    }
}
