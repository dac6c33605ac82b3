package dev.allanex.logistics;

import dev.allanex.energy.WrenchItem;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.block.IMBStateSharer;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;
import net.nikdo53.tinymultiblocklib.block.shape.MultiblockShape;
import net.nikdo53.tinymultiblocklib.block.shape.ShapeContext;
import net.nikdo53.tinymultiblocklib.components.SharedStatePropertiesBuilder;

import org.jspecify.annotations.Nullable;

/**
 * A 3×3 catch net. Its shape is a thin web at {@link #PLANE}; {@link #tryCatch} empties a
 * caught crate, and the crate item itself, into the inventory below the centre block.
 */
public class CatchNetBlock extends BaseMultiblock {
    /** Set when a crate lands; a scheduled tick clears it after {@link #BOUNCE_TICKS}. */
    public static final BooleanProperty BOUNCE = BooleanProperty.create("bounce");
    /**
     * Matches the top of NET: 12 of 16 pixels is 0.75 of a block.
     */
    public static final double PLANE = 0.75;
    /**
     * Game ticks. 10 ticks is half a second at 20 ticks per second.
     */
    public static final int BOUNCE_TICKS = 10;
    //a web two pixels thick across the whole block
    private static final VoxelShape NET =
            Block.box(0.0, 10.0, 0.0, 16.0, 12.0, 16.0);

    public CatchNetBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(BOUNCE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(BOUNCE);
    }

    @Override
    public void createSharedBlockStates(SharedStatePropertiesBuilder builder) {
        super.createSharedBlockStates(builder);
        // Registered as shared, so it is the property IMBStateSharer sets in bounce and tick.
        builder.add(BOUNCE);
    }

    @Override
    public @Nullable DirectionContext makeDirectional() {
        //faces the player who places it
        return new DirectionContext(HorizontalDirectionalBlock.FACING,
                ctx -> ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void makeMultiblockShape(MultiblockShape.Builder b, ShapeContext ctx) {
        // The offsets below are turned to match the facing.
        b.pushDirectionalOperation(ctx.getDirection());
        for (int r = -1; r <= 1; r++) {
            for (int u = -1; u <= 1; u++) {
                if (r == 0 && u == 0) continue; //the centre is this block itself
                // Offsets -1 to 1 on both horizontal axes, at the same height, skipping the
                // centre. That gives the 8 outer blocks of the 3×3 net.
                b.addNoLogic(r, 0, u);
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return NET;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Outline and collision use the same thin web, so a crate rests at PLANE on any of the
        // nine blocks.
        return NET;
    }

    /**
     * A wrench holding a link start, used without sneaking, targets the launcher at this net's
     * centre.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof WrenchItem && stack.has(AllanexComponents.LINK_START.get())
                && !player.isShiftKeyDown()) {
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
                // Uses the centre, so clicking any of the nine blocks targets the same launcher.
                return CrateLauncherBlockEntity.targetFromWrench(sl, sp, stack, IMultiBlock.getCenter(level, pos));
            }
            // The client only reports success. The server does the work.
            return InteractionResult.SUCCESS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Empty the crate into the inventory under the centre — its contents, then the crate item
     * itself. All inserts happen in one transaction, so if any part does not fit nothing is
     * inserted and false is returned.
     */
    public static boolean tryCatch(ServerLevel sl, BlockPos center, ItemStack crate) {
        // The inventory directly under the centre, reached through its top face.
        var handler = sl.getCapability(Capabilities.Item.BLOCK, center.below(), Direction.UP);
        if (handler == null) return false;
        List<ItemStack> all = new ArrayList<>();
        var stored = crate.get(DataComponents.CONTAINER);
        if (stored != null) stored.nonEmptyItemCopyStream().forEach(all::add);
        // Always a single crate, whatever the stack count, and emptied so the contents are not
        // inserted twice.
        ItemStack shell = crate.copyWithCount(1);
        shell.remove(DataComponents.CONTAINER);
        all.add(shell);
        try (var tx = Transaction.openRoot()) {
            for (ItemStack part : all) {
                // insert returns how much it took. A partial insert counts as a failure.
                if (handler.insert(ItemResource.of(part), part.getCount(), tx) < part.getCount()) {
                    // Leaving the try block without commit rolls back every insert so far, and
                    // skips the particles and sound.
                    return false; //uncommitted: the transaction rolls back
                }
            }
            tx.commit();
        }
        // A horizontal spread of 1.0 covers the whole 3×3 net, a little above the web.
        sl.sendParticles(ParticleTypes.POOF, center.getX() + 0.5, center.getY() + PLANE + 0.2,
                center.getZ() + 0.5, 24, 1.0, 0.3, 1.0, 0.05);
        sl.playSound(null, center, AllanexSounds.of("net_catch"), SoundSource.BLOCKS, 1.0f, 0.7f);
        bounce(sl, center);
        return true;
    }

    /** Sets {@link #BOUNCE} on the net and schedules the tick that clears it. */
    public static void bounce(ServerLevel sl, BlockPos center) {
        BlockState state = sl.getBlockState(center);
        // Does nothing if the net is gone.
        if (!(state.getBlock() instanceof CatchNetBlock)) return;
        IMBStateSharer.setBlockState(sl, center, BOUNCE, true);
        sl.scheduleTick(center, state.getBlock(), BOUNCE_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Writes only when BOUNCE is set, so a tick with nothing to clear changes no state.
        if (state.getValue(BOUNCE)) IMBStateSharer.setBlockState(level, pos, BOUNCE, false);
    }

    public enum Output { OK, MISSING, FULL }

    /**
     * OK only means the inventory exists and is not full. tryCatch can still fail if any part has
     * no room.
     */
    public static Output output(Level level, BlockPos center) {
        var handler = level.getCapability(Capabilities.Item.BLOCK, center.below(), Direction.UP);
        if (handler == null) return Output.MISSING;
        return ResourceHandlerUtil.isFull(handler) ? Output.FULL : Output.OK;
    }
}
