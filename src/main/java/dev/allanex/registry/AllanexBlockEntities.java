/*
 * Registers the mod's block-entity types in one deferred register. When NeoForge fires its
 * capability event, it attaches energy, item and fluid handlers to those types, to a fixed list of
 * worker entity types and to the powered items from AllanexItems. Each type is built lazily from a
 * factory and the single block it may sit on, so the holders only resolve once the deferred
 * register has run. register() must be called on the mod event bus and hooks up both the deferred
 * register and the capability listener. Providers for multiblock machines go through center(), so
 * any block of the structure answers with the center's handlers.
 */
package dev.allanex.registry;

import dev.allanex.colony.ColonyCoreBlockEntity;
import dev.allanex.colony.DomainBeaconBlockEntity;
import dev.allanex.colony.NaniteHiveBlockEntity;
import dev.allanex.colony.OutpostCoreBlockEntity;
import dev.allanex.colony.PatternLoomBlockEntity;
import dev.allanex.colony.ProjectBoardBlockEntity;
import dev.allanex.colony.ReplicatorFoundryBlockEntity;
import dev.allanex.colony.RestorationProjectorBlockEntity;
import dev.allanex.colony.SeedMatrixBlockEntity;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CapacitorBankBlockEntity;
import dev.allanex.energy.CryoNodeBlockEntity;
import dev.allanex.energy.FuseBoxBlockEntity;
import dev.allanex.energy.GyroHeartBlockEntity;
import dev.allanex.energy.HandCrankBlockEntity;
import dev.allanex.energy.HydroTurbineBlockEntity;
import dev.allanex.energy.IndustrialLampBlockEntity;
import dev.allanex.energy.LightningMastBlockEntity;
import dev.allanex.energy.MagmaTapBlockEntity;
import dev.allanex.energy.NodeBlockEntity;
import dev.allanex.energy.PhaseNodeBlockEntity;
import dev.allanex.energy.PlasmaGeneratorBlockEntity;
import dev.allanex.energy.PoleBlockEntity;
import dev.allanex.energy.PressureValveBlockEntity;
import dev.allanex.energy.RopePulleyBlockEntity;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.energy.SteamEngineBlockEntity;
import dev.allanex.energy.SteamTurbineBlockEntity;
import dev.allanex.energy.StoneFlywheelBlockEntity;
import dev.allanex.energy.StorageBankBlockEntity;
import dev.allanex.energy.SuperconductingCoilBlockEntity;
import dev.allanex.energy.TransformerBlockEntity;
import dev.allanex.energy.TreadwheelBlockEntity;
import dev.allanex.energy.WaterwheelBlockEntity;
import dev.allanex.energy.WindTowerBlockEntity;
import dev.allanex.energy.WindmillBlockEntity;
import dev.allanex.equipment.ForgeOfAscensionBlockEntity;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.logistics.BeltBlockEntity;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.logistics.CapsuleTubeBlockEntity;
import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.processing.BlastSmelterBlockEntity;
import dev.allanex.processing.CrucibleBlockEntity;
import dev.allanex.processing.ElectricMachineBlockEntity;
import dev.allanex.processing.FabricatorBlockEntity;
import dev.allanex.processing.FrothFlotationPlantBlockEntity;
import dev.allanex.processing.JawCrusherBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.MatterCompilerBlockEntity;
import dev.allanex.processing.PlasmaSeparatorBlockEntity;
import dev.allanex.processing.PressMachineBlockEntity;
import dev.allanex.processing.QuernBlockEntity;
import dev.allanex.processing.SluiceBlockEntity;
import dev.allanex.processing.StampMillBlockEntity;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.storage.DomainArchiveBlockEntity;
import dev.allanex.storage.LedgerTerminalBlockEntity;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.RackBlockEntity;
import dev.allanex.storage.TallyBoardBlockEntity;
import dev.allanex.storage.WarehouseControllerBlockEntity;
import dev.allanex.worker.RechargeDockBlockEntity;
import dev.allanex.worker.WindingPostBlockEntity;
import dev.allanex.worker.WorkerAssemblerBlockEntity;
import dev.allanex.worker.WorkerEntity;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.energy.ItemAccessEnergyHandler;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

/** Block-entity types + capability registration. Every entry names its block explicitly. */
public final class AllanexBlockEntities {
    /**
     * Static registry holder only; the private constructor keeps anyone from creating an instance.
     */
    private AllanexBlockEntities() {}

    /**
     * Every id below is registered under this namespace, for example "allanex:hand_crank". Saved
     * block entities are looked up by that full id, so renaming an entry leaves existing placed
     * blocks without their data.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "allanex");

    /**
     * Pairs each id with its factory and the one block it may sit on. The BlockEntityType and the
     * block lookup both sit inside the supplier, so block.get() runs only when the deferred
     * register builds the type, not while this class initialises its static fields. The returned
     * holder can be stored in a field straight away, but its get() has a value only after
     * registration.
     */
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> type(
            String id, BlockEntityType.BlockEntitySupplier<T> factory, Supplier<? extends Block> block) {
        // The valid-block set holds exactly one block, so no two blocks share a type here. Entries
        // that reuse one class, such as the poles, presses and racks, therefore each get a type of
        // their own.
        return TYPES.register(id, () -> new BlockEntityType<>(factory, Set.of(block.get())));
    }

    /**
     * Static fields initialise top to bottom, so this is also the order in which the holders are
     * added to TYPES.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HandCrankBlockEntity>> HAND_CRANK =
            type("hand_crank", HandCrankBlockEntity::new, AllanexBlocks.HAND_CRANK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RopePulleyBlockEntity>> ROPE_PULLEY =
            type("rope_pulley", RopePulleyBlockEntity::new, AllanexBlocks.ROPE_PULLEY);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuernBlockEntity>> QUERN =
            type("quern", QuernBlockEntity::new, AllanexBlocks.QUERN);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StampMillBlockEntity>> STAMP_MILL =
            type("stamp_mill", StampMillBlockEntity::new, AllanexBlocks.STAMP_MILL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrucibleBlockEntity>> CRUCIBLE =
            type("crucible", CrucibleBlockEntity::new, AllanexBlocks.CRUCIBLE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrateBlockEntity>> CRATE =
            type("crate", CrateBlockEntity::new, AllanexBlocks.CRATE);
    /**
     * No capability provider is registered for the tally board in capabilities(), so capability
     * lookups on it find nothing.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TallyBoardBlockEntity>> TALLY_BOARD =
            type("tally_board", TallyBoardBlockEntity::new, AllanexBlocks.TALLY_BOARD);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChuteBlockEntity>> CHUTE =
            type("chute", ChuteBlockEntity::new, AllanexBlocks.CHUTE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TreadwheelBlockEntity>> TREADWHEEL =
            type("treadwheel", TreadwheelBlockEntity::new, AllanexBlocks.TREADWHEEL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindmillBlockEntity>> WINDMILL =
            type("windmill", WindmillBlockEntity::new, AllanexBlocks.WINDMILL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StoneFlywheelBlockEntity>> STONE_FLYWHEEL =
            type("stone_flywheel", StoneFlywheelBlockEntity::new, AllanexBlocks.STONE_FLYWHEEL);
    /**
     * Colony core and project board also get no provider in capabilities().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ColonyCoreBlockEntity>> COLONY_CORE =
            type("colony_core", ColonyCoreBlockEntity::new, AllanexBlocks.COLONY_CORE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectBoardBlockEntity>> PROJECT_BOARD =
            type("project_board", ProjectBoardBlockEntity::new, AllanexBlocks.PROJECT_BOARD);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkerAssemblerBlockEntity>> WORKER_ASSEMBLER =
            type("worker_assembler", WorkerAssemblerBlockEntity::new, AllanexBlocks.WORKER_ASSEMBLER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindingPostBlockEntity>> WINDING_POST =
            type("winding_post", WindingPostBlockEntity::new, AllanexBlocks.WINDING_POST);
    /**
     * The pole entries use the static factories wooden, steel and hv rather than a constructor.
     * One PoleBlockEntity class thus backs WOODEN_POLE, STEEL_PYLON and HV_PYLON, each bound to
     * its own block. The capabilities method later registers one shared provider for all three.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoleBlockEntity>> WOODEN_POLE =
            type("wooden_pole", PoleBlockEntity::wooden, AllanexBlocks.WOODEN_POLE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IndustrialLampBlockEntity>> INDUSTRIAL_LAMP =
            type("industrial_lamp", IndustrialLampBlockEntity::new, AllanexBlocks.INDUSTRIAL_LAMP);
    /**
     * The capacitor bank answers energy queries from its own buffer on every face; it has no
     * center lookup.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CapacitorBankBlockEntity>> CAPACITOR_BANK =
            type("capacitor_bank", CapacitorBankBlockEntity::new, AllanexBlocks.CAPACITOR_BANK);
    /**
     * Lightning mast and pressure valve are registered without any capability provider.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LightningMastBlockEntity>> LIGHTNING_MAST =
            type("lightning_mast", LightningMastBlockEntity::new, AllanexBlocks.LIGHTNING_MAST);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterwheelBlockEntity>> WATERWHEEL =
            type("waterwheel", WaterwheelBlockEntity::new, AllanexBlocks.WATERWHEEL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBlockEntity>> BOILER =
            type("boiler", BoilerBlockEntity::new, AllanexBlocks.BOILER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PressureValveBlockEntity>> PRESSURE_VALVE =
            type("pressure_valve", PressureValveBlockEntity::new, AllanexBlocks.PRESSURE_VALVE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamEngineBlockEntity>> STEAM_ENGINE =
            type("steam_engine", SteamEngineBlockEntity::new, AllanexBlocks.STEAM_ENGINE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SluiceBlockEntity>> SLUICE =
            type("sluice", SluiceBlockEntity::new, AllanexBlocks.SLUICE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlastSmelterBlockEntity>> BLAST_SMELTER =
            type("blast_smelter", BlastSmelterBlockEntity::new, AllanexBlocks.BLAST_SMELTER);
    /**
     * Plate press and wire drawer share PressMachineBlockEntity. The press and drawer factories
     * choose the variant, while each keeps its own type and saved id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PressMachineBlockEntity>> PLATE_PRESS =
            type("plate_press", PressMachineBlockEntity::press, AllanexBlocks.PLATE_PRESS);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PressMachineBlockEntity>> WIRE_DRAWER =
            type("wire_drawer", PressMachineBlockEntity::drawer, AllanexBlocks.WIRE_DRAWER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeltBlockEntity>> BELT =
            type("belt", BeltBlockEntity::new, AllanexBlocks.BELT);
    /**
     * Splitter and sorting chute both use FilterBlockEntity through separate factories. Their item
     * capability is added in one shared loop in capabilities().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FilterBlockEntity>> BELT_SPLITTER =
            type("belt_splitter", FilterBlockEntity::splitter, AllanexBlocks.BELT_SPLITTER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FilterBlockEntity>> SORTING_CHUTE =
            type("sorting_chute", FilterBlockEntity::sortingChute, AllanexBlocks.SORTING_CHUTE);

    /** Rack tiers share {@link RackBlockEntity}, each with its own block-entity type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RackBlockEntity>> WOOD_RACK =
            TYPES.register("wood_rack", () -> new BlockEntityType<>(
                    (p, s) -> new RackBlockEntity(AllanexBlockEntities.WOOD_RACK.get(), p, s), Set.of(AllanexBlocks.WOOD_RACK.get())));
    /**
     * The pattern loom gets no capability provider below.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternLoomBlockEntity>> PATTERN_LOOM =
            type("pattern_loom", PatternLoomBlockEntity::new, AllanexBlocks.PATTERN_LOOM);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoleBlockEntity>> STEEL_PYLON =
            type("steel_pylon", PoleBlockEntity::steel, AllanexBlocks.STEEL_PYLON);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NodeBlockEntity>> WALL_INSULATOR =
            type("wall_insulator", NodeBlockEntity::wallInsulator, AllanexBlocks.WALL_INSULATOR);
    /**
     * Transformer and fuse box are registered without capability providers, so energy lookups on
     * them find nothing.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TransformerBlockEntity>> TRANSFORMER =
            type("transformer", TransformerBlockEntity::new, AllanexBlocks.TRANSFORMER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuseBoxBlockEntity>> FUSE_BOX =
            type("fuse_box", FuseBoxBlockEntity::new, AllanexBlocks.FUSE_BOX);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamTurbineBlockEntity>> STEAM_TURBINE =
            type("steam_turbine", SteamTurbineBlockEntity::new, AllanexBlocks.STEAM_TURBINE);
    /**
     * The battery bank is built by StorageBankBlockEntity.battery and later exposes both an energy
     * buffer and an item inventory.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageBankBlockEntity>> BATTERY_BANK =
            type("battery_bank", StorageBankBlockEntity::battery, AllanexBlocks.BATTERY_BANK);
    /**
     * Uses the same pattern as WOOD_RACK. Naming the field through the class,
     * AllanexBlockEntities.STEEL_RACK, lets the factory lambda mention the field inside its own
     * initializer. The lambda only runs when a block entity is created, by which time the type is
     * registered and get() returns it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RackBlockEntity>> STEEL_RACK =
            TYPES.register("steel_rack", () -> new BlockEntityType<>(
                    (p, s) -> new RackBlockEntity(AllanexBlockEntities.STEEL_RACK.get(), p, s), Set.of(AllanexBlocks.STEEL_RACK.get())));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JawCrusherBlockEntity>> JAW_CRUSHER =
            type("jaw_crusher", JawCrusherBlockEntity::new, AllanexBlocks.JAW_CRUSHER);
    /**
     * Magnetic separator and electrolyzer share ElectricMachineBlockEntity through the separator
     * and electrolyzer factories. Both later fall into the loop that reads handlers straight from
     * the queried block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricMachineBlockEntity>> MAGNETIC_SEPARATOR =
            type("magnetic_separator", ElectricMachineBlockEntity::separator, AllanexBlocks.MAGNETIC_SEPARATOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricMachineBlockEntity>> ELECTROLYZER =
            type("electrolyzer", ElectricMachineBlockEntity::electrolyzer, AllanexBlocks.ELECTROLYZER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FabricatorBlockEntity>> FABRICATOR =
            type("fabricator", FabricatorBlockEntity::new, AllanexBlocks.FABRICATOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WarehouseControllerBlockEntity>> WAREHOUSE_CONTROLLER =
            type("warehouse_controller", WarehouseControllerBlockEntity::new, AllanexBlocks.WAREHOUSE_CONTROLLER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LedgerTerminalBlockEntity>> LEDGER_TERMINAL =
            type("ledger_terminal", LedgerTerminalBlockEntity::new, AllanexBlocks.LEDGER_TERMINAL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CapsuleTubeBlockEntity>> CAPSULE_TUBE =
            type("capsule_tube", CapsuleTubeBlockEntity::new, AllanexBlocks.CAPSULE_TUBE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CapsuleStationBlockEntity>> CAPSULE_STATION =
            type("capsule_station", CapsuleStationBlockEntity::new, AllanexBlocks.CAPSULE_STATION);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OutpostCoreBlockEntity>> OUTPOST_CORE =
            type("outpost_core", OutpostCoreBlockEntity::new, AllanexBlocks.OUTPOST_CORE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReplicatorFoundryBlockEntity>> REPLICATOR_FOUNDRY =
            type("replicator_foundry", ReplicatorFoundryBlockEntity::new, AllanexBlocks.REPLICATOR_FOUNDRY);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RestorationProjectorBlockEntity>> RESTORATION_PROJECTOR =
            type("restoration_projector", RestorationProjectorBlockEntity::new, AllanexBlocks.RESTORATION_PROJECTOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DomainBeaconBlockEntity>> DOMAIN_BEACON =
            type("domain_beacon", DomainBeaconBlockEntity::new, AllanexBlocks.DOMAIN_BEACON);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RechargeDockBlockEntity>> RECHARGE_DOCK =
            type("recharge_dock", RechargeDockBlockEntity::new, AllanexBlocks.RECHARGE_DOCK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CableCarStationBlockEntity>> CABLE_CAR_STATION =
            type("cable_car_station", CableCarStationBlockEntity::new, AllanexBlocks.CABLE_CAR_STATION);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrateLauncherBlockEntity>> CRATE_LAUNCHER =
            type("crate_launcher", CrateLauncherBlockEntity::new, AllanexBlocks.CRATE_LAUNCHER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DepotBlockEntity>> DEPOT =
            type("depot", DepotBlockEntity::new, AllanexBlocks.DEPOT);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FrothFlotationPlantBlockEntity>> FROTH_FLOTATION_PLANT =
            type("froth_flotation_plant", FrothFlotationPlantBlockEntity::new, AllanexBlocks.FROTH_FLOTATION_PLANT);
    /**
     * This is the third PoleBlockEntity type, built by the hv factory and covered by the shared
     * pole provider.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoleBlockEntity>> HV_PYLON =
            type("hv_pylon", PoleBlockEntity::hv, AllanexBlocks.HV_PYLON);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydroTurbineBlockEntity>> HYDRO_TURBINE =
            type("hydro_turbine", HydroTurbineBlockEntity::new, AllanexBlocks.HYDRO_TURBINE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindTowerBlockEntity>> WIND_TOWER =
            type("wind_tower", WindTowerBlockEntity::new, AllanexBlocks.WIND_TOWER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagmaTapBlockEntity>> MAGMA_TAP =
            type("magma_tap", MagmaTapBlockEntity::new, AllanexBlocks.MAGMA_TAP);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlasmaSeparatorBlockEntity>> PLASMA_SEPARATOR =
            type("plasma_separator", PlasmaSeparatorBlockEntity::new, AllanexBlocks.PLASMA_SEPARATOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CryoNodeBlockEntity>> CRYO_NODE =
            type("cryo_node", CryoNodeBlockEntity::new, AllanexBlocks.CRYO_NODE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SuperconductingCoilBlockEntity>> SUPERCONDUCTING_COIL =
            type("superconducting_coil", SuperconductingCoilBlockEntity::new, AllanexBlocks.SUPERCONDUCTING_COIL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlasmaGeneratorBlockEntity>> PLASMA_GENERATOR =
            type("plasma_generator", PlasmaGeneratorBlockEntity::new, AllanexBlocks.PLASMA_GENERATOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterBufferBlockEntity>> MATTER_BUFFER =
            type("matter_buffer", MatterBufferBlockEntity::new, AllanexBlocks.MATTER_BUFFER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagRailStationBlockEntity>> MAG_RAIL_STATION =
            type("mag_rail_station", MagRailStationBlockEntity::new, AllanexBlocks.MAG_RAIL_STATION);
    /**
     * This is the third rack tier, built with the same self-referencing factory as STEEL_RACK.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RackBlockEntity>> LATTICE_RACK =
            TYPES.register("lattice_rack", () -> new BlockEntityType<>(
                    (p, s) -> new RackBlockEntity(AllanexBlockEntities.LATTICE_RACK.get(), p, s), Set.of(AllanexBlocks.LATTICE_RACK.get())));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaniteHiveBlockEntity>> NANITE_HIVE =
            type("nanite_hive", NaniteHiveBlockEntity::new, AllanexBlocks.NANITE_HIVE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ForgeOfAscensionBlockEntity>> FORGE_OF_ASCENSION =
            type("forge_of_ascension", ForgeOfAscensionBlockEntity::new, AllanexBlocks.FORGE_OF_ASCENSION);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeedMatrixBlockEntity>> SEED_MATRIX =
            type("seed_matrix", SeedMatrixBlockEntity::new, AllanexBlocks.SEED_MATRIX);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterCompilerBlockEntity>> MATTER_COMPILER =
            type("matter_compiler", MatterCompilerBlockEntity::new, AllanexBlocks.MATTER_COMPILER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterConduitBlockEntity>> MATTER_CONDUIT =
            type("matter_conduit", MatterConduitBlockEntity::new, AllanexBlocks.MATTER_CONDUIT);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DomainArchiveBlockEntity>> DOMAIN_ARCHIVE =
            type("domain_archive", DomainArchiveBlockEntity::new, AllanexBlocks.DOMAIN_ARCHIVE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SingularityCoreBlockEntity>> SINGULARITY_CORE =
            type("singularity_core", SingularityCoreBlockEntity::new, AllanexBlocks.SINGULARITY_CORE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GyroHeartBlockEntity>> GYRO_HEART =
            type("gyro_heart", GyroHeartBlockEntity::new, AllanexBlocks.GYRO_HEART);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PhaseNodeBlockEntity>> PHASE_NODE =
            type("phase_node", PhaseNodeBlockEntity::new, AllanexBlocks.PHASE_NODE);

    /**
     * Call this once with the mod event bus during mod construction. It attaches TYPES so every
     * entry above is registered, then subscribes capabilities. Reading any holder's get() before
     * the registry event has run finds it unbound.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // The capabilities listener reads holders such as SEED_MATRIX.get(). It works because
        // RegisterCapabilitiesEvent fires after the registries have been filled.
        modBus.addListener(AllanexBlockEntities::capabilities);
    }

    /** Resolve a multiblock part to its center block entity, falling back to the given one. */
    private static BlockEntity center(BlockEntity be) {
        // Only a multiblock part that is not the center and already has a level is redirected.
        // Plain block entities, the center itself and parts without a level come back unchanged.
        if (be instanceof IMultiBlockEntity m
                && !m.isCenter() && be.getLevel() != null) {
            // Reads whatever block entity sits at the stored center position. If there is none,
            // the part itself is returned, and the caller's instanceof check decides whether it
            // answers. If the center position holds a block entity of another class, that check
            // fails and the provider returns null.
            var c = be.getLevel().getBlockEntity(m.getCenter());
            return c == null ? be : c;
        }
        return be;
    }

    /**
     * Runs once when RegisterCapabilitiesEvent fires. Each block-entity provider receives the
     * block entity typed to its registered class, which is why single-block entries call
     * be.items() or be.buffer() without a cast. It also receives the queried side, which may be
     * null. A provider that returns null means that side has no handler.
     */
    private static void capabilities(RegisterCapabilitiesEvent e) {
        // For the seed matrix, both energy and items come from the center. Items go through
        // inventory().automation() rather than the inventory itself, and the same split is
        // repeated for the nanite hive, foundry, assembler and other multiblocks below.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, SEED_MATRIX.get(),
                (be, side) -> { var c = center(be); return c instanceof SeedMatrixBlockEntity m ? m.energy() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, SEED_MATRIX.get(),
                (be, side) -> { var c = center(be); return c instanceof SeedMatrixBlockEntity m ? m.inventory().automation() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, NANITE_HIVE.get(),
                (be, side) -> { var c = center(be); return c instanceof NaniteHiveBlockEntity h ? h.energy() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, NANITE_HIVE.get(),
                (be, side) -> { var c = center(be); return c instanceof NaniteHiveBlockEntity h ? h.inventory().automation() : null; });
        // The Forge of Ascension gets only an item provider; no energy provider is registered for
        // it.
        e.registerBlockEntity(Capabilities.Item.BLOCK, FORGE_OF_ASCENSION.get(),
                (be, side) -> { var c = center(be); return c instanceof ForgeOfAscensionBlockEntity f ? f.inventory().automation() : null; });
        // Item FE lives in the data-component energy buffer (capacity/input rate resolved from the item).
        for (var holder : AllanexItems.feItems()) {
            // Each feItems holder is cast to Item. Every entry must be a PoweredItem or a
            // SuitItem, because any other item fails the SuitItem cast with a ClassCastException
            // during this event.
            var item = (Item) holder.get();
            // Capacity and input are read once per item and captured by the lambda, so every stack
            // of that item shares the same limits. The stack's current charge is kept in the
            // ENERGY data component, not in the handler.
            int capacity = item instanceof PoweredItem p ? p.capacity() : ((SuitItem) item).capacity();
            int input = item instanceof PoweredItem p ? p.input() : ((SuitItem) item).input();
            // A new handler is built for each capability query over that stack's access. The final
            // argument, 0, is passed as the extraction limit. Example: with capacity 1000 and
            // input 50, an insert of 80 moves 50, and with 980 already stored it moves 20.
            e.registerItem(Capabilities.Energy.ITEM,
                    (stack, access) -> new ItemAccessEnergyHandler(access,
                            AllanexComponents.ENERGY.get(), capacity, input, 0),
                    item);
        }
        // Workers expose their FE buffer.
        for (var t : List.of(AllanexEntities.BUILDER_DRONE.get(), AllanexEntities.LOADER.get(),
                AllanexEntities.LINEMAN.get(), AllanexEntities.SURVEYOR.get(), AllanexEntities.CABLE_LAYER_DRONE.get(),
                AllanexEntities.SENTINEL.get()))
            e.registerEntity(Capabilities.Energy.ENTITY, t, (ent, side) -> ((WorkerEntity) ent).energyHandler());
        // From here, entries without center() are single-block lookups that read straight from the
        // queried block entity.
        e.registerBlockEntity(Capabilities.Item.BLOCK, LEDGER_TERMINAL.get(), (be, side) -> be.items());
        // The capsule station passes the side through to items(side), so the station itself
        // decides which item view each face gets. Its energy provider ignores the side.
        e.registerBlockEntity(Capabilities.Item.BLOCK, CAPSULE_STATION.get(), (be, side) -> be.items(side));
        e.registerBlockEntity(Capabilities.Energy.BLOCK, CAPSULE_STATION.get(), (be, side) -> be.energy());
        // The warehouse controller, domain beacon, winding post and industrial lamp hand out
        // gridBuffer() on every face.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WAREHOUSE_CONTROLLER.get(), (be, side) -> be.gridBuffer());
        e.registerBlockEntity(Capabilities.Energy.BLOCK, RECHARGE_DOCK.get(), (be, side) -> be.buffer());
        e.registerBlockEntity(Capabilities.Energy.BLOCK, DOMAIN_BEACON.get(), (be, side) -> be.gridBuffer());
        // The outpost core forwards to its center, and returns null if the center position holds
        // another class.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, OUTPOST_CORE.get(), (be, side) -> { var c = center(be); return c instanceof OutpostCoreBlockEntity o ? o.gridBuffer() : null; });
        // The replicator foundry exposes both energy and items from its center, so feeding and
        // powering work through any of its blocks.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, REPLICATOR_FOUNDRY.get(), (be, side) -> { var c = center(be); return c instanceof ReplicatorFoundryBlockEntity f ? f.energy() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, REPLICATOR_FOUNDRY.get(), (be, side) -> { var c = center(be); return c instanceof ReplicatorFoundryBlockEntity f ? f.inventory().automation() : null; });
        // The restoration projector gets only an energy provider, resolved through its center.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, RESTORATION_PROJECTOR.get(), (be, side) -> { var c = center(be); return c instanceof RestorationProjectorBlockEntity r ? r.energy() : null; });
        // The crank refuses energy only on its front face. Example: with the front facing north, a
        // query from the north gets null, while a query from the east or with a null side gets
        // buffer(), since null never equals a direction.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, HAND_CRANK.get(), (be, side) -> side == MachineBlock.front(be.getBlockState()) ? null : be.buffer());
        // The rope pulley exposes pool() on every side, including a null side.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, ROPE_PULLEY.get(), (be, side) -> be.pool());
        // The quern is a single-block lookup that exposes the automation view of its inventory.
        e.registerBlockEntity(Capabilities.Item.BLOCK, QUERN.get(), (be, side) -> be.inventory().automation());
        // Multiblock parts forward to the center BE, so the machine can be fed and powered from any of its blocks.
        e.registerBlockEntity(Capabilities.Item.BLOCK, STAMP_MILL.get(), (be, side) -> { var c = center(be); return c instanceof MachineBlockEntity m ? m.inventory().automation() : null; });
        // Energy uses the same center lookup as items, so items fed into one part and power fed
        // into another reach the same stamp mill.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, STAMP_MILL.get(), (be, side) -> { var c = center(be); return c instanceof MachineBlockEntity m ? m.energy() : null; });
        // The crucible has items only and no energy provider.
        e.registerBlockEntity(Capabilities.Item.BLOCK, CRUCIBLE.get(), (be, side) -> be.inventory().automation());
        e.registerBlockEntity(Capabilities.Item.BLOCK, CRATE.get(), (be, side) -> be.items());
        // The chute offers the same intake() handler on every face and for a null side.
        e.registerBlockEntity(Capabilities.Item.BLOCK, CHUTE.get(), (be, side) -> be.intake());
        // Treadwheel and windmill hand out the center's buffer on every face, with no front
        // exclusion.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, TREADWHEEL.get(), (be, side) -> { var c = center(be); return c instanceof TreadwheelBlockEntity t ? t.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WINDMILL.get(), (be, side) -> { var c = center(be); return c instanceof WindmillBlockEntity w ? w.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WINDING_POST.get(), (be, side) -> be.gridBuffer());
        // The worker assembler takes both energy and items at its center.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WORKER_ASSEMBLER.get(), (be, side) -> { var c = center(be); return c instanceof WorkerAssemblerBlockEntity a ? a.energy() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, WORKER_ASSEMBLER.get(), (be, side) -> { var c = center(be); return c instanceof WorkerAssemblerBlockEntity a ? a.inventory().automation() : null; });
        // Flywheel: FE through every face except the front.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, STONE_FLYWHEEL.get(),
                (be, side) -> { var c = center(be); return c instanceof StoneFlywheelBlockEntity f && side != MachineBlock.front(f.getBlockState()) ? f.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, INDUSTRIAL_LAMP.get(), (be, side) -> be.gridBuffer());
        // All poles expose their node pool on every side.
        for (var t : List.of(WOODEN_POLE.get(), STEEL_PYLON.get(), HV_PYLON.get()))
            e.registerBlockEntity(Capabilities.Energy.BLOCK, t,
                    (be, side) -> { var c = center(be); return c instanceof NodeBlockEntity p ? p.pool() : null; });
        // The wall insulator reads pool() from itself and does not go through center(), unlike the
        // poles.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WALL_INSULATOR.get(), (be, side) -> be.pool());
        // The battery bank answers energy on every face and also takes items through its
        // automation view.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, BATTERY_BANK.get(), (be, side) -> be.buffer());
        e.registerBlockEntity(Capabilities.Item.BLOCK, BATTERY_BANK.get(), (be, side) -> be.inventory().automation());
        // Steam turbine: every block of the multiblock hands out the center's buffer.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, STEAM_TURBINE.get(),
                (be, side) -> { var c = center(be); return c instanceof SteamTurbineBlockEntity t ? t.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, CAPACITOR_BANK.get(), (be, side) -> be.buffer());
        // The waterwheel and steam engine forward energy to their centers on every face.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WATERWHEEL.get(), (be, side) -> { var c = center(be); return c instanceof WaterwheelBlockEntity w ? w.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, STEAM_ENGINE.get(), (be, side) -> { var c = center(be); return c instanceof SteamEngineBlockEntity s ? s.buffer() : null; });
        // The boiler's items go through a separate registration.
        e.registerBlockEntity(Capabilities.Fluid.BLOCK, BOILER.get(), (be, side) -> { var c = center(be); return c instanceof BoilerBlockEntity b ? b.water() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, BOILER.get(), (be, side) -> { var c = center(be); return c instanceof BoilerBlockEntity b ? b.inventory().automation() : null; });
        // These six types share one pair of providers. After center(), the result must be a
        // MachineBlockEntity to expose its automation view and energy on every face; any other
        // class yields null.
        for (var t : List.of(SLUICE.get(), BLAST_SMELTER.get(), JAW_CRUSHER.get(), FABRICATOR.get(),
                PLASMA_SEPARATOR.get(), MATTER_COMPILER.get())) {
            e.registerBlockEntity(Capabilities.Item.BLOCK, t, (be, side) -> { var c = center(be); return c instanceof MachineBlockEntity m ? m.inventory().automation() : null; });
            e.registerBlockEntity(Capabilities.Energy.BLOCK, t, (be, side) -> { var c = center(be); return c instanceof MachineBlockEntity m ? m.energy() : null; });
        }
        // These four read inventory and energy straight from the queried block entity, with no
        // center lookup. Each block therefore answers only for itself.
        for (var t : List.of(PLATE_PRESS.get(), WIRE_DRAWER.get(), MAGNETIC_SEPARATOR.get(), ELECTROLYZER.get())) {
            e.registerBlockEntity(Capabilities.Item.BLOCK, t, (be, side) -> be.inventory().automation());
            e.registerBlockEntity(Capabilities.Energy.BLOCK, t, (be, side) -> be.energy());
        }
        // The belt picks an item intake per side through intake(side) and powers the line through
        // lineBuffer() on every side.
        e.registerBlockEntity(Capabilities.Item.BLOCK, BELT.get(), (be, side) -> be.intake(side));
        e.registerBlockEntity(Capabilities.Energy.BLOCK, BELT.get(), (be, side) -> be.lineBuffer());
        // Splitter and sorting chute accept items only on the face opposite their facing. Example:
        // facing east, only a query from the west gets intake(). Every other side, and a null
        // side, gets null.
        for (var t : List.of(BELT_SPLITTER.get(), SORTING_CHUTE.get()))
            e.registerBlockEntity(Capabilities.Item.BLOCK, t, (be, side) -> side == be.facing().getOpposite() ? be.intake() : null);
        // Only the splitter has an energy provider; the sorting chute gets none.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, BELT_SPLITTER.get(), (be, side) -> be.energy());
        // Wood and steel racks expose items() on every face directly, as does the lattice rack
        // below.
        e.registerBlockEntity(Capabilities.Item.BLOCK, WOOD_RACK.get(), (be, side) -> be.items());
        e.registerBlockEntity(Capabilities.Item.BLOCK, STEEL_RACK.get(), (be, side) -> be.items());
        // The cable car station and crate launcher forward both items and energy to their centers.
        e.registerBlockEntity(Capabilities.Item.BLOCK, CABLE_CAR_STATION.get(), (be, side) -> { var c = center(be); return c instanceof CableCarStationBlockEntity s ? s.items() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, CABLE_CAR_STATION.get(), (be, side) -> { var c = center(be); return c instanceof CableCarStationBlockEntity s ? s.energy() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, CRATE_LAUNCHER.get(), (be, side) -> { var c = center(be); return c instanceof CrateLauncherBlockEntity l ? l.items() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, CRATE_LAUNCHER.get(), (be, side) -> { var c = center(be); return c instanceof CrateLauncherBlockEntity l ? l.energy() : null; });
        // The depot is a single-block item lookup.
        e.registerBlockEntity(Capabilities.Item.BLOCK, DEPOT.get(), (be, side) -> be.items());
        // The flotation plant registers three capabilities at its center. For items it calls
        // automation() on the block entity itself, not on an inventory.
        e.registerBlockEntity(Capabilities.Item.BLOCK, FROTH_FLOTATION_PLANT.get(), (be, side) -> { var c = center(be); return c instanceof FrothFlotationPlantBlockEntity f ? f.automation() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, FROTH_FLOTATION_PLANT.get(), (be, side) -> { var c = center(be); return c instanceof FrothFlotationPlantBlockEntity f ? f.energy() : null; });
        // Water reaches the plant's water() handler through the fluid capability.
        e.registerBlockEntity(Capabilities.Fluid.BLOCK, FROTH_FLOTATION_PLANT.get(), (be, side) -> { var c = center(be); return c instanceof FrothFlotationPlantBlockEntity f ? f.water() : null; });
        // Environmental generators expose FE on every face except the front.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, HYDRO_TURBINE.get(), (be, side) -> { var c = center(be); return c instanceof HydroTurbineBlockEntity h && side != MachineBlock.front(h.getBlockState()) ? h.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, WIND_TOWER.get(), (be, side) -> { var c = center(be); return c instanceof WindTowerBlockEntity w && side != MachineBlock.front(w.getBlockState()) ? w.buffer() : null; });
        e.registerBlockEntity(Capabilities.Energy.BLOCK, MAGMA_TAP.get(), (be, side) -> { var c = center(be); return c instanceof MagmaTapBlockEntity m && side != MachineBlock.front(m.getBlockState()) ? m.buffer() : null; });
        // The cryo node gives energy from pool() and items into its coolant inventory, both
        // through the center.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, CRYO_NODE.get(), (be, side) -> { var c = center(be); return c instanceof CryoNodeBlockEntity cn ? cn.pool() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, CRYO_NODE.get(), (be, side) -> { var c = center(be); return c instanceof CryoNodeBlockEntity cn ? cn.coolant().automation() : null; });
        // Superconducting coil: a per-face FE handler.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, SUPERCONDUCTING_COIL.get(), (be, side) -> { var c = center(be); return c instanceof SuperconductingCoilBlockEntity co ? co.face(side) : null; });
        // Items for the coil go into its coolant inventory and are the same on every face, unlike
        // its per-face energy.
        e.registerBlockEntity(Capabilities.Item.BLOCK, SUPERCONDUCTING_COIL.get(), (be, side) -> { var c = center(be); return c instanceof SuperconductingCoilBlockEntity co ? co.coolant().automation() : null; });
        // The plasma generator blocks energy on its front face, but its fuel inventory accepts
        // items on every face, the front included.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, PLASMA_GENERATOR.get(), (be, side) -> { var c = center(be); return c instanceof PlasmaGeneratorBlockEntity g && side != MachineBlock.front(g.getBlockState()) ? g.buffer() : null; });
        e.registerBlockEntity(Capabilities.Item.BLOCK, PLASMA_GENERATOR.get(), (be, side) -> { var c = center(be); return c instanceof PlasmaGeneratorBlockEntity g ? g.fuel().automation() : null; });
        // The matter buffer resolves its center before exposing items().
        e.registerBlockEntity(Capabilities.Item.BLOCK, MATTER_BUFFER.get(), (be, side) -> { var c = center(be); return c instanceof MatterBufferBlockEntity m ? m.items() : null; });
        // The mag rail station is a single-block lookup for both items and energy.
        e.registerBlockEntity(Capabilities.Item.BLOCK, MAG_RAIL_STATION.get(), (be, side) -> be.items());
        e.registerBlockEntity(Capabilities.Energy.BLOCK, MAG_RAIL_STATION.get(), (be, side) -> be.energy());
        e.registerBlockEntity(Capabilities.Item.BLOCK, LATTICE_RACK.get(), (be, side) -> be.items());
        // The matter conduit and domain archive call automation() and energy() directly on the
        // block entity, with no center lookup.
        e.registerBlockEntity(Capabilities.Item.BLOCK, MATTER_CONDUIT.get(), (be, side) -> be.automation());
        e.registerBlockEntity(Capabilities.Energy.BLOCK, MATTER_CONDUIT.get(), (be, side) -> be.energy());
        e.registerBlockEntity(Capabilities.Item.BLOCK, DOMAIN_ARCHIVE.get(), (be, side) -> be.automation());
        e.registerBlockEntity(Capabilities.Energy.BLOCK, DOMAIN_ARCHIVE.get(), (be, side) -> be.energy());
        // Singularity core: FE through every face except the front.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, SINGULARITY_CORE.get(),
                (be, side) -> { var c = center(be); return c instanceof SingularityCoreBlockEntity s && side != MachineBlock.front(s.getBlockState()) ? s.energy() : null; });
        // Gyro heart: a per-face FE handler.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, GYRO_HEART.get(),
                (be, side) -> { var c = center(be); return c instanceof GyroHeartBlockEntity g ? g.face(side) : null; });
        // Phase node: its pool on every face.
        e.registerBlockEntity(Capabilities.Energy.BLOCK, PHASE_NODE.get(), (be, side) -> be.pool());
    }
}
