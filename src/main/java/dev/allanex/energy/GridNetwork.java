package dev.allanex.energy;

import dev.allanex.config.AllanexConfig;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * One connected span graph of a single tier. The balance loop in {@link #tick} dispatches generators, injectors and
 * storage against consumer demand, routes the result along a spanning tree and accounts the cable loss.
 */
public final class GridNetwork
{
	public final int id;
	public final CableTier tier;

	/** Span graph. Nodes are packed-pos longs; spans are the adjacency. */
	public final LongArrayList nodes = new LongArrayList();
	public final List<Span> spans = new ArrayList<>();
	public final List<Attached> members = new ArrayList<>();
	public final List<Foreign> foreign = new ArrayList<>();
	/** Side injectors feeding extra supply into the network. */
	public final List<GridInjector> injectors = new ArrayList<>();

	/** Member attached at a node, with its per-tick dispatch amounts. */
	public static final class Attached
	{
		public final GridMember member;
		public final long node;
		int give, take, offer, demand;

		Attached(GridMember m, long node)
		{
			this.member = m;
			this.node = node;
		}
	}

	/** Foreign energy handler attached at a node; the network only inserts into it. */
	public static final class Foreign
	{
		public final BlockCapabilityCache<EnergyHandler, ?> cache;
		public final long node;
		int demand, take;

		Foreign(BlockCapabilityCache<EnergyHandler, ?> cache,
				long node)
		{
			this.cache = cache;
			this.node = node;
		}
	}

	// ---- tree-solve cache, rebuilt by buildTree() ----
	final Long2IntOpenHashMap nodeIndex = new Long2IntOpenHashMap();
	long root;
	int[] parent, order;
	Span[][] parentEdge;
	boolean tapsDirty;

	boolean dead;

	GridNetwork(int id, CableTier tier)
	{
		this.id = id;
		this.tier = tier;
		// Absent positions must read as -1, because 0 is a valid index; every lookup tests for a
		// negative result.
		nodeIndex.defaultReturnValue(-1);
	}

	/**
	 * Rebuild the cached geometry from the current span set: node indices, the root (the node with the most
	 * generator output on it; tie → lowest packed-pos), the BFS tree, per-span {@code treeEdge}, and {@code bundle}.
	 */
	void buildTree()
	{
		int n = nodes.size();
		for (int i = 0; i < n; i++) nodeIndex.put(nodes.getLong(i), i);
		Long2IntOpenHashMap genCap = new Long2IntOpenHashMap();
		for (Attached a : members)
			if (a.member.gridRole() == GridMember.Role.GENERATOR)
				genCap.addTo(a.node, a.member.gridMaxOut());
		// Precondition: at least one node, or this throws.
		root = nodes.getLong(0);
		// Starting below 0 lets a node with no generators still become root; ties go to the lowest
		// packed position.
		int best = -1;
		for (int i = 0; i < n; i++)
		{
			long p = nodes.getLong(i);
			int c = genCap.get(p);
			if (c > best || (c == best && p < root))
			{
				best = c;
				root = p;
			}
		}
		Long2ObjectOpenHashMap<List<Span>> adj = new Long2ObjectOpenHashMap<>();
		for (Span s : spans)
		{
			adj.computeIfAbsent(s.a, k -> new ArrayList<>()).add(s);
			adj.computeIfAbsent(s.b, k -> new ArrayList<>()).add(s);
			s.treeEdge = false;
			s.bundle = 1;
		}
		parent = new int[n];
		parentEdge = new Span[n][];
		order = new int[n];
		// -2 marks unvisited and -1 marks the root, so a node is enqueued at most once.
		Arrays.fill(parent, -2);
		int head = 0, tail = 0;
		int r = nodeIndex.get(root);
		parent[r] = -1;
		order[tail++] = r;
		while (head < tail)
		{
			int cur = order[head++];
			long cp = nodes.getLong(cur);
			List<Span> list = adj.getOrDefault(cp, List.of());
			// Parallel spans to the same neighbour form one bundle that shares the tree edge.
			Map<Long, List<Span>> bundles = new LinkedHashMap<>();
			for (Span s : list)
				bundles.computeIfAbsent(s.other(cp), k -> new ArrayList<>()).add(s);
			for (var e : bundles.entrySet())
			{
				// The key is unboxed so the primitive lookup runs and an unknown endpoint yields
				// -1.
				int ni = nodeIndex.get((long) e.getKey());
				// Spans to already visited nodes stay non-tree edges with bundle 1 and never carry
				// flow.
				if (ni >= 0 && parent[ni] == -2)
				{
					parent[ni] = cur;
					Span[] group = e.getValue().toArray(new Span[0]);
					for (Span s : group)
					{
						s.treeEdge = true;
						s.bundle = group.length;
					}
					parentEdge[ni] = group;
					order[tail++] = ni;
				}
			}
		}
	}

	// ---- last-solve stats ----
	public double supply, demand, served, phi = 1, stored, capacity, loss;
	double rho;
	/** Exponential moving averages of the solve stats. */
	public double avgGeneration, avgDemand, avgWork, avgPhi = 1;
	public boolean lagging;
	public long lastTick = -1;

	/** A step of 20 ticks or more counts as lagging. */
	boolean isLagging(int dt)
	{
		return dt >= 20;
	}

	/**
	 * Clamps instead of wrapping: a rate of 2^30 over 4 ticks gives Integer.MAX_VALUE, not a
	 * negative int.
	 */
	static int sat(long v)
	{
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}

	// ==================================================================== tick

	/**
	 * Run one balance over this network; returns FE delivered to consumers this step (foreign endpoints included).
	 */
	double tick(ServerLevel level, int dt)
	{
		// ---- gather: quote each member's offer / demand for this step ----
		supply = 0;
		demand = 0;
		stored = 0;
		capacity = 0;
		double inj = 0;
		for (GridInjector gi : injectors)
			inj += gi.takeInjected(tier.rated * (tier.hasHeat() ? 4 : 1) * dt);
		List<Attached> gens = new ArrayList<>(), cons = new ArrayList<>();
		// Storage splits into three groups by gridPriority (clamped to 1..3); group 1 is served first.
		List<Attached> storG1 = new ArrayList<>(), storG2 = new ArrayList<>(), storG3 = new ArrayList<>();
		double work = 0;
		for (var a : members)
		{
			// Reset first, so an invalid member moves nothing in flows or commit.
			a.give = a.take = a.offer = a.demand = 0;
			if (!a.member.gridValid()) continue;
			EnergyBuffer buf = a.member.gridBuffer();
			switch (a.member.gridRole())
			{
				case GENERATOR ->
				{
					a.offer = Math.min(buf.stored(), sat((long) a.member.gridMaxOut() * dt));
					supply += a.offer;
					gens.add(a);
				}
				case CONSUMER ->
				{
					a.demand = Math.min(buf.room(), sat((long) a.member.gridMaxIn() * dt));
					demand += a.demand;
					work += a.member.workDraw();
					cons.add(a);
				}
				case STORAGE ->
				{
					int g = Math.max(1, Math.min(3, a.member.gridPriority())) - 1;
					(g == 0 ? storG1 : g == 1 ? storG2 : storG3).add(a);
					stored += buf.stored();
					capacity += buf.capacity();
				}
			}
		}
		for (Foreign f : foreign)
		{
			f.take = f.demand = 0;
			var h = f.cache.getCapability();
			// Without a handler the endpoint keeps demand and take at 0.
			if (h == null) continue;
			// simulated insert: the transaction is never committed
			try (var tx = Transaction.openRoot())
			{
				// The quote is capped at rated FE per tick over the step.
				f.demand = h.insert(sat((long) tier.rated * dt), tx);
			}
			demand += f.demand;
		}
		supply += inj;

		// ---- dispatch: supply covers demand plus expected loss; surplus charges storage, shortfall drains it, group by group ----
		double fromGen, delivered;
		// rho is the last solve's loss per served FE, so demand is grossed up for expected loss;
		// e.g. 1000 at rho 0.05 needs 1050. It starts at 0.
		double need = demand * (1 + rho);
		if (supply >= need)
		{
			for (var c : cons) c.take = c.demand;
			for (Foreign f : foreign) f.take = f.demand;
			double surplus = supply - need, charged = 0;
			for (var group : List.of(storG1, storG2, storG3))
			{
				// Remainders of half an FE or less are not worth another group.
				if (surplus - charged <= 0.5) break;
				charged += charge(group, surplus - charged, dt);
			}
			// The loss margin is drawn from generators though no member takes it.
			fromGen = need + charged;
			phi = 1;
			delivered = demand;
		}
		else
		{
			double shortfall = need - supply, discharged = 0;
			for (var group : List.of(storG1, storG2, storG3))
			{
				if (shortfall - discharged <= 0.5) break;
				discharged += discharge(group, shortfall - discharged, dt);
			}
			// Fraction of the need covered; an empty need counts as fully served.
			phi = need <= 0 ? 1 : Math.min(1.0, (supply + discharged) / need);
			// Rounding down keeps total takes within what is available.
			for (var c : cons) c.take = (int) Math.floor(phi * c.demand);
			for (Foreign f : foreign) f.take = (int) Math.floor(phi * f.demand);
			fromGen = supply;
			delivered = phi * demand;
		}
		// Generators share what is drawn beyond the injection, pro rata to their offer and never above it.
		double genShare = Math.max(0, fromGen - inj), genTotal = supply - inj;
		for (var g : gens)
		{
			// Rounding up can overshoot by under one FE per generator; the cap holds each at its
			// offer.
			g.give = genTotal <= 0 ? 0 : (int) Math.ceil(genShare * g.offer / genTotal);
			g.give = Math.min(g.give, g.offer);
		}

		// ---- physics: tree flow = Σ subtree balances ----
		computeFlows();
		// Keeps the unclipped flow for comparison after the rope squeeze.
		for (Span s : spans) s.requestedFlow = s.flow;
		if (tier == CableTier.ROPE)
		{
			ropeClip(dt);
			// Takes and gives changed in the clip, so flows are rebuilt from them.
			computeFlows();
		}

		// ---- commit (merge per member: balance moves one bucket) ----
		commit();
		served = 0;
		for (Attached c : cons) served += c.take;
		for (Foreign f : foreign) served += f.take;

		// ---- loss from final flows on tree edges only ----
		double lambda = 0;
		for (Span s : spans)
			if (s.treeEdge) lambda += Math.abs(s.flow) * tier.lossPerBlock * s.length;
		this.loss = lambda;
		// At least 1 avoids division by zero; the ratio feeds the next tick's need.
		rho = lambda / Math.max(1, served);

		// Moving averages with smoothing factor 0.01; generation and demand per tick.
		double a = 1.0 / 100;
		// Dividing by dt keeps the averages per tick whatever the step length; work is already per
		// tick.
		avgGeneration += a * ((supply - inj) / dt - avgGeneration);
		avgDemand += a * (demand / dt - avgDemand);
		avgWork += a * (work - avgWork);
		avgPhi += a * (phi - avgPhi);

		// ---- bookkeeping ----
		for (Span s : spans)
		{
			// 1.0 means the span carried exactly its tier's rated amount for the step.
			s.load = (float) (Math.abs(s.flow) / ((double) tier.rated * dt));
			s.active = true;
		}
		return delivered;
	}

	/**
	 * Distribute an FE surplus into a priority group's buffers by room-proportional share. Per-member intake is
	 * capped. Returns FE assigned.
	 */
	private double charge(List<Attached> group, double amount, int dt)
	{
		double room = 0;
		int[] rooms = new int[group.size()];
		for (int i = 0; i < group.size(); i++)
		{
			var a = group.get(i);
			rooms[i] = Math.min(a.member.gridBuffer().room(), sat((long) a.member.gridMaxIn() * dt));
			room += rooms[i];
		}
		if (room <= 0) return 0;
		double use = Math.min(room, amount), done = 0;
		for (int i = 0; i < group.size(); i++)
		{
			// Rounding down keeps the sum within use. Rooms 300 and 100 with 200 to place give 150
			// and 50.
			int t = (int) Math.floor(use * rooms[i] / room);
			group.get(i).take += t;
			done += t;
		}
		return done;
	}

	/**
	 * Draws from a priority group in proportion to what each can release; returns FE assigned.
	 */
	private double discharge(List<Attached> group, double amount, int dt)
	{
		double avail = 0;
		int[] r = new int[group.size()];
		for (int i = 0; i < group.size(); i++)
		{
			var a = group.get(i);
			r[i] = Math.min(a.member.gridBuffer().stored(), sat((long) a.member.gridMaxOut() * dt));
			avail += r[i];
		}
		if (avail <= 0) return 0;
		double use = Math.min(avail, amount), done = 0;
		for (int i = 0; i < group.size(); i++)
		{
			// Rounding up, capped at each member's limit, may return up to one FE per member above
			// the amount.
			int g = (int) Math.ceil(use * r[i] / avail);
			g = Math.min(g, r[i]);
			group.get(i).give += g;
			done += g;
		}
		return done;
	}

	/** Per-node balance → subtree sums → per-edge tree flow. O(V+E). */
	private void computeFlows()
	{
		int n = nodes.size();
		double[] b = new double[n];
		for (Attached a : members)
		{
			int i = nodeIndex.get(a.node);
			if (i >= 0) b[i] += a.give - a.take;
		}
		for (Foreign f : foreign)
		{
			int i = nodeIndex.get(f.node);
			if (i >= 0) b[i] -= f.take;
		}
		for (Span s : spans) s.flow = 0;
		// Reverse BFS order handles children before parents, so b[i] already holds its whole
		// subtree; index 0 is the root and has no parent edge.
		for (int k = n - 1; k > 0; k--)
		{
			int i = order[k];
			Span[] edge = parentEdge[i];
			if (edge != null)
			{
				// Positive flow means the subtree pushes toward the parent, negative that it
				// draws; the bundle shares it evenly.
				double f = b[i];
				for (Span s : edge) s.flow = f / edge.length;
				b[parent[i]] += b[i];
			}
		}
	}

	/**
	 * Rope span squeeze: any subtree whose flow exceeds the rope's capacity scales its members proportionally and
	 * the flows are recomputed.
	 */
	private void ropeClip(int dt)
	{
		// Each rope span carries at most 40 FE per tick; the 1e-6 margins absorb floating error.
		double cap = (double) CableTier.ROPE.rated * dt;
		int n = nodes.size();
		boolean[] inSub = new boolean[n];
		for (int k = n - 1; k > 0; k--)
		{
			int i = order[k];
			Span[] edge = parentEdge[i];
			if (edge == null) continue;
			double f = 0;
			for (Span s : edge) f += s.flow;
			double per = Math.abs(f) / edge.length;
			for (Span s : edge)
				s.slip = per > cap + 1e-6;
			if (Math.abs(f) <= cap * edge.length + 1e-6) continue;
			Arrays.fill(inSub, false);
			markSubtree(i, inSub);
			// allowed flow across this bundle
			double allowed = cap * edge.length;
			if (f < 0)
			{
				// subtree draws more than the rope carries: scale down takes inside it
				double kTake = allowed / Math.abs(f);
				double cut = 0, givenOut = 0;
				for (var a : members)
				{
					int ni = nodeIndex.get(a.node);
					if (ni >= 0 && inSub[ni])
					{
						int t = (int) Math.floor(a.take * kTake);
						cut += a.take - t;
						a.take = t;
					}
					else if (ni >= 0) givenOut += a.give;
				}
				for (var fo : foreign)
				{
					int ni = nodeIndex.get(fo.node);
					if (ni >= 0 && inSub[ni])
					{
						int t = (int) Math.floor(fo.take * kTake);
						cut += fo.take - t;
						fo.take = t;
					}
				}
				// Gives outside are cut by what the takes inside lost, clamped at zero.
				double kGive = givenOut <= 0 ? 1 : Math.max(0, (givenOut - cut) / givenOut);
				for (var a : members)
				{
					int ni = nodeIndex.get(a.node);
					if (ni >= 0 && !inSub[ni]) a.give = (int) Math.ceil(a.give * kGive);
				}
			}
			else
			{
				// subtree pushes more than the rope carries: cut takes outside and gives inside by the excess
				double reduce = f - allowed;
				double outside = 0;
				for (var a : members)
				{
					int ni = nodeIndex.get(a.node);
					if (ni >= 0 && !inSub[ni]) outside += a.take;
				}
				for (var fo : foreign)
				{
					int ni = nodeIndex.get(fo.node);
					if (ni >= 0 && !inSub[ni]) outside += fo.take;
				}
				// Outside takes and inside gives are each cut by the full excess, clamped at zero.
				double kOut = outside <= 0 ? 1 : Math.max(0, (outside - reduce) / outside);
				double givenInSub = 0;
				for (var a : members)
				{
					int ni = nodeIndex.get(a.node);
					if (ni >= 0 && !inSub[ni]) a.take = (int) Math.floor(a.take * kOut);
					else if (ni >= 0) givenInSub += a.give;
				}
				for (var fo : foreign)
				{
					int ni = nodeIndex.get(fo.node);
					if (ni >= 0 && !inSub[ni]) fo.take = (int) Math.floor(fo.take * kOut);
				}
				double kIn = givenInSub <= 0 ? 1 : Math.max(0, (givenInSub - reduce) / givenInSub);
				for (var a : members)
				{
					int ni = nodeIndex.get(a.node);
					if (ni >= 0 && inSub[ni]) a.give = (int) Math.ceil(a.give * kIn);
				}
			}
			computeFlows(); // so upstream bundles see the reduced flow
		}
	}

	private void markSubtree(int root, boolean[] mark)
	{
		// Repeats passes until nothing changes, costing up to tree depth passes over all nodes.
		mark[root] = true;
		// repeat until no node with a marked parent is left unmarked
		boolean changed = true;
		while (changed)
		{
			changed = false;
			for (int i = 0; i < nodes.size(); i++)
				if (!mark[i] && parent[i] >= 0 && mark[parent[i]])
				{
					mark[i] = true;
					changed = true;
				}
		}
	}

	/** Apply give/take to members (one bucket move per member) and give foreign endpoints their share. */
	private void commit()
	{
		// Identity keys merge a member attached at several nodes, so its buffer sees one net fill
		// or drain.
		Map<GridMember, int[]> net = new IdentityHashMap<>();
		for (var a : members)
			net.computeIfAbsent(a.member, k -> new int[1])[0] += a.take - a.give;
		for (var e : net.entrySet())
		{
			int d = e.getValue()[0];
			EnergyBuffer buf = e.getKey().gridBuffer();
			if (d > 0) buf.fill(d);
			else if (d < 0) buf.drain(-d);
			// Positive means energy left the buffer; called even when the net amount is zero.
			e.getKey().gridTransferred(-d);
		}
		for (Foreign f : foreign)
		{
			var h = f.cache.getCapability();
			if (h != null && f.take > 0)
			{
				try (var tx = Transaction.openRoot())
				{
					// The real insert is committed; it may accept less than the quoted take, and
					// the result is not read.
					h.insert(f.take, tx);
					tx.commit();
				}
			}
		}
	}

	/** Work draw of all valid members plus the foreign demand of the last solve. */
	public double workDemand()
	{
		double d = 0;
		for (var a : members)
			if (a.member.gridValid()) d += a.member.workDraw();
		for (Foreign f : foreign) d += f.demand;
		return d;
	}

	/**
	 * Net surplus of the last solve with this member's own demand and offer taken out.
	 */
	public double surplusWithout(GridMember self)
	{
		double own = 0;
		for (var a : members)
			if (a.member == self) own += a.demand - a.offer;
		return supply - demand + own;
	}

	/** Root node of the spanning tree (the node with the most generator output). */
	public long root()
	{
		return root;
	}

	/** Configured cable heat multiplier. */
	static double heatMul()
	{
		return AllanexConfig.CABLE_HEAT_MULTIPLIER.get();
	}
}
