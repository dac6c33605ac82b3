package dev.allanex.registry;

/** A block entity ticked by {@link MachineBlock#ticker}: {@code serverTick} on the server,
 *  {@code clientTick} on the client.  Only a block entity whose
 *  {@link AllanexBlockEntity#isCenter()} holds is ticked. */
public interface Ticking {
    /** Logical-server tick. */
    void serverTick();

    /** Logical-client tick; a no-op unless overridden. */
    default void clientTick() {
    }
}
