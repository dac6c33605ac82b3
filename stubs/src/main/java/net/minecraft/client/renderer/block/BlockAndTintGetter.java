// Stand-in for the game's block view with tints and light (net.minecraft.client.renderer.block.BlockAndTintGetter).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A block view that models are built against. */
public interface BlockAndTintGetter extends BlockGetter {
    /** Air everywhere. */
    BlockAndTintGetter EMPTY = new BlockAndTintGetter() {
        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return EmptyBlockGetter.INSTANCE.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return EmptyBlockGetter.INSTANCE.getFluidState(pos);
        }

        @Override
        public int getMinY() {
            return EmptyBlockGetter.INSTANCE.getMinY();
        }

        @Override
        public int getHeight() {
            return EmptyBlockGetter.INSTANCE.getHeight();
        }
    };

    /** How bright each face direction is shaded. */
    default CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }
}
