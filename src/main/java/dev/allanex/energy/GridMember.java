package dev.allanex.energy;

/**
 * The uniform contract every cable-reachable endpoint implements so the network solver can treat generators, consumers
 * and storage identically.
 */
public interface GridMember
{
	enum Role
	{
		GENERATOR, CONSUMER, STORAGE
	}

	Role gridRole();

	/** The member's FE accumulator; network reports aggregate these. */
	EnergyBuffer gridBuffer();

	/** How fast this member can release energy (FE/t). */
	int gridMaxOut();

	/** How fast this member can accept energy (FE/t). */
	int gridMaxIn();

	/**
	 * Work draw per tick reported to the network. Defaults to {@link #gridMaxIn()} for consumers, 0 otherwise.
	 */
	default int workDraw()
	{
		// GridNetwork sums this only into work statistics; dispatch demand comes from buffer room
		// and gridMaxIn instead.
		return gridRole() == Role.CONSUMER ? gridMaxIn() : 0;
	}

	/**
	 * Priority of this member. For storage it selects the group (clamped to 1..3) that is charged and drained first.
	 * Default 0.
	 */
	default int gridPriority()
	{
		// Storage priority 0 or below lands in group 1 and anything above 3 in group 3, so the
		// default is served first.
		return 0;
	}

	/** Whether this member takes spans. Default: true. */
	default boolean takesSpans()
	{
		return true;
	}

	/** Current validity. Invalid members are excluded from balancing. */
	boolean gridValid();

	/** Notified with the signed amount moved out of the member's buffer after dispatch. Default no-op. */
	default void gridTransferred(int delta)
	{
	}
}
