package dev.allanex.processing;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BuddingAmethystBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

import org.jspecify.annotations.Nullable;

/**
 * A geode shell block. Charged shells tick randomly, grow lattice clusters on neighbouring
 * faces, resist pistons and give off glow particles; uncharged shells stay inert.
 */
public class LatticeGeodeShellBlock extends Block {

	public static final BooleanProperty CHARGED = BooleanProperty.create("charged");
	private static final int GLOW_CHANCE = 8;

	public LatticeGeodeShellBlock(BlockBehaviour.Properties props) {
		super(props);
		// Shells start uncharged, so a newly placed shell stays inert until something sets
		// CHARGED.
		this.registerDefaultState(this.stateDefinition.any().setValue(CHARGED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CHARGED);
	}

	@Override
	protected boolean isRandomlyTicking(BlockState state) {
		// Only charged shells join the random-tick pool; uncharged ones never get randomTick
		// called by the level.
		return state.getValue(CHARGED);
	}

	/**
	 * Rare growth: on a random tick, with the configured chance, a charged shell grows a lattice
	 * cluster on one random neighbouring face, if a cluster can grow there.
	 */
	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// The config value is a per-tick probability: 0 never grows, and 1 or more passes every
		// roll.
		if (!state.getValue(CHARGED) || random.nextDouble() >= AllanexConfig.GEODE_CHARGED_SHELL_GROWTH_CHANCE.get()) {
			return;
		}
		Direction facing = Direction.getRandom(random);
		BlockPos grow = pos.relative(facing);
		BlockState there = level.getBlockState(grow);
		if (BuddingAmethystBlock.canClusterGrowAtState(there)) {
			// FACING is the direction out of the shell, so the cluster points away from it. It is
			// waterlogged only when the replaced block held a water source; flowing water gives a
			// dry cluster.
			level.setBlockAndUpdate(grow, AllanexBlocks.LATTICE_CLUSTER.get().defaultBlockState()
					.setValue(AmethystClusterBlock.FACING, facing)
					.setValue(AmethystClusterBlock.WATERLOGGED, there.getFluidState().isSourceOfType(Fluids.WATER)));
		}
	}

	@Override
	public @Nullable PushReaction getPistonPushReaction(BlockState state) {
		// Returning null keeps the default push handling for uncharged shells.
		return state.getValue(CHARGED) ? PushReaction.BLOCK : null;
	}

	/** Drifting glow motes on a random face of a charged shell that isn't covered by a solid block. */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Roughly one animate tick in GLOW_CHANCE (1 in 8) emits a mote.
		if (!state.getValue(CHARGED) || random.nextInt(GLOW_CHANCE) != 0) {
			return;
		}
		Direction facing = Direction.getRandom(random);
		BlockPos adjacent = pos.relative(facing);
		// Only drift along faces where the cavity is actually open on that side.
		if (level.getBlockState(adjacent).isSolidRender()) {
			return;
		}
		// The mote sits 0.55 out along the face normal, just past the surface, and is jittered by
		// up to ±0.5 on the two axes parallel to that face. For UP at y=10: y = 11.05, and x and z
		// fall anywhere across the block.
		double x = pos.getX() + 0.5 + facing.getStepX() * 0.55 + (facing.getStepX() == 0 ? random.nextDouble() - 0.5 : 0);
		double y = pos.getY() + 0.5 + facing.getStepY() * 0.55 + (facing.getStepY() == 0 ? random.nextDouble() - 0.5 : 0);
		double z = pos.getZ() + 0.5 + facing.getStepZ() * 0.55 + (facing.getStepZ() == 0 ? random.nextDouble() - 0.5 : 0);
		level.addParticle(ParticleTypes.GLOW, x, y, z, 0.0, 0.02, 0.0);
	}
}
