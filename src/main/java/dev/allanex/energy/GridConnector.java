package dev.allanex.energy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block at a fixed position that cables can terminate on, and therefore a node of the span graph.
 */
public interface GridConnector
{
	/** Whether cables of the given {@link CableTier} may terminate here. */
	boolean acceptsTier(CableTier tier);

	/** How many cables of any tier may terminate here. */
	int maxSpans();

	/** Where a cable attaches to this block, as an absolute point. */
	Vec3 attachPoint(BlockPos pos, BlockState state);

	/**
	 * Where a cable heading toward {@code toward} ends on this block. Default: the {@link #attachPoint attach point}.
	 */
	default Vec3 cableEnd(BlockPos pos, BlockState state, Vec3 toward)
	{
		return attachPoint(pos, state);
	}

	/**
	 * The seat rule combined: tier policy first, then the span count against {@link #maxSpans()}.
	 */
	default Grid.SpanResult accepts(CableTier tier, List<Span> spans)
	{
		// Tier is checked before span count, so a full node asked for a disallowed tier reports
		// WRONG_TIER, not NODE_FULL.
		if (!acceptsTier(tier)) return Grid.SpanResult.WRONG_TIER;
		// Full once existing spans reach maxSpans; with maxSpans() of 0 every allowed tier is
		// refused as NODE_FULL.
		return spans.size() >= maxSpans() ? Grid.SpanResult.NODE_FULL : Grid.SpanResult.OK;
	}

	/**
	 * Span-length limit for this attachment. Defaults to the tier's own {@link CableTier#maxSpan}.
	 */
	default double spanLimit(CableTier tier)
	{
		return tier.maxSpan;
	}

	/** Whether this node taps its neighbouring blocks. Default: true. */
	default boolean tapsNeighbours()
	{
		return true;
	}
}
