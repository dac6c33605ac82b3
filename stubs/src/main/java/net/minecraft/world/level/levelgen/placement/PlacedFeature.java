// Stand-in for the game's placed feature (net.minecraft.world.level.levelgen.placement.PlacedFeature): a configured feature and the rules that place it.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;

/** The id of the configured feature it places (in the worldgen/feature registry) and its placement rules, in order. */
public record PlacedFeature(Identifier feature, List<PlacementModifier> placement) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
    ).apply(i, PlacedFeature::new));

    /** Runs the rules one after another from origin, then places the configured feature at every position they give. */
    public void place(PlacementModifier.Context context, Feature configured, RandomSource random, BlockPos origin) {
        List<BlockPos> positions = List.of(origin);
        for (PlacementModifier rule : placement) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : positions) next.addAll(rule.getPositions(context, random, p));
            positions = next;
        }
        for (BlockPos p : positions) configured.place(context.level(), context.generator(), random, p);
    }
}
