// Stand-in for the game's recipe ingredient: a set of items (net.minecraft.world.item.crafting.Ingredient).
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /** "ns:item", "#ns:tag", or a list of item ids. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            Optional<String> single = ops.getStringValue(input).result();
            if (single.isPresent()) {
                String s = single.get();
                if (s.startsWith("#")) {
                    TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(s.substring(1)));
                    return DataResult.success(Pair.of(new Ingredient(BuiltInRegistries.ITEM.getOrThrow(tag)), input));
                }
                // An id naming air decodes to an ingredient here; the game's item codec rejects
                // air.
                return item(s).map(h -> Pair.of(new Ingredient(HolderSet.direct(h)), input));
            }
            Optional<Stream<T>> list = ops.getStream(input).result();
            if (list.isEmpty()) return DataResult.error(() -> "Not an ingredient: " + input);
            List<Holder<Item>> items = new ArrayList<>();
            for (T e : list.get().toList()) {
                Optional<String> id = ops.getStringValue(e).result();
                if (id.isEmpty()) return DataResult.error(() -> "Not an item id: " + e);
                DataResult<Holder<Item>> h = item(id.get());
                if (h.result().isEmpty()) return DataResult.error(() -> "Unknown item: " + id.get());
                items.add(h.result().get());
            }
            if (items.isEmpty()) return DataResult.error(() -> "Empty ingredient");
            return DataResult.success(Pair.of(new Ingredient(HolderSet.direct(items)), input));
        }

        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            Optional<TagKey<Item>> tag = ingredient.values.unwrapKey();
            if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
            List<T> ids = ingredient.values.stream()
                    .map(h -> ops.createString(BuiltInRegistries.ITEM.getKey(h.value()).toString())).toList();
            return DataResult.success(ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ByteBufCodecs.holderSet(Registries.ITEM).map(Ingredient::new, i -> i.values);

    private final HolderSet<Item> values;

    private Ingredient(HolderSet<Item> values) {
        // This stub accepts any set. The game's constructor throws on a direct set that is empty
        // or holds air, so calls such as of() with no items succeed only here.
        this.values = values;
    }

    private static DataResult<Holder<Item>> item(String id) {
        Identifier key = Identifier.parse(id);
        return BuiltInRegistries.ITEM.get(ResourceKey.create(Registries.ITEM, key))
                .<DataResult<Holder<Item>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown item: " + id));
    }

    public static Ingredient of(ItemLike item) {
        return of(new ItemLike[]{item});
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items));
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(HolderSet.direct(items.map(i -> BuiltInRegistries.ITEM.wrapAsHolder(i.asItem())).toList()));
    }

    public static Ingredient of(HolderSet<Item> items) {
        return new Ingredient(items);
    }

    /** Every item this ingredient accepts. */
    public Stream<Holder<Item>> items() {
        return values.stream();
    }

    /** The accepted items as a set (NeoForge: of a plain, non-custom ingredient). */
    public HolderSet<Item> getValues() {
        return values;
    }

    /** NeoForge: whether this is a custom (code-defined) ingredient; the host has only item-set ones. */
    public boolean isCustom() {
        return false;
    }

    public boolean isEmpty() {
        return values.size() == 0;
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && values.contains(stack.getItemHolder());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && i.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Ingredient" + values;
    }
}
