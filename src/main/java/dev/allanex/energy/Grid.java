package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.command.SystemProfiler;
import dev.allanex.config.AllanexConfig;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.network.MultimeterReadingPayload;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.CableTerminals;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/** The cable grid: spans strung between nodes, with one {@link GridLevel} per server level. */
public final class Grid {

	public enum SpanResult {
		OK, TOO_LONG, WRONG_TIER, NODE_FULL, PORT_TIER, PORT_KIND, BLOCKED, SAME_NODE, NOT_A_NODE, TOO_MANY_PARALLEL, NOT_LOADED;

		public Component message(CableTier tier) {
			return Component.translatable("message.allanex.span." + name().toLowerCase(Locale.ROOT), tier.maxSpan,
					Component.translatable("tier.allanex." + tier.getSerializedName()));
		}
	}

	/** A resolved node: where the cable actually lands. */
	public record Node(BlockPos pos, @Nullable GridConnector connector, BlockState state) {
		public boolean port() {
			return connector == null;
		}
	}

	private static final Map<ServerLevel, GridLevel> LEVELS = new IdentityHashMap<>();

	private Grid() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
			if (e.getLevel() instanceof ServerLevel sl) {
				long t0 = System.nanoTime();
				of(sl).tick();
				SystemProfiler.add(SystemProfiler.Part.GRID, t0);
			}
		});
		// Span snapshots follow which chunks a player is watching.
		NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.Watch e) -> of(e.getLevel()).sendChunk(e.getPlayer(), e.getPos()));
		NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.UnWatch e) -> of(e.getLevel()).unsendChunk(e.getPlayer(), e.getPos()));
		// A chunk loading or unloading changes which of its nodes the solve can see, so they are re-read.
		NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> chunkChanged(e));
		NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> chunkChanged(e));
		NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
			if (e.getLevel() instanceof ServerLevel sl) LEVELS.remove(sl);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LEVELS.clear());
	}

	/** Marks the indexed nodes in this chunk dirty, whether the chunk just turned up or just went down. */
	private static void chunkChanged(ChunkEvent e) {
		// A level with no grid yet is skipped instead of going through of(), so chunk traffic
		// alone never creates a GridLevel.
		if (!(e.getLevel() instanceof ServerLevel sl) || !LEVELS.containsKey(sl)) return;
		GridLevel g = LEVELS.get(sl);
		for (long n : g.data.nodesIn(e.getChunk().getPos().pack())) g.markDirty(n);
	}

	public static GridLevel of(ServerLevel level) {
		// Levels are keyed by identity. The entry is dropped when its level unloads and all
		// entries are cleared when the server stops.
		return LEVELS.computeIfAbsent(level, GridLevel::new);
	}

	/** The grid-capable BE at a block, or null: the multiblock centre if the click landed on a limb. */
	public static @Nullable GridMember memberAt(Level level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		// A click on a limb is redirected to the multiblock centre's block entity. Only members
		// with a grid buffer qualify.
		if (be instanceof IMultiBlockEntity m && !m.isCenter()) be = level.getBlockEntity(m.getCenter());
		return be instanceof GridMember gm && gm.gridBuffer() != null ? gm : null;
	}

	/**
	 * What the cable latches onto: the connector behind the clicked cube, else a grid member there that takes
	 * spans, else null. A click on any limb of a multiblock is resolved to the multiblock's centre first.
	 */
	public static @Nullable Node resolve(Level level, BlockPos clicked) {
		BlockPos center = level.getBlockEntity(clicked) instanceof IMultiBlockEntity m ? m.getCenter() : clicked;
		BlockState state = level.getBlockState(center);
		if (state.getBlock() instanceof GridConnector c) return new Node(center, c, state);
		GridMember member = memberAt(level, center);
		return member != null && member.takesSpans() ? new Node(center, null, state) : null;
	}

	/** The chord end: the connector's own attach point, or the middle of the clicked face for a port. */
	public static Vec3 attachPoint(Node node, BlockPos clicked, Direction face) {
		if (node.connector() != null) return node.connector().attachPoint(node.pos(), node.state());
		// A port's chord starts half a block out from the clicked block's centre along the face
		// normal. Clicking UP on (0,64,0) gives (0.5, 65.0, 0.5).
		return Vec3.atCenterOf(clicked).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
	}

	/** May this tier be laid from this block? A missing state accepts anything; connectors speak for themselves;
	 *  other blocks go by their hand-authored terminal set. */
	public static boolean accepts(@Nullable BlockState state, CableTier tier) {
		if (state == null) return true;
		if (state.getBlock() instanceof GridConnector c) return c.acceptsTier(tier);
		// PHASE never lands on a plain block; ROPE needs rope terminals, the other tiers metal ones.
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		if (tier == CableTier.PHASE) return false;
		return tier == CableTier.ROPE ? CableTerminals.takesRope(id) : CableTerminals.takesMetal(id);
	}

	/** Where a dragged cable meets the block: an authored terminal if the block has any, else the connector's
	 *  own cable end, else the middle of the clicked face of the block's shape. {@code toward} is the OTHER end. */
	public static Vec3 cableEnd(Level level, Node node, BlockPos clicked, Direction face, Vec3 toward, CableTier tier) {
		CableTerminals.Terminal[] terminals = CableTerminals.of(BuiltInRegistries.BLOCK.getKey(node.state().getBlock()).getPath());
		if (terminals != null) return terminalEnd(node, terminals, toward, tier);
		if (node.connector() != null) return node.connector().cableEnd(node.pos(), node.state(), toward);
		VoxelShape shape = level.getBlockState(clicked).getShape(level, clicked);
		// A block with no outline shape is treated as a full cube.
		AABB box = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
		Vec3 n = Vec3.atLowerCornerOf(face.getUnitVec3i());
		// The end sits on the shape's box face along the normal. For a full cube clicked on EAST,
		// that is the block centre plus 0.5 in x.
		return Vec3.atLowerCornerOf(clicked).add(box.getCenter())
				.add(n.x * box.getXsize() / 2, n.y * box.getYsize() / 2, n.z * box.getZsize() / 2);
	}

	/** Picks the authored terminal most squarely facing {@code toward}. Terminals of the tier's kind (RIM for rope,
	 *  POINT otherwise) are preferred; if the block has none of that kind, the whole set is used. A cable ending on
	 *  a RIM terminal is pushed out by the rim radius toward the other end. */
	private static Vec3 terminalEnd(Node node, CableTerminals.Terminal[] terminals, Vec3 toward, CableTier tier) {
		CableTerminals.Kind wanted = tier == CableTier.ROPE ? CableTerminals.Kind.RIM : CableTerminals.Kind.POINT;
		boolean any = false;
		for (CableTerminals.Terminal t : terminals) any |= t.kind() == wanted;

		BlockState state = node.state();
		Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
		Vec3 base = Vec3.atBottomCenterOf(node.pos());

		CableTerminals.Terminal best = null;
		Vec3 bestPoint = base;
		Vec3 bestDir = Vec3.ZERO;
		double bestFacing = 0, bestDist = 0, bestSide = 0;
		for (CableTerminals.Terminal t : terminals) {
			if (any && t.kind() != wanted) continue;
			// Terminal positions are authored in sixteenths of a block, but the outward vector is
			// used as given. For example, x=8 lands half a block from the bottom centre before
			// turning.
			Vec3 offset = turn(facing, t.x() / 16.0, t.y() / 16.0, t.z() / 16.0);
			Vec3 out = turn(facing, t.outX(), 0, t.outZ());
			Vec3 p = base.add(offset);
			Vec3 flat = new Vec3(toward.x - p.x, 0, toward.z - p.z);
			// Only the horizontal direction to the other end is scored. If the other end sits
			// straight above or below the terminal, dir is zero and every terminal scores 0, so
			// distance and side offset decide.
			Vec3 dir = flat.lengthSqr() < 1.0e-9 ? Vec3.ZERO : flat.normalize();
			double facingScore = out.dot(dir);
			double dist = p.distanceToSqr(toward);
			double side = offset.x + offset.z;
			// Facing scores within 0.001 count as a tie, broken by the nearer distance, then the larger side offset.
			boolean tie = Math.abs(facingScore - bestFacing) <= 1.0e-3;
			// Two candidates count as equally near when their squared distances differ by at most
			// 1e-6; on such a tie the one with the larger x+z offset wins. This keeps the pick
			// stable when terminals are mirror images.
			boolean nearer = dist < bestDist - 1.0e-6 || (dist <= bestDist + 1.0e-6 && side > bestSide);
			boolean better = best == null
					|| facingScore > bestFacing + 1.0e-3
					|| (tie && nearer);
			if (better) {
				best = t; bestPoint = p; bestDir = dir; bestFacing = facingScore; bestDist = dist; bestSide = side;
			}
		}
		// best stays null only when the terminal array is empty. A non-empty set of the wrong kind
		// is still searched in full, because any is then false.
		if (best == null) return bestPoint;
		return best.kind() == CableTerminals.Kind.RIM
				? bestPoint.add(bestDir.scale(best.rim() / 16.0))
				: bestPoint;
	}

	/** Rotate a hand-authored (x, y, z) (authored facing NORTH, relative to the bottom centre) into the world by the node's facing. */
	private static Vec3 turn(Direction facing, double x, double y, double z) {
		// Turns authored NORTH coordinates into the node's facing. For example, authored (1, y, 0)
		// becomes (0, y, 1) facing EAST and (-1, y, 0) facing SOUTH. A block with no horizontal
		// facing uses NORTH, so nothing is turned.
		return switch (facing) {
			case SOUTH -> new Vec3(-x, y, -z);
			case EAST -> new Vec3(-z, y, x);
			case WEST -> new Vec3(z, y, -x);
			default -> new Vec3(x, y, z);
		};
	}

	/** Lay a span between two node blocks (straight-line shorthand). */
	public static SpanResult addSpan(ServerLevel level, BlockPos nodeA, BlockPos nodeB, CableTier tier) {
		// With UP faces, a port's chord starts at the top of the block. A connector ignores the
		// face.
		return addSpan(level, nodeA, Direction.UP, nodeB, Direction.UP, tier, false);
	}

	/** Lay a span between two clicked cubes, each resolved to its node. {@code simulate} runs every check
	 *  without laying the span. Both clicked positions must be loaded. */
	public static SpanResult addSpan(ServerLevel level, BlockPos clickedA, Direction faceA,
			BlockPos clickedB, Direction faceB, CableTier tier, boolean simulate) {
		if (!level.isLoaded(clickedA) || !level.isLoaded(clickedB)) return SpanResult.NOT_LOADED;
		Node a = resolve(level, clickedA);
		Node b = resolve(level, clickedB);
		if (a == null || b == null) return SpanResult.NOT_A_NODE;
		if (a.pos().equals(b.pos())) return SpanResult.SAME_NODE;
		GridLevel g = of(level);
		SpanResult nodeCheck = checkNode(g, a, tier);
		// Node b is checked only if a passes, so the first failing end decides the result.
		if (nodeCheck == SpanResult.OK) nodeCheck = checkNode(g, b, tier);
		if (nodeCheck != SpanResult.OK) return nodeCheck;
		Vec3 pa = attachPoint(a, clickedA, faceA);
		Vec3 pb = attachPoint(b, clickedB, faceB);
		float length = (float) pa.distanceTo(pb);
		double limit = tier.maxSpan;
		// A connector may shorten, never lengthen, the allowed run.
		for (Node n : List.of(a, b))
			if (n.connector() != null) limit = Math.min(limit, n.connector().spanLimit(tier));
		// The 1e-6 slack lets a run of exactly the limit pass despite the float cast of length.
		if (length > limit + 1e-6) return SpanResult.TOO_LONG;
		// At most four parallel spans may join the same two nodes.
		int parallel = 0;
		// Parallel spans are counted from node a's index alone; a span joining a and b is listed
		// there.
		IntArrayList ids = g.data.at(a.pos().asLong());
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			if (s != null && s.joins(a.pos().asLong(), b.pos().asLong())) parallel++;
		}
		if (parallel >= 4) return SpanResult.TOO_MANY_PARALLEL;
		if (chordBlocked(level, pa, pb, a.pos(), b.pos())) return SpanResult.BLOCKED;
		if (simulate) return SpanResult.OK;
		// Each end's cable point aims at the other end's attach point, not its cable end. The span
		// id is taken before the counter advances, so ids are never reused within this data.
		Span s = new Span(g.data.nextSpanId++, a.pos().asLong(), b.pos().asLong(),
				cableEnd(level, a, clickedA, faceA, pb, tier), cableEnd(level, b, clickedB, faceB, pa, tier),
				tier, length, 0, 0, 0);
		g.data.add(s);
		g.markDirty(s.a);
		g.markDirty(s.b);
		g.broadcast(s, false);
		return SpanResult.OK;
	}

	private static SpanResult checkNode(GridLevel g, Node n, CableTier tier) {
		IntArrayList ids = g.data.at(n.pos().asLong());
		if (n.connector() != null) {
			List<Span> spans = new ArrayList<>();
			for (int i = 0; i < ids.size(); i++) {
				Span s = g.data.spans.get(ids.getInt(i));
				if (s != null) spans.add(s);
			}
			return n.connector().accepts(tier, spans);
		}
		if (!accepts(n.state(), tier)) return SpanResult.PORT_KIND;
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			// Every span already on a port must match the new tier.
			if (s != null && s.tier != tier) return SpanResult.PORT_TIER;
		}
		// A port takes at most two spans, all of one tier.
		return ids.size() >= 2 ? SpanResult.NODE_FULL : SpanResult.OK;
	}

	/** Samples the chord every 0.1 blocks and reports whether it passes through a collision box. Blocks that
	 *  belong to either endpoint node are ignored. */
	public static boolean chordBlocked(Level level, Vec3 a, Vec3 b, BlockPos nodeA, BlockPos nodeB) {
		double len = a.distanceTo(b);
		// One sample roughly every tenth of a block, with both endpoints left out. A 2.35-block
		// chord gives 24 steps and samples i=1..23. The floor of 2 means even a very short chord
		// still tests its midpoint.
		int steps = Math.max(2, (int) Math.ceil(len / 0.10));
		for (int i = 1; i < steps; i++) {
			Vec3 p = a.lerp(b, i / (double) steps);
			BlockPos bp = BlockPos.containing(p);
			if (partOf(level, bp, nodeA) || partOf(level, bp, nodeB)) continue;
			VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
			if (shape.isEmpty()) continue;
			// Collision boxes are relative to the block, so the sample is moved into that block's
			// local frame before the containment test.
			Vec3 local = p.subtract(bp.getX(), bp.getY(), bp.getZ());
			for (AABB box : shape.toAabbs()) {
				if (box.contains(local)) return true;
			}
		}
		return false;
	}

	private static boolean partOf(Level level, BlockPos pos, BlockPos node) {
		if (pos.equals(node)) return true;
		return level.getBlockEntity(pos) instanceof IMultiBlockEntity m && m.getCenter().equals(node);
	}

	/** Removes one span joining the two nodes, if there is one. */
	public static boolean removeSpan(ServerLevel level, BlockPos a, BlockPos b) {
		GridLevel g = of(level);
		IntArrayList ids = g.data.at(a.asLong());
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			if (s != null && s.joins(a.asLong(), b.asLong())) {
				remove(g, s);
				return true;
			}
		}
		return false;
	}

	/** A node was removed: every span on it goes, and each span's cable drops as items at the node, sized to
	 *  what the run cost. */
	public static void nodeRemoved(ServerLevel level, BlockPos node) {
		GridLevel g = of(level);
		// The loop walks a copy, so whatever remove() does to the node's own list cannot shift the
		// indices being walked.
		IntArrayList ids = new IntArrayList(g.data.at(node.asLong()));
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			if (s == null) continue;
			remove(g, s);
			// Each span drops its own cable cost, so a node with three spans drops three separate
			// amounts.
			drop(level, Vec3.atCenterOf(node), s.tier, s.tier.itemCost(s.length));
		}
		g.markDirty(node.asLong());
	}

	/** A tap hung (or came off): the taps of every network through this node are re-read. */
	public static void tapsChanged(ServerLevel level, BlockPos node) {
		for (GridNetwork net : of(level).networks(node.asLong())) net.tapsDirty = true;
	}

	static void remove(GridLevel g, Span s) {
		g.data.remove(s.id);
		g.markDirty(s.a);
		g.markDirty(s.b);
		g.broadcast(s, true);
	}

	static void snap(GridLevel g, Span s) {
		// A span that is already gone is ignored. Snapping it twice therefore logs, drops tails
		// and plays sounds only once.
		if (!g.data.spans.containsKey(s.id)) return;
		GridNetwork net = g.network(s.a, s.tier);
		// Rope always fails from wear. Other tiers count as struck by lightning if the strike was
		// under 40 ticks ago, otherwise as overloaded.
		String cause = s.tier == CableTier.ROPE ? "wear" : g.level.getGameTime() - s.struckAt < 40 ? "lightning" : "overload";
		ColonyMemory.at(g.level, BlockPos.containing(s.mid()), "cable_snap",
				(net == null ? 0 : net.id) + ":" + Math.min(s.a, s.b) + "-" + Math.max(s.a, s.b));
		remove(g, s);
		g.ripple(s.a);
		g.ripple(s.b);
		if (s.tier == CableTier.COPPER && cause.equals("overload")) AllanexAdvancements.awardNear(g.level, s.mid(), "power/red_hot");
		Allanex.LOG.info("[grid] {} span {} snapped ({}) between {} and {}", s.tier.getSerializedName(), s.id, cause,
				BlockPos.of(s.a), BlockPos.of(s.b));
		// Both tails fall from where they were attached.
		Vec3 d = s.attachB.subtract(s.attachA);
		// phi is the horizontal heading from A toward B. B's tail gets the opposite heading, so
		// the two tails fall away from each other.
		double phi = Math.atan2(d.z, d.x);
		g.level.addFreshEntity(SnappedCableEntity.create(g.level, s.attachA, phi, s.tier, s.length));
		g.level.addFreshEntity(SnappedCableEntity.create(g.level, s.attachB, phi + Math.PI, s.tier, s.length));
		if (s.tier == CableTier.ROPE && s.wear >= 1f) AllanexAdvancements.awardNear(g.level, s.mid(), "power/rope_snap");
		Vec3 m = s.mid();
		g.level.playSound(null, m.x, m.y, m.z, AllanexSounds.of(s.tier == CableTier.ROPE ? "rope.snap" : "wire.snap"), SoundSource.BLOCKS, 1f, 1f);
	}

	/** A superconducting span quenches: it is removed with an explosion, a cloud and a screen shake, and both
	 *  tails fall. */
	static void quench(GridLevel g, Span s) {
		if (!g.data.spans.containsKey(s.id)) return;
		ServerLevel level = g.level;
		// The midpoint is read before removal so the blast, cloud and memory all land where the
		// span hung.
		Vec3 m = s.mid();
		remove(g, s);
		level.explode(null, m.x, m.y, m.z, 2.5f, false,
				AllanexConfig.QUENCH_BREAKS_BLOCKS.get() ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
		level.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, 60, 0.8, 0.5, 0.8, 0.08);
		AnthologyBridge.shake(level, m, 0.6f, 20, 24f);
		// Both tails fall from where they were attached.
		Vec3 d = s.attachB.subtract(s.attachA);
		double phi = Math.atan2(d.z, d.x);
		level.addFreshEntity(SnappedCableEntity.create(level, s.attachA, phi, s.tier, s.length));
		level.addFreshEntity(SnappedCableEntity.create(level, s.attachB, phi + Math.PI, s.tier, s.length));
		g.ripple(s.a);
		g.ripple(s.b);
		ColonyMemory.at(level, BlockPos.containing(m), "quench", Math.min(s.a, s.b) + "-" + Math.max(s.a, s.b));
		level.playSound(null, m.x, m.y, m.z, AllanexSounds.of("quench.blast"), SoundSource.BLOCKS, 1f, 1f);
		AllanexAdvancements.awardNear(level, m, "power/quench");
		// The tender of a cryo node at either end earns the advancement too.
		for (long end : new long[] {s.a, s.b}) {
			if (level.getBlockEntity(BlockPos.of(end)) instanceof CryoNodeBlockEntity node
					&& node.tender().resolve(level) instanceof ServerPlayer p)
				AllanexAdvancements.award(p, "power/quench");
		}
		g.quenchesTotal++;
		Allanex.LOG.info("[grid] superconductor span {} quenched between {} and {}", s.id,
				BlockPos.of(s.a), BlockPos.of(s.b));
	}

	/** Is this node superconducting (cryostat cold or coil cold)? Nodes that are neither count as cold. */
	public static boolean cold(Level level, long node) {
		BlockEntity be = level.getBlockEntity(BlockPos.of(node));
		if (be instanceof CryoNodeBlockEntity c) return c.cold();
		// Any block entity that is neither a cryo node nor a coil, including none at all, counts
		// as cold.
		return !(be instanceof SuperconductingCoilBlockEntity coil) || coil.cold();
	}

	private static void drop(ServerLevel level, Vec3 at, CableTier tier, int count) {
		if (count <= 0) return;
		Item item = cableItem(tier);
		while (count > 0) {
			// Splits the count into full stacks. 150 items at a stack size of 64 drop as 64, 64
			// and 22.
			int n = Math.min(count, item.getDefaultMaxStackSize());
			Containers.dropItemStack(level, at.x, at.y, at.z, new ItemStack(item, n));
			count -= n;
		}
	}

	/** The registered cable item for a tier; a tier without one fails loudly. */
	public static Item cableItem(CableTier tier) {
		return switch (tier) {
			case ROPE -> AllanexItems.ROPE_COIL.get();
			case COPPER -> AllanexItems.COPPER_WIRE_SPOOL.get();
			case INSULATED -> AllanexItems.INSULATED_CABLE_SPOOL.get();
			case HV -> AllanexItems.HV_CABLE_SPOOL.get();
			case SUPERCONDUCTOR -> AllanexItems.SUPERCONDUCTOR_SPOOL.get();
			default -> throw new IllegalStateException("No cable item is registered for tier " + tier);
		};
	}

	// ------------------------------------------------------------------ snapshots

	/** Tooltip lines for a node: its tier, how many spans it holds out of {@code max}, and the highest span load. */
	public static void nodeLines(ServerLevel level, BlockPos node, CableTier tier, int max, List<Component> out) {
		GridLevel g = of(level);
		IntArrayList ids = g.data.at(node.asLong());
		float load = 0;
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			if (s != null) load = Math.max(load, s.load);
		}
		out.add(Component.translatable("jade.allanex.tier", Component.translatable("tier.allanex." + tier.getSerializedName())));
		out.add(Component.translatable("jade.allanex.spans", ids.size(), max));
		// Load is shown as a whole percentage, so 0.735 reads as 74.
		out.add(Component.translatable("jade.allanex.network_load", Math.round(load * 100)));
	}

	/** A multimeter reading for the clicked node: one line per span on it, plus its network's figures.
	 *  {@code null} if nothing there is a node; a node on no network reads as an unknown network. */
	public static @Nullable MultimeterReadingPayload reading(ServerLevel level, BlockPos clicked) {
		Node node = resolve(level, clicked);
		if (node == null) return null;
		GridLevel g = of(level);
		GridNetwork net = g.network(node.pos().asLong());
		List<MultimeterReadingPayload.Line> lines = new ArrayList<>();
		IntArrayList ids = g.data.at(node.pos().asLong());
		for (int i = 0; i < ids.size(); i++) {
			Span s = g.data.spans.get(ids.getInt(i));
			if (s != null) lines.add(new MultimeterReadingPayload.Line(s.id, s.length, (float) Math.abs(s.flow), s.load,
					s.wear, s.heat, s.temp, s.treeEdge, s.slip));
		}
		return net == null
				? new MultimeterReadingPayload(node.pos(), false, 0, CableTier.ROPE, 0, 0, 0, 0, 1, 0, 0, 0, 0, false, lines)
				: new MultimeterReadingPayload(node.pos(), true, net.id, net.tier,
						net.nodes.size(), net.spans.size(), (float) net.avgGeneration, (float) net.avgDemand,
						(float) net.avgPhi, (float) net.loss,
						(long) net.stored, (long) net.capacity, (float) net.rho, net.lagging, lines);
	}
}
