// Stand-in for the game's generation steps (net.minecraft.world.level.levelgen.GenerationStep): the decoration steps the data names.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public final class GenerationStep {
    private GenerationStep() {
    }

    /** The steps features are placed in, in the game's order. */
    public enum Decoration implements StringRepresentable {
        LOCAL_MODIFICATIONS,
        UNDERGROUND_ORES,
        UNDERGROUND_DECORATION;

        public static final Codec<Decoration> CODEC = StringRepresentable.fromEnum(Decoration::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
