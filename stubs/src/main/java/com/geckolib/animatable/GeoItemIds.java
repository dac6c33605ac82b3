// Stand-in for GeckoLib's per-stack animation ids (kept for com.geckolib.animatable.GeoItem); inert.
package com.geckolib.animatable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.item.ItemStack;

/** The ids given to stacks (keyed by stack instance) and the items registered as synced. */
final class GeoItemIds {
    static final Map<ItemStack, Long> IDS = Collections.synchronizedMap(new WeakHashMap<>());
    static final AtomicLong NEXT = new AtomicLong();
    static final Set<GeoAnimatable> SYNCED = ConcurrentHashMap.newKeySet();

    private GeoItemIds() {}
}
