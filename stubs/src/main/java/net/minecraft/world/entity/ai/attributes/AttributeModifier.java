// Stand-in for the game's attribute modifier (net.minecraft.world.entity.ai.attributes.AttributeModifier).
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.Locale;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public static final MapCodec<AttributeModifier> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Operation.CODEC.fieldOf("operation").forGetter(AttributeModifier::operation)
    ).apply(i, AttributeModifier::new));
    public static final Codec<AttributeModifier> CODEC = MAP_CODEC.codec();
    public static final StreamCodec<ByteBuf, AttributeModifier> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, AttributeModifier::id,
            ByteBufCodecs.DOUBLE, AttributeModifier::amount,
            Operation.STREAM_CODEC, AttributeModifier::operation,
            AttributeModifier::new);

    public boolean is(Identifier other) {
        return other.equals(id);
    }

    public enum Operation {
        ADD_VALUE("add_value"),
        ADD_MULTIPLIED_BASE("add_multiplied_base"),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        /**
         * An unknown name throws from valueOf here; the game's codec returns a decode error.
         */
        public static final Codec<Operation> CODEC = Codec.STRING.xmap(
                s -> Operation.valueOf(s.toUpperCase(Locale.ROOT)), Operation::getSerializedName);
        /**
         * An id out of range throws here; the game's id map falls back to ADD_VALUE.
         */
        public static final StreamCodec<ByteBuf, Operation> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(i -> values()[i], Operation::ordinal);

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        public int id() {
            return ordinal();
        }
    }
}
