package dev.allanex.registry;

import dev.allanex.command.SystemProfiler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Base for a machine block backed by a block entity, with an optional facing property.
 *  Right-click opens the {@link MenuProvider} at the block's position, if there is one. */
public class MachineBlock extends Block implements EntityBlock {
    /** Declarative facing:

     *  <ul>
     *    <li>{@link #NONE},no directional property </li>
     *    <li>{@link #HORIZONTAL},a {@code horizontal_facing} property; the default state faces {@code north}. </li>
     *    <li>{@link #ALL},a full {@code facing} property; the default state faces {@code up}.</li>
     *  </ul>
     */
    public enum Facing {NONE, HORIZONTAL, ALL}

    /** Marker for held items that the block must not react to; their use passes through. */
    public interface BlockTool {}

    public static final EnumProperty<Direction> HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    private final Supplier<? extends BlockEntityType<?>> type;
    private final boolean geo;
    private final VoxelShape shape;

    public MachineBlock(BlockBehaviour.Properties props, Supplier<? extends BlockEntityType<?>> type, boolean geo, VoxelShape shape) {
        super(props);
        this.type = type;
        this.geo = geo;
        this.shape = shape;
        // Block's constructor builds the state definition before this body runs, so facingMode()
        // is already called during super(props). Overrides must return a constant that reads no
        // subclass fields, which are still unset at that point.
        BlockState def = stateDefinition.any();
        // The property's starting value in any() is not relied on. The facing default is set
        // explicitly: north for HORIZONTAL, up for ALL.
        if (facingMode() == Facing.HORIZONTAL) def = def.setValue(HORIZONTAL_FACING, Direction.NORTH);
        else if (facingMode() == Facing.ALL) def = def.setValue(FACING, Direction.UP);
        // Runs inside the constructor, so overrides of defaultState() see no subclass fields
        // either.
        registerDefaultState(defaultState(def));
    }

    /** A full-block machine with the standard collision box. */
    public MachineBlock(BlockBehaviour.Properties props, Supplier<? extends BlockEntityType<?>> type, boolean geo) {
        this(props, type, geo, Shapes.block());
    }

    /** Which directional property this block uses (default {@link Facing#NONE}). */
    protected Facing facingMode() {
        return Facing.NONE;
    }

    /** Hook for subclasses to set additional default-state properties after the base facing default is applied. */
    protected BlockState defaultState(BlockState state) {
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must select the same property as the constructor and getStateForPlacement. setValue on a
        // property the state lacks throws.
        if (facingMode() == Facing.HORIZONTAL) builder.add(HORIZONTAL_FACING);
        else if (facingMode() == Facing.ALL) builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return switch (facingMode()) {
            case NONE -> defaultBlockState();
            // Opposite of the placer's horizontal look direction, so the front faces the player.
            case HORIZONTAL -> defaultBlockState().setValue(HORIZONTAL_FACING, ctx.getHorizontalDirection().getOpposite());
            // Faces away from the clicked surface; placing against a ceiling gives DOWN.
            case ALL -> defaultBlockState().setValue(FACING, ctx.getClickedFace());
        };
    }

    /** The block's front from whichever facing property it has; {@code NORTH} when it has none. */
    public static Direction front(BlockState state) {
        // A state holds at most one of the two properties, since createBlockStateDefinition adds
        // only one.
        if (state.hasProperty(HORIZONTAL_FACING)) return state.getValue(HORIZONTAL_FACING);
        return state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        if (state.hasProperty(HORIZONTAL_FACING))
            return state.setValue(HORIZONTAL_FACING, rotation.rotate(state.getValue(HORIZONTAL_FACING)));
        // Blocks without a facing property are returned unchanged.
        return state.hasProperty(FACING)
                ? state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                : state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that maps the current front to its mirror image.
        return rotate(state, mirror.getRotation(front(state)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Blocks with geo set render no block model.
        return geo ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The same shape is returned for every state; it is not turned with the facing.
        return shape;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The supplier is read only when a block entity is created, not at block construction.
        return type.get().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> t) {
        return ticker(level, t, type.get());
    }

    /** Ticker dispatch for a simple machine: ticks a {@link Ticking} center block entity on its side.
     *  Block entities of another type than {@code own} get no ticker. Server ticks of logistics
     *  block entities are timed by the profiler. */
    public static <T extends BlockEntity> @Nullable BlockEntityTicker<T> ticker(
            Level level, BlockEntityType<T> t, BlockEntityType<?> own) {
        // Identity check: a block entity of any other type gets no ticker.
        if (t != own) return null;
        return level.isClientSide()
                ? (lvl, pos, state, be) -> {
            // Only center block entities tick; the rest are skipped every tick.
            if (be instanceof Ticking tk && be instanceof AllanexBlockEntity abe && abe.isCenter()) tk.clientTick();
        }
                : (lvl, pos, state, be) -> {
            if (be instanceof Ticking tk && be instanceof AllanexBlockEntity abe && abe.isCenter()) {
                // Only logistics block entities pay for the nanoTime calls; t0 is taken
                // immediately before serverTick.
                if (SystemProfiler.logistics(be)) {
                    long t0 = System.nanoTime();
                    tk.serverTick();
                    SystemProfiler.add(SystemProfiler.Part.LOGISTICS, t0);
                } else {
                    tk.serverTick();
                }
            }
        };
    }

    /** Bare-hand right-click opens the block's menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return openMenu(level, pos, player);
    }

    /** A held {@link BlockTool} passes; any other item falls back to the default handling. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        if (stack.getItem() instanceof BlockTool) {
            // PASS lets the held tool's own use run instead of the block's.
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Open whatever {@link MenuProvider} sits at {@code pos}. */
    public static InteractionResult openMenu(Level level, BlockPos pos, Player player) {
        MenuProvider menu = level.getBlockEntity(pos) instanceof MenuProvider mp ? mp : null;
        // No menu here: PASS leaves the click to other handling.
        if (menu == null) return InteractionResult.PASS;
        // The menu opens only on the server. Both sides return SUCCESS so they agree on the
        // result.
        if (player instanceof ServerPlayer sp) sp.openMenu(menu, pos);
        return InteractionResult.SUCCESS;
    }
}
