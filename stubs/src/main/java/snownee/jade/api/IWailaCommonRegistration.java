// Stand-in for Jade's server-side registration (snownee.jade.api.IWailaCommonRegistration); inert.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface IWailaCommonRegistration {
    /** Streams data for blocks whose block or block entity is of the class. */
    void registerBlockDataProvider(StreamServerDataProvider<BlockAccessor, ?> dataProvider, Class<?> targetClass);

    void registerEntityDataProvider(StreamServerDataProvider<EntityAccessor, ?> dataProvider,
                                    Class<? extends Entity> entityClass);
}
