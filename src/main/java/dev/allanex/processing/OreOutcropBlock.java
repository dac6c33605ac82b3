/*
 * Marks an ore with a small waterloggable rock: the block state records which of the six ores it
 * stands for and whether it holds water. Ore gives each ore a lower-case name that serves as its
 * block state value, its codec form and the path of its common block tag. On placement only the
 * water flag is set from the clicked position, so ORE keeps its default unless the placing code
 * sets it. While the block holds water, getFluidState reports a water source and updateShape
 * schedules water ticks.
 */
package dev.allanex.processing;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A small rock showing on the surface above an ore deposit (placed by {@link OutcropOreFeature}).
 * ORE names the deposit below it; it can stand in water.
 */
public class OreOutcropBlock extends Block implements SimpleWaterloggedBlock {

    /** The ores an outcrop can mark. The serialized name is the lower-case constant name. */
    public enum Ore implements StringRepresentable {
        IRON, COPPER, GOLD, TIN, ZINC, VANTITE;

        /**
         * Reads and writes the same lower-case names as getSerializedName, so a value such as
         * "zinc" decodes to ZINC.
         */
        public static final Codec<Ore> CODEC = StringRepresentable.fromEnum(Ore::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The common ore tag of this ore, for example c:ores/tin. */
        public TagKey<Block> oreTag() {
            // The tag path is built from the serialized name, so VANTITE gives c:ores/vantite. A
            // new constant gets its tag with no further code.
            return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores/" + getSerializedName()));
        }
    }

    /**
     * The property's values are the serialized names, so block states read ore=iron, ore=copper
     * and so on.
     */
    public static final EnumProperty<Ore> ORE = EnumProperty.create("ore", Ore.class);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Measured in sixteenths of a block: a centred 10 by 10 base, 6 high.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 6, 13);

    public OreOutcropBlock(BlockBehaviour.Properties props) {
        super(props);
        // Every new state starts as a dry iron outcrop; getStateForPlacement keeps IRON, so a
        // hand-placed outcrop marks iron.
        registerDefaultState(stateDefinition.any().setValue(ORE, Ore.IRON).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ORE, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placed into a water source, it holds the water.
        return defaultBlockState().setValue(WATERLOGGED,
                ctx.getLevel().getFluidState(ctx.getClickedPos()).isSourceOfType(Fluids.WATER));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A dry outcrop falls back to the Block default, so the held water exists only while
        // WATERLOGGED is true.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // The held water keeps flowing into changed neighbours.
        if (state.getValue(WATERLOGGED)) ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, level, ticks, pos, dir, neighbor, neighborState, random);
    }
}
