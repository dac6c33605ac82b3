// Stand-in for the game's server level (net.minecraft.server.level.ServerLevel): the flat in-memory overworld and its ticking.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    /** The world seed: fixed, so every start generates the same features. */
    private static final long SEED = 64;
    private final MinecraftServer server;
    private final ChunkGenerator generator;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>();
    private final PriorityQueue<ScheduledTick> fluidTicks = new PriorityQueue<>();
    private final Set<ScheduledTick> scheduled = new HashSet<>();
    private long tickSequence;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    /** A block or fluid tick due at a game time; equal by position and block or fluid (one pending tick each). */
    private record ScheduledTick(BlockPos pos, Object type, long triggerTick, long sequence) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(triggerTick, o.triggerTick);
            return c != 0 ? c : Long.compare(sequence, o.sequence);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ScheduledTick t && t.pos.equals(pos) && t.type == type;
        }

        @Override
        public int hashCode() {
            return pos.hashCode() * 31 + System.identityHashCode(type);
        }
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.generator = new ChunkGenerator(server.registryAccess());
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        this.rainTime = 12000 + random.nextInt(168000);
        this.thunderTime = 12000 + random.nextInt(168000);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : data.entities.values()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : data.entities.values()) {
            if (!e.isRemoved() && e.getType() == type && isLoaded(e.blockPosition())) {
                @SuppressWarnings("unchecked") T t = (T) e;
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ chunks and tickets

    /** A new chunk gets the features of its biome (writing into itself and the neighbours made already), then loads. */
    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        LevelChunk[] near = new LevelChunk[9];
        for (int i = 0; i < 9; i++) near[i] = data.chunks.get(ChunkPos.pack(pos.x() + i % 3 - 1, pos.z() + i / 3 - 1));
        generator.applyBiomeDecoration(new WorldGenRegion(this, pos, near), chunk, SEED);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    /** A made chunk's Load fires from onChunkCreated; one loaded again fires it here. The chunk source unloads it unless held. */
    @Override
    protected void onChunkLoaded(LevelChunk chunk, boolean made) {
        chunkSource.onLoaded(chunk);
        if (!made) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    private TicketStorage tickets() {
        return dataStorage.computeIfAbsent(TicketStorage.TYPE);
    }

    /** Packed positions of the force-loaded chunks. */
    public LongSet getForceLoadedChunks() {
        return tickets().getForceLoadedChunks();
    }

    /** Adds or removes a chunk's forced ticket; answers whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        boolean changed = tickets().updateChunkForced(new ChunkPos(chunkX, chunkZ), add);
        if (changed) chunkSource.forcedChanged(ChunkPos.pack(chunkX, chunkZ));
        return changed;
    }

    /** Entities tick at pos: its chunk is held at ticket level 31 (a player's view, a forced or a ticking ticket). */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return isTicking(ChunkPos.pack(pos), 31);
    }

    public boolean isPositionTickingWithEntitiesLoaded(long chunkPos) {
        return isTicking(chunkPos, 31);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.updateState(pos, oldState, newState);
    }

    // ------------------------------------------------------------------ time and weather

    /** The overworld's clock (day time). */
    public long getOverworldClockTime() {
        ServerLevel overworld = server.overworld();
        return overworld == null ? getDayTime() : overworld.getDayTime();
    }

    /** One tick of game time; the server calls this after ServerTickEvent.Post. */
    public void tickTime() {
        advanceTime();
    }

    /** Sets the weather: clearTime &gt; 0 keeps it clear that long, else rain (and thunder) for rainTime. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.thunderTime = rainTime;
        data.raining = raining;
        data.thundering = thundering;
    }

    private void advanceWeather() {
        if (!getGameRules().get(GameRules.ADVANCE_WEATHER)) return;
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            data.raining = false;
            data.thundering = false;
            return;
        }
        if (rainTime > 0) {
            rainTime--;
        } else {
            data.raining = !data.raining;
            rainTime = data.raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
        if (thunderTime > 0) {
            thunderTime--;
        } else {
            data.thundering = !data.thundering;
            thunderTime = data.thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
    }

    /** Fire spreads where it does not rain. */
    public boolean canSpreadFireAround(BlockPos pos) {
        return !isRainingAt(pos);
    }

    // ------------------------------------------------------------------ ticking

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick t = new ScheduledTick(pos.immutable(), block, getGameTime() + delay, tickSequence++);
        if (scheduled.add(t)) blockTicks.add(t);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        ScheduledTick t = new ScheduledTick(pos.immutable(), fluid, getGameTime() + delay, tickSequence++);
        if (scheduled.add(t)) fluidTicks.add(t);
    }

    /**
     * One tick of this level: LevelTickEvent.Pre, weather, entities, block entity tickers, scheduled block and fluid ticks, random ticks, then
     * LevelTickEvent.Post. Game time advances later, in {@link #tickTime()}. Entities move before block entities tick (the
     * mod's checks time entities spawned by a block entity from the tick after).
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        advanceWeather();
        chunkSource.tick();
        tickEntities();
        tickBlockEntities();
        runBlockTicks();
        runFluidTicks();
        tickRandomly();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    private void runBlockTicks() {
        for (ScheduledTick t : due(blockTicks)) {
            BlockState state = getBlockState(t.pos());
            if (state.is((Block) t.type())) state.tick(this, t.pos(), random);
        }
    }

    /** Each due fluid tick runs where that fluid (source or flowing) still is. */
    private void runFluidTicks() {
        for (ScheduledTick t : due(fluidTicks)) {
            FluidState fluid = getFluidState(t.pos());
            if (fluid.getType() instanceof FlowingFluid f && f.isSame((Fluid) t.type())) f.tick(this, t.pos(), fluid);
        }
    }

    /** Takes the due ticks off the queue; one whose chunk doesn't tick blocks is kept until it does. */
    private List<ScheduledTick> due(PriorityQueue<ScheduledTick> ticks) {
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>(), waiting = new ArrayList<>();
        while (!ticks.isEmpty() && ticks.peek().triggerTick() <= now) {
            ScheduledTick t = ticks.poll();
            if (!isTicking(ChunkPos.pack(t.pos()), 32)) {
                waiting.add(t);
                continue;
            }
            scheduled.remove(t);
            due.add(t);
        }
        ticks.addAll(waiting);
        return due;
    }

    /**
     * RANDOM_TICK_SPEED random positions per changed 16-high section of a block-ticking chunk get randomTick (as-generated
     * sections hold nothing that ticks).
     */
    private void tickRandomly() {
        int speed = getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        if (speed <= 0) return;
        for (LevelChunk chunk : chunkSource.blockTickingChunks()) {
            if (!chunk.hasRandomTicks()) continue;
            ChunkPos cp = chunk.getPos();
            for (int s = 0; s < getHeight() >> 4; s++) {
                BlockState[] states = chunk.getSectionStates(s);
                if (states == null) continue;
                for (int i = 0; i < speed; i++) {
                    int idx = random.nextInt(4096);
                    BlockState state = states[idx];
                    if (!state.isRandomlyTicking()) continue;
                    BlockPos pos = new BlockPos(cp.getMinBlockX() + (idx & 15), getMinY() + (s << 4) + (idx >> 8 & 15),
                            cp.getMinBlockZ() + (idx >> 4 & 15));
                    state.randomTick(this, pos, random);
                }
            }
        }
    }

    /** Fires the unload events of the loaded chunks and the level (the server calls this when it stops). */
    public void unload() {
        for (LevelChunk chunk : chunks()) if (chunk.isLoaded()) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this));
    }

    // ------------------------------------------------------------------ explosions and effects

    @Override
    public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                        ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().get(GameRules.MOB_GRIEFING)
                    ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        new ServerExplosion(this, source, null, new Vec3(x, y, z), radius, fire, blocks).explode();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Particles are inert: no player receives them.
        return 0;
    }
}
