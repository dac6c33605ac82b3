// Stand-in for the loader's built-in capabilities (net.neoforged.neoforge.capabilities.Capabilities).
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

public final class Capabilities {
    private Capabilities() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neoforge", path);
    }

    /**
     * Each of these constructor calls makes a new capability object, while the loader's create
     * methods hand back the existing capability when a name is already in use.
     */
    public static final class Energy {
        public static final BlockCapability<EnergyHandler, @Nullable Direction> BLOCK = new BlockCapability<>(id("energy_handler"));
        public static final EntityCapability<EnergyHandler, @Nullable Direction> ENTITY = new EntityCapability<>(id("energy_handler"));
        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM = new ItemCapability<>(id("energy_handler"));

        private Energy() {}
    }

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK = new BlockCapability<>(id("item_handler"));
        public static final EntityCapability<ResourceHandler<ItemResource>, @Nullable Direction> ENTITY = new EntityCapability<>(id("item_handler"));
        public static final ItemCapability<ResourceHandler<ItemResource>, ItemAccess> ITEM = new ItemCapability<>(id("item_handler"));

        private Item() {}
    }

    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, @Nullable Direction> BLOCK = new BlockCapability<>(id("fluid_handler"));
        public static final EntityCapability<ResourceHandler<FluidResource>, @Nullable Direction> ENTITY = new EntityCapability<>(id("fluid_handler"));
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM = new ItemCapability<>(id("fluid_handler"));

        private Fluid() {}
    }
}
