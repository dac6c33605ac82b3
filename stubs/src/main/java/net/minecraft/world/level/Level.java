// Stand-in for the game's level (net.minecraft.world.level.Level): blocks, block entities and entities in memory.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jspecify.annotations.Nullable;

/**
 * A level held in memory. The block and entity data live in a {@link Data} object, so a client-side
 * view (the client's ClientLevel) can be built over the same data with {@link #Level(Level, boolean)}.
 * A chunk is made (flat: deepslate below y 0, stone below y 64, air above) when first touched. Reading or writing a block
 * loads its chunk for that access; the server level's chunk source loads the chunks its tickets hold
 * and unloads the others. An unloaded chunk keeps its data, but nothing in it ticks and its entities
 * are not found.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    /** Flat world: blocks below this y are stone (deepslate below DEEPSLATE_Y), the rest air. */
    public static final int SURFACE_Y = 64;
    public static final int DEEPSLATE_Y = 0;
    private static final int MAX_SHAPE_DEPTH = 512;

    /** The data a server level and its client view share. */
    protected static final class Data {
        public final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
        public final Map<Integer, Entity> entities = new LinkedHashMap<>();
        public final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
        public final List<TickingBlockEntity> tickers = new ArrayList<>();
        public final List<TickingBlockEntity> pendingTickers = new ArrayList<>();
        public long gameTime;
        public long dayTime;
        public boolean raining;
        public boolean thundering;
        /** The client view's end of the block entity update packets (null without a client). */
        public java.util.function.@Nullable Consumer<BlockPos> blockUpdates;
    }

    /** A block entity with its ticker; the ticker is asked again whenever the block state changes. */
    protected static final class TickingBlockEntity {
        final BlockEntity blockEntity;
        @Nullable BlockEntityTicker<BlockEntity> ticker;

        TickingBlockEntity(BlockEntity blockEntity, @Nullable BlockEntityTicker<BlockEntity> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }
    }

    protected final Data data;
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private int shapeDepth;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.data = new Data();
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    /** A view of another level's blocks, block entities and entities (the client's level). */
    protected Level(Level shared, boolean clientSide) {
        this.data = shared.data;
        this.dimension = shared.dimension;
        this.registryAccess = shared.registryAccess;
        this.clientSide = clientSide;
        this.damageSources = shared.damageSources;
    }

    // ------------------------------------------------------------------ identity

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public abstract RecipeAccess recipeAccess();

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    // ------------------------------------------------------------------ time and weather

    /** Biomes don't run here: every position is in the one inert biome, plains. */
    public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return net.minecraft.core.registries.BuiltInRegistries.BIOME.wrapAsHolder(net.minecraft.world.level.biome.Biome.PLAINS);
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return net.minecraft.world.level.lighting.LevelLightEngine.INERT;
    }

    @Override
    public long getGameTime() {
        return data.gameTime;
    }

    public long getDayTime() {
        return data.dayTime;
    }

    /** One tick of game time and day time. */
    protected void advanceTime() {
        data.gameTime++;
        data.dayTime++;
    }

    public boolean isRaining() {
        return data.raining;
    }

    public boolean isThundering() {
        return data.raining && data.thundering;
    }

    /** Rain falls at pos when it rains and pos sees the sky (every biome counts as a rainy one). */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos);
    }

    // ------------------------------------------------------------------ chunks and heights

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** Whether the chunk at pos is loaded now (this loads nothing). */
    public boolean isLoaded(BlockPos pos) {
        return loadedChunk(ChunkPos.pack(pos)) != null;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunk(ChunkPos.pack(chunkX, chunkZ)) != null;
    }

    /** The chunk if it is loaded now, else null. */
    public @Nullable LevelChunk loadedChunk(long chunkPos) {
        LevelChunk chunk = data.chunks.get(chunkPos);
        return chunk != null && chunk.isLoaded() ? chunk : null;
    }

    /** The chunk, made or loaded for this access if it was not loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = data.chunks.get(key);
        if (chunk != null && chunk.isLoaded()) return chunk;
        boolean made = chunk == null;
        if (made) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            data.chunks.put(key, chunk);
        }
        chunk.setLoaded(true);
        onChunkLoaded(chunk, made);
        if (made) onChunkCreated(chunk);
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Every chunk made so far. */
    protected Iterable<LevelChunk> chunks() {
        return new ArrayList<>(data.chunks.values());
    }

    /** Called once for each chunk when it is first made. */
    protected void onChunkCreated(LevelChunk chunk) {
    }

    /** Called whenever a chunk loads, made just now or loaded again (before onChunkCreated of a made one). */
    protected void onChunkLoaded(LevelChunk chunk, boolean made) {
    }

    /** Whether the chunk is loaded with at least the ticket level given (31 entities tick, 32 blocks tick). */
    public boolean isTicking(long chunkPos, int ticketLevel) {
        LevelChunk chunk = loadedChunk(chunkPos);
        return chunk != null && chunk.getTicketLevel() <= ticketLevel;
    }

    /** The state the flat world has at a position nothing was set at. */
    public BlockState generatedState(int y) {
        return y < DEEPSLATE_Y ? Blocks.DEEPSLATE.defaultBlockState()
                : y < SURFACE_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    // ------------------------------------------------------------------ blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockEntity be = getChunkAt(pos).getBlockEntity(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Stores the state. When the block changes: the old block entity gets preRemoveSideEffects and is
     * removed, the old state affectNeighborsAfterRemoval, the new state onPlace (unless flag 512), and
     * a new block entity comes from EntityBlock.newBlockEntity. Flag 1 tells the six neighbours
     * (neighborChanged); without flag 16 the neighbours' updateShape runs.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now == state) {
            if (!clientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0 && shapeDepth < MAX_SHAPE_DEPTH) {
                shapeDepth++;
                try {
                    state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS));
                } finally {
                    shapeDepth--;
                }
            }
            onBlockStateChange(pos, old, now);
        }
        return true;
    }

    /** Hook for the server level (points of interest). */
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Tells the six neighbours of pos that the block there changed (neighborChanged). */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction d : new Direction[] {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
            BlockPos n = pos.relative(d);
            if (isOutsideBuildHeight(n)) continue;
            getBlockState(n).handleNeighborChanged(this, n, source, (Orientation) null, false);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block: drops its loot as item entities (when drop is set) and leaves air or its fluid. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = state.getFluidState();
        if (drop) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** The server tells the client that the block (and its block entity's update tag) changed. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        java.util.function.Consumer<BlockPos> client = data.blockUpdates;
        if (!clientSide && client != null) client.accept(pos.immutable());
    }

    // ------------------------------------------------------------------ block entities

    /** Puts a block entity into the level at its position (replacing any there) and starts its ticker. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != be) {
            old.setRemoved();
            removeTicker(old);
        }
        be.setLevel(this);
        be.clearRemoved();
        chunk.putBlockEntity(pos, be);
        addTicker(be);
        invalidateCapabilities(pos);
        if (!clientSide) be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return;
        BlockEntity be = getChunkAt(pos).removeBlockEntity(pos);
        if (be != null) {
            be.setRemoved();
            removeTicker(be);
            invalidateCapabilities(pos);
        }
    }

    @SuppressWarnings("unchecked")
    private @Nullable BlockEntityTicker<BlockEntity> tickerFor(BlockEntity be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock eb)) return null;
        return (BlockEntityTicker<BlockEntity>) eb.getTicker(this, state, be.getType());
    }

    private void addTicker(BlockEntity be) {
        data.pendingTickers.add(new TickingBlockEntity(be, tickerFor(be)));
    }

    private void removeTicker(BlockEntity be) {
        data.tickers.removeIf(t -> t.blockEntity == be);
        data.pendingTickers.removeIf(t -> t.blockEntity == be);
    }

    /** The block state under a block entity changed (same block): its ticker is asked again. */
    public void updateBlockEntityTicker(BlockEntity be) {
        BlockEntityTicker<BlockEntity> ticker = tickerFor(be);
        for (TickingBlockEntity t : data.tickers) if (t.blockEntity == be) t.ticker = ticker;
        for (TickingBlockEntity t : data.pendingTickers) if (t.blockEntity == be) t.ticker = ticker;
    }

    /** Runs the ticker of every block entity in a block-ticking chunk once (those added during the pass start next tick). */
    protected void tickBlockEntities() {
        data.tickers.addAll(data.pendingTickers);
        data.pendingTickers.clear();
        List<TickingBlockEntity> pass = new ArrayList<>(data.tickers);
        for (TickingBlockEntity t : pass) {
            BlockEntity be = t.blockEntity;
            if (be.isRemoved()) continue;
            if (t.ticker == null) continue;
            BlockPos pos = be.getBlockPos();
            if (!isTicking(ChunkPos.pack(pos), 32)) continue;
            t.ticker.tick(this, pos, be.getBlockState(), be);
        }
        data.tickers.removeIf(t -> t.blockEntity.isRemoved());
    }

    public void invalidateCapabilities(BlockPos pos) {
        BlockCapabilityCache.invalidate(this, pos);
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                            @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    // ------------------------------------------------------------------ entities

    /** Adds the entity; on the server EntityJoinLevelEvent can refuse it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || data.entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (!clientSide && NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        if (entity.isRemoved()) return false;
        data.entities.put(entity.getId(), entity);
        data.entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    public @Nullable Entity getEntity(int id) {
        Entity e = data.entities.get(id);
        return e == null || e.isRemoved() || !isLoaded(e.blockPosition()) ? null : e;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        Entity e = data.entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() || !isLoaded(e.blockPosition()) ? null : e;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : data.entities.values()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && isLoaded(e.blockPosition())) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : data.entities.values()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && isLoaded(e.blockPosition())
                    && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    /** Ticks every live entity in an entity-ticking chunk once, then forgets the removed ones. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(data.entities.values())) {
            if (!e.isRemoved() && isTicking(ChunkPos.pack(e.blockPosition()), 31)) e.tick();
        }
        forgetRemovedEntities();
    }

    /** Drops the removed entities from the lists (each gets onRemovedFromLevel). */
    protected void forgetRemovedEntities() {
        List<Entity> gone = new ArrayList<>();
        data.entities.values().removeIf(e -> {
            if (!e.isRemoved()) return false;
            gone.add(e);
            return true;
        });
        data.entitiesByUuid.values().removeIf(Entity::isRemoved);
        for (Entity e : gone) e.onRemovedFromLevel();
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        // Entity events are client effects; there is no client connection.
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return isInWorldBounds(pos);
    }

    // ------------------------------------------------------------------ explosions

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public void explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, x, y, z, radius, false, interaction);
    }

    public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                        ExplosionInteraction interaction) {
        // The server level does the work; a client view has nothing to break.
    }

    // ------------------------------------------------------------------ inert effects

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        // Sound is inert.
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
        // Sound is inert.
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Particles are inert.
    }

    public void gameEvent(@Nullable Entity source, Holder<GameEvent> event, BlockPos pos) {
        // Game events (vibrations) are inert.
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Scheduled ticks run on the server level.
    }

    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
        // Scheduled ticks run on the server level.
    }
}
