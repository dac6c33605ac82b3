package dev.allanex.equipment;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Effect mode of an enchantable tool. Serialized by name and streamed by
 * ordinal, so the declaration order matters.
 */
public enum EnchantMode implements StringRepresentable {
    /**
     * The stream codec sends the ordinal and next() cycles through declaration order. Reordering
     * or inserting a mode changes both.
     */
    NONE("none"),
    SILK("silk"),
    FORTUNE("fortune");

    /**
     * Saved data stores the names, so those must stay stable.
     */
    public static final Codec<EnchantMode> CODEC =
            StringRepresentable.fromEnum(EnchantMode::values);
    /** Stream codec by ordinal. */
    public static final StreamCodec<ByteBuf, EnchantMode> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> values()[i], EnchantMode::ordinal);

    private final String id;

    EnchantMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** Translation key of this mode. */
    public String key() {
        return "enchant.allanex." + id;
    }

    /** The next mode in the cycle: None -> Silk Touch -> Fortune -> None. */
    public EnchantMode next() {
        // Wraps around: FORTUNE is 2, and (2 + 1) % 3 gives 0, which is NONE.
        return values()[(ordinal() + 1) % values().length];
    }
}
