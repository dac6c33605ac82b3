/*
 * Boiler block tied to the boiler block entity type. It replaces normal loot with an empty list
 * whenever the entity in the loot context reports suppressDrops; otherwise it falls back to the
 * parent's drops.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.BigMachineBlock;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class BoilerBlock extends BigMachineBlock {
    public BoilerBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.BOILER, box(0, 0, 0, 1, 2, 1), true);
    }

    /** A burst boiler drops nothing. */
    @Override
    protected List<ItemStack> getDrops(
            BlockState state, LootParams.Builder params) {
        // The block entity is only present when the loot context supplies it. burst sets the flag
        // before destroying its cells, so any loot rolled during that teardown is empty.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BoilerBlockEntity b
                && b.suppressDrops()) {
            return List.of();
        }
        return super.getDrops(state, params);
    }
}
