package dev.allanex.equipment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * See-through bastion: glass that follows the same rules as {@link BastionBlock}. While a colony's
 * grid powers it with the reserve, survival players cannot mine it, entities cannot destroy it and
 * explosions barely touch it; unpowered it is obsidian-hard. Pistons never move it.
 */
public class BastionGlassBlock extends TransparentBlock {

    public BastionGlassBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return BastionBlock.progress(level, pos, player, super.getDestroyProgress(state, player, level, pos));
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return BastionBlock.resistance(level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return BastionBlock.entityMayDestroy(level, pos, entity, super.canEntityDestroy(state, level, pos, entity));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }
}
