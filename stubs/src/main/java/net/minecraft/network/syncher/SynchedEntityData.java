// Stand-in for the game's synched entity data (net.minecraft.network.syncher.SynchedEntityData): values per accessor id.
package net.minecraft.network.syncher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    /** Last id given out per class; a subclass continues after its nearest registered superclass. */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID) {
            int id = -1;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                Integer last = LAST_ID.get(c);
                if (last != null) {
                    id = last;
                    break;
                }
            }
            id++;
            LAST_ID.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    /**
     * No dirty flag is set here, so a change is not recorded for sending to clients as the game
     * does; only the holder's callback runs.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null || item.accessor.serializer() != accessor.serializer()) {
            throw new IllegalArgumentException("Data id " + accessor.id() + " is not defined for " + entity.getClass().getName());
        }
        return (DataItem<T>) item;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private DataItem<?>[] itemsById = new DataItem<?>[8];

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= itemsById.length) {
                itemsById = Arrays.copyOf(itemsById, Math.max(id + 1, itemsById.length * 2));
            }
            if (itemsById[id] != null) {
                throw new IllegalArgumentException("Duplicate data id " + id + " for " + entity.getClass().getName());
            }
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        /**
         * Ids left undefined between defined ones stay null here; the game's build throws when an
         * entity leaves a synched data id undefined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
