// Stand-in for the game's ore target (net.minecraft.world.level.levelgen.feature.BlockReplacement): which blocks a vein replaces, by what.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** target is the block tag a vein may replace (from {"tag": ...}); an absent tag replaces any non-air block. */
public record BlockReplacement(Optional<TagKey<Block>> target, BlockState state) {
    private static final Codec<Optional<TagKey<Block>>> TARGET = TagKey.codec(Registries.BLOCK).optionalFieldOf("tag").codec();
    public static final Codec<BlockReplacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            TARGET.fieldOf("target").forGetter(BlockReplacement::target),
            BlockState.CODEC.fieldOf("state").forGetter(BlockReplacement::state)
    ).apply(i, BlockReplacement::new));

    public boolean canReplace(BlockState existing) {
        return target.map(existing::is).orElse(!existing.isAir());
    }
}
