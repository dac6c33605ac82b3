package dev.allanex.processing;

import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * The machine contract: a recipe-driven machine — "queue an input, get an output,
 * optionally burn FE" — with a shared block entity, inventory, FE buffer and progress bar, so a
 * station is configuration (block + recipe type + timing) rather than a rewritten machine.
 */
public abstract class MachineBlockEntity extends AllanexBlockEntity implements Ticking, MenuProvider,
		MachineStatus.View, GridMember, JadeInfo, ColonySensors.Member {

	protected final MachineInventory inv;
	protected final @Nullable EnergyBuffer energy; // null = no power intake
	protected float progress;
	protected int duration;
	protected MachineStatus.State state = MachineStatus.State.IDLE_NO_INPUT;
	private int workDraw; // FE metered this tick, for the grid's report
	protected int idleTicks;
	private boolean running;
	private @Nullable RecipeHolder<MachineRecipe> last; // one-recipe memo

	/**
	 * Indices 0–4 are fixed for every machine; subclass fields start at index 5, and extraData
	 * receives i - 5. Progress is rounded because the container syncs ints.
	 */
	protected final ContainerData data = new ContainerData() {
		@Override
		public int get(int i) {
			return switch (i) {
				case 0 -> Math.round(progress);
				case 1 -> duration;
				case 2 -> energy == null ? 0 : energy.stored();
				case 3 -> energy == null ? 0 : energy.capacity();
				// The client reads the enum ordinal, so reordering MachineStatus.State changes
				// what menus display.
				case 4 -> state.ordinal();
				default -> extraData(i - 5);
			};
		}

		@Override
		public void set(int i, int v) {
			// read-only — the client never drives machine state
		}

		@Override
		public int getCount() {
			return 5 + extraDataCount();
		}
	};

	protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState,
			int inputs, int outputs, int feTick) {
		super(type, pos, blockState);
		this.inv = createInventory(inputs, outputs);
		// A feTick of zero or less gives no buffer: the machine never burns power and reports 0
		// FE. The buffer figures scale with feTick; 20 gives 4000 and 80.
		this.energy = feTick > 0 ? new EnergyBuffer(feTick * 200, feTick * 4, 0, this::setChanged) : null;
	}

	/** Override when an input slot needs a narrower acceptance rule than the shared one. */
	protected MachineInventory createInventory(int inputs, int outputs) {
		return new MachineInventory(inputs, outputs, this::acceptsInput, this::setChanged);
	}

	/** The station tag this machine matches: its block's path. */
	protected String station() {
		// Recipes are allowed by this path, so renaming the block's registry id changes which
		// recipes the machine matches.
		return BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
	}

	protected abstract MachineRecipeKind kind();

	/** Base duration in ticks when the recipe carries none. */
	protected abstract int defaultTime();

	/** Base FE burn when the recipe carries none. */
	protected abstract int defaultEnergy();

	/** Progress made per tick; zero or less means the machine can't work this tick. */
	protected abstract float workRate();

	/** Fired once per completed operation. */
	protected void onOperation(MachineRecipe recipe) {}

	/** Extra synced fields past the shared five. */
	protected int extraData(int i) {
		return 0;
	}

	protected int extraDataCount() {
		return 0;
	}

	public ContainerData data() {
		return data;
	}

	public MachineInventory inventory() {
		return inv;
	}

	public @Nullable EnergyBuffer energy() {
		return energy;
	}

	/** Whether the machine worked on its last tick. */
	public boolean running() {
		return running;
	}

	/**
	 * Input slots accept an item if some registered recipe of this machine's type, allowed at this
	 * station, takes it, or if {@link #acceptsExtra} does. Without a server level everything is
	 * accepted.
	 */
	protected boolean acceptsInput(ItemStack stack) {
		// With no server level, the filter lets every item into the input slots.
		if (!(level instanceof ServerLevel sl)) return true;
		for (RecipeHolder<MachineRecipe> h : sl.recipeAccess().recipeMap().byType(AllanexRecipes.type(kind()))) {
			MachineRecipe r = h.value();
			if (r.allows(station()) && r.inputs().stream().anyMatch(i -> i.ingredient().test(stack))) return true;
		}
		return acceptsExtra(sl, stack);
	}

	/** A subclass's second rule for inputs its own fallback also takes. */
	protected boolean acceptsExtra(ServerLevel sl, ItemStack stack) {
		return false;
	}

	/** The recipe source when no registered recipe matches. */
	protected @Nullable MachineRecipe fallback(ServerLevel sl, MachineInput input) {
		return null;
	}

	/** Pick the operation for this input. Default: the registered recipe. */
	protected @Nullable MachineRecipe selectRecipe(ServerLevel sl, MachineInput input) {
		return findRecipe(sl, input);
	}

	/** Does every part on the machine's bottom layer sit on a foundation block? */
	protected boolean onFoundation() {
		// Only parts level with worldPosition are checked, so that height is treated as the bottom
		// layer.
		Set<BlockPos> parts = getBlockState().getBlock() instanceof BaseMultiblock mb
				? mb.getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions()
				: Set.of(worldPosition);
		for (BlockPos p : parts) {
			if (p.getY() == worldPosition.getY() && !level.getBlockState(p.below()).is(AllanexBlocks.FOUNDATION.get())) {
				return false;
			}
		}
		return true;
	}

	private @Nullable MachineRecipe findRecipe(ServerLevel sl, MachineInput input) {
		// The memo is tried first to skip the recipe-map scan while the same recipe keeps
		// matching. Fallback recipes are never memoised and are recomputed every call.
		if (last != null && last.value().allows(station()) && last.value().slotMatch(input) != null) return last.value();
		for (RecipeHolder<MachineRecipe> h : sl.recipeAccess().recipeMap().byType(AllanexRecipes.type(kind()))) {
			if (h.value().allows(station()) && h.value().slotMatch(input) != null) {
				last = h;
				return h.value();
			}
		}
		return fallback(sl, input);
	}

	protected MachineInput input() {
		ItemStack[] items = new ItemStack[inv.inputs()];
		for (int i = 0; i < items.length; i++) items[i] = inv.get(i);
		return new MachineInput(List.of(items));
	}

	@Override
	public void serverTick() {
		ServerLevel sl = serverLevel();
		// Counts ticks since the last completed operation; only finish resets it.
		idleTicks++;
		MachineInput input = input();
		MachineRecipe r = input.isEmpty() ? null : selectRecipe(sl, input);
		workDraw = 0;
		MachineStatus.State next;
		if (r == null) {
			next = MachineStatus.State.IDLE_NO_INPUT;
			// Losing the match, for example by emptying the inputs, discards all progress.
			progress = 0;
		} else {
			// Recomputed every tick, so config changes apply mid-operation. For example, 200 ticks
			// at speed 2.0 gives 100. Large multipliers bottom out at 1 tick.
			duration = Math.max(1, (int) Math.round(r.timeOr(defaultTime()) / AllanexConfig.PROCESSING_SPEED_MULTIPLIER.get()));
			// Rounded up, so any fractional cost charges a whole FE. For example, 10 × 1.25 = 12.5
			// becomes 13.
			int fe = (int) Math.ceil(r.energyOr(defaultEnergy()) * AllanexConfig.PROCESSING_ENERGY_MULTIPLIER.get());
			float rate = workRate();
			// Order sets precedence: a full output is reported before a missing condition, which
			// is reported before missing power.
			if (!inv.fitsOutputs(r.allResults())) {
				next = MachineStatus.State.BLOCKED_OUTPUT_FULL; // never consume an input it can't finish
			} else if (rate <= 0) {
				next = conditionState();
			} else if (energy != null && fe > 0 && energy.stored() < fe) {
				// Demand is reported even though nothing is drained, so the grid sees what the
				// machine is waiting for.
				workDraw = fe; next = MachineStatus.State.NO_POWER; // power waits without losing progress
			} else {
				workDraw = energy == null ? 0 : fe;
				if (energy != null && fe > 0) energy.drain(fe);
				next = MachineStatus.State.RUNNING;
				progress += rate;
				// Progress is a float, so a rate above 1 can overshoot duration; finish drops the
				// excess by resetting to 0.
				if (progress >= duration) finish(r, input);
			}
		}
		state = next;
		boolean nowRunning = next == MachineStatus.State.RUNNING;
		// The block is synced only when running flips, not every tick.
		if (nowRunning != running) {
			running = nowRunning;
			syncNow();
		}
	}

	/** The state reported when the work rate allows no progress this tick. */
	protected MachineStatus.State conditionState() {
		return MachineStatus.State.NO_CONDITION;
	}

	private void finish(MachineRecipe r, MachineInput input) {
		int[] slots = r.slotMatch(input);
		// If the inputs no longer match, nothing is consumed and progress stays at or past
		// duration. The operation then completes on the next tick that matches again.
		if (slots == null) return;
		long carried = 0;
		for (int k = 0; k < slots.length; k++) {
			// Energy is read before shrink can empty the slot, and summed as a long so many inputs
			// cannot overflow. It reads the whole stack's component, whatever count is consumed.
			carried += inv.get(slots[k]).getOrDefault(AllanexComponents.ENERGY.get(), 0);
			inv.shrink(slots[k], r.inputs().get(k).count());
		}
		List<ItemStack> results = r.roll(level.getRandom());
		// Energy stored in the consumed inputs carries over to outputs that hold energy.
		for (ItemStack s : results) {
			if (carried > 0 && s.has(AllanexComponents.ENERGY.get())) {
				// Every energy-holding result gets the full total, clamped to int range; it is not
				// split between results.
				PoweredItem.setEnergy(s, (int) Math.min(Integer.MAX_VALUE, carried));
			}
		}
		inv.addOutputs(results);
		progress = 0;
		idleTicks = 0;
		onOperation(r);
	}

	// Jade: state, FE, queue, progress.

	@Override
	public String jadeGroup() {
		return "machine";
	}

	@Override
	public void jadeLines(List<Component> out) {
		out.add(Component.translatable(state.key()).withColor(state.color));
		if (energy != null) {
			out.add(Component.translatable("jade.allanex.energy", energy.stored(), energy.capacity()));
		}
		out.add(Component.translatable("jade.allanex.queue", inv.queue()));
	}

	@Override
	public float jadeProgress() {
		// duration is 0 before any recipe has run, so this avoids dividing by zero.
		return duration == 0 ? 0f : progress / duration;
	}

	@Override
	public Set<ColonySensors.Kind> colonyKinds() {
		return Set.of(ColonySensors.Kind.MACHINE);
	}

	@Override
	public MachineStatus machineStatus() {
		return new MachineStatus(state, inv.queue(),
				duration == 0 ? 0f : progress / duration, idleTicks,
				energy == null ? 0 : energy.stored(), energy == null ? 0 : energy.capacity());
	}

	// Grid membership: every machine meters as a sink.

	@Override
	public GridMember.Role gridRole() {
		return GridMember.Role.CONSUMER;
	}

	@Override
	public EnergyBuffer gridBuffer() {
		return energy;
	}

	@Override
	public int gridMaxOut() {
		return 0;
	}

	@Override
	public int gridMaxIn() {
		// For example, a capacity of 4000 allows 80 FE per tick in from the grid.
		return energy == null ? 0 : energy.capacity() / 50; // 50 ticks to full from the grid
	}

	@Override
	public int workDraw() {
		return workDraw;
	}

	@Override
	public boolean gridValid() {
		// Machines without a buffer are never valid grid members.
		return energy != null && !isRemoved();
	}

	@Override
	public Component getDisplayName() {
		return getBlockState().getBlock().getName();
	}

	/** Contents are scattered exactly once — on the center. */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		// Only the center drops the contents. Other parts skip the drop, so a multiblock does not
		// scatter its items more than once.
		if (level instanceof ServerLevel && isCenter()) {
			for (int i = 0; i < inv.size(); i++) {
				Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), inv.get(i).copy());
			}
		}
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		inv.serialize(out.child("inv"));
		if (energy != null) energy.serialize(out.child("energy"));
		out.putFloat("progress", progress);
		out.putInt("duration", duration);
		// state and the recipe memo are not saved. After load, state reads IDLE_NO_INPUT until the
		// first server tick recomputes it.
		out.putBoolean("running", running);
		out.putInt("idle", idleTicks);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		in.child("inv").ifPresent(inv::deserialize);
		if (energy != null) in.child("energy").ifPresent(energy::deserialize);
		progress = in.getFloatOr("progress", 0f);
		duration = in.getIntOr("duration", 0);
		running = in.getBooleanOr("running", false);
		idleTicks = in.getIntOr("idle", 0);
	}
}
