// Stand-in for the game's placed feature (net.minecraft.world.level.levelgen.placement.PlacedFeature): a value of the data registry; world generation is inert.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;

/** The id of the configured feature it places, as read from data (its placement rules are not kept; nothing places it). */
public record PlacedFeature(Identifier feature) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature)
    ).apply(i, PlacedFeature::new));
}
