// Stand-in for the game's furnace fuel component (net.minecraft.world.item.component.CookingFuel).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public record CookingFuel(ResolvableInt burnTime) {
    public static final Codec<CookingFuel> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResolvableInt.CODEC.fieldOf("burn_time").forGetter(CookingFuel::burnTime)
    ).apply(i, CookingFuel::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, CookingFuel> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
