package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.worker.WorkerCharger;
import dev.allanex.worker.WorkerEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * One outpost's anchor. After binding, the core grows for {@link #GROWTH_TICKS} server ticks;
 * once grown it draws upkeep from the grid, samples its power factor and hands off to
 * {@link Outposts#grown}. It also builds seed kits and charges docked workers.
 */
public class OutpostCoreBlockEntity extends AllanexBlockEntity
		implements Ticking, GridMember, JadeInfo, MenuProvider, GeoBlockEntity, WorkerCharger, ColonySensors.Member {
	/** Server ticks until the outpost is grown. */
	public static final int GROWTH_TICKS = 200;
	/** FE/tick drawn by a grown outpost. */
	public static final int FE_PER_TICK = 256;
	/** Charge reserve filled when the core is bound. */
	public static final int SEED_ENERGY = 64_000;

	/** Kit build throughput: cells cleared / set per tick. */
	public static final int KIT_PER_TICK = 4;
	/** Internal reserve used to charge docked workers. */
	private final EnergyBuffer charge = new EnergyBuffer(SEED_ENERGY, 0, 0, this::setChanged);
	/** The hired worker currently docked here for recharging, if any. */
	private @Nullable UUID docked;
	/**
	 * Pending kit cells, drained KIT_PER_TICK per tick. A cell whose state is air is a cut; any
	 * other state is placed.
	 */
	private final java.util.ArrayDeque<Project.Cell> kit = new java.util.ArrayDeque<>();
	/**
	 * Cable spans, strung only after every cell in the kit queue has been handled.
	 */
	private final java.util.List<Project.SpanRec> kitSpans = new java.util.ArrayList<>();
	/**
	 * Counts ticks while the cell queue is empty, so span stringing runs once every 20 ticks.
	 */
	private int kitWait;
	/** The seed unpack in progress, if any. */
	private @Nullable SeedUnpack seed;

	public OutpostCoreBlockEntity(BlockPos pos, BlockState state) {
		super(AllanexBlockEntities.OUTPOST_CORE.get(), pos, state);
	}

	// --- GeckoLib ------------------------------------------------------------

	private static final RawAnimation GROW = RawAnimation.begin().thenPlay("animation.outpost_core.grow");
	private static final RawAnimation ACTIVE = RawAnimation.begin().thenLoop("animation.outpost_core.active");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The default state loops ACTIVE; "grow" is triggered on demand and plays once.
		var main = new AnimationController<OutpostCoreBlockEntity>("main", 0,
				test -> test.setAndContinue(ACTIVE));
		// Played once, triggered from bind().
		main.triggerableAnim("grow", GROW);
		controllers.add(main);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	// --- owned state ---------------------------------------------------------

	private final EnergyBuffer buffer = new EnergyBuffer(256 * 200, 1024, 0, this::setChanged);
	/**
	 * Colony and outpost ids are set together by bind() and saved only as a pair.
	 */
	private @Nullable UUID colonyId;
	private @Nullable UUID outpostId;
	private int growth;
	/** Ticks in the current 1200-tick window where the upkeep was fully paid, and the window length so far. */
	private int poweredTicks, windowTicks;
	/**
	 * Stays 1.0 until the first full 1200-tick window has been sampled.
	 */
	private double powerFactor = 1.0;
	/** Last-sampled stock counts. */
	final java.util.Map<net.minecraft.world.item.Item, Long> lastStock = new java.util.HashMap<>();

	public void bind(UUID colony, UUID outpost) {
		this.colonyId = colony;
		this.outpostId = outpost;
		growth = 0;
		// Every bind refills the charge reserve to SEED_ENERGY, whatever it held before.
		this.charge.fill(SEED_ENERGY);
		setChanged();
		triggerAnim("main", "grow"); // the server triggers; the client animates
	}

	public @Nullable Colony colony() {
		// Null when unbound or when no server is running, so client-side callers always see null.
		return colonyId == null || Colonies.server() == null ? null : Colonies.registry().get(colonyId);
	}

	public Colony.@Nullable Outpost outpost(Colony c) {
		return outpostId == null ? null : c.outpost(outpostId);
	}

	public @Nullable UUID outpostId() {
		return outpostId;
	}

	public boolean grown() {
		return growth >= GROWTH_TICKS;
	}

	public double powerFactor() {
		return powerFactor;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		Colony c = colony();
		Colony.Outpost o = c == null ? null : outpost(c);
		// Only a grown outpost on the server is re-registered; the label number is its 1-based
		// position in the colony list.
		if (!(level instanceof ServerLevel sl) || o == null || !grown()) {
			return;
		}
		// Chunk reload re-registers the grown outpost as a stock domain.
		dev.allanex.storage.DomainStockData.get(sl).addOutpost(worldPosition, "Outpost " + (c.outposts.indexOf(o) + 1));
	}

	// --- tick ----------------------------------------------------------------

	@Override
	public void serverTick() {
		ServerLevel sl = serverLevel();
		Colony c = colony();
		if (c == null) {
			return;
		}
		Colony.Outpost o = outpost(c);
		if (o == null) {
			return;
		}
		if (seed != null) {
			long t0 = System.nanoTime();
			boolean done = seed.tick(sl, c, o, this);
			dev.allanex.command.SystemProfiler.add(dev.allanex.command.SystemProfiler.Part.SEED, t0);
			if (done) {
				seed = null;
				setChanged();
			}
		}
		// Kit building and seed unpacking run before the growth check, so they also progress while
		// growing.
		if (!kit.isEmpty() || !kitSpans.isEmpty()) {
			buildKit(sl);
		}
		if (growth < GROWTH_TICKS) {
			// Reaches GROWTH_TICKS exactly once, so Outposts.grown fires once. A load without
			// saved growth starts already grown and never fires it.
			if (++growth == GROWTH_TICKS) {
				Outposts.grown(sl, c, o);
				syncNow();
			}
			return; // no upkeep and no sampling while growing
		}
		// Grown: draw upkeep, remember whether it was served, sample on the cadence.
		windowTicks++;
		// Only a fully served 256 FE tick counts as powered; a partial drain still empties what
		// was there.
		if (buffer.drain(FE_PER_TICK) == FE_PER_TICK) {
			poweredTicks++;
		}
		// Move up to 768 FE of the grid buffer into the charge reserve.
		int spare = Math.min(buffer.stored(), 768);
		if (spare > 0) {
			// Only the amount the reserve accepted leaves the grid buffer. With 1000 FE stored and
			// 500 FE of room, 500 moves and 500 stays.
			buffer.drain(charge.fill(spare));
		}
		chargeDocked(sl);
		if (windowTicks >= Outposts.SAMPLE_TICKS) {
			// With 900 powered ticks out of 1200, the factor is 0.75. The counters reset before
			// sampling.
			powerFactor = (double) poweredTicks / windowTicks;
			windowTicks = 0;
			poweredTicks = 0;
			Outposts.sample(sl, c, o, this, -1L);
		}
	}

	/** Queue a kit build: cuts first, then fills, then cells; spans are strung once the cells are done. */
	public void queueKit(OutpostProjects.Kit k) {
		// Cuts become air cells and fills become dirt cells, so the deque is processed in the
		// order cuts, fills, cells.
		k.cuts().forEach(p -> kit.add(new Project.Cell(p.asLong(), Blocks.AIR.defaultBlockState())));
		k.fills().forEach(p -> kit.add(new Project.Cell(p.asLong(), Blocks.DIRT.defaultBlockState())));
		kit.addAll(k.cells());
		kitSpans.addAll(k.spans());
		setChanged();
	}

	/** Start the seed unpack. */
	public void startSeed(SeedUnpack unpack) {
		this.seed = unpack;
		setChanged();
	}

	/** The in-progress unpack, if any. */
	public @Nullable SeedUnpack seed() {
		return seed;
	}

	public int kitLeft() {
		return kit.size() + kitSpans.size();
	}

	private void buildKit(ServerLevel sl) {
		// At most 4 cells per tick; a tick with fewer queued cells stops early.
		for (int i = 0; i < KIT_PER_TICK && !kit.isEmpty(); i++) {
			var cell = kit.poll();
			BlockPos p = BlockPos.of(cell.pos());
			if (cell.state().isAir()) {
				// Cuts break non-air blocks without a block entity, dropping their items.
				if (sl.getBlockEntity(p) == null && !sl.getBlockState(p).isAir()) {
					sl.destroyBlock(p, true);
				}
			} else {
				RisingBlockEntity.spawn(sl, p, cell.state(), 6);
			}
			setChanged();
		}
		// Each span is tried once and then dropped, whether it was strung or not. Failures are
		// only logged.
		if (kit.isEmpty() && ++kitWait >= 20) { // every 20 ticks once the cell queue is empty
			kitWait = 0;
			// Iterates over a copy because spans are removed from the list inside the loop.
			for (var s : java.util.List.copyOf(kitSpans)) {
				Grid.SpanResult r = Grid.addSpan(sl, BlockPos.of(s.a()), BlockPos.of(s.b()), s.tier());
				if (r != Grid.SpanResult.OK) {
					dev.allanex.Allanex.LOG.info("[colony] outpost kit span {} to {} not strung: {}",
							BlockPos.of(s.a()).toShortString(), BlockPos.of(s.b()).toShortString(), r);
				}
				kitSpans.remove(s);
			}
			setChanged();
		}
	}

	/** Charge the docked worker from the reserve while it is within reach of the dock spot. */
	private void chargeDocked(ServerLevel sl) {
		// The dock is kept as a UUID, so a worker that is unloaded or gone resolves to null here.
		WorkerEntity w = docked != null && sl.getEntity(docked) instanceof WorkerEntity we ? we : null;
		boolean mine = w != null && w.getBrain().getMemory(dev.allanex.worker.WorkerMemories.CHARGER_POS.get())
				.map(GlobalPos::pos).filter(worldPosition::equals).isPresent();
		// Charging needs the worker within 3.5 blocks (squared, 12.25) of the dock spot and its
		// charger memory pointing at this core.
		if (w == null || !mine || w.position().distanceToSqr(Vec3.atCenterOf(dockSpot(w))) > 3.5 * 3.5) {
			if (w == null || !mine || w.state() != WorkerEntity.State.RECHARGING) {
				docked = null; // a worker still recharging toward this dock keeps its claim
			}
			return;
		}
		int give = Math.min(AllanexConfig.DOCK_CHARGE_RATE.get(),
				Math.min(charge.stored(), w.workerType.capacity() - w.energy()));
		if (give > 0) {
			charge.drain(give);
			w.setEnergy(w.energy() + give);
		}
	}

	public EnergyBuffer charge() {
		return charge;
	}

	// --- WorkerCharger / ColonySensors.Member ---------------------------------

	@Override
	public boolean serves(WorkerEntity w) {
		return colonyId != null && w.workerType.fe(); // only FE workers charge here
	}

	@Override
	public boolean availableFor(java.util.UUID worker) {
		// Free unless another living worker holds the dock.
		return docked == null || docked.equals(worker)
				|| !(level instanceof ServerLevel sl) || !(sl.getEntity(docked) instanceof WorkerEntity);
	}

	@Override
	public boolean dock(WorkerEntity w) {
		if (!availableFor(w.getUUID())) {
			return false;
		}
		docked = w.getUUID();
		return true;
	}

	@Override
	public void undock(WorkerEntity w) {
		if (w.getUUID().equals(docked)) {
			docked = null;
		}
	}

	@Override
	public BlockPos dockSpot(WorkerEntity w) {
		// Flying workers dock two blocks above the core; others dock on the block to its north.
		return w.workerType.flying()
				? worldPosition.above(2)
				: worldPosition.relative(net.minecraft.core.Direction.NORTH);
	}

	@Override
	public double dockReach() {
		return 2.5;
	}

	@Override
	public java.util.Set<ColonySensors.Kind> colonyKinds() {
		// An unbound core advertises no sensor kinds, so workers don't look for it as a charger.
		return colonyId != null ? java.util.Set.of(ColonySensors.Kind.CHARGER) : java.util.Set.of();
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		Colony c = colony();
		// Breaking a bound core removes its outpost from the colony on the server.
		if (level instanceof ServerLevel sl && c != null && outpostId != null) {
			Outposts.remove(sl, c, outpostId);
		}
	}

	// --- GridMember ----------------------------------------------------------

	@Override
	public GridMember.Role gridRole() {
		return Role.CONSUMER;
	}

	@Override
	public EnergyBuffer gridBuffer() {
		return buffer;
	}

	@Override
	public int gridMaxOut() {
		return 0;
	}

	@Override
	public int gridMaxIn() {
		return buffer.room() > 0 ? 1024 : 0; // accept input only while the buffer has room
	}

	@Override
	public int workDraw() {
		// Upkeep is advertised only once grown, matching the drain in serverTick.
		return grown() ? FE_PER_TICK : 0;
	}

	@Override
	public boolean gridValid() {
		return !isRemoved();
	}

	// --- JadeInfo ------------------------------------------------------------

	@Override
	public String jadeGroup() {
		return "colony";
	}

	@Override
	public void jadeLines(List<Component> out) {
		Colony c = colony();
		Colony.Outpost o = c == null ? null : outpost(c);
		if (c == null || o == null) {
			out.add(Component.translatable("jade.allanex.outpost.unlinked"));
			return;
		}
		if (!grown()) {
			// Shown as a percentage, e.g. growth 50 of 200 shows 25.
			out.add(Component.translatable("jade.allanex.outpost.growing", growth * 100 / GROWTH_TICKS));
		}
		out.add(Component.translatable("jade.allanex.outpost.index", c.outposts.indexOf(o) + 1, ColonyTiers.maxOutposts(c.tier)));
		out.add(Component.translatable("jade.allanex.outpost.link",
				Component.translatable("link.allanex." + o.link.getSerializedName())));
		out.add(Component.translatable("jade.allanex.outpost.catch_up", o.lastCatchUp));
		if (seed != null) {
			out.add(seed.jadeLine());
		}
	}

	// --- menu ----------------------------------------------------------------

	@Override
	public Component getDisplayName() {
		return Component.translatable("menu.allanex.outpost_core");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
		return new SlotMenu(AllanexMenus.OUTPOST_CORE.get(), id, inv, worldPosition,
				new ItemStacksResourceHandler(0),
				data, GuiLayouts.OUTPOST_CORE);
	}

	/** Outpost values synced to the menu by index. */
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int index) {
			Colony c = colony();
			Colony.Outpost o = c == null ? null : outpost(c);
			return switch (index) {
				case 0 -> c == null || o == null ? 0 : c.outposts.indexOf(o) + 1; // 1-based index; 0 = unlinked
				case 1 -> c == null ? 0 : ColonyTiers.maxOutposts(c.tier);
				case 2 -> o == null ? 0 : o.link.ordinal();
				case 3 -> o == null ? 0 : o.lastCatchUp;
				// A factor of 0.75 shows as 75.
				case 4 -> (int) Math.round(powerFactor * 100);
				case 5 -> o == null ? 0 : (int) Math.min(Integer.MAX_VALUE, o.profileTicks / 20); // profiler seconds, saturate not wrap
				default -> o == null ? 0 : o.buffered(); // index 6 — the buffered-goods total
			};
		}

		@Override
		public void set(int index, int value) {
			// Read-only.
		}

		@Override
		public int getCount() {
			return 7;
		}
	};

	// --- persistence ---------------------------------------------------------

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		buffer.serialize(out.child("energy"));
		charge.serialize(out.child("charge"));
		// Capacity is saved separately so it can be restored before the stored charge is read
		// back.
		out.putInt("charge_capacity", charge.capacity());
		if (seed != null) {
			seed.save(out.child("seed"));
		}
		if (colonyId != null && outpostId != null) {
			out.store("colony", UUIDUtil.CODEC, colonyId);
			out.store("outpost", UUIDUtil.CODEC, outpostId);
		}
		out.putInt("growth", growth);
		out.putDouble("power_factor", powerFactor);
		// An unfinished kit build is persisted so it resumes after reload.
		if (!kit.isEmpty() || !kitSpans.isEmpty()) {
			out.store("kit", Project.Cell.CODEC.listOf(), List.copyOf(kit));
			out.store("kit_spans", Project.SpanRec.CODEC.listOf(), List.copyOf(kitSpans));
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		in.child("energy").ifPresent(buffer::deserialize);
		// Capacity is set before deserializing and never drops below SEED_ENERGY, so saved charge
		// is not cut off by a smaller default.
		charge.setCapacity(Math.max(SEED_ENERGY, in.getIntOr("charge_capacity", SEED_ENERGY)));
		in.child("charge").ifPresent(charge::deserialize);
		this.seed = in.child("seed").map(SeedUnpack::load).orElse(null);
		colonyId = in.read("colony", UUIDUtil.CODEC).orElse(null);
		outpostId = in.read("outpost", UUIDUtil.CODEC).orElse(null);
		// A missing growth value loads as fully grown.
		growth = in.getIntOr("growth", GROWTH_TICKS);
		powerFactor = in.getDoubleOr("power_factor", 1.0);
		// Cleared first so a reload into an existing instance doesn't append to an old queue.
		kit.clear();
		kitSpans.clear();
		in.read("kit", Project.Cell.CODEC.listOf()).ifPresent(kit::addAll);
		in.read("kit_spans", Project.SpanRec.CODEC.listOf()).ifPresent(kitSpans::addAll);
	}
}
