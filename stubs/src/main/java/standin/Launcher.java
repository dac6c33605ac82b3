// Stand-in for the loader's game launch (NeoForge starting a single-player game: mods, data, integrated server, client, console).
package standin;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Plays a single-player game on the stand-in host: loads the mods found on the classpath, fires
 * their registration and setup events (common and client), reads the data, starts the integrated
 * server with its flat overworld, joins one player (operator) with its client, then ticks the world
 * while typed lines run as that player's commands. {@code stop} or the end of input stops the game.
 * System properties: allanex.gameDir (default "run": config/ and world/ live there), allanex.logLevel (default info),
 * allanex.viewDistance (default 10: the chunks this far around the player stay loaded).
 */
public final class Launcher {
    static {
        // the game prints its log on the console: slf4j-simple is chosen and configured before any logger
        // exists (set, not defaulted: a Maven JVM running this in-process has set its own values)
        System.setProperty("slf4j.provider", "org.slf4j.simple.SimpleServiceProvider");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("allanex.logLevel", "info"));
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "true");
        System.setProperty("org.slf4j.simpleLogger.showLogName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "false");
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");

    private final Minecraft minecraft;
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens;
    /** What the client registration events recorded (HUD layers, renderers), kept for the tests to read. */
    private final List<RegisterGuiLayersEvent.Layer> guiLayers = new ArrayList<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();
    private final mezz.jei.library.PluginRecorder jei = new mezz.jei.library.PluginRecorder();
    private final snownee.jade.impl.PluginRecorder jade = new snownee.jade.impl.PluginRecorder();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private long nextClientTick;

    private Launcher(Minecraft minecraft, MinecraftServer server, ServerPlayer player) {
        this.minecraft = minecraft;
        this.screens = new LinkedHashMap<>();
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        Launcher game = start(Path.of(System.getProperty("allanex.gameDir", "run")).toAbsolutePath());
        game.player.setChatSink(c -> System.out.println(c.getString()));
        System.out.println("Ready: type a command (e.g. allanex profile; the leading / is optional); stop ends the game.");
        Runtime.getRuntime().addShutdownHook(new Thread(game::interrupted, "Server shutdown"));
        Thread console = new Thread(game::readConsole, "Console");
        console.setDaemon(true);
        console.start();
        game.run();
    }

    /**
     * Starts the single-player game up to the joined player (mods, registration, setup, data, server,
     * client), without the console and the game loop: the caller ticks it with {@link #tick()}.
     */
    public static Launcher start(Path gameDir) throws Exception {
        System.getProperties().putIfAbsent("allanex.configDir", gameDir.resolve("config").toString());
        ClassLoader loader = Launcher.class.getClassLoader();

        Bootstrap.bootStrap();
        Minecraft minecraft = new Minecraft(gameDir.toFile());

        // mods: discovery, construction (common, then client entry points), registration, setup
        ModLoader mods = new ModLoader(loader);
        mods.discover(List.of(JeiPlugin.class, WailaPlugin.class));
        List<ModLoader.LoadedMod> loaded = mods.construct(Dist.CLIENT).stream().filter(m -> !m.entryPoints().isEmpty()).toList();
        for (ModLoader.LoadedMod mod : loaded) RegisterEvent.postAll(mod.bus());
        List<Object> clientEvents = new ArrayList<>();
        CapabilityHooks.registerVanillaProviders(new RegisterCapabilitiesEvent());
        for (ModLoader.LoadedMod mod : loaded) clientEvents.addAll(setup(mod, minecraft));

        // data: the data-driven registries, tags, recipes; then the server with its reload listeners
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, loader);
        DataLoader data = new DataLoader(resources);
        RegistryAccess.Frozen registries = data.loadRegistries();
        data.bindTags(registries);
        MinecraftServer server = new MinecraftServer(registries, gameDir.resolve("world"));
        server.getPlayerList().setViewDistance(Integer.getInteger("allanex.viewDistance", server.getPlayerList().getViewDistance()));
        server.getRecipeManager().replaceRecipes(data.loadRecipes(registries));
        server.initServer();

        // the player joins at spawn with its client
        ServerLevel overworld = server.overworld();
        String name = System.getProperty("allanex.player", "Dev");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        player.snapTo(0.5, Level.SURFACE_Y, 0.5, 0.0F, 0.0F);
        Launcher game = new Launcher(minecraft, server, player);
        for (Object e : clientEvents) game.keep(e);
        player.setScreenSink(game.new ClientScreens());
        NetworkRegistry.setLocalPlayer(() -> player);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (OnDatapackSyncEvent e) -> game.sendRecipes(e));
        new ClientPacketListener(minecraft, player).handleLogin();
        server.getPlayerList().placeNewPlayer(player);
        LOGGER.info("{} joined the game at {} (operator, permission 4)", name, player.blockPosition());
        game.loadPlugins(mods);
        return game;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** The HUD layers the mods registered (RegisterGuiLayersEvent). */
    public List<RegisterGuiLayersEvent.Layer> guiLayers() {
        return guiLayers;
    }

    /** The entity renderers the mods registered (EntityRenderersEvent.RegisterRenderers). */
    public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return entityRenderers;
    }

    /** The block entity renderers the mods registered (EntityRenderersEvent.RegisterRenderers). */
    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
        return blockEntityRenderers;
    }

    /** The menu screens the mods registered (RegisterMenuScreensEvent). */
    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() {
        return screens;
    }

    /** What the JEI plugins registered. */
    public mezz.jei.library.PluginRecorder jei() {
        return jei;
    }

    /** What the Jade plugins registered. */
    public snownee.jade.impl.PluginRecorder jade() {
        return jade;
    }

    /** Keeps what one client registration event recorded. */
    private void keep(Object event) {
        if (event instanceof RegisterGuiLayersEvent e) guiLayers.addAll(e.getLayers());
        if (event instanceof EntityRenderersEvent.RegisterRenderers e) {
            entityRenderers.putAll(e.getEntityRenderers());
            blockEntityRenderers.putAll(e.getBlockEntityRenderers());
        }
        if (event instanceof RegisterMenuScreensEvent e) screens.putAll(e.getScreens());
    }

    /** One game tick: the server's, then the client's (a tick and a frame). */
    public void tick() {
        server.tickServer(() -> true);
        minecraft.tick();
        minecraft.gameRenderer.render(DeltaTracker.ZERO, true);
    }

    /** The mod-bus events after registration, in the game's order; the client events whose records are kept are returned. */
    private static List<Object> setup(ModLoader.LoadedMod mod, Minecraft minecraft) {
        IEventBus bus = mod.bus();
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new RegisterCapabilitiesEvent());
        RegisterTicketControllersEvent tickets = bus.post(new RegisterTicketControllersEvent());
        bus.post(new RegisterPayloadHandlersEvent());
        // client side
        RegisterKeyMappingsEvent keys = bus.post(new RegisterKeyMappingsEvent());
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(minecraft.options.keyMappings));
        all.addAll(keys.getMappings());
        minecraft.options.keyMappings = all.toArray(KeyMapping[]::new);
        RegisterGuiLayersEvent layers = bus.post(new RegisterGuiLayersEvent());
        RegisterRenderPipelinesEvent pipelines = bus.post(new RegisterRenderPipelinesEvent());
        EntityRenderersEvent.RegisterRenderers renderers = bus.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterMenuScreensEvent screens = bus.post(new RegisterMenuScreensEvent());
        bus.post(new RegisterClientPayloadHandlersEvent());
        bus.post(new FMLClientSetupEvent());
        LOGGER.info("{}: {} ticket controllers; client: {} key mappings, {} GUI layers, {} render pipelines, "
                        + "{} entity and {} block entity renderers, {} menu screens", mod.modId(), tickets.getControllers().size(),
                keys.getMappings().size(), layers.getLayers().size(), pipelines.getPipelines().size(),
                renderers.getEntityRenderers().size(), renderers.getBlockEntityRenderers().size(), screens.getScreens().size());
        return List.of(layers, renderers, screens);
    }

    /** JEI and Jade find their plugins by annotation and run them once the world is joined. */
    private void loadPlugins(ModLoader mods) {
        for (Class<?> c : mods.annotated(JeiPlugin.class)) {
            try {
                jei.load((IModPlugin) c.getConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.error("JEI plugin {} failed", c.getName(), e);
            }
        }
        for (Class<?> c : mods.annotated(WailaPlugin.class)) {
            String needs = c.getAnnotation(WailaPlugin.class).value();
            if (!needs.isEmpty() && !ModList.get().isLoaded(needs)) continue;
            try {
                jade.load((IWailaPlugin) c.getConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.error("Jade plugin {} failed", c.getName(), e);
            }
        }
        LOGGER.info("JEI: {} categories, {} recipes, {} catalyst types, {} screen handlers, {} click areas; "
                        + "Jade: {} block and {} entity components, {} block and {} entity data providers",
                jei.categories.size(), jei.recipes.values().stream().mapToInt(List::size).sum(), jei.catalysts.size(),
                jei.guiHandlers.size(), jei.clickAreas.size(), count(jade.blockComponents), count(jade.entityComponents),
                count(jade.blockDataProviders), count(jade.entityDataProviders));
    }

    /**
     * The data sync's recipe part: the recipes of the types the mods asked for travel to the
     * client through their serializer's stream codec, and the client fires RecipesReceivedEvent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sendRecipes(OnDatapackSyncEvent event) {
        if (event.getRelevantPlayers().noneMatch(p -> p == player) || event.getRecipeTypes().isEmpty()) return;
        List<RecipeHolder<?>> received = new ArrayList<>();
        for (RecipeHolder<?> holder : server.getRecipeManager().recipeMap().values()) {
            if (!event.getRecipeTypes().contains(holder.value().getType())) continue;
            StreamCodec codec = holder.value().getSerializer().streamCodec();
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            try {
                codec.encode(buf, holder.value());
                received.add(new RecipeHolder<>(holder.id(), (Recipe<?>) codec.decode(buf)));
            } catch (RuntimeException e) {
                LOGGER.error("Recipe {} does not survive its stream codec", holder.id().identifier(), e);
            } finally {
                buf.release();
            }
        }
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(RecipeMap.create(received)));
        LOGGER.info("Client received {} recipes of {} types", received.size(), event.getRecipeTypes().size());
    }

    private static int count(Map<?, ? extends List<?>> byClass) {
        return byClass.values().stream().mapToInt(List::size).sum();
    }

    /** Typed lines become the player's commands, run on the server thread before its next tick. */
    private void readConsole() {
        boolean echo = System.console() == null || !System.console().isTerminal();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.strip();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                server.execute(() -> {
                    if (echo) System.out.println("> " + command);
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
                });
            }
        } catch (java.io.IOException e) {
            LOGGER.error("Console closed", e);
        }
        server.execute(() -> server.halt(false));
    }

    /** The JVM is asked to exit (Ctrl-C): the game stops as with stop and the hook waits for it. */
    private void interrupted() {
        if (stopped.getCount() == 0) return;
        server.halt(false);
        try {
            stopped.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The game loop of the single-player game: server ticks at the tick rate (back to back while
     * sprinting), the client ticking and rendering a frame 20 times a second; on halt (or when the
     * client stops) the client leaves and the server stops.
     */
    private void run() {
        long next = System.nanoTime();
        try {
            while (server.isRunning() && minecraft.isRunning()) {
                long budget = server.tickRateManager().nanosecondsPerTick();
                long start = System.nanoTime();
                server.tickServer(() -> System.nanoTime() < start + budget);
                tickClient();
                if (server.tickRateManager().isSprinting()) {
                    next = System.nanoTime();
                    continue;
                }
                next += budget;
                long now = System.nanoTime();
                if (next < now - 1_000_000_000L) next = now;
                while (server.isRunning() && System.nanoTime() < next) {
                    LockSupport.parkNanos(Math.min(next - System.nanoTime(), 1_000_000L));
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Encountered an unexpected exception; the server stops", t);
        } finally {
            LOGGER.info("Stopping server");
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            server.stopServer();
            minecraft.stop();
            LOGGER.info("Stopped");
            stopped.countDown();
        }
    }

    private void tickClient() {
        long now = System.nanoTime();
        if (now < nextClientTick) return;
        nextClientTick = Math.max(nextClientTick + 50_000_000L, now - 1_000_000_000L);
        minecraft.tick();
        minecraft.gameRenderer.render(DeltaTracker.ZERO, true);
    }

    /** The client's side of menus: the server opened one, so its registered screen is built and shown. */
    private final class ClientScreens implements ServerPlayer.ScreenSink {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void openScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
            LocalPlayer local = minecraft.player;
            MenuScreens.ScreenConstructor constructor = screens.get(type);
            if (local == null) return;
            if (constructor == null) {
                LOGGER.warn("No screen registered for menu type {}", BuiltInRegistries.MENU.getKey(type));
                return;
            }
            try {
                AbstractContainerMenu menu = type.create(containerId, local.getInventory(), extraData);
                Screen screen = (Screen) constructor.create(menu, local.getInventory(), title);
                local.containerMenu = menu;
                minecraft.gui.setScreen(screen);
                LOGGER.info("Client opened {} for menu {} (#{})", screen.getClass().getSimpleName(),
                        BuiltInRegistries.MENU.getKey(type), containerId);
            } catch (RuntimeException e) {
                LOGGER.error("Client failed to open the screen of menu {}", BuiltInRegistries.MENU.getKey(type), e);
            }
        }

        /** The client's copy of the open menu takes the server's slot content (ignored for another menu). */
        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            LocalPlayer local = minecraft.player;
            if (local == null || local.containerMenu.containerId != menu.containerId || slot >= local.containerMenu.slots.size()) return;
            Slot to = local.containerMenu.getSlot(slot);
            if (!ItemStack.matches(to.getItem(), stack)) to.set(stack);
        }

        /** The client's copy of the open menu takes the server's data value. */
        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            LocalPlayer local = minecraft.player;
            if (local == null || local.containerMenu.containerId != menu.containerId) return;
            local.containerMenu.setData(id, value);
        }

        @Override
        public void closeScreen(int containerId) {
            LocalPlayer local = minecraft.player;
            if (local == null || local.containerMenu == local.inventoryMenu || local.containerMenu.containerId != containerId) return;
            minecraft.gui.setScreen(null);
            local.containerMenu = local.inventoryMenu;
        }
    }
}
