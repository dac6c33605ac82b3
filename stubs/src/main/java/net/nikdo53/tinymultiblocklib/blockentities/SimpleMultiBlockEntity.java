// Stand-in for TinyMultiblockLib's default multiblock block entity (net.nikdo53.tinymultiblocklib.blockentities.SimpleMultiBlockEntity).
package net.nikdo53.tinymultiblocklib.blockentities;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/** The block entity of multiblocks without one of their own: it only links the cells to the centre. */
public class SimpleMultiBlockEntity extends AbstractMultiBlockEntity {
    /** Valid on every multiblock that has no block entity of its own. */
    private static final BlockEntityType<SimpleMultiBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("tinymultiblocklib", "simple_multiblock"),
            new BlockEntityType<>(SimpleMultiBlockEntity::new, Set.of()) {
                @Override
                public boolean isValid(BlockState state) {
                    return state.getBlock() instanceof BaseMultiblock mb && !mb.hasCustomBE();
                }
            });

    public SimpleMultiBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
