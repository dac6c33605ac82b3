// Stand-in for the game's sound id (net.minecraft.sounds.SoundEvent); sounds are inert.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Both holder codecs accept only sounds registered in SOUND_EVENT and fail on any other id, while
 * the game's codecs can also carry a sound written out in full.
 */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final Codec<SoundEvent> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("sound_id").forGetter(SoundEvent::location),
            Codec.FLOAT.optionalFieldOf("range").forGetter(SoundEvent::fixedRange)
    ).apply(i, SoundEvent::new));
    /** Registered sounds by id. */
    public static final Codec<Holder<SoundEvent>> CODEC = BuiltInRegistries.SOUND_EVENT.holderByNameCodec();

    /** Registered sounds by id over the network. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<SoundEvent>> STREAM_CODEC = StreamCodec.of(
            (buf, h) -> Identifier.STREAM_CODEC.encode(buf, h.unwrapKey().orElseThrow(
                    () -> new IllegalArgumentException("Unregistered sound " + h)).identifier()),
            buf -> {
                Identifier id = Identifier.STREAM_CODEC.decode(buf);
                return BuiltInRegistries.SOUND_EVENT.get(id).orElseThrow(() -> new IllegalStateException("Unknown sound " + id));
            });

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location, Optional.empty()); }

    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F); }
}
