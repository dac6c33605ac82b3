// Stand-in for the loader's own capability registrations (net.neoforged.neoforge.capabilities.CapabilityHooks).
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/** The capabilities the loader gives vanilla content itself. */
public final class CapabilityHooks {
    private CapabilityHooks() {}

    /** Chests and barrels offer their slots as an item handler on every side. */
    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityType.CHEST, (be, side) -> VanillaContainerWrapper.of(be));
        event.registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityType.BARREL, (be, side) -> VanillaContainerWrapper.of(be));
    }
}
