// Stand-in for the game's immutable stack description used by recipes and particles (net.minecraft.world.item.ItemStackTemplate).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

public final class ItemStackTemplate implements ItemInstance {
    /** {"id": item, "count": n (default 1), "components": {patch}} */
    public static final MapCodec<ItemStackTemplate> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().validate(item -> item == Items.AIR
                    ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(item))
                    .fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
            ComponentPatches.CODEC.optionalFieldOf("components", Map.of()).forGetter(t -> t.components)
    ).apply(i, ItemStackTemplate::new));
    public static final Codec<ItemStackTemplate> CODEC = MAP_CODEC.codec();
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStackTemplate decode(RegistryFriendlyByteBuf buf) {
            return fromNonEmptyStack(ItemStack.STREAM_CODEC.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStackTemplate template) {
            ItemStack.STREAM_CODEC.encode(buf, template.create());
        }
    };

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStackTemplate(Item item) {
        this(item, 1, Map.of());
    }

    public ItemStackTemplate(Item item, int count) {
        this(item, count, Map.of());
    }

    private ItemStackTemplate(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = Map.copyOf(components);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Can't take a template of an empty stack");
        return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.patch);
    }

    public Item item() {
        return item;
    }

    public int count() {
        return count;
    }

    /** A fresh stack of this template. */
    public ItemStack create() {
        ItemStack stack = new ItemStack(item, count);
        for (var e : components.entrySet()) {
            @SuppressWarnings("unchecked") DataComponentType<Object> type = (DataComponentType<Object>) e.getKey();
            if (e.getValue() == ItemStack.REMOVED) stack.remove(type);
            else stack.set(type, e.getValue());
        }
        return stack;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        Object v = components.get(type);
        if (v == ItemStack.REMOVED) return null;
        return v != null ? (T) v : item.prototype(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackTemplate t && t.item == item && t.count == count && t.components.equals(components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, count, components);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
