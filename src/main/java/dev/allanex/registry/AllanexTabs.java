/*
 * Builds one creative tab per tier, 1 to 6, from item suppliers collected by add, and skips tiers
 * that are empty when register runs. Tabs are chained so each sorts after the previous non-empty
 * tier. Every add that should create a tab must therefore happen before register.
 */
package dev.allanex.registry;

import dev.allanex.Allanex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AllanexTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "allanex");

    /**
     * Six lists, one per tier, at index tier - 1.
     */
    private static final List<List<Supplier<? extends ItemLike>>> BY_TIER = new ArrayList<>();
    static { for (int t = 1; t <= 6; t++) BY_TIER.add(new ArrayList<>()); }

    private AllanexTabs() {}

    /**
     * Tier must be 1 to 6. Any other value throws IndexOutOfBoundsException from get.
     */
    public static void add(int tier, Supplier<? extends ItemLike> item) {
        BY_TIER.get(tier - 1).add(item);
    }

    public static void register(IEventBus bus) {
        String previous = null;
        for (int t = 1; t <= 6; t++) {
            // The tab lambdas hold this list by reference and read it when displaying. A supplier
            // added later to a tier that already has a tab still shows, but a tier empty now gets
            // no tab.
            final var items = BY_TIER.get(t - 1);
            if (items.isEmpty()) continue;
            final int tier = t; // las tiers sin ítems no tienen pestaña
            final var before = previous;
            // The icon is the tier's first supplier, so a non-empty list always provides one.
            TABS.register("tier_" + t, () -> {
                var builder = CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.allanex.tier_" + tier))
                        .icon(() -> new ItemStack(items.get(0).get()))
                        .displayItems((params, output) -> items.forEach(s -> output.accept(s.get())));
                // Orden de pestañas: cada una va detrás de la anterior no vacía.
                if (before != null) builder.withTabsBefore(Allanex.id(before));
                return builder.build();
            });
            // previous changes only for tiers that got a tab. With only tiers 1 and 3 filled,
            // tier_3 is placed after tier_1.
            previous = "tier_" + t;
        }
        TABS.register(bus);
    }
}
