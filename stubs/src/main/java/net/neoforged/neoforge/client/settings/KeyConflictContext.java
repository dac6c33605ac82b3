// Stand-in for the loader's built-in key conflict contexts (net.neoforged.neoforge.client.settings.KeyConflictContext).
package net.neoforged.neoforge.client.settings;

/** Inert on the host: no screen is ever open, so IN_GAME is always active. */
public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME;

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other;
    }
}
