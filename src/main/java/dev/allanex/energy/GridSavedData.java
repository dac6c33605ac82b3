/*
 * Keeps every span by id together with two derived indexes, endpoint to span ids and chunk to
 * endpoints, which add and remove keep in step. Fuse states, phase links and masts are stored as
 * given. On load the codec's list of spans is replayed through add, so both indexes are rebuilt
 * rather than read from disk.
 */
package dev.allanex.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persisted grid structure: every span, indexed by endpoint and by chunk, plus fuse states, phase links and masts.
 */
public final class GridSavedData extends SavedData
{
	public static final int VERSION = 1;
	/**
	 * Spans and fuses are written as plain lists of their map values and keyed again on load.
	 * Absent fields fall back to empty lists and a next id of 1.
	 */
	public static final Codec<GridSavedData> CODEC = RecordCodecBuilder.create(i -> i
			.group(Codec.INT.optionalFieldOf("version", VERSION).forGetter(d -> VERSION),
					Span.CODEC.listOf().optionalFieldOf("spans", List.of()).forGetter(d -> new ArrayList<>(d.spans.values())),
					FuseState.CODEC.listOf().optionalFieldOf("fuses", List.of()).forGetter(d -> new ArrayList<>(d.fuses.values())),
					PhaseLink.CODEC.listOf().optionalFieldOf("phaseLinks", List.of()).forGetter(d -> d.phaseLinks),
					Codec.LONG.listOf().optionalFieldOf("masts", List.of()).forGetter(d -> d.masts),
					Codec.INT.optionalFieldOf("nextSpanId", 1).forGetter(d -> d.nextSpanId))
			.apply(i, (version, spans, fuses, links, masts, nextId) -> new GridSavedData(version, spans, fuses, links, masts, nextId)));
	public static final SavedDataType<GridSavedData> TYPE = new SavedDataType<>(Allanex.id("grid"), GridSavedData::new, CODEC);

	/**
	 * A linked map keeps insertion order, so spans are written back in the order they were added.
	 */
	public final Int2ObjectLinkedOpenHashMap<Span> spans = new Int2ObjectLinkedOpenHashMap<>();
	/** endpoint → ids of the spans ending there */
	public final Long2ObjectOpenHashMap<IntArrayList> byNode = new Long2ObjectOpenHashMap<>();
	/** chunk → set of span endpoints inside it */
	public final Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();
	/** Fuse states keyed by packed position, persisted with the grid. */
	public final Long2ObjectOpenHashMap<FuseState> fuses = new Long2ObjectOpenHashMap<>();
	/** Pairs of linked node positions. */
	public final List<PhaseLink> phaseLinks = new ArrayList<>();
	/** Packed mast positions. */
	public final List<Long> masts = new ArrayList<>();

	public int nextSpanId = 1;

	public GridSavedData()
	{
	}

	/**
	 * Because add calls setDirty, data built by this constructor is already marked dirty.
	 */
	private GridSavedData(int version, List<Span> spanList, List<FuseState> fuseList, List<PhaseLink> links, List<Long> mastList, int nextId)
	{
		for (Span s : spanList)
			add(s);
		for (FuseState f : fuseList)
			fuses.put(f.pos, f);
		this.phaseLinks.addAll(links);
		this.masts.addAll(mastList);
		// The next id is raised past the largest loaded id: a stored value of 1 with span ids 3
		// and 7 gives 8, and no spans gives 1.
		this.nextSpanId = Math.max(nextId, spanList.stream().mapToInt(s -> s.id).max().orElse(0) + 1);
	}

	public record FuseState(long pos, boolean open, long resetAt, int recentTrips, boolean locked, long windowStart)
	{
		public static final Codec<FuseState> CODEC = RecordCodecBuilder.create(i -> i.group(
					Codec.LONG.fieldOf("pos").forGetter(FuseState::pos),
					Codec.BOOL.fieldOf("open").forGetter(FuseState::open),
					Codec.LONG.fieldOf("resetAt").forGetter(FuseState::resetAt),
					Codec.INT.fieldOf("recentTrips").forGetter(FuseState::recentTrips),
					Codec.BOOL.optionalFieldOf("locked", false).forGetter(FuseState::locked),
					Codec.LONG.optionalFieldOf("windowStart", 0L).forGetter(FuseState::windowStart))
			.apply(i, FuseState::new));
		/**
		 * A fresh fuse: not open, no reset time, no trips, not locked, window at zero.
		 */
		public static FuseState closed(long pos)
		{
			return new FuseState(pos, false, 0L, 0, false, 0L);
		}
	}

	public record PhaseLink(long a, long b) // packed node positions
	{
		public static final Codec<PhaseLink> CODEC = RecordCodecBuilder
				.create(i -> i.group(Codec.LONG.fieldOf("a").forGetter(PhaseLink::a), Codec.LONG.fieldOf("b").forGetter(PhaseLink::b)).apply(i, PhaseLink::new));
	}

	public static GridSavedData get(ServerLevel level)
	{
		// Creates an empty instance through TYPE's constructor when the level has none stored yet.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	public void add(Span s)
	{
		spans.put(s.id, s);
		byNode.computeIfAbsent(s.a, k -> new IntArrayList()).add(s.id);
		byNode.computeIfAbsent(s.b, k -> new IntArrayList()).add(s.id);
		// Each endpoint is filed under its own chunk, so a span crossing a chunk border shows up
		// in both chunks.
		byChunk.computeIfAbsent(chunkKey(s.a), k -> new LongOpenHashSet()).add(s.a);
		byChunk.computeIfAbsent(chunkKey(s.b), k -> new LongOpenHashSet()).add(s.b);
		setDirty();
	}

	public static long chunkKey(long node)
	{
		// Shifting right by 4 floors the block coordinate to its 16-block chunk, so x = -1 gives
		// chunk -1 and x = 17 gives chunk 1.
		return ChunkPos.pack(BlockPos.getX(node) >> 4, BlockPos.getZ(node) >> 4);
	}

	/**
	 * Span endpoints inside a chunk; an empty set if there are none.
	 */
	public LongOpenHashSet nodesIn(long chunkKey)
	{
		LongOpenHashSet s = byChunk.get(chunkKey);
		// When the chunk has entries, the live index set is returned, so callers see later changes
		// to it.
		return s == null ? new LongOpenHashSet() : s;
	}

	public Span remove(int id)
	{
		Span s = spans.remove(id);
		if (s != null)
		{
			unindex(s.a, id);
			unindex(s.b, id);
			setDirty();
		}
		return s;
	}

	private void unindex(long node, int id)
	{
		IntArrayList l = byNode.get(node);
		if (l != null)
		{
			// rem takes out one occurrence of the id, and a node is dropped from both indexes only
			// once no span ends there. The chunk's set can be left empty in byChunk.
			l.rem(id);
			if (l.isEmpty())
			{
				byNode.remove(node);
				LongOpenHashSet c = byChunk.get(chunkKey(node));
				if (c != null)
					c.remove(node);
			}
		}
	}

	public IntArrayList at(long node)
	{
		IntArrayList l = byNode.get(node);
		// As with nodesIn, this returns the live index list when there is one.
		return l == null ? new IntArrayList() : l;
	}
}
