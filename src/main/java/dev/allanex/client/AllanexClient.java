/*
 * Client-only wiring for the mod: the constructor registers key bindings, HUD layers, config
 * screens, payload handlers, entity and block entity renderers, and menu screens with NeoForge.
 * Server payloads are routed into static client-side holders such as ClientSpans, ClientColony and
 * BeamVisuals. The per-tick listener then advances those holders, and the geometry listener lets
 * several of them submit world geometry. Key presses are polled once per client tick and turned
 * into EquipmentActionPayload messages for the server. On logout, several of these holders are
 * cleared so synced data does not survive into the next world.
 */
package dev.allanex.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.mojang.blaze3d.platform.InputConstants;

import dev.allanex.Allanex;
import dev.allanex.client.hud.AegisHud;
import dev.allanex.client.hud.EquipmentHud;
import dev.allanex.client.hud.WorkerDebugHud;
import dev.allanex.client.render.AssemblerRenderer;
import dev.allanex.client.render.BeamVisuals;
import dev.allanex.client.render.BeltRenderer;
import dev.allanex.client.render.CableCarStationRenderer;
import dev.allanex.client.render.CapsuleStationRenderer;
import dev.allanex.client.render.CapsuleTubeRenderer;
import dev.allanex.client.render.ChuteRenderer;
import dev.allanex.client.render.ClientCapsules;
import dev.allanex.client.render.ClientLightning;
import dev.allanex.client.render.ClientSpans;
import dev.allanex.client.render.ColonyCoreRenderer;
import dev.allanex.client.render.CrateLauncherRenderer;
import dev.allanex.client.render.CrateRenderer;
import dev.allanex.client.render.DomainFlash;
import dev.allanex.client.render.FallingCrateRenderer;
import dev.allanex.client.render.FillRenderer;
import dev.allanex.client.render.FilterRenderer;
import dev.allanex.client.render.GaugeRenderer;
import dev.allanex.client.render.GeoMachineRenderer;
import dev.allanex.client.render.GhostBlocks;
import dev.allanex.client.render.GondolaRenderer;
import dev.allanex.client.render.GrappleHookRenderer;
import dev.allanex.client.render.RackRenderer;
import dev.allanex.client.render.RisingBlockRenderer;
import dev.allanex.client.render.SnappedCableRenderer;
import dev.allanex.client.render.SurveyOverlay;
import dev.allanex.client.render.TallyBoardRenderer;
import dev.allanex.client.render.WorkerRenderer;
import dev.allanex.client.screen.ArchiveScreen;
import dev.allanex.client.screen.BlastSmelterScreen;
import dev.allanex.client.screen.BoilerScreen;
import dev.allanex.client.screen.CableCarStationScreen;
import dev.allanex.client.screen.CapsuleStationScreen;
import dev.allanex.client.screen.ColonyScreen;
import dev.allanex.client.screen.CompilerScreen;
import dev.allanex.client.screen.ConduitScreen;
import dev.allanex.client.screen.CrateLauncherScreen;
import dev.allanex.client.screen.CryoNodeScreen;
import dev.allanex.client.screen.DepotScreen;
import dev.allanex.client.screen.EnergyStorageScreen;
import dev.allanex.client.screen.FabricatorScreen;
import dev.allanex.client.screen.FilterScreen;
import dev.allanex.client.screen.FlotationScreen;
import dev.allanex.client.screen.ForgeScreen;
import dev.allanex.client.screen.FoundryScreen;
import dev.allanex.client.screen.FuseBoxScreen;
import dev.allanex.client.screen.LedgerScreen;
import dev.allanex.client.screen.MagRailStationScreen;
import dev.allanex.client.screen.MatterBufferScreen;
import dev.allanex.client.screen.MultimeterScreen;
import dev.allanex.client.screen.NaniteHiveScreen;
import dev.allanex.client.screen.OutpostScreen;
import dev.allanex.client.screen.PatternLoomScreen;
import dev.allanex.client.screen.PlasmaGeneratorScreen;
import dev.allanex.client.screen.RackScreen;
import dev.allanex.client.screen.RestorationProjectorScreen;
import dev.allanex.client.screen.SeedMatrixScreen;
import dev.allanex.client.screen.SingularityCoreScreen;
import dev.allanex.client.screen.SitesScreen;
import dev.allanex.client.screen.SlotScreen;
import dev.allanex.client.screen.SluiceScreen;
import dev.allanex.client.screen.SteamTurbineScreen;
import dev.allanex.client.screen.SuperconductingCoilScreen;
import dev.allanex.client.screen.WarehouseScreen;
import dev.allanex.colony.ColonyMenu;
import dev.allanex.colony.FieldManualItem;
import dev.allanex.colony.PatternLoomMenu;
import dev.allanex.config.AllanexClientConfig;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.SteamTurbineBlockEntity;
import dev.allanex.integration.yacl.YaclScreen;
import dev.allanex.logistics.CableCarStationMenu;
import dev.allanex.logistics.CapsuleDeltaPayload;
import dev.allanex.logistics.CapsuleStationMenu;
import dev.allanex.logistics.FilterMenu;
import dev.allanex.logistics.MagRailStationMenu;
import dev.allanex.logistics.TransitOwner;
import dev.allanex.network.AegisStatusPayload;
import dev.allanex.network.AscensionPosePayload;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.network.ColonySyncPayload;
import dev.allanex.network.DomainFlashPayload;
import dev.allanex.network.EquipmentActionPayload;
import dev.allanex.network.LedgerStatusPayload;
import dev.allanex.network.LightningPulsePayload;
import dev.allanex.network.MatterValuesPayload;
import dev.allanex.network.MultimeterReadingPayload;
import dev.allanex.network.NaniteBubblePayload;
import dev.allanex.network.ProjectPreviewPayload;
import dev.allanex.network.RackStatePayload;
import dev.allanex.network.ReformFxPayload;
import dev.allanex.network.SeedUnpackPayload;
import dev.allanex.network.SpanListPayload;
import dev.allanex.network.SpanStatePayload;
import dev.allanex.network.StockViewPayload;
import dev.allanex.network.TransitDeltaPayload;
import dev.allanex.network.WorkerDebugPayload;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.MatterBufferMenu;
import dev.allanex.storage.MatterValues;
import dev.allanex.storage.RackBlockEntity;
import dev.allanex.storage.RackMenu;
import dev.allanex.worker.WorkerType;

import guideme.Guide;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The CLIENT dist restriction means NeoForge only constructs this class on the physical client, so
 * the renderer, screen and GLFW classes it references are never loaded by a dedicated server.
 */
@Mod(value = "allanex", dist = Dist.CLIENT)
public final class AllanexClient {
    /**
     * Shared category for the three key mappings below; keys() registers it before the mappings
     * that point at it, so they are grouped together in the controls menu.
     */
    static final KeyMapping.Category KEYS =
            new KeyMapping.Category(Allanex.id("main"));
    /** Sends equipment action code 0. */
    static final KeyMapping MODE_KEY = new KeyMapping("key.allanex.mode",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_V, KEYS);
    /** Sends equipment action code 1. */
    static final KeyMapping SUIT_KEY = new KeyMapping("key.allanex.suit",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_N, KEYS);
    /** Sends equipment action code 2. */
    static final KeyMapping ENCHANT_KEY = new KeyMapping("key.allanex.enchant",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_B, KEYS);

    /**
     * NeoForge supplies the mod-bus and the container. Listeners added to modBus handle one-time
     * registration and setup events. Listeners added to NeoForge.EVENT_BUS handle events that keep
     * firing during play (ticks, geometry, tooltips, logout). Every listener here is a static
     * method or a lambda, so no instance state is involved.
     */
    public AllanexClient(IEventBus modBus, ModContainer container) {
        modBus.addListener(AllanexClient::keys);
        modBus.addListener(AllanexClient::layers);

        // CLIENT-type config, stored per client in allanex-client.toml; it is separate from
        // AllanexConfig, which the boiler gauge below reads.
        container.registerConfig(ModConfig.Type.CLIENT, AllanexClientConfig.SPEC,
                "allanex-client.toml");
        // Only one IConfigScreenFactory is registered: the YACL-backed screen if the library's mod
        // id is loaded, otherwise NeoForge's built-in screen.
        if (ModList.get().isLoaded("yet_another_config_lib_v3")) {
            // YACL settings screen when that library is present.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (c, parent) -> YaclScreen.create(parent));
        } else {
            // Fallback: NeoForge's generic ConfigurationScreen, built from the configs registered
            // on this container.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    ConfigurationScreen::new);
        }
        // Payload handlers, renderers and screens are registered through their own mod-bus events
        // further down in this class.
        modBus.addListener(AllanexClient::payloads);
        modBus.addListener(AllanexClient::renderers);
        modBus.addListener(AllanexClient::screens);
        // SurveyOverlay.pipelines is bound to whichever mod-bus event its parameter type declares.
        modBus.addListener(SurveyOverlay::pipelines);
        // ClientRecipes.register and ReformVisuals.register are called immediately during
        // construction, not deferred to a later event.
        ClientRecipes.register();
        ReformVisuals.register();
        // enqueueWork runs AscensionPoses.register on the main thread after the setup event,
        // rather than on the parallel worker thread that handles FMLClientSetupEvent.
        modBus.addListener((FMLClientSetupEvent e) ->
                e.enqueueWork(AscensionPoses::register));
        // Game-bus listeners from here on fire repeatedly during play, unlike the one-shot mod-bus
        // registrations above.
        NeoForge.EVENT_BUS.addListener(AllanexClient::tick);
        // ClientDirector keeps its own tick handler on the same ClientTickEvent, separate from
        // AllanexClient::tick.
        NeoForge.EVENT_BUS.addListener(ClientDirector::tick);
        NeoForge.EVENT_BUS.addListener(AllanexClient::geometry);
        NeoForge.EVENT_BUS.addListener(LoadTooltip::tooltip);
        // Drop synced client state on logout so it can't carry over between worlds.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Five holders are cleared here: spans, colony, nanites, seeds and the Aegis HUD.
            ClientSpans.clear();
            ClientColony.clear();
            ClientNanites.clear();
            ClientSeeds.clear();
            AegisHud.clear();
        });
        // Field manual guide, loaded from the guides/allanex folder.
        Guide.builder(FieldManualItem.GUIDE).folder("guides/allanex").build();
    }

    /**
     * Binds each payload type to a client handler. None of the handlers use the context argument;
     * most pass the payload straight to a static holder or screen, which stores or applies it.
     */
    private static void payloads(RegisterClientPayloadHandlersEvent e) {
        e.register(SpanListPayload.TYPE, (payload, ctx) -> ClientSpans.handleList(payload));
        e.register(SpanStatePayload.TYPE, (payload, ctx) -> ClientSpans.handleState(payload));
        e.register(BeamVisualPayload.TYPE, (payload, ctx) -> BeamVisuals.handle(payload));
        e.register(ProjectPreviewPayload.TYPE, (payload, ctx) -> ClientColony.preview(payload));
        e.register(ColonySyncPayload.TYPE, (payload, ctx) -> ClientColony.sync(payload));
        e.register(WorkerDebugPayload.TYPE, (payload, ctx) -> WorkerDebugHud.show(payload));
        // A multimeter reading opens a fresh MultimeterScreen built from the payload, replacing
        // whatever screen is currently open.
        e.register(MultimeterReadingPayload.TYPE, (payload, ctx) ->
                Minecraft.getInstance().gui.setScreen(new MultimeterScreen(payload)));
        // Transit deltas need a block entity lookup, so they go through transit() below instead of
        // a static holder.
        e.register(TransitDeltaPayload.TYPE, (payload, ctx) -> transit(payload));
        e.register(NaniteBubblePayload.TYPE, (payload, ctx) -> ClientNanites.bubble(payload));
        e.register(SeedUnpackPayload.TYPE, (payload, ctx) -> ClientSeeds.start(payload));
        e.register(LightningPulsePayload.TYPE, (payload, ctx) -> ClientLightning.handle(payload));
        e.register(LedgerStatusPayload.TYPE, (payload, ctx) -> LedgerScreen.status(payload));
        e.register(CapsuleDeltaPayload.TYPE, (payload, ctx) -> ClientCapsules.handle(payload));
        // A single stock view is fanned out to three screens' static stock methods, so whichever
        // of them is showing can use the same data.
        e.register(StockViewPayload.TYPE, (payload, ctx) -> {
            LedgerScreen.stock(payload);
            SitesScreen.stock(payload);
            ArchiveScreen.stock(payload);
        });
        // Rack state is applied to a block entity, not stored in a holder. If there is no client
        // level, or the block entity at the payload position is not a RackBlockEntity, the update
        // is dropped. This happens, for example, when that chunk is not loaded on the client or
        // the block has since changed.
        e.register(RackStatePayload.TYPE, (payload, ctx) -> {
            var mc = Minecraft.getInstance();
            if (mc.level != null
                    && mc.level.getBlockEntity(payload.pos()) instanceof RackBlockEntity rack) {
                rack.clientState(payload.stage(), payload.secondsLeft());
            }
        });
        // Matter values arrive as a JSON string, which MatterValues parses and applies on the
        // client side.
        e.register(MatterValuesPayload.TYPE,
                (payload, ctx) -> MatterValues.applyClient(payload.json()));
        e.register(ReformFxPayload.TYPE, (payload, ctx) -> ReformVisuals.handle(payload));
        e.register(AscensionPosePayload.TYPE,
                (payload, ctx) -> AscensionPoses.handle(payload));
        e.register(DomainFlashPayload.TYPE, (payload, ctx) -> DomainFlash.handle(payload));
        e.register(AegisStatusPayload.TYPE, (payload, ctx) -> AegisHud.handle(payload));
    }

    /**
     * Replays the server's edit list onto the client copy of a transit segment. The whole payload
     * is ignored unless the client level has a TransitOwner block entity at p.owner(). Operations
     * are applied in list order, so later entries see the effect of earlier ones.
     */
    private static void transit(TransitDeltaPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.level == null
                || !(mc.level.getBlockEntity(p.owner()) instanceof TransitOwner owner)) return;
        // The segment is fetched once; every op below mutates that same object, including its
        // public blocked flag.
        var seg = owner.segment();
        for (TransitDeltaPayload.Op op : p.ops()) {
            switch (op.kind()) {
                // ADD keeps the server-chosen id, so a later REMOVE refers to the same entry. For
                // example, ops [ADD id 5, REMOVE id 5] leave the segment as it was before the
                // payload.
                case TransitDeltaPayload.ADD -> seg.insertWithId(op.id(), op.stack(), op.pos());
                case TransitDeltaPayload.REMOVE -> seg.remove(op.id());
                // BLOCK sets the flag. Any kind other than ADD, REMOVE or BLOCK falls through to
                // default and clears it. For example, [BLOCK, x] with an unlisted kind x ends with
                // blocked false.
                case TransitDeltaPayload.BLOCK -> seg.blocked = true;
                default -> seg.blocked = false;
            }
        }
    }

    /**
     * Runs once during key-mapping registration. Because the mappings use
     * KeyConflictContext.IN_GAME, they only respond when no screen is open.
     */
    private static void keys(RegisterKeyMappingsEvent e) {
        e.registerCategory(KEYS);
        e.register(MODE_KEY);
        e.register(SUIT_KEY);
        e.register(ENCHANT_KEY);
    }

    /**
     * Both HUDs are drawn as layers above the vanilla hotbar layer, each under its own id.
     */
    private static void layers(RegisterGuiLayersEvent e) {
        e.registerAbove(VanillaGuiLayers.HOTBAR, Allanex.id("equipment_hud"),
                EquipmentHud::render);
        e.registerAbove(VanillaGuiLayers.HOTBAR, Allanex.id("worker_debug"),
                WorkerDebugHud::render);
    }

    /**
     * Maps every mod entity and block entity type to a renderer factory. Workers share
     * WorkerRenderer with a model name ("walker", "crab" or "drone"), and some also pass a scale
     * from their WorkerType. Most machines share GeoMachineRenderer, built from a model name with
     * or without an extra numeric argument. Gauge, fill and rack blocks use their own specialised
     * renderers.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(AllanexEntities.SNAPPED_CABLE.get(), SnappedCableRenderer::new);
        // ThrownItemRenderer draws the entity as its item sprite, so no custom model is needed for
        // the sling shot.
        e.registerEntityRenderer(AllanexEntities.SLING_SHOT.get(), ThrownItemRenderer::new);
        // DefaultedEntityGeoModel derives the GeckoLib model, texture and animation locations from
        // the single id given here.
        e.registerEntityRenderer(AllanexEntities.ROLLING_FLYWHEEL.get(), ctx ->
                new GeoEntityRenderer<>(ctx, new DefaultedEntityGeoModel<>(
                        Allanex.id("rolling_flywheel"))));
        e.registerBlockEntityRenderer(AllanexBlockEntities.TREADWHEEL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "treadwheel"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WINDMILL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "windmill", 3.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.STONE_FLYWHEEL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "stone_flywheel"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.HAND_CRANK.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "hand_crank"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.QUERN.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "quern"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.STAMP_MILL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "stamp_mill"));
        // From here on, crates, tally boards, chutes, the colony core and the assembler each have
        // a dedicated renderer class instead of GeoMachineRenderer.
        e.registerBlockEntityRenderer(AllanexBlockEntities.CRATE.get(), CrateRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.TALLY_BOARD.get(), TallyBoardRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.CHUTE.get(), ChuteRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.COLONY_CORE.get(), ColonyCoreRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.WORKER_ASSEMBLER.get(), AssemblerRenderer::new);
        e.registerEntityRenderer(AllanexEntities.PORTER.get(),
                ctx -> new WorkerRenderer(ctx, "walker"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WOODEN_POLE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "wooden_pole"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WATERWHEEL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "waterwheel", 0.5));
        // The needle value is boiler pressure divided by the configured burst pressure, so it
        // reaches 1.0 exactly at burst. For example, pressure 60 with a burst setting of 120 gives
        // 0.5. The config value is read on each call to the lambda, not once at registration.
        e.registerBlockEntityRenderer(AllanexBlockEntities.BOILER.get(),
                ctx -> new GaugeRenderer<>(ctx, "boiler", 0.5, "gauge_needle",
                        be -> be.pressure() / AllanexConfig.BOILER_BURST_PRESSURE.get()));
        e.registerBlockEntityRenderer(AllanexBlockEntities.STEAM_ENGINE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "steam_engine"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.LIGHTNING_MAST.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "lightning_mast", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.SLUICE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "sluice", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.BLAST_SMELTER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "blast_smelter", 1.0));
        // The belt splitter and the sorting chute below share FilterRenderer.
        e.registerBlockEntityRenderer(AllanexBlockEntities.BELT.get(), BeltRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.BELT_SPLITTER.get(), FilterRenderer::new);
        e.registerBlockEntityRenderer(
                AllanexBlockEntities.SORTING_CHUTE.get(), FilterRenderer::new);
        // The wood rack, steel rack and lattice rack types all use the same RackRenderer.
        e.registerBlockEntityRenderer(AllanexBlockEntities.WOOD_RACK.get(), RackRenderer::new);
        e.registerEntityRenderer(AllanexEntities.HAULER_CRAB.get(),
                ctx -> new WorkerRenderer(ctx, "crab"));
        e.registerEntityRenderer(AllanexEntities.BUILDER_DRONE.get(),
                ctx -> new WorkerRenderer(ctx, "drone"));
        // The loader reuses the crab model and is scaled by WorkerType.LOADER.scale(). The
        // surveyor, cable layer, replicator and sentinel below follow the same pattern with their
        // own types.
        e.registerEntityRenderer(AllanexEntities.LOADER.get(),
                ctx -> new WorkerRenderer(ctx, "crab", WorkerType.LOADER.scale()));
        e.registerEntityRenderer(AllanexEntities.LINEMAN.get(),
                ctx -> new WorkerRenderer(ctx, "walker"));
        e.registerEntityRenderer(AllanexEntities.SURVEYOR.get(),
                ctx -> new WorkerRenderer(ctx, "drone", WorkerType.SURVEYOR.scale()));
        e.registerEntityRenderer(AllanexEntities.CABLE_LAYER_DRONE.get(),
                ctx -> new WorkerRenderer(ctx, "drone", WorkerType.CABLE_LAYER.scale()));
        e.registerEntityRenderer(AllanexEntities.REPLICATOR_WALKER.get(),
                ctx -> new WorkerRenderer(ctx, "walker", WorkerType.REPLICATOR.scale()));
        e.registerEntityRenderer(AllanexEntities.RISING_BLOCK.get(), RisingBlockRenderer::new);
        e.registerEntityRenderer(AllanexEntities.SENTINEL.get(),
                ctx -> new WorkerRenderer(ctx, "drone", WorkerType.SENTINEL.scale()));
        e.registerEntityRenderer(AllanexEntities.FALLING_CRATE.get(), FallingCrateRenderer::new);
        e.registerEntityRenderer(AllanexEntities.GRAPPLE_HOOK.get(), GrappleHookRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.STEEL_PYLON.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "steel_pylon", 1.0));
        // The type argument is written out so the lambda's parameter is a SteamTurbineBlockEntity
        // and can call rotor(). Unlike the boiler, rotor() is passed to the needle directly,
        // without dividing by a config value.
        e.registerBlockEntityRenderer(AllanexBlockEntities.STEAM_TURBINE.get(),
                ctx -> new GaugeRenderer<SteamTurbineBlockEntity>(ctx, "steam_turbine", 1.0,
                        "gauge_needle", be -> be.rotor()));
        e.registerBlockEntityRenderer(AllanexBlockEntities.JAW_CRUSHER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "jaw_crusher", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.STEEL_RACK.get(), RackRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.FABRICATOR.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "fabricator", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.CAPSULE_TUBE.get(),
                CapsuleTubeRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.CAPSULE_STATION.get(),
                CapsuleStationRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.CABLE_CAR_STATION.get(),
                CableCarStationRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.CRATE_LAUNCHER.get(),
                CrateLauncherRenderer::new);
        e.registerEntityRenderer(AllanexEntities.GONDOLA.get(), GondolaRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.FROTH_FLOTATION_PLANT.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "froth_flotation_plant", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.OUTPOST_CORE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "outpost_core", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.REPLICATOR_FOUNDRY.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "replicator_foundry", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.RESTORATION_PROJECTOR.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "restoration_projector", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.HV_PYLON.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "hv_pylon", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.HYDRO_TURBINE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "hydro_turbine", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WIND_TOWER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "wind_tower", 5.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.MAGMA_TAP.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "magma_tap", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.PLASMA_SEPARATOR.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "plasma_separator", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.CRYO_NODE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "cryo_node", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.SUPERCONDUCTING_COIL.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "superconducting_coil", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.PLASMA_GENERATOR.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "plasma_generator", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.MATTER_BUFFER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "matter_buffer", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.LATTICE_RACK.get(), RackRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.NANITE_HIVE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "nanite_hive", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.FORGE_OF_ASCENSION.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "forge_of_ascension", 0.5));
        e.registerBlockEntityRenderer(AllanexBlockEntities.SEED_MATRIX.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "seed_matrix", 1.0));
        // The thrown seed is drawn as its item sprite, the same way as the sling shot.
        e.registerEntityRenderer(AllanexEntities.THROWN_AUTARKY_SEED.get(), ThrownItemRenderer::new);
        e.registerBlockEntityRenderer(AllanexBlockEntities.MATTER_COMPILER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "matter_compiler", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.SINGULARITY_CORE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "singularity_core", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.GYRO_HEART.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "gyro_heart", 1.0));
        e.registerBlockEntityRenderer(AllanexBlockEntities.PLATE_PRESS.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "plate_press"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WIRE_DRAWER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "wire_drawer"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.MAGNETIC_SEPARATOR.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "magnetic_separator"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.ELECTROLYZER.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "electrolyzer"));
        // The battery bank's "level" part is driven by the buffer's fill ratio instead of a gauge
        // needle.
        e.registerBlockEntityRenderer(AllanexBlockEntities.BATTERY_BANK.get(),
                ctx -> new FillRenderer<>(ctx, "battery_bank", "level",
                        be -> be.buffer().fillRatio()));
        e.registerBlockEntityRenderer(AllanexBlockEntities.RECHARGE_DOCK.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "recharge_dock"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.DOMAIN_BEACON.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "domain_beacon"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.MAG_RAIL_STATION.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "mag_rail_station"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.DOMAIN_ARCHIVE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "domain_archive"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.PATTERN_LOOM.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "pattern_loom"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.WINDING_POST.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "winding_post"));
        e.registerBlockEntityRenderer(AllanexBlockEntities.PRESSURE_VALVE.get(),
                ctx -> new GeoMachineRenderer<>(ctx, "pressure_valve"));
        // The swarm entity draws nothing through its entity renderer; a renderer still has to be
        // registered for every entity type.
        e.registerEntityRenderer(AllanexEntities.NANITE_SWARM.get(), NoopRenderer::new);
    }

    /**
     * Binds each menu type to the screen constructor that opens when the server opens that menu.
     * The explicit type arguments fix the menu and screen classes for each constructor reference.
     * Many machines share the generic SlotScreen over a SlotMenu. Others keep a SlotMenu but open
     * a dedicated screen class.
     */
    private static void screens(RegisterMenuScreensEvent e) {
        e.<SlotMenu, SlotScreen>register(AllanexMenus.STAMP_MILL.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.CRUCIBLE.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.CRATE.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.WORKER_ASSEMBLER.get(),
                SlotScreen::new);
        // Foundry and restoration projector menus are still SlotMenu types, but each opens its own
        // screen.
        e.<SlotMenu, FoundryScreen>register(AllanexMenus.REPLICATOR_FOUNDRY.get(),
                FoundryScreen::new);
        e.<SlotMenu, RestorationProjectorScreen>register(AllanexMenus.RESTORATION_PROJECTOR.get(),
                RestorationProjectorScreen::new);
        // Colony core, project board and planning tablet all open the colony screen.
        e.<ColonyMenu, ColonyScreen>register(AllanexMenus.COLONY_CORE.get(),
                ColonyScreen::new);
        e.<ColonyMenu, ColonyScreen>register(AllanexMenus.PROJECT_BOARD.get(),
                ColonyScreen::new);
        e.<ColonyMenu, ColonyScreen>register(AllanexMenus.PLANNING_TABLET.get(),
                ColonyScreen::new);
        e.<SlotMenu, BoilerScreen>register(AllanexMenus.BOILER.get(),
                BoilerScreen::new);
        e.<SlotMenu, EnergyStorageScreen>register(AllanexMenus.ENERGY_STORAGE.get(),
                EnergyStorageScreen::new);
        e.<SlotMenu, SluiceScreen>register(AllanexMenus.SLUICE.get(),
                SluiceScreen::new);
        e.<SlotMenu, BlastSmelterScreen>register(AllanexMenus.BLAST_SMELTER.get(),
                BlastSmelterScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.PLATE_PRESS.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.WIRE_DRAWER.get(),
                SlotScreen::new);
        // Splitter and sorting chute share both FilterMenu and FilterScreen, matching their shared
        // FilterRenderer.
        e.<FilterMenu, FilterScreen>register(AllanexMenus.BELT_SPLITTER.get(),
                FilterScreen::new);
        e.<FilterMenu, FilterScreen>register(AllanexMenus.SORTING_CHUTE.get(),
                FilterScreen::new);
        // One RACK menu type serves the screen for all three rack block entities rendered by
        // RackRenderer.
        e.<RackMenu, RackScreen>register(AllanexMenus.RACK.get(), RackScreen::new);
        e.<PatternLoomMenu, PatternLoomScreen>register(AllanexMenus.PATTERN_LOOM.get(),
                PatternLoomScreen::new);
        e.<SlotMenu, FuseBoxScreen>register(AllanexMenus.FUSE_BOX.get(),
                FuseBoxScreen::new);
        e.<SlotMenu, SteamTurbineScreen>register(AllanexMenus.STEAM_TURBINE.get(),
                SteamTurbineScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.JAW_CRUSHER.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.MAGNETIC_SEPARATOR.get(),
                SlotScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.ELECTROLYZER.get(),
                SlotScreen::new);
        e.<SlotMenu, FabricatorScreen>register(AllanexMenus.FABRICATOR.get(),
                FabricatorScreen::new);
        e.<SlotMenu, WarehouseScreen>register(AllanexMenus.WAREHOUSE_CONTROLLER.get(),
                WarehouseScreen::new);
        // LedgerScreen is also fed by the static status and stock handlers in payloads(), outside
        // the menu constructor.
        e.<SlotMenu, LedgerScreen>register(AllanexMenus.LEDGER_TERMINAL.get(),
                LedgerScreen::new);
        e.<CapsuleStationMenu, CapsuleStationScreen>register(
                AllanexMenus.CAPSULE_STATION.get(), CapsuleStationScreen::new);
        e.<CableCarStationMenu, CableCarStationScreen>register(
                AllanexMenus.CABLE_CAR_STATION.get(), CableCarStationScreen::new);
        e.<SlotMenu, CrateLauncherScreen>register(AllanexMenus.CRATE_LAUNCHER.get(),
                CrateLauncherScreen::new);
        e.<SlotMenu, DepotScreen>register(AllanexMenus.DEPOT.get(),
                DepotScreen::new);
        e.<SlotMenu, FlotationScreen>register(AllanexMenus.FROTH_FLOTATION_PLANT.get(),
                FlotationScreen::new);
        e.<SlotMenu, OutpostScreen>register(AllanexMenus.OUTPOST_CORE.get(),
                OutpostScreen::new);
        e.<SlotMenu, SlotScreen>register(AllanexMenus.PLASMA_SEPARATOR.get(),
                SlotScreen::new);
        e.<SlotMenu, CryoNodeScreen>register(AllanexMenus.CRYO_NODE.get(),
                CryoNodeScreen::new);
        e.<SlotMenu, SuperconductingCoilScreen>register(
                AllanexMenus.SUPERCONDUCTING_COIL.get(), SuperconductingCoilScreen::new);
        e.<SlotMenu, PlasmaGeneratorScreen>register(AllanexMenus.PLASMA_GENERATOR.get(),
                PlasmaGeneratorScreen::new);
        e.<MatterBufferMenu, MatterBufferScreen>register(AllanexMenus.MATTER_BUFFER.get(),
                MatterBufferScreen::new);
        e.<MagRailStationMenu, MagRailStationScreen>register(
                AllanexMenus.MAG_RAIL_STATION.get(), MagRailStationScreen::new);
        e.<SlotMenu, NaniteHiveScreen>register(AllanexMenus.NANITE_HIVE.get(),
                NaniteHiveScreen::new);
        e.<SlotMenu, ForgeScreen>register(AllanexMenus.FORGE_OF_ASCENSION.get(),
                ForgeScreen::new);
        e.<SlotMenu, SeedMatrixScreen>register(AllanexMenus.SEED_MATRIX.get(),
                SeedMatrixScreen::new);
        e.<SlotMenu, CompilerScreen>register(AllanexMenus.MATTER_COMPILER.get(),
                CompilerScreen::new);
        e.<SlotMenu, ConduitScreen>register(AllanexMenus.MATTER_CONDUIT.get(),
                ConduitScreen::new);
        e.<SlotMenu, ArchiveScreen>register(AllanexMenus.DOMAIN_ARCHIVE.get(),
                ArchiveScreen::new);
        e.<SlotMenu, SingularityCoreScreen>register(AllanexMenus.SINGULARITY_CORE.get(),
                SingularityCoreScreen::new);
    }

    /**
     * Runs after each client tick. The survey overlay advances first, then queued key presses are
     * sent, then each client-side holder advances its own state.
     */
    private static void tick(ClientTickEvent.Post e) {
        SurveyOverlay.tick();
        // Each key press sends its equipment action code to the server.
        while (MODE_KEY.consumeClick())
            ClientPacketDistributor.sendToServer(new EquipmentActionPayload(EquipmentActionPayload.MODE));
        while (SUIT_KEY.consumeClick())
            ClientPacketDistributor.sendToServer(new EquipmentActionPayload(EquipmentActionPayload.SUIT));
        while (ENCHANT_KEY.consumeClick())
            ClientPacketDistributor.sendToServer(new EquipmentActionPayload(EquipmentActionPayload.ENCHANT));
        // These holders are the same ones fed by payloads(). Several of them are cleared on logout
        // and also submit geometry in geometry().
        GhostBlocks.tick();
        ClientColony.tick();
        BeamVisuals.tick();
        ClientSpans.tick();
        ClientLightning.tick();
        ClientNanites.tick();
        ClientSeeds.tick();
        DomainFlash.tick();
    }

    /**
     * Four holders add their geometry to the same event, in the order listed here.
     */
    private static void geometry(SubmitCustomGeometryEvent e) {
        ClientSpans.submit(e);
        GhostBlocks.submit(e);
        BeamVisuals.submit(e);
        SurveyOverlay.submit(e);
    }
}
