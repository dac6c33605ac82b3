// Stand-in for TinyMultiblockLib's multiblock block (net.nikdo53.tinymultiblocklib.block.BaseMultiblock).
package net.nikdo53.tinymultiblocklib.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.nikdo53.tinymultiblocklib.block.shape.MultiblockShape;
import net.nikdo53.tinymultiblocklib.block.shape.ShapeContext;
import net.nikdo53.tinymultiblocklib.block.shape.ShapeDataKey;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;
import net.nikdo53.tinymultiblocklib.blockentities.SimpleMultiBlockEntity;
import net.nikdo53.tinymultiblocklib.components.SharedStatePropertiesBuilder;

/**
 * A block spanning several cells. The cell whose state has {@link #CENTER} set is the centre;
 * placing it fills every other cell of its {@link MultiblockShape} with the same state without
 * CENTER. Removing any cell removes the whole structure; the block drops once, from the centre.
 */
public abstract class BaseMultiblock extends Block implements IMultiBlock, IMBStateSharer, EntityBlock {
    public static final BooleanProperty CENTER = BooleanProperty.create("center");
    /** Centre state -> its shape built around the origin (see getShape). */
    private final Map<BlockState, MultiblockShape> outlines = new HashMap<>();

    /** level -> (cell being removed -> its centre), handed over by the cell's block entity. */
    private static final Map<Level, Map<BlockPos, BlockPos>> REMOVING = new WeakHashMap<>();
    /** level -> (cell broken with drops -> who broke it), so that its removal drops the centre. */
    private static final Map<Level, Map<BlockPos, Breaker>> DROPPING = new WeakHashMap<>();
    /** level -> centres whose parts are being removed right now. */
    private static final Map<Level, Set<BlockPos>> TEARING = new WeakHashMap<>();

    private record Breaker(@Nullable Entity entity, ItemStack tool, long gameTime) {
    }

    protected BaseMultiblock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(CENTER, true));
    }

    // ------------------------------------------------------------------ declaration

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CENTER);
        DirectionContext direction = makeDirectional();
        if (direction != null) builder.add(direction.property());
    }

    /** The facing property and how a player's placement chooses it; null for a multiblock that does not turn. */
    public @Nullable DirectionContext makeDirectional() {
        return null;
    }

    /** Adds the cells around the centre (the centre itself is always part of the shape). */
    public abstract void makeMultiblockShape(MultiblockShape.Builder builder, ShapeContext context);

    /** The facing property is shared by every cell. */
    @Override
    public void createSharedBlockStates(SharedStatePropertiesBuilder builder) {
        DirectionContext direction = makeDirectional();
        if (direction != null) builder.add(direction.property());
    }

    /** Whether the block makes its own block entity (otherwise every cell gets a {@link SimpleMultiBlockEntity}). */
    public boolean hasCustomBE() {
        return false;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return hasCustomBE() ? null : new SimpleMultiBlockEntity(pos, state);
    }

    public RenderShape getMultiblockRenderShape(BlockState state, boolean isCenter) {
        return RenderShape.MODEL;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return getMultiblockRenderShape(state, isCenter(state));
    }

    // ------------------------------------------------------------------ shape

    @Override
    public MultiblockShape getMultiblockShape(LevelReader level, BlockPos center, BlockState state) {
        DirectionContext direction = makeDirectional();
        Direction facing = direction != null && state.hasProperty(direction.property())
                ? state.getValue(direction.property()) : Direction.NORTH;
        MultiblockShape.Builder builder = new MultiblockShape.Builder(center);
        makeMultiblockShape(builder, new ShapeContext(facing));
        return builder.build();
    }

    /** Whether the whole shape around {@code center} is free: inside the world, replaceable, and (if asked) without living entities. */
    public boolean canPlace(LevelReader level, BlockPos center, BlockState state, @Nullable Entity placer, boolean checkEntities) {
        for (BlockPos p : getMultiblockShape(level, center, state).getGlobalPositions()) {
            if (level.isOutsideBuildHeight(p) || !level.getBlockState(p).canBeReplaced()) return false;
            if (checkEntities && level instanceof Level l
                    && !l.getEntitiesOfClass(LivingEntity.class, new AABB(p), e -> e != placer && e.isAlive()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** A player places the centre facing as the direction context says, if the shape fits. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState().setValue(CENTER, true);
        DirectionContext direction = makeDirectional();
        if (direction != null) state = state.setValue(direction.property(), direction.placementDirection().apply(context));
        return canPlace(context.getLevel(), context.getClickedPos(), state, context.getPlayer(), true) ? state : null;
    }

    /** A turned multiblock (as a plan rotates it) turns its facing. */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        DirectionContext direction = makeDirectional();
        if (direction == null || !state.hasProperty(direction.property())) return super.rotate(state, rotation);
        return state.setValue(direction.property(), rotation.rotate(state.getValue(direction.property())));
    }

    /**
     * A cell's outline: the VOXEL_SHAPE its shape gave it, else a full block. The shape of each centre state is built
     * once, around the origin, as moving entities ask the outline far more often than a shape changes.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level instanceof LevelReader reader) {
            BlockPos center = IMultiBlock.getCenter(level, pos);
            BlockState centerState = level.getBlockState(center);
            if (centerState.is(this)) {
                VoxelShape shape = outlines.computeIfAbsent(centerState, s -> getMultiblockShape(reader, BlockPos.ZERO, s))
                        .getData(pos.subtract(center), ShapeDataKey.VOXEL_SHAPE);
                if (shape != null) return shape;
            }
        }
        return Shapes.block();
    }

    private static boolean isCenter(BlockState state) {
        return !state.hasProperty(CENTER) || state.getValue(CENTER);
    }

    // ------------------------------------------------------------------ placing

    /** The centre, once placed, fills the other cells of its shape. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide() || !isCenter(state) || oldState.is(this)) return;
        BlockState part = state.setValue(CENTER, false);
        for (BlockPos p : getMultiblockShape(level, pos, state).getGlobalPositions()) {
            if (p.equals(pos)) continue;
            if (!level.setBlock(p, part, Block.UPDATE_ALL) && !level.getBlockState(p).is(this)) continue;
            if (level.getBlockEntity(p) instanceof IMultiBlockEntity m) m.setCenter(pos);
        }
    }

    // ------------------------------------------------------------------ breaking

    /** Only the centre drops the block. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return isCenter(state) ? super.getDrops(state, params) : List.of();
    }

    /** A part broken with drops by code: its removal, which follows, drops the centre. */
    @Override
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        super.spawnAfterBreak(state, level, pos, tool, dropExperience);
        if (!isCenter(state) && level.getBlockState(pos) == state) markDropping(level, pos, null, tool);
    }

    /** A player (not in creative, with a tool that harvests it) breaking a part drops the centre. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && !isCenter(state) && !player.isCreative() && player.hasCorrectToolForDrops(state)) {
            markDropping(level, pos, player, player.getMainHandItem().copy());
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Breaks the structure that {@code pos} belongs to, dropping the block from the centre if asked. */
    public void destroy(BlockPos pos, Level level, BlockState state, boolean dropBlock) {
        if (level.isClientSide()) return;
        BlockPos center = IMultiBlock.getCenter(level, pos);
        BlockState centerState = level.getBlockState(center);
        if (!centerState.is(this)) {
            center = pos;
            centerState = level.getBlockState(pos);
        }
        if (dropBlock) Block.dropResources(centerState, level, center, level.getBlockEntity(center), null, ItemStack.EMPTY);
        level.removeBlock(center, false);
    }

    /** Called by a cell's block entity just before the cell is replaced by another block. */
    public static void cellRemoving(Level level, BlockPos pos, BlockPos center) {
        REMOVING.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), center.immutable());
    }

    private static void markDropping(Level level, BlockPos pos, @Nullable Entity breaker, ItemStack tool) {
        DROPPING.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), new Breaker(breaker, tool, level.getGameTime()));
    }

    /** A cell was replaced by another block: the rest of the structure goes too. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        Map<BlockPos, BlockPos> removing = REMOVING.get(level);
        BlockPos center = removing == null ? null : removing.remove(pos);
        if (center == null && isCenter(state)) center = pos;
        Map<BlockPos, Breaker> dropping = DROPPING.get(level);
        Breaker breaker = dropping == null ? null : dropping.remove(pos);
        if (breaker != null && breaker.gameTime() != level.getGameTime()) breaker = null;
        if (center != null) breakStructure(level, center, pos, state, breaker);
    }

    private void breakStructure(ServerLevel level, BlockPos center, BlockPos removed, BlockState removedState, @Nullable Breaker breaker) {
        BlockState centerState = level.getBlockState(center);
        if (!center.equals(removed) && centerState.is(this) && isCenter(centerState)) {
            // A part went: the centre goes (dropping the block if the part was broken with drops)
            // and its own removal takes the other parts.
            if (breaker != null) {
                Block.dropResources(centerState, level, center, level.getBlockEntity(center), breaker.entity(), breaker.tool());
            }
            level.removeBlock(center, false);
            return;
        }
        Set<BlockPos> tearing = TEARING.computeIfAbsent(level, l -> new HashSet<>());
        if (!tearing.add(center)) return;
        try {
            BlockState shapeState = removedState.setValue(CENTER, true);
            for (BlockPos p : getMultiblockShape(level, center, shapeState).getGlobalPositions()) {
                if (p.equals(removed)) continue;
                BlockState s = level.getBlockState(p);
                if (!s.is(this) || isCenter(s)) continue;
                if (level.getBlockEntity(p) instanceof IMultiBlockEntity m && !m.getCenter().equals(center)) continue;
                level.removeBlock(p, false);
            }
        } finally {
            tearing.remove(center);
        }
    }
}
