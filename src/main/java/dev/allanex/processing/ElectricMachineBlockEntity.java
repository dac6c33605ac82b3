/*
 * One class backs two machines, the magnetic separator and the electrolyzer, and the separator
 * flag set at construction picks everything that differs between them. That includes slot layout,
 * recipe kind, time, energy, menu, animation names and effects. The work rate is fixed at 1, so no
 * outside condition ever slows these machines. serverTick lets the base class run first and only
 * then adds effects while running() is true. The electrolyzer also plays a brew sound whenever
 * onOperation is called.
 */
package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared block entity for the magnetic separator and the electrolyzer. The
 * two differ only in slots, timing, energy, menu, animations and effects.
 */
public class ElectricMachineBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

	private final boolean separator;
	private final RawAnimation run;
	private final RawAnimation idle;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Kept private so the block entity type and the flag can only be paired through the two
	 * factories below.
	 */
	private ElectricMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean separator) {
		// The separator passes 1, 3 and 128 and the electrolyzer passes 2, 2 and 256; each last
		// value equals that machine's defaultEnergy().
		super(type, pos, state, separator ? 1 : 2, separator ? 3 : 2, separator ? 128 : 256);
		this.separator = separator;
		// Builds animation names such as "animation.electrolyzer.run" and
		// "animation.electrolyzer.idle".
		String id = separator ? "magnetic_separator" : "electrolyzer";
		this.run = RawAnimation.begin().thenLoop("animation." + id + ".run");
		this.idle = RawAnimation.begin().thenLoop("animation." + id + ".idle");
	}

	public static ElectricMachineBlockEntity separator(BlockPos pos, BlockState state) {
		return new ElectricMachineBlockEntity(AllanexBlockEntities.MAGNETIC_SEPARATOR.get(), pos, state, true);
	}

	public static ElectricMachineBlockEntity electrolyzer(BlockPos pos, BlockState state) {
		return new ElectricMachineBlockEntity(AllanexBlockEntities.ELECTROLYZER.get(), pos, state, false);
	}

	@Override
	protected MachineRecipeKind kind() {
		return separator ? MachineRecipeKind.SEPARATING : MachineRecipeKind.ELECTROLYZING;
	}

	@Override
	protected int defaultTime() {
		return separator ? 120 : 160;
	}

	@Override
	protected int defaultEnergy() {
		return separator ? 128 : 256;
	}

	@Override
	protected float workRate() {
		// No heat, foundation or fuel check, so the rate never drops below full speed.
		return 1f;
	}

	@Override
	public void serverTick() {
		super.serverTick();
		// Effects are skipped entirely while idle, so sparks and hum appear only during work.
		if (!running()) {
			return;
		}
		ServerLevel sl = serverLevel();
		long now = sl.getGameTime();
		// Sparks while running; the magnetic separator also hums.
		if (now % 10 == 0) {
			double x = worldPosition.getX() + 0.5;
			double z = worldPosition.getZ() + 0.5;
			sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
					x, worldPosition.getY() + 1.05, z, 2, 0.25, 0.05, 0.25, 0.02);
		}
		// A high-pitched beacon hum plays every 80 ticks, and only for the separator.
		if (separator && now % 80 == 0) {
			sl.playSound(null, worldPosition, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.6f);
		}
	}

	@Override
	protected void onOperation(MachineRecipe recipe) {
		// The electrolyzer bubbles after each operation.
		if (!separator) {
			serverLevel().playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW,
					SoundSource.BLOCKS, 0.6f, 1f);
		}
	}

	// --- Menu ------------------------------------------------------------------

	public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
		return separator
				? new SlotMenu(AllanexMenus.MAGNETIC_SEPARATOR.get(), id, playerInv, worldPosition, inv, data,
				GuiLayouts.MAGNETIC_SEPARATOR)
				: new SlotMenu(AllanexMenus.ELECTROLYZER.get(), id, playerInv, worldPosition, inv, data,
				GuiLayouts.ELECTROLYZER);
	}

	// --- Animation -------------------------------------------------------------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The controller uses a 4-tick transition and picks run or idle from running() each time
		// it is evaluated.
		controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
				((ElectricMachineBlockEntity) test.animatable()).running() ? run : idle)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
