// Stand-in for the loader's key conflict context (net.neoforged.neoforge.client.settings.IKeyConflictContext).
package net.neoforged.neoforge.client.settings;

/** When a key mapping is active, and which other contexts it clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
