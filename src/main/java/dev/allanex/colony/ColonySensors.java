/*
 * Turns a colony's current state into named numeric signals in its ColonyRuntime snapshot. sample
 * first rebuilds the runtime's per-role position lists from block entities in the colony's loaded
 * chunks. It then runs the power, storage, logistics, worker and machine passes; some put values
 * into a local raw map and others write straight into the snapshot. Raw values are then smoothed,
 * peak-held or copied before S03, S05, S12.line and S21 are derived from the result. Lightning
 * strikes are recorded by strike and counted at the next sample, with values that must outlive one
 * sample kept on Colony (ema, peaks) and the rest on ColonyRuntime.
 */
package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CryoNodeBlockEntity;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridLevel;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.GyroHeartBlockEntity;
import dev.allanex.energy.HydroTurbineBlockEntity;
import dev.allanex.energy.MagmaTapBlockEntity;
import dev.allanex.energy.PlasmaGeneratorBlockEntity;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.energy.Span;
import dev.allanex.energy.StoneFlywheelBlockEntity;
import dev.allanex.energy.SuperconductingCoilBlockEntity;
import dev.allanex.energy.WaterwheelBlockEntity;
import dev.allanex.energy.WindTowerBlockEntity;
import dev.allanex.energy.WindmillBlockEntity;
import dev.allanex.logistics.BeltBlockEntity;
import dev.allanex.logistics.CableLine;
import dev.allanex.logistics.CapsuleNetworks;
import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.logistics.MagRailLine;
import dev.allanex.logistics.MagRailSled;
import dev.allanex.logistics.StrayCrates;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.MachineStatus;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.RackBlockEntity;
import dev.allanex.storage.WarehouseControllerBlockEntity;
import dev.allanex.storage.Warehouses;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

public final class ColonySensors {
	/**
	 * Holds only fixed keys; per-type keys such as S12.<type>, S13.<type> and S17.<type>, and the
	 * dotted detail keys written straight into the snapshot (gen., transport., storage.,
	 * coolant.), are not in it.
	 */
	public static final List<String> SIGNALS = List.of("S01", "S02", "S03", "S04", "S05", "S06", "S07", "S08",
			"S09", "S10", "S15", "S16", "S17", "S18", "S19", "S20", "S20.age", "S12.line", "S21", "S22", "S23", "S24",
			"net.hv", "water.column", "outpost.need", "outpost.room", "outpost.link_need",
			"outpost.link_load", "cable_car.need", "S27");
	/**
	 * Key in c.peaks whose list holds colony clock values of strikes, not signal samples like the
	 * other peak rings.
	 */
	private static final String STRIKES = "S24.strikes";

	private ColonySensors() {
	}

	/** Records a lightning strike for the colony at the given position. */
	public static void strike(ServerLevel level, BlockPos pos) {
		// Returns before any colony lookup when Colonies.server() is null.
		if (Colonies.server() == null)
			return;
		Colony c = Colonies.at(level, pos);
		if (c != null) {
			// Stores the colony clock at the strike; sample later drops entries older than 168000
			// clock units and reports the rest as S24.
			c.peaks.computeIfAbsent(STRIKES, k -> new ArrayList<>()).add((double) c.clock);
			Colonies.changed();
		}
	}

	/**
	 * scanMembers maps each kind to one ColonyRuntime position list; a member that reports several
	 * kinds is listed in each matching list.
	 */
	public enum Kind {
		STORAGE, CHARGER, GENERATOR, BOARD, TRANSPORT, MACHINE
	}

	/** Implemented by block entities that take one or more colony roles. */
	public interface Member {
		Set<Kind> colonyKinds();
	}

	/**
	 * Order matters: scanMembers must fill the runtime lists before the passes read them, power
	 * must put "stored" into raw before S05 uses it, and lineQueue must run after the smoothing
	 * loop because it reads smoothed S12./S13. values.
	 */
	public static void sample(Colony c, ServerLevel level) {
		ColonyRuntime rt = ColonyRuntime.of(c);
		scanMembers(c, level, rt);
		Map<String, Double> raw = new LinkedHashMap<>();
		power(c, level, rt, raw);
		storage(level, rt, raw);
		raw.put("S27", MatterBank.totals(level, c).fill());
		logistics(c, level, rt);
		workers(c, level, rt, raw);
		machines(level, rt, raw);
		// Receives raw as well, so any key it puts there goes through the smoothing loop below
		// like the others.
		FrontierSignals.sample(c, level, rt, raw);
		List<Double> strikes = c.peaks.computeIfAbsent(STRIKES, k -> new ArrayList<>());
		// Keep only strikes from the last seven days.
		strikes.removeIf(t -> c.clock - t > 168000);
		// S24 is not in the EMA or peak sets, so the strike count reaches the snapshot unsmoothed.
		raw.put("S24", (double) strikes.size());
		raw.put("S20", (double) rt.jobs.openCount());
		raw.put("S20.age", (double) rt.jobs.oldestAge(level.getGameTime()));

		double alpha = AllanexConfig.COLONY_EMA_ALPHA.get();
		for (Map.Entry<String, Double> e : raw.entrySet()) {
			String k = e.getKey();
			double x = e.getValue();
			if (ema(k)) {
				Double old = c.ema.get(k);
				// Standard EMA step; on the first sample there is no old value and x is taken as
				// is. Example with alpha 0.2, old 100 and x 50: 100 + 0.2 × (50 − 100) = 90.
				double v = old == null ? x : old + alpha * (x - old);
				c.ema.put(k, v);
				// c.ema carries the smoothed value to the next sample, while the snapshot is what
				// readers see now.
				rt.snapshot.put(k, v);
			} else if (k.equals("S06") || k.equals("S07") || k.equals("S10")) {
				// Report the peak over the last six samples.
				List<Double> ring = c.peaks.computeIfAbsent(k, name -> new ArrayList<>());
				// The ring lives in c.peaks and so persists between samples; until six entries
				// exist, the peak covers only those present.
				ring.add(x);
				while (ring.size() > 6)
					ring.remove(0);
				rt.snapshot.put(k, ring.stream().mapToDouble(Double::doubleValue).max().orElse(0));
			} else {
				// Everything else, including the intermediate "stored", S20 and S24, is copied
				// unsmoothed.
				rt.snapshot.put(k, x);
			}
		}
		// Smooth supply and demand first, then derive scarcity from those smoothed values.
		double s01 = rt.snapshot.getOrDefault("S01", 0D), s02 = rt.snapshot.getOrDefault("S02", 0D);
		// Shortfall of demand over supply as a fraction of demand, 0 when supply covers it; the
		// floor of 1 avoids dividing by zero demand. Example: S01 80, S02 100 gives 20 / 100 =
		// 0.2.
		rt.snapshot.put("S03", Math.max(0, s02 - s01) / Math.max(s02, 1));
		// Seconds of demand that the stored energy covers.
		rt.snapshot.put("S05", raw.getOrDefault("stored", 0D) / Math.max(s02, 1) / 20);
		// "stored" was copied in by the loop's last branch; it is removed so it stays an
		// intermediate and never appears as a signal.
		rt.snapshot.remove("stored");
		rt.snapshot.put("S12.line", lineQueue(c, level, rt));
		// S21 is the sum of all counts in patternMissing.
		rt.snapshot.put("S21", (double) rt.patternMissing.values().stream().mapToInt(Integer::intValue).sum());
		// Keeps the last 24 pairs of smoothed supply and demand, dropping the oldest first.
		rt.powerHistory.add(new double[] { rt.snapshot.getOrDefault("S01", 0D), rt.snapshot.getOrDefault("S02", 0D) });
		while (rt.powerHistory.size() > 24)
			rt.powerHistory.remove(0);
		rt.lastSample = level.getGameTime();
		// Runs after the snapshot is complete, so the planner sees this sample's values.
		Planner.updateHolds(c, level, AllanexConfig.COLONY_SENSOR_PERIOD_TICKS.get());
		Colonies.changed();
	}

	/**
	 * The prefix tests cover per-type keys such as S17.<type> and S12.<type>; S12.line is put into
	 * the snapshot after the loop, so it never passes through here.
	 */
	private static boolean ema(String k) {
		return k.equals("S01") || k.equals("S02") || k.equals("S04") || k.equals("S09") || k.startsWith("S17")
				|| k.equals("S19") || k.equals("S22") || k.equals("S27") || k.startsWith("S12.")
				|| k.startsWith("S13.") || k.startsWith("S14.");
	}

	private static void machines(ServerLevel level, ColonyRuntime rt, Map<String, Double> raw) {
		Map<String, int[]> per = new LinkedHashMap<>(); // count, queue, idle without input, without power
		for (BlockPos p : rt.machines) {
			if (!(level.getBlockEntity(p) instanceof MachineBlockEntity m))
				continue;
			// Machines are grouped by block registry path, so all blocks of one type share one
			// counter array.
			String type = BuiltInRegistries.BLOCK.getKey(m.getBlockState().getBlock()).getPath();
			int[] n = per.computeIfAbsent(type, k -> new int[4]);
			MachineStatus st = m.machineStatus();
			n[0]++;
			n[1] += st.queue();
			n[2] += st.state() == MachineStatus.State.IDLE_NO_INPUT ? 1 : 0;
			n[3] += st.state() == MachineStatus.State.NO_POWER ? 1 : 0;
		}
		per.forEach((type, n) -> {
			// n[0] is at least 1 because an array is only created for a counted machine, so these
			// divisions never divide by zero. Example: three machines with queues totalling 9 give
			// 3.0.
			raw.put("S12." + type, (double) n[1] / n[0]); // average queue per machine
			raw.put("S13." + type, (double) n[2] / n[0]); // ratio idle for lack of input
			raw.put("S14." + type, (double) n[3] / n[0]); // ratio without power
		});
	}

	/**
	 * Skips types missing either key and treats a smoothed idle ratio of 0.10 or more as waiting
	 * on input; returns 0 when no type qualifies.
	 */
	private static double lineQueue(Colony c, ServerLevel level, ColonyRuntime rt) {
		// Largest average queue among line stages whose machines rarely wait for input.
		double best = 0;
		for (String type : LineDuplication.lineTypes(c, level)) {
			Double q = rt.snapshot.get("S12." + type);
			Double idle = rt.snapshot.get("S13." + type);
			if (q != null && idle != null && idle < .10)
				best = Math.max(best, q);
		}
		return best;
	}

	/**
	 * Rebuilds all six lists from scratch each sample, reading only chunks already loaded, since
	 * getChunkNow gives null for others and those chunks are skipped.
	 */
	private static void scanMembers(Colony c, ServerLevel level, ColonyRuntime rt) {
		rt.storages.clear();
		rt.chargers.clear();
		rt.generators.clear();
		rt.boards.clear();
		rt.transports.clear();
		rt.machines.clear();
		for (long packed : Colonies.chunks(c)) {
			net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(packed),
					ChunkPos.getZ(packed));
			if (chunk == null)
				continue;
			for (BlockEntity be : chunk.getBlockEntities().values()) {
				// A colony chunk can extend past the colony's bounds, so each block entity's own
				// position is checked as well.
				if (!(be instanceof Member m) || !Colonies.inside(c, be.getBlockPos()))
					continue;
				// Only the centre of a multiblock is listed, so a structure is counted once
				// instead of once per part.
				if (be instanceof IMultiBlockEntity mb && !mb.isCenter())
					continue;
				for (Kind kind : m.colonyKinds()) {
					List<BlockPos> list = switch (kind) {
						case STORAGE -> rt.storages;
						case CHARGER -> rt.chargers;
						case GENERATOR -> rt.generators;
						case BOARD -> rt.boards;
						case TRANSPORT -> rt.transports;
						case MACHINE -> rt.machines;
					};
					// Stores an immutable position so the list never holds a mutable BlockPos.
					list.add(be.getBlockPos().immutable());
				}
			}
		}
		// Sorting by packed position gives every list a fixed order, independent of chunk and map
		// iteration order.
		rt.machines.sort(Comparator.comparingLong(BlockPos::asLong));
		Comparator<BlockPos> order = Comparator.comparingLong(BlockPos::asLong);
		rt.transports.sort(order);
		rt.storages.sort(order);
		rt.chargers.sort(order);
		rt.generators.sort(order);
		rt.boards.sort(order);
	}

	/**
	 * A network counts for the colony if any one of its nodes lies inside, and then its full
	 * supply, demand and storage are added; the node loop stops at the first inside node.
	 */
	private static void power(Colony c, ServerLevel level, ColonyRuntime rt, Map<String, Double> raw) {
		GridLevel g = Grid.of(level);
		double supply = 0, demand = 0, stored = 0, capacity = 0, loadMax = 0, heatMax = 0;
		rt.networks.clear();
		List<double[]> hot = new ArrayList<>();
		List<GridNetwork> domain = new ArrayList<>();
		for (GridNetwork net : g.networks()) {
			boolean in = false;
			for (int i = 0; i < net.nodes.size() && !in; i++)
				in = Colonies.inside(c, BlockPos.of(net.nodes.getLong(i)));
			if (!in)
				continue;
			rt.networks.add(net.id);
			domain.add(net);
			supply += net.avgGeneration;
			demand += net.workDemand();
			stored += net.stored;
			capacity += net.capacity;
			for (Span s : net.spans) {
				// Flow direction is ignored, and the rating is floored at 1. Example: flow −450 on
				// a 500 rating gives 0.9, enough to mark the span hot.
				double load = Math.abs(s.requestedFlow) / Math.max(1, s.tier.rated);
				double heat = s.tier.hasHeat() ? s.heat : 0;
				loadMax = Math.max(loadMax, load);
				heatMax = Math.max(heatMax, heat);
				// Each hot entry keeps the span id and the worse of its load and heat, which the
				// sort below ranks by.
				if (load >= 0.9 || heat >= 0.8)
					hot.add(new double[] { s.id, Math.max(load, heat) });
			}
		}
		generators(domain, rt);
		coolantPlasmaStorage(domain, level, rt);
		singularitySpin(c, domain, rt);
		// Sorts by severity, highest first, so the 16 kept ids are the worst spans.
		hot.sort((a, b) -> Double.compare(b[1], a[1]));
		rt.hotSpans.clear();
		for (int i = 0; i < Math.min(16, hot.size()); i++)
			rt.hotSpans.add((int) hot.get(i)[0]);

		raw.put("S01", supply);
		raw.put("S02", demand);
		raw.put("S04", capacity <= 0 ? 0 : stored / capacity);
		raw.put("S06", loadMax);
		raw.put("S07", heatMax);
		// S08 counts only the kept ids, so it never exceeds 16.
		raw.put("S08", (double) rt.hotSpans.size());
		raw.put("stored", stored);
	}

	/**
	 * An identity set makes a member attached to several colony networks count once; results go
	 * straight into the snapshot without smoothing.
	 */
	private static void generators(List<GridNetwork> nets, ColonyRuntime rt) {
		Set<GridMember> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		double wind = 0, obstruction = 0, water = 0, head = 0, magma = 0, lavaLeft = Double.MAX_VALUE;
		for (GridNetwork net : nets)
			for (GridNetwork.Attached a : net.members) {
				if (!seen.add(a.member))
					continue;
				switch (a.member) {
					case WindmillBlockEntity w -> {
						wind += w.output();
						// Windmill obstruction is scaled by 10 and capped at 100; obstruction 4
						// gives 40.
						obstruction = Math.max(obstruction, Math.min(100, w.obstruction() * 10));
					}
					case WindTowerBlockEntity w -> {
						wind += w.output();
						// Tower obstruction is tripled below 25 and jumps to 100 at 25 or more; 20
						// gives 60, while 25 gives 100, not 75.
						obstruction = Math.max(obstruction,
								w.blocked() >= 25 ? 100 : w.blocked() * 3);
					}
					case WaterwheelBlockEntity w -> water += w.output();
					case HydroTurbineBlockEntity h -> {
						water += h.output();
						head = Math.max(head, h.head());
					}
					case MagmaTapBlockEntity m -> {
						magma += m.output();
						if (m.onLava())
							lavaLeft = Math.min(lavaLeft, m.lavaTicksLeft());
					}
					default -> {
					}
				}
			}
		rt.snapshot.put("gen.wind.output", wind);
		rt.snapshot.put("gen.wind.obstruction", obstruction);
		rt.snapshot.put("gen.water.output", water);
		rt.snapshot.put("gen.hydro.head", head);
		rt.snapshot.put("gen.magma.output", magma);
		// The key exists only while some tap sits on lava, so a value from an earlier sample
		// cannot linger.
		if (lavaLeft < Double.MAX_VALUE)
			rt.snapshot.put("gen.magma.lava_ticks_left", lavaLeft);
		else
			rt.snapshot.remove("gen.magma.lava_ticks_left");
	}

	private static void coolantPlasmaStorage(List<GridNetwork> nets, ServerLevel level, ColonyRuntime rt) {
		// One identity set covers both cryo nodes and attached members, so a block seen both as a
		// node and as a member counts once.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		// Severity of each plasma generator state, indexed by ordinal.
		int[] rank = { 0, 2, 3, 4, 1 };
		double ticksLeft = Double.MAX_VALUE, temp = -1, cells = 0, stored = 0, capacity = 0;
		int plasma = -1;
		for (GridNetwork net : nets) {
			for (int i = 0; i < net.nodes.size(); i++)
				if (level.getBlockEntity(BlockPos.of(net.nodes.getLong(i))) instanceof CryoNodeBlockEntity n
						&& seen.add(n))
					ticksLeft = Math.min(ticksLeft, n.ticksLeft());
			if (net.tier == CableTier.SUPERCONDUCTOR)
				for (Span s : net.spans)
					temp = Math.max(temp, s.temp);
			for (GridNetwork.Attached a : net.members) {
				if (!seen.add(a.member))
					continue;
				if (a.member instanceof SuperconductingCoilBlockEntity c) {
					// A coil's coolant units are halved to give ticks left, and the lowest value
					// across coils and cryo nodes is kept.
					ticksLeft = Math.min(ticksLeft, c.coolant().units() / 2.0);
					temp = Math.max(temp, c.temperature());
				} else if (a.member instanceof PlasmaGeneratorBlockEntity p) {
					cells += p.fuelCells();
					int state = p.state().ordinal();
					// plasma starts at −1, so the first plasma generator always sets it.
					if (plasma < 0 || rank[state] > rank[plasma])
						plasma = state;
				}
				// Sums the buffers of members with the STORAGE role, separately from the
				// network-level totals used in power.
				if (a.member.gridRole() == GridMember.Role.STORAGE) {
					stored += a.member.gridBuffer().stored();
					capacity += a.member.gridBuffer().capacity();
				}
			}
		}
		// sensor writes the key only when the reading exists and removes it otherwise, so absent
		// equipment leaves no stale value.
		sensor(rt, "coolant.ticks_left", ticksLeft < Double.MAX_VALUE, ticksLeft);
		sensor(rt, "coolant.temperature", temp >= 0, temp);
		sensor(rt, "gen.plasma.state", plasma >= 0, plasma);
		sensor(rt, "gen.plasma.fuel_cells", plasma >= 0, cells);
		sensor(rt, "storage.fill", capacity > 0, stored / Math.max(1, capacity));
	}

	/**
	 * spin starts at −1 and cores at false, so keys for equipment the colony lacks are removed
	 * rather than reported as zero.
	 */
	private static void singularitySpin(Colony c, List<GridNetwork> nets, ColonyRuntime rt) {
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		double buffer = 0, spin = -1;
		boolean cores = false;
		for (GridNetwork net : nets)
			for (GridNetwork.Attached a : net.members) {
				if (!seen.add(a.member))
					continue;
				if (a.member instanceof SingularityCoreBlockEntity s) {
					buffer += s.stored();
					cores = true;
				} else if (a.member instanceof GyroHeartBlockEntity g)
					spin = Math.max(spin, g.omega());
				else if (a.member instanceof StoneFlywheelBlockEntity f)
					spin = Math.max(spin, f.omega());
			}
		sensor(rt, "singularity.buffer", cores, buffer);
		// The stat is kept in thousandths; 2500 gives 2.5.
		sensor(rt, "singularity.absorbed_points", cores,
				c.stats.getOrDefault("singularity.points_milli", 0L) / 1000.0);
		sensor(rt, "singularity.explosions", cores, c.stats.getOrDefault("absorbed", 0L));
		sensor(rt, "storage.spin", spin >= 0, spin);
	}

	private static void sensor(ColonyRuntime rt, String key, boolean present, double value) {
		if (present)
			rt.snapshot.put(key, value);
		else
			rt.snapshot.remove(key);
	}

	/**
	 * Rack ratios are read before matter buffers are skipped, so buffers can set S10 but never
	 * count toward slot use or fuel. S09 is occupied slots over all slots.
	 */
	private static void storage(ServerLevel level, ColonyRuntime rt, Map<String, Double> raw) {
		int used = 0, total = 0;
		double burn = 0, rackMax = 0;
		for (BlockPos p : rt.storages) {
			if (!(level.getBlockEntity(p) instanceof ColonyStorage s))
				continue;
			if (s instanceof RackBlockEntity rack)
				rackMax = Math.max(rackMax, rack.ratio());
			if (s instanceof MatterBufferBlockEntity)
				continue;
			ResourceHandler<ItemResource> h = s.colonyItems();
			for (int i = 0; i < h.size(); i++) {
				total++;
				int amount = h.getAmountAsInt(i);
				if (amount > 0) {
					used++;
					net.minecraft.world.item.ItemStack st = h.getResource(i).toStack(amount);
					CookingFuel fuel = st.get(DataComponents.COOKING_FUEL);
					// Only fuels with a constant burn time are counted, weighted by stack size.
					// Example: 10 items of burn time 1600 give 16000 / 1600 = 10 for S15.
					if (fuel != null && fuel.burnTime() instanceof ResolvableInt.Constant k)
						burn += k.value() * (double) amount;
				}
			}
		}
		raw.put("S09", total == 0 ? 0 : used / (double) total);
		raw.put("S10", rackMax);
		raw.put("S15", burn / 1600.0);
	}

	/**
	 * Writes straight into the snapshot, so none of these values are smoothed.
	 */
	private static void logistics(Colony c, ServerLevel level, ColonyRuntime rt) {
		int chuteBlocked = 0, jammed = 0, jamSeconds = 0, unpowered = 0;
		for (BlockPos p : rt.transports) {
			var be = level.getBlockEntity(p);
			if (be instanceof ChuteBlockEntity ch && ch.stuck())
				chuteBlocked++;
			// Each belt line is counted once, at the belt whose head position is its own.
			if (be instanceof BeltBlockEntity b && b.headPos().equals(p) && !b.line().isEmpty()) {
				BeltBlockEntity end = b.endBelt();
				if (end != null && end.jammed()) {
					jammed++;
					// Integer division truncates ticks to whole seconds; the longest jam across
					// lines is kept.
					jamSeconds = Math.max(jamSeconds, end.blockedTicks() / 20);
				}
				if (!b.powered())
					unpowered++;
			}
		}
		int overloaded = 0, free = 0;
		double maxRatio = 0;
		RackBlockEntity critical = null;
		int criticalCount = 0;
		for (BlockPos p : rt.storages)
			if (level.getBlockEntity(p) instanceof RackBlockEntity rack) {
				maxRatio = Math.max(maxRatio, rack.ratio());
				overloaded += rack.ratio() > 1D ? 1 : 0;
				free += rack.positionCount() - rack.crateCount();
				// Among racks at stage 3, the one with the fewest seconds left becomes the
				// critical rack for the warning below.
				if (rack.stage() == 3) {
					criticalCount++;
					if (critical == null || rack.secondsLeft() < critical.secondsLeft())
						critical = rack;
				}
			}
		rt.snapshot.put("transport.chute_blocked", (double) chuteBlocked);
		rt.snapshot.put("transport.belt_jammed_lines", (double) jammed);
		rt.snapshot.put("transport.belt_jam_seconds", (double) jamSeconds);
		rt.snapshot.put("transport.belt_unpowered_lines", (double) unpowered);
		rt.snapshot.put("storage.racks_overloaded", (double) overloaded);
		rt.snapshot.put("storage.racks_critical", (double) criticalCount);
		rt.snapshot.put("storage.rack_max_ratio", maxRatio);
		rt.snapshot.put("storage.free_crate_positions", (double) free);
		boolean noLoader = false;
		int queue = 0, failed = 0;
		double delivery = 0;
		int delivered = 0;
		for (BlockPos w : Warehouses.all(level)) {
			if (Colonies.inside(c, w) && level.getBlockEntity(w) instanceof WarehouseControllerBlockEntity wc) {
				queue += wc.openRequests();
				// Set when any colony warehouse has open requests while the colony has no loader
				// workers.
				noLoader |= wc.openRequests() > 0 && c.workerCount(WorkerType.LOADER.id()) == 0;
				// Counts failures within the last 24000 game ticks.
				failed += wc.failedSince(level.getGameTime() - 24000);
				for (long d : wc.recentDeliveries()) {
					// Delivery times are divided by 20 and averaged over all deliveries from
					// colony warehouses.
					delivery += d / 20D;
					delivered++;
				}
			}
		}
		rt.snapshot.put("warehouse.no_loader", noLoader ? 1.0 : 0.0);
		rt.snapshot.put("warehouse.queue_length", (double) queue);
		rt.snapshot.put("warehouse.failed_requests", (double) failed);
		rt.snapshot.put("warehouse.avg_delivery_s", delivered == 0 ? 0 : delivery / delivered);
		// The counts from here to the rail sleds are queried with the level alone, with no colony
		// argument.
		rt.snapshot.put("transport.tube_clogged_networks", (double) CapsuleNetworks.cloggedNetworks(level));
		rt.snapshot.put("transport.tube_capsules_waiting", (double) CapsuleNetworks.capsulesWaiting(level));
		rt.snapshot.put("transport.gondola_wind_hold_lines", (double) CableLine.windHoldLines(level));
		rt.snapshot.put("transport.gondola_obstructed", (double) CableLine.obstructed(level).size());
		rt.snapshot.put("transport.cable_line_running", (double) CableLine.runningLines(level));
		rt.snapshot.put("transport.launcher_shots", (double) CrateLauncherBlockEntity.levelShots(level));
		rt.snapshot.put("transport.launcher_misses", (double) CrateLauncherBlockEntity.levelMisses(level));
		rt.snapshot.put("transport.launcher_paused", (double) CrateLauncherBlockEntity.levelPaused(level));
		rt.snapshot.put("transport.stray_crates", (double) StrayCrates.list(level).size());

		MatterBank.Totals matter = MatterBank.totals(level, c);
		rt.snapshot.put("matter.free_mu", (double) matter.free());
		rt.snapshot.put("matter.fill_ratio",
				matter.capacity() <= 0 ? 0 : matter.used() / (double) matter.capacity());
		rt.snapshot.put("transport.rail_sleds_waiting", (double) MagRailLine.sledsWaiting(level));
		rt.snapshot.put("transport.rail_breaks", (double) MagRailSled.breaks(level));
		// Old site keys are removed before the current ones are written, so a site that no longer
		// reports drops out.
		rt.snapshot.keySet().removeIf(k -> k.startsWith("site.fill_ratio."));
		dev.allanex.storage.DomainStockData.fillRatios(level.getServer())
				.forEach((k, v) -> rt.snapshot.put("site.fill_ratio." + k, (double) v));
		rt.snapshot.put("site.stale", (double) dev.allanex.storage.DomainStockData
				.staleSites(level.getServer()).size());
		String warning = critical == null ? ""
				: "Rack critical at " + critical.getBlockPos().toShortString() + ": "
						+ Math.round(critical.ratio() * 100) + "%, collapse in "
						+ critical.secondsLeft() + " s";
		// The sound and log fire only when a warning appears after a sample with none; later
		// changes in its text, such as a shorter countdown, do not fire them again.
		if (!warning.isEmpty() && rt.rackWarning.isEmpty()) {
			ColonyEvents.sound(c, "rack_creak");
			rt.logKey("rack_critical", critical.getBlockPos().toShortString(),
					Long.toString(Math.round(critical.ratio() * 100)),
					Long.toString(critical.secondsLeft()));
		}
		rt.rackWarning = warning;
	}

	/**
	 * Only workers loaded as WorkerEntity are measured. S17.<type> is each type's idle ratio, S18
	 * counts charge below 0.2, and S19 is the mean distance from work position to the nearest
	 * charger.
	 */
	private static void workers(Colony c, ServerLevel level, ColonyRuntime rt, Map<String, Double> raw) {
		Map<String, int[]> idle = new LinkedHashMap<>();
		int low = 0;
		double dist = 0;
		int counted = 0;
		for (Colony.WorkerEntry w : c.workers.values()) {
			var e = level.getEntity(w.id());
			if (!(e instanceof WorkerEntity we))
				continue;
			int[] n = idle.computeIfAbsent(w.type().getPath(), k -> new int[2]);
			n[1]++;
			if (we.isIdle())
				n[0]++;
			if (we.charge() < .2f)
				low++;
			BlockPos work = we.workPos();
			double best = Double.MAX_VALUE;
			// A linear scan over all chargers finds the nearest one to each worker.
			for (BlockPos ch : rt.chargers)
				best = Math.min(best, Math.sqrt(ch.distSqr(work)));
			if (best < Double.MAX_VALUE) {
				dist += best;
				counted++;
			}
		}
		idle.forEach((type, n) -> raw.put("S17." + type, n[1] == 0 ? 0 : n[0] / (double) n[1]));
		raw.put("S18", (double) low);
		// If no distance was measured, S19 is 64 when the colony has workers but no chargers, and
		// 0 otherwise.
		raw.put("S19", counted == 0
				? rt.chargers.isEmpty() && !c.workers.isEmpty() ? 64.0 : 0.0
				: dist / counted);
	}
}
