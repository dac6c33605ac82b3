package dev.allanex.processing;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unpowered alloying pot heated by the block beneath it: a lit campfire, a
 * lit furnace or a lava source. Each heat source sets its own work speed
 * from the config.
 */
public class CrucibleBlockEntity extends MachineBlockEntity {

	public enum Heat {
		NONE, CAMPFIRE, FURNACE, LAVA
	}

	private Heat heat = Heat.NONE;

	public CrucibleBlockEntity(BlockPos pos, BlockState state) {
		super(AllanexBlockEntities.CRUCIBLE.get(), pos, state, 2, 1, 0);
	}

	public Heat heat() {
		return heat;
	}

	private Heat findHeat() {
		BlockState below = level.getBlockState(worldPosition.below());
		// Heat sources are checked in this order, so a lit campfire wins over the other two.
		if (below.is(BlockTags.CAMPFIRES) && below.getValue(CampfireBlock.LIT)) {
			return Heat.CAMPFIRE;
		}
		// Any AbstractFurnaceBlock counts, and only while its LIT property is true.
		if (below.getBlock() instanceof AbstractFurnaceBlock && below.getValue(AbstractFurnaceBlock.LIT)) {
			return Heat.FURNACE;
		}
		// Lava *source* block only; flowing lava is not a crucible heat source.
		if (below.getFluidState().is(FluidTags.LAVA) && below.getFluidState().isSource()) {
			return Heat.LAVA;
		}
		return Heat.NONE;
	}

	@Override
	protected MachineRecipeKind kind() {
		return MachineRecipeKind.ALLOYING;
	}

	@Override
	protected int defaultTime() {
		return 300;
	}

	@Override
	protected int defaultEnergy() {
		// No energy is needed; workRate alone decides progress.
		return 0;
	}

	@Override
	protected float workRate() {
		// The block below is re-read every tick, so removing or putting out the source stops work
		// on the next tick.
		heat = findHeat();
		double v = switch (heat) {
			case NONE -> 0.0;
			case CAMPFIRE -> AllanexConfig.CRUCIBLE_CAMPFIRE_SPEED.get();
			case FURNACE -> AllanexConfig.CRUCIBLE_FURNACE_SPEED.get();
			case LAVA -> AllanexConfig.CRUCIBLE_LAVA_SPEED.get();
		};
		// The configured speed is returned as is. NONE gives 0.
		return (float) v;
	}

	@Override
	public void serverTick() {
		super.serverTick();
		// Keep the MOLTEN block state in step with running().
		BlockState st = getBlockState();
		// Written only on change, to avoid a block update every tick. UPDATE_CLIENTS notifies
		// clients without neighbour updates.
		if (st.getValue(CrucibleBlock.MOLTEN) != running()) {
			level.setBlock(worldPosition, st.setValue(CrucibleBlock.MOLTEN, running()), Block.UPDATE_CLIENTS);
		}
		// An occasional lava pop while the alloy cooks.
		if (running() && level.getRandom().nextInt(60) == 0) {
			level.playSound(null, worldPosition, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 0.4f, 1f);
		}
	}

	/** Smoke and flame above the pot while it is molten. */
	@Override
	public void clientTick() {
		// This reads the MOLTEN block state that serverTick keeps in step with running().
		if (!getBlockState().getValue(CrucibleBlock.MOLTEN)) {
			return;
		}
		RandomSource r = level.getRandom();
		// Smoke about once every 6 ticks, spread over the middle 0.4 of the block.
		if (r.nextInt(6) == 0) {
			level.addParticle(ParticleTypes.SMOKE,
					worldPosition.getX() + 0.3 + r.nextDouble() * 0.4, worldPosition.getY() + 0.9,
					worldPosition.getZ() + 0.3 + r.nextDouble() * 0.4, 0.0, 0.03, 0.0);
		}
		if (r.nextInt(12) == 0) {
			level.addParticle(ParticleTypes.FLAME,
					worldPosition.getX() + 0.35 + r.nextDouble() * 0.3, worldPosition.getY() + 0.85,
					worldPosition.getZ() + 0.35 + r.nextDouble() * 0.3, 0.0, 0.01, 0.0);
		}
	}

	@Override
	public void jadeLines(List<Component> out) {
		super.jadeLines(out);
		// The translation key comes from the enum name, for example "heat.allanex.lava".
		// Locale.ROOT keeps the lowercasing independent of the system locale.
		out.add(Component.translatable("heat.allanex." + heat.name().toLowerCase(Locale.ROOT)));
	}

	@Override
	protected int extraData(int i) {
		// The ordinal is sent to the menu (NONE = 0 … LAVA = 3), so reordering Heat changes what
		// clients read.
		return heat.ordinal();
	}

	@Override
	protected int extraDataCount() {
		return 1;
	}

	// --- Menu ------------------------------------------------------------------

	public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
		return new SlotMenu(AllanexMenus.CRUCIBLE.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.CRUCIBLE);
	}
}
