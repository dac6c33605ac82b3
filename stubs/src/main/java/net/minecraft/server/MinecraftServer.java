// Stand-in for the game's server (net.minecraft.server.MinecraftServer): one flat overworld in memory, ticked by code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.DifficultyCommand;
import net.minecraft.server.commands.FillBiomeCommand;
import net.minecraft.server.commands.ForceLoadCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.WeatherCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server. Construct it (after the mod is loaded and Bootstrap ran), call {@link #initServer()},
 * then either {@link #runServer()} on a thread of its own or {@link #tickServer(BooleanSupplier)}
 * by hand; {@link #halt(boolean)} ends runServer, {@link #stopServer()} shuts down.
 */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final RegistryAccess.Frozen registries;
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final GameRules gameRules = new GameRules();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements;
    private final RecipeManager recipeManager;
    private final DimensionDataStorage dataStorage;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private volatile boolean running = true;
    private boolean stopped;

    public MinecraftServer(RegistryAccess.Frozen registries, Path worldPath) {
        this.registries = registries;
        this.worldPath = worldPath;
        this.dataStorage = new DimensionDataStorage(registries);
        this.advancements = new ServerAdvancementManager(registries);
        this.recipeManager = new RecipeManager(registries);
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.commands = new Commands();
        ForceLoadCommand.register(commands.getDispatcher());
        WeatherCommand.register(commands.getDispatcher());
        GameRuleCommand.register(commands.getDispatcher());
        SummonCommand.register(commands.getDispatcher());
        DifficultyCommand.register(commands.getDispatcher());
        FillBiomeCommand.register(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), new CommandBuildContext(registries)));
    }

    // ------------------------------------------------------------------ lifecycle

    /** Loads the data on the classpath (reload listeners) and fires ServerStartedEvent. */
    public void initServer() {
        reloadResources(new MultiPackResourceManager(PackType.SERVER_DATA, MinecraftServer.class.getClassLoader()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /**
     * Runs the reload listeners over the resources: the advancement store first, then those added
     * through AddServerReloadListenersEvent, in order. Every listener prepares before any applies;
     * then OnDatapackSyncEvent tells the online players.
     */
    public void reloadResources(ResourceManager manager) {
        AddServerReloadListenersEvent event = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(advancements);
        listeners.addAll(event.getListeners().values());
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparations) {
                return allPrepared.thenApply(v -> preparations);
            }
        };
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(manager);
        // Preparation and apply both run on the calling thread, so the whole reload completes
        // within this call; the game prepares on background workers and applies on the server
        // thread.
        Executor direct = Runnable::run;
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener l : listeners) done.add(l.reload(state, direct, barrier, direct));
        allPrepared.complete(null);
        CompletableFuture.allOf(done.toArray(CompletableFuture[]::new)).join();
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }

    /** Ticks at the tick rate (as fast as possible while sprinting) until {@link #halt(boolean)}. */
    public void runServer() {
        long next = System.nanoTime();
        // Leaving the loop shuts nothing down; the game's runServer calls stopServer itself on
        // exit, so callers here must call stopServer after it returns.
        while (running) {
            long budgetEnd = next + tickRateManager.nanosecondsPerTick();
            tickServer(() -> System.nanoTime() < budgetEnd);
            if (tickRateManager.isSprinting()) {
                next = System.nanoTime();
                continue;
            }
            next += tickRateManager.nanosecondsPerTick();
            long now = System.nanoTime();
            if (next < now - 1_000_000_000L) next = now;
            while (running && System.nanoTime() < next) {
                if (!runPendingTask()) {
                    long wait = next - System.nanoTime();
                    if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(Math.min(wait, 1_000_000L));
                }
            }
        }
    }

    /**
     * Only the flag changes; waitForShutdown is ignored, whereas the game joins the server thread
     * when it is true.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** The single-player world is never opened to a network here. */
    public boolean isPublished() {
        return false;
    }

    /**
     * One game tick: queued tasks, ServerTickEvent.Pre, each level's tick (block entities, entities,
     * scheduled and random ticks, LevelTickEvent.Post), ServerTickEvent.Post, then game time + 1.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        while (runPendingTask()) {
            // run every task queued before this tick
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        for (ServerLevel level : getAllLevels()) level.tickTime();
        tickRateManager.tickSprint();
    }

    /**
     * Tasks run in queue order with no check of a TickTask's tick or the time left, unlike the
     * game, which can defer a task while the tick is over budget.
     */
    private boolean runPendingTask() {
        Runnable task = tasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** ServerStoppingEvent fires, players leave, levels unload, saved data is written, ServerStoppedEvent fires. */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().saveAll();
            level.unload();
        }
        dataStorage.saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    // ------------------------------------------------------------------ tasks

    @Override
    public void execute(Runnable task) {
        // Always queued, even when called from the ticking thread; the game runs the task at once
        // when it is called on the server thread.
        tasks.add(task);
    }

    public void schedule(TickTask task) {
        tasks.add(task);
    }

    public TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    // ------------------------------------------------------------------ parts

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        // Fixed above the origin at surface height, while the game places the server's source at
        // the overworld spawn point.
        return new CommandSourceStack(this, new Vec3(0.5, Level.SURFACE_Y, 0.5), overworld, 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    /** The server's saved data (not bound to a level). */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }
}
