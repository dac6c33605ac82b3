package dev.allanex.energy;

import org.jspecify.annotations.Nullable;

/**
 * Optional capability exposing one {@link GridMember} per cable tier.
 */
public interface GridMultiMember
{
	/** The grid-side member for a tier, or {@code null} if there is no grid side at that tier. */
	@Nullable
	GridMember gridSide(CableTier tier);
}
