// Stand-in for the game's data-driven enchantment (net.minecraft.world.item.enchantment.Enchantment).
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryFixedCodec;

/** An enchantment as its data file gives it: a name and a highest level (effects are not modelled). */
public record Enchantment(Component description, int maxLevel) {
    /** The data file's shape: {"description": text, "max_level": n, ...}. */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("description").forGetter(Enchantment::description),
            Codec.intRange(1, 255).optionalFieldOf("max_level", 1).forGetter(Enchantment::maxLevel)
    ).apply(i, Enchantment::new));
    /** A reference to a registered enchantment, by id. */
    public static final Codec<Holder<Enchantment>> CODEC = RegistryFixedCodec.create(Registries.ENCHANTMENT);
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<Enchantment>> STREAM_CODEC =
            ByteBufCodecs.holderRegistry(Registries.ENCHANTMENT);
}
