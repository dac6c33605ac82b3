// Stand-in for Jade's plugin loading (snownee.jade.impl); inert: it records what a plugin registers.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.StreamServerDataProvider;

/**
 * Runs a plugin's registration ({@link #load}) and keeps the providers it was given, per target
 * class, in registration order. Nothing is shown.
 */
public final class PluginRecorder implements IWailaCommonRegistration, IWailaClientRegistration {
    public final Map<Class<?>, List<StreamServerDataProvider<BlockAccessor, ?>>> blockDataProviders = new LinkedHashMap<>();
    public final Map<Class<?>, List<StreamServerDataProvider<EntityAccessor, ?>>> entityDataProviders = new LinkedHashMap<>();
    public final Map<Class<?>, List<IBlockComponentProvider>> blockComponents = new LinkedHashMap<>();
    public final Map<Class<?>, List<IEntityComponentProvider>> entityComponents = new LinkedHashMap<>();

    /** Calls the plugin's common, then client, registration, recording into this. */
    public void load(IWailaPlugin plugin) {
        // Both registrations run in one call here, whereas Jade calls the client registration only
        // on the client side.
        plugin.register(this);
        plugin.registerClient(this);
    }

    @Override
    public void registerBlockDataProvider(StreamServerDataProvider<BlockAccessor, ?> dataProvider, Class<?> targetClass) {
        blockDataProviders.computeIfAbsent(targetClass, c -> new ArrayList<>()).add(dataProvider);
    }

    @Override
    public void registerEntityDataProvider(StreamServerDataProvider<EntityAccessor, ?> dataProvider,
                                           Class<? extends Entity> entityClass) {
        entityDataProviders.computeIfAbsent(entityClass, c -> new ArrayList<>()).add(dataProvider);
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockComponents.computeIfAbsent(blockClass, c -> new ArrayList<>()).add(provider);
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityComponents.computeIfAbsent(entityClass, c -> new ArrayList<>()).add(provider);
    }
}
