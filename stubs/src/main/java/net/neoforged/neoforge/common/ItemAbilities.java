// Stand-in for the loader's built-in tool actions (net.neoforged.neoforge.common.ItemAbilities).
package net.neoforged.neoforge.common;

import java.util.Set;

public final class ItemAbilities {
    public static final ItemAbility SHOVEL_DOUSE = ItemAbility.get("shovel_douse");

    /** What shears can do: dig, harvest, carve and disarm. */
    public static final Set<ItemAbility> DEFAULT_SHEARS_ACTIONS = Set.of(ItemAbility.get("shears_dig"),
            ItemAbility.get("shears_harvest"), ItemAbility.get("shears_carve"), ItemAbility.get("shears_disarm"));

    private ItemAbilities() {}
}
