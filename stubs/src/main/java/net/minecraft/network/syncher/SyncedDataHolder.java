// Stand-in for the game's holder of synched data (net.minecraft.network.syncher.SyncedDataHolder), implemented by Entity.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /** Called by {@link SynchedEntityData#set} after a value changed. */
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
