// Stand-in for the game's data-driven block conversion (net.minecraft.core.component.BlockTransformer).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** One entry of the BLOCK_TRANSFORMER registry (axe stripping, shovel paths, hoe tilling...). */
public interface BlockTransformer {
    /** A data file: {"conversions": {"from block": "to block", ...}, "requires_air_above": bool}. */
    Codec<BlockTransformer> DIRECT_CODEC = Conversions.CODEC.xmap(c -> c, t -> (Conversions) t);

    InteractionResult transformBlock(UseOnContext context, Holder<BlockTransformer> self);

    /** Turns the clicked block into its conversion (keeping the properties both blocks have). */
    record Conversions(Map<Block, Block> conversions, boolean requiresAirAbove) implements BlockTransformer {
        static final Codec<Conversions> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(BuiltInRegistries.BLOCK.byNameCodec(), BuiltInRegistries.BLOCK.byNameCodec())
                        .fieldOf("conversions").forGetter(Conversions::conversions),
                Codec.BOOL.optionalFieldOf("requires_air_above", false).forGetter(Conversions::requiresAirAbove)
        ).apply(i, Conversions::new));

        @Override
        public InteractionResult transformBlock(UseOnContext context, Holder<BlockTransformer> self) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            BlockState state = level.getBlockState(pos);
            Block to = conversions.get(state.getBlock());
            if (to == null || requiresAirAbove && !level.getBlockState(pos.above()).isAir()) return InteractionResult.PASS;
            if (!level.isClientSide()) level.setBlock(pos, to.withPropertiesOf(state), Block.UPDATE_ALL_IMMEDIATE);
            return InteractionResult.SUCCESS;
        }
    }
}
