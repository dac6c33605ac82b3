package dev.allanex.worker;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Something a debris-collecting worker can pick up. */
public interface WorkerCollectable {
    /** Detach and return the collected items. */
    List<ItemStack> collect(ServerLevel level);
}
