// Stand-in for the game's item-textured particle parameters (net.minecraft.core.particles.ItemParticleOption); inert.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

public final class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStackTemplate item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStackTemplate item) {
        this.type = type;
        this.item = item;
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this(type, new ItemStackTemplate(item));
    }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }

    public ItemStackTemplate getItem() { return item; }
}
