package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jspecify.annotations.Nullable;

/**
 * Alloying machine that has to be heated first. While it stands on its
 * foundation and has power it spends energy to build heat; only at full heat
 * does the recipe advance. Without the foundation it stays cold and draws
 * nothing. Single stacks with a vanilla smelting recipe are smelted too.
 */
public class BlastSmelterBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

	/**
	 * Heat gains 10 per powered tick and loses 2 per tick when not held. From cold, full heat
	 * takes 100 powered ticks; from full, it cools to 0 in 500 ticks.
	 */
	public static final int MAX_HEAT = 1000;

	private static final RawAnimation WORKING = RawAnimation.begin().thenLoop("animation.blast_smelter.working");
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.blast_smelter.idle");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * heldHeat is cleared at the start of every serverTick and set again only by workRate.
	 * foundation is not saved and is recomputed after a load because foundationKnown starts false.
	 */
	private int heat;
	private boolean heldHeat;
	private boolean noPower;
	private boolean foundation;
	private boolean foundationKnown;

	public BlastSmelterBlockEntity(BlockPos pos, BlockState state) {
		super(AllanexBlockEntities.BLAST_SMELTER.get(), pos, state, 3, 2, 64);
	}

	public int heat() {
		return heat;
	}

	@Override
	protected MachineRecipeKind kind() {
		return MachineRecipeKind.ALLOYING;
	}

	@Override
	protected int defaultTime() {
		return 200;
	}

	@Override
	protected int defaultEnergy() {
		return 64;
	}

	@Override
	protected float workRate() {
		// Re-check the foundation once a second, and on the first tick.
		if (level.getGameTime() % 20L == 0L || !foundationKnown) {
			foundation = onFoundation();
			foundationKnown = true;
		}
		// Cost per heating tick, rounded up. With a multiplier of 1.5 this is ceil(64 * 1.5) = 96.
		int fe = (int) Math.ceil(defaultEnergy() * AllanexConfig.PROCESSING_ENERGY_MULTIPLIER.get());
		// A smelter off its foundation never reports NO_POWER. It reports NO_CONDITION instead.
		noPower = foundation && energy.stored() < fe;
		if (!foundation) {
			// Cold: no heat, no cost.
			return 0f;
		}
		if (heat >= MAX_HEAT) {
			// Full heat: work proceeds; the heat only counts as held while
			// there is power.
			heldHeat = !noPower;
			return 1f;
		}
		// Below full heat and without power, heldHeat stays false and the smelter cools.
		if (noPower) {
			return 0f;
		}
		// Heating up: spend energy for heat, no work yet.
		energy.drain(fe);
		// Energy is drained here only while heating up.
		heat = Math.min(MAX_HEAT, heat + 10);
		heldHeat = true;
		return 0f;
	}

	@Override
	protected MachineStatus.State conditionState() {
		return noPower ? MachineStatus.State.NO_POWER
				: foundation ? MachineStatus.State.RUNNING : MachineStatus.State.NO_CONDITION;
	}

	/** Also accepts anything that has a vanilla smelting recipe. */
	@Override
	protected boolean acceptsExtra(ServerLevel sl, net.minecraft.world.item.ItemStack stack) {
		return sl.recipeAccess().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), sl).isPresent();
	}

	/**
	 * A single non-empty stack that has a vanilla smelting recipe gets a
	 * synthesized alloying recipe: one input item, the smelting result,
	 * 100 ticks.
	 */
	@Override
	protected @Nullable MachineRecipe fallback(ServerLevel sl, MachineInput input) {
		// Exactly one non-empty slot is required. Two non-empty slots give null even if they hold
		// the same item.
		ItemStack only = ItemStack.EMPTY;
		for (int i = 0; i < input.size(); i++) {
			if (!input.getItem(i).isEmpty()) {
				if (!only.isEmpty()) {
					return null; // multiple stacks: ambiguous
				}
				only = input.getItem(i);
			}
		}
		if (only.isEmpty()) {
			return null;
		}
		ItemStack in = only;
		return sl.recipeAccess().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(in), sl)
				.map(h -> {
					ItemStack result = h.value().assemble(new SingleRecipeInput(in));
					// fromNonEmptyStack needs a non-empty stack, so a recipe that assembles to
					// nothing gives no fallback.
					if (result.isEmpty()) {
						return null;
					}
					return new MachineRecipe(
							MachineRecipeKind.ALLOYING, List.of(),
							List.of(new SizedIngredient(Ingredient.of(in.getItem()), 1)),
							List.of(new MachineRecipe.Result(ItemStackTemplate.fromNonEmptyStack(result), 1f)),
							Optional.of(100), Optional.empty(), 0, 0L);
				})
				.orElse(null);
	}

	@Override
	public void serverTick() {
		// The flag must be cleared before super.serverTick() runs workRate. Clearing it afterwards
		// would cool the smelter every tick.
		heldHeat = false;
		super.serverTick();
		// workRate() marks heldHeat while the heat is being kept; otherwise
		// the smelter cools.
		if (!heldHeat) {
			heat = Math.max(0, heat - 2);
		}
		ServerLevel sl = serverLevel();
		long now = sl.getGameTime();
		// The crackle says it's hot.
		if (heat > 0 && now % 30 == 0) {
			sl.playSound(null, worldPosition, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.7f, 1f);
		}
		// Smoke from the top, flames near the base (lava at full heat).
		if (heat > 0 && now % 6 == 0) {
			// Effects are centred on the +1,+1 corner of this block position, not on the block's
			// centre.
			double x = worldPosition.getX() + 1.0;
			double z = worldPosition.getZ() + 1.0;
			sl.sendParticles(ParticleTypes.SMOKE, x, worldPosition.getY() + 2.1, z, 2, 0.3, 0.05, 0.3, 0.01);
			sl.sendParticles(heat >= MAX_HEAT ? ParticleTypes.LAVA : ParticleTypes.FLAME,
					x, worldPosition.getY() + 0.6, z, 1, 0.4, 0.1, 0.4, 0.0);
		}
		// Heat changes every tick but is pushed to clients once a second.
		if (now % 20 == 0) {
			syncNow();
		}
	}

	@Override
	public void jadeLines(List<Component> out) {
		super.jadeLines(out);
		out.add(Component.translatable("jade.allanex.smelter_heat", heat, MAX_HEAT));
		if (!foundation) {
			out.add(Component.translatable("jade.allanex.no_foundation"));
		}
	}

	@Override
	protected int extraData(int i) {
		// extraDataCount is 1, so i is always 0.
		return heat;
	}

	@Override
	protected int extraDataCount() {
		return 1;
	}

	// --- Menu ------------------------------------------------------------------

	public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
		return new SlotMenu(AllanexMenus.BLAST_SMELTER.get(), id, playerInv, worldPosition, inv, data,
				GuiLayouts.BLAST_SMELTER);
	}

	// --- Animation + persistence ----------------------------------------------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The controller switches between the working and idle loops on running(), with a 4-tick
		// transition.
		controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
				((BlastSmelterBlockEntity) test.animatable()).running() ? WORKING : IDLE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putInt("heat", heat);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// A save without "heat" loads as cold.
		heat = in.getIntOr("heat", 0);
	}
}
