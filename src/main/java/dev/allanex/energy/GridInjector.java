package dev.allanex.energy;

/**
 * Side input into a grid: the network asks it each tick for up to {@code headroom} FE.
 */
public interface GridInjector
{
	/**
	 * Returns the FE actually handed over; the network adds it to supply without capping it again.
	 */
	int takeInjected(int headroom);
}
