// Stand-in for the game's saved entity carried by an item (net.minecraft.world.item.component.TypedEntityData).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;

public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag.copy();
        this.tag.remove("id");
    }

    public static <IdType> TypedEntityData<IdType> of(IdType type, CompoundTag tag) {
        return new TypedEntityData<>(type, tag);
    }

    /** The saved compound with its type as "id". */
    public static <IdType> Codec<TypedEntityData<IdType>> codec(Codec<IdType> typeCodec) {
        return CompoundTag.CODEC.flatXmap(tag -> {
            Tag id = tag.get("id");
            if (id == null) return DataResult.error(() -> "Missing id in entity data");
            return typeCodec.parse(NbtOps.INSTANCE, id).map(type -> new TypedEntityData<>(type, tag));
        }, data -> typeCodec.encodeStart(NbtOps.INSTANCE, data.type).map(id -> {
            CompoundTag out = data.tag.copy();
            out.put("id", id);
            return out;
        }));
    }

    public static <IdType> StreamCodec<RegistryFriendlyByteBuf, TypedEntityData<IdType>> streamCodec(
            StreamCodec<? super RegistryFriendlyByteBuf, IdType> typeCodec) {
        return StreamCodec.composite(
                typeCodec, TypedEntityData::type,
                ByteBufCodecs.COMPOUND_TAG, d -> d.tag,
                TypedEntityData::new);
    }

    public IdType type() {
        return type;
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    /** Loads the saved state into the entity (keeping the entity's own UUID). */
    public void loadInto(Entity entity) {
        // The game first saves the entity's current state and merges this compound over it before
        // loading, so keys missing from the stored data keep the entity's values; this stub loads
        // only the stored compound.
        CompoundTag data = tag.copy();
        data.remove("UUID");
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), data));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedEntityData<?> d && d.type.equals(type) && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tag.hashCode();
    }
}
