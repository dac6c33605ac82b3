// Stand-in for the game's block behaviour base (net.minecraft.world.level.block.state.BlockBehaviour).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The overridable hooks of a block, with the game's signatures and defaults. The level calls
 * them through the public forwarding methods of {@link BlockStateBase}.
 */
public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
    }

    public Properties properties() {
        return properties;
    }

    // ------------------------------------------------------------------ hooks (game defaults)

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return isRandomlyTicking;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        return state.canBeReplaced();
    }

    /**
     * What the block's loot table (loot_table/blocks/&lt;block&gt;) yields for the state and params.
     * Without a table a block drops nothing, but the game's own blocks the stand-in ships no table
     * for drop their item, surviving an explosion as the game's self-drop tables say.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        LootParams p = params.withParameter(LootContextParams.BLOCK_STATE, state).create(LootContextParamSets.BLOCK);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        LootTable table = p.getLevel().registryAccess().lookup(Registries.LOOT_TABLE)
                .map(r -> r.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()))).orElse(null);
        Item item = state.getBlock().asItem();
        if (table == null && item != Items.AIR && id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
            table = LootTable.dropSelf(item);
        }
        return table == null ? List.of() : table.getRandomItems(p);
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    /** Progress per tick of mining with the player's main hand, as the game computes it. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        int divisor = !state.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(state) ? 30 : 100;
        return player.getDigSpeed(state, pos) / hardness / divisor;
    }

    // ------------------------------------------------------------------ NeoForge extension hooks

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return state.getBlock().getExplosionResistance();
    }

    /** Unbreakable blocks (negative hardness) are safe from entities. */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    public @Nullable PushReaction getPistonPushReaction(BlockState state) {
        return null;
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return soundType;
    }

    // ------------------------------------------------------------------ nested types

    /** (state, level, pos) predicate, as Properties.isSuffocating/isRedstoneConductor take. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** (state, level, pos, arg) predicate, as Properties.isValidSpawn takes. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    /** The values a block is built from; the game's builder names. */
    public static class Properties {
        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean forceSolidOn;
        boolean replaceable;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isFaceSturdy(l, p, Direction.UP) && s.getLightEmission() < 14;
        @Nullable ResourceKey<Block> id;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** The registry key the block is made for (set by registration). */
        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public @Nullable ResourceKey<Block> id() {
            return id;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = s -> color;
            return this;
        }

        public Properties mapColor(Function<BlockState, MapColor> color) {
            this.mapColor = color;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }
    }

    /**
     * One block state: a canonical set of property values of a block, forwarding to the block's
     * hooks. The level calls these public methods.
     */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final int lightEmission;
        private final boolean isAir;
        private final boolean ignitedByLava;
        private final boolean canOcclude;
        private final float destroySpeed;
        private final boolean requiresCorrectToolForDrops;
        private final PushReaction pushReaction;
        private final NoteBlockInstrument instrument;
        private final boolean replaceable;
        private @Nullable FluidState fluidState;
        /** 0 not asked yet, 1 no, 2 yes. */
        private byte randomlyTicking;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
            Properties p = owner.properties;
            this.isAir = p.isAir;
            this.ignitedByLava = p.ignitedByLava;
            this.canOcclude = p.canOcclude;
            this.destroySpeed = p.destroyTime;
            this.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
            this.pushReaction = p.pushReaction;
            this.instrument = p.instrument;
            this.replaceable = p.replaceable;
            // The light function may read properties of this very state, so it runs after super.
            this.lightEmission = p.lightEmission.applyAsInt(asState());
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public Holder<Block> typeHolder() {
            return owner.builtInRegistryHolder();
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return typeHolder().is(tag);
        }

        public boolean is(Holder<Block> block) {
            return block.value() == owner;
        }

        public boolean isAir() {
            return isAir;
        }

        public boolean canBeReplaced() {
            return replaceable;
        }

        public boolean ignitedByLava() {
            return ignitedByLava;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public int getLightEmission() {
            return lightEmission;
        }

        public boolean requiresCorrectToolForDrops() {
            return requiresCorrectToolForDrops;
        }

        public NoteBlockInstrument instrument() {
            return instrument;
        }

        public PushReaction getPistonPushReaction() {
            PushReaction r = owner.getPistonPushReaction(asState());
            return r != null ? r : pushReaction;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return destroySpeed;
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
            return owner.getExplosionResistance(asState(), level, pos, explosion);
        }

        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
            return owner.canEntityDestroy(asState(), level, pos, entity);
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
            return owner.getSoundType(asState(), level, pos, entity);
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public FluidState getFluidState() {
            if (fluidState == null) fluidState = owner.getFluidState(asState());
            return fluidState;
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean blocksMotion() {
            // The game also excludes the bamboo sapling and asks whether the state counts as
            // solid, which is derived from its collision shape or forced on; this stub treats any
            // block with collision other than cobweb as blocking motion and does not look at
            // forceSolidOn.
            return owner != net.minecraft.world.level.block.Blocks.COBWEB && owner.hasCollision;
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            // The game tests that the collision shape is exactly the full cube; this stub
            // approximates that through isFull, which samples each face and requires the summed
            // box volume to reach 1 within 1.0E-6.
            return isFull(getCollisionShape(level, pos));
        }

        /** Whether the collision shape covers the whole given face of the block. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            return faceCovered(getCollisionShape(level, pos), direction);
        }

        /** Opaque full cube: occludes and its shape is the whole block. */
        public boolean isSolidRender() {
            return canOcclude && isFull(getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
        }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) {
            return owner.properties.isSuffocating.test(asState(), level, pos);
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties.isRedstoneConductor.test(asState(), level, pos);
        }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
            return owner.properties.isValidSpawn.test(asState(), level, pos, type);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, tool, dropExperience);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public boolean isRandomlyTicking() {
            // asked once, as the random ticks ask it of many states each tick
            if (randomlyTicking == 0) randomlyTicking = owner.isRandomlyTicking(asState()) ? (byte) 2 : 1;
            return randomlyTicking == 2;
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
                                          boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                      BlockPos neighborPos, BlockState neighborState, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        /**
         * Tells the six neighbours that this state changed: each neighbour's updateShape runs and
         * its result is set (a state that can no longer stand becomes what updateShape answers).
         */
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            // The game visits neighbours in west, east, north, south, down, up order and carries a
            // recursion limit through the shape updates; this stub walks Direction.values() order
            // with no limit.
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState old = level.getBlockState(np);
                BlockState now = old.updateShape(level, level, np, d.getOpposite(), pos, asState(), level.getRandom());
                Block.updateOrDestroy(old, now, level, np, flags & ~Block.UPDATE_NEIGHBORS);
            }
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        // ---- shape helpers

        private static final double EPS = 1.0E-7;

        private static boolean isFull(VoxelShape shape) {
            if (shape.isEmpty()) return false;
            for (Direction d : Direction.values()) if (!faceCovered(shape, d)) return false;
            // Faces covered; also require the volume to be the whole cube.
            double v = 0;
            for (AABB b : shape.toAabbs()) v += b.getXsize() * b.getYsize() * b.getZsize();
            return v >= 1.0 - 1.0E-6;
        }

        /** Whether the union of the shape's boxes touching the face covers it, sampled on a 16x16 grid. */
        static boolean faceCovered(VoxelShape shape, Direction face) {
            if (shape.isEmpty()) return false;
            List<AABB> boxes = shape.toAabbs();
            Direction.Axis axis = face.getAxis();
            boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            // The game compares the face's shape exactly with the full square, but this stub tests
            // only the 256 cell centres. A gap that misses every centre still counts as covered: a
            // box with maxX 0.99 reaches past the last centre, 15.5/16 = 0.96875, so its face
            // passes although the strip from 0.99 to 1 is open.
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    double u = (i + 0.5) / 16.0, w = (j + 0.5) / 16.0;
                    boolean hit = false;
                    for (AABB b : boxes) {
                        double lo, hi, au0, au1, aw0, aw1;
                        switch (axis) {
                            case X -> { lo = b.minX; hi = b.maxX; au0 = b.minY; au1 = b.maxY; aw0 = b.minZ; aw1 = b.maxZ; }
                            case Y -> { lo = b.minY; hi = b.maxY; au0 = b.minX; au1 = b.maxX; aw0 = b.minZ; aw1 = b.maxZ; }
                            default -> { lo = b.minZ; hi = b.maxZ; au0 = b.minX; au1 = b.maxX; aw0 = b.minY; aw1 = b.maxY; }
                        }
                        boolean touches = positive ? hi >= 1.0 - EPS : lo <= EPS;
                        if (touches && u > au0 && u < au1 && w > aw0 && w < aw1) {
                            hit = true;
                            break;
                        }
                    }
                    if (!hit) return false;
                }
            }
            return true;
        }
    }
}
