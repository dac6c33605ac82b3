/*
 * Multiblock machine block on TinyMultiblockLib. The offsets list holds cells relative to the
 * center, rotated by a horizontal facing opposite the placer's look. The block entity comes from
 * the type supplier, ticking goes through MachineBlock.ticker, and right-clicking any cell opens
 * the center's menu through MachineBlock.openMenu. With geo, each cell's VoxelShape comes from
 * MachineShapes keyed by the block's registry path, and the block renders invisible.
 */
package dev.allanex.registry;

import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;
import net.nikdo53.tinymultiblocklib.block.shape.MultiblockShape;
import net.nikdo53.tinymultiblocklib.block.shape.ShapeContext;
import net.nikdo53.tinymultiblocklib.blockentities.AbstractMultiBlockEntity;

/**
 * Máquina multibloque (TinyMultiblockLib): ocupa las celdas de {@code offsets}
 * alrededor del centro, que lleva el menú y el tick. Con {@code geo}, cada
 * celda toma su forma de MachineShapes y el bloque no se dibuja como modelo.
 */
public class BigMachineBlock extends BaseMultiblock {
    /**
     * Dereferenced only in newBlockEntity and getTicker, so the block entity type need not exist
     * when the block is constructed.
     */
    private final java.util.function.Supplier<? extends net.minecraft.world.level.block.entity.BlockEntityType<?>> type;
    /**
     * Stored exactly as passed and handed out unchanged by offsets(), so callers share this list.
     */
    private final java.util.List<net.minecraft.core.Vec3i> offsets;
    private final boolean geo;

    public BigMachineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties props,
                           java.util.function.Supplier<? extends net.minecraft.world.level.block.entity.BlockEntityType<?>> type,
                           java.util.List<net.minecraft.core.Vec3i> offsets, boolean geo) {
        super(props);
        this.type = type;
        this.offsets = offsets;
        this.geo = geo;
    }

    /** Todas las celdas de la caja x0..x1, y0..y1, z0..z1 (inclusive). */
    public static java.util.List<net.minecraft.core.Vec3i> box(int x0, int y0, int z0, int x1, int y1, int z1) {
        // x runs outermost and z innermost. box(-1,0,-1,1,2,1) yields 3*3*3 = 27 cells, including
        // (0,0,0). Any min greater than its max gives an empty list.
        var list = new java.util.ArrayList<net.minecraft.core.Vec3i>();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    list.add(new net.minecraft.core.Vec3i(x, y, z));
        return list;
    }

    @Override
    public IMultiBlock.@org.jspecify.annotations.Nullable DirectionContext makeDirectional() {
        // Facing is the opposite of the player's horizontal look, so the front faces the player
        // who placed it.
        return new IMultiBlock.DirectionContext(
                net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                ctx -> ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void makeMultiblockShape(MultiblockShape.Builder builder, ShapeContext context) {
        var dir = context.getDirection();
        // Pushing the direction first makes the builder rotate every offset added below by the
        // block's facing.
        builder.pushDirectionalOperation(dir);
        // Las celdas del footprint, rotadas según la dirección; sin geometría
        // propia el centro (0,0,0) no se agrega.
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this).getPath();
        // Uses the registry path, so the block must already be registered. Without geo, shapes
        // stays null and every cell falls back to the library's default shape.
        java.util.Map<net.minecraft.core.Vec3i, net.minecraft.world.phys.shapes.VoxelShape> shapes = geo ? dev.allanex.registry.MachineShapes.of(id) : null;
        // Every footprint cell needs a shape, or placement logic fails here with the id and
        // offsets. Extra shapes beyond the footprint are allowed.
        if (shapes != null && !shapes.keySet().containsAll(offsets))
            throw new IllegalStateException("MachineShapes of " + id + " miss cells of its footprint " + offsets);
        // With geo, the center is added with its own shape. Without geo, it is skipped and every
        // other cell is added as a plain cell.
        for (var o : offsets) {
            if (shapes != null) { // geometría custom: cada celda con su VoxelShape
                builder.addNoLogic(o.getX(), o.getY(), o.getZ(),
                    net.nikdo53.tinymultiblocklib.block.shape.ShapeDataKey.Pair.of(net.nikdo53.tinymultiblocklib.block.shape.ShapeDataKey.VOXEL_SHAPE, shapes.get(o)));
            } else if (o.getX() == 0 && o.getY() == 0 && o.getZ() == 0) {
                continue; // el centro no se agrega
            } else {
                builder.addNoLogic(o.getX(), o.getY(), o.getZ());
            }
        }
    }

    @Override
    public boolean hasCustomBE() {
        // Tells the library to build block entities through newBlockEntity below.
        return true;
    }

    @Override
    public @org.jspecify.annotations.Nullable AbstractMultiBlockEntity newBlockEntity(
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The type must create an AbstractMultiBlockEntity, otherwise this cast throws
        // ClassCastException.
        return (AbstractMultiBlockEntity) type.get().create(pos, state);
    }

    @Override
    public net.minecraft.world.level.block.RenderShape getMultiblockRenderShape(
            net.minecraft.world.level.block.state.BlockState state, boolean isCenter) {
        // Con geometría propia el bloque no se dibuja como modelo.
        return geo ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    @Override
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.entity.BlockEntityType<T> t) {
        // Passes the requested type together with this block's own type to the shared MachineBlock
        // ticker.
        return MachineBlock.ticker(level, t, type.get());
    }

    /** Clic derecho abre el menú del centro. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state,
                                                                   net.minecraft.world.level.Level level,
                                                                   net.minecraft.core.BlockPos pos,
                                                                   net.minecraft.world.entity.player.Player player,
                                                                   net.minecraft.world.phys.BlockHitResult hit) {
        // getCenter maps whichever cell was clicked to the center position, so the menu always
        // belongs to the center.
        return MachineBlock.openMenu(level, IMultiBlock.getCenter(level, pos), player);
    }

    /** Las herramientas de bloque (BlockTool) pasan de largo en vez de usarse sobre la celda. */
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
                                                              net.minecraft.world.level.block.state.BlockState state,
                                                              net.minecraft.world.level.Level level,
                                                              net.minecraft.core.BlockPos pos,
                                                              net.minecraft.world.entity.player.Player player,
                                                              net.minecraft.world.InteractionHand hand,
                                                              net.minecraft.world.phys.BlockHitResult hit) {
        // PASS lets BlockTool items run their own use logic. All other items go through the
        // multiblock superclass.
        return stack.getItem() instanceof MachineBlock.BlockTool ? net.minecraft.world.InteractionResult.PASS
            : super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Returns the same list given to the constructor.
     */
    public java.util.List<net.minecraft.core.Vec3i> offsets() { return offsets; }
}
