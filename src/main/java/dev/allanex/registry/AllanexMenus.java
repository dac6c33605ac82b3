/*
 * Registers the Allanex menu types in one deferred menu register. Most machine screens share
 * SlotMenu and differ only by the GuiLayout captured in menu(). The three colony screens share
 * ColonyMenu and differ by Mode. The remaining menus register their own classes directly. Every
 * type is made with IMenuTypeExtension.create, so its client factory receives the extra-data
 * buffer the server writes when it opens the menu. Work happens in stages: suppliers run only when
 * the register's event fires, and factory lambdas run later still, each time a client opens a
 * menu.
 */
package dev.allanex.registry;

import dev.allanex.colony.ColonyMenu;
import dev.allanex.colony.PatternLoomMenu;
import dev.allanex.energy.BoilerMenu;
import dev.allanex.logistics.CableCarStationMenu;
import dev.allanex.logistics.CapsuleStationMenu;
import dev.allanex.logistics.FilterMenu;
import dev.allanex.logistics.MagRailStationMenu;
import dev.allanex.storage.MatterBufferMenu;
import dev.allanex.storage.RackMenu;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All Allanex menu types. Slot-owning menus (SlotMenu with a GuiLayout) share
 * one class differentiated by layout; colony menus carry a Mode. */
public final class AllanexMenus {
    /**
     * A menu's registered id is how server and client name the same menu type when it opens, so
     * both sides register this same set under the "allanex" namespace.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "allanex");

    /**
     * Each menu() call adds one separate SlotMenu type. A new machine screen needs its own
     * GuiLayouts entry and its own id here.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> STAMP_MILL =
            menu("stamp_mill", GuiLayouts.STAMP_MILL);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> CRUCIBLE =
            menu("crucible", GuiLayouts.CRUCIBLE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> CRATE =
            menu("crate", GuiLayouts.CRATE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> WORKER_ASSEMBLER =
            menu("worker_assembler", GuiLayouts.WORKER_ASSEMBLER);

    // Colony screens — no GuiLayout, only a Mode.
    public static final DeferredHolder<MenuType<?>, MenuType<ColonyMenu>> COLONY_CORE =
            colony("colony_core", ColonyMenu.Mode.CORE);
    /**
     * Same ColonyMenu class as COLONY_CORE; only the Mode passed to ColonyMenu.client differs.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ColonyMenu>> PROJECT_BOARD =
            colony("project_board", ColonyMenu.Mode.BOARD);
    public static final DeferredHolder<MenuType<?>, MenuType<ColonyMenu>> PLANNING_TABLET =
            colony("planning_tablet", ColonyMenu.Mode.TABLET);

    /**
     * BoilerMenu::new must match the factory shape of window id, player inventory and buffer. The
     * explicit type argument fixes the created type to MenuType<BoilerMenu>.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BoilerMenu>> BOILER =
            MENUS.register("boiler", () -> IMenuTypeExtension.<BoilerMenu>create(BoilerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> ENERGY_STORAGE =
            menu("energy_storage", GuiLayouts.ENERGY_STORAGE);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> SLUICE =
            menu("sluice", GuiLayouts.SLUICE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> BLAST_SMELTER =
            menu("blast_smelter", GuiLayouts.BLAST_SMELTER);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> PLATE_PRESS =
            menu("plate_press", GuiLayouts.PLATE_PRESS);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> WIRE_DRAWER =
            menu("wire_drawer", GuiLayouts.WIRE_DRAWER);

    // Filter menus — FilterMenu reads its extra data from the buffer.
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> BELT_SPLITTER = filter("belt_splitter");
    /**
     * Each filter() call creates its own FilterMenu type, so these two ids share a class but not a
     * menu type.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> SORTING_CHUTE = filter("sorting_chute");

    /**
     * Registered directly: these classes provide the buffer constructor themselves and need no
     * layout or mode from here.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RackMenu>> RACK =
            MENUS.register("rack", () -> IMenuTypeExtension.create(RackMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<PatternLoomMenu>> PATTERN_LOOM =
            MENUS.register("pattern_loom", () -> IMenuTypeExtension.create(PatternLoomMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> FUSE_BOX =
            menu("fuse_box", GuiLayouts.FUSE_BOX);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> STEAM_TURBINE =
            menu("steam_turbine", GuiLayouts.STEAM_TURBINE);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> JAW_CRUSHER =
            menu("jaw_crusher", GuiLayouts.JAW_CRUSHER);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> MAGNETIC_SEPARATOR =
            menu("magnetic_separator", GuiLayouts.MAGNETIC_SEPARATOR);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> ELECTROLYZER =
            menu("electrolyzer", GuiLayouts.ELECTROLYZER);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> FABRICATOR =
            menu("fabricator", GuiLayouts.FABRICATOR);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> WAREHOUSE_CONTROLLER =
            menu("warehouse_controller", GuiLayouts.WAREHOUSE_CONTROLLER);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> LEDGER_TERMINAL =
            menu("ledger_terminal", GuiLayouts.LEDGER_TERMINAL);
    public static final DeferredHolder<MenuType<?>, MenuType<CapsuleStationMenu>> CAPSULE_STATION =
            MENUS.register("capsule_station", () -> IMenuTypeExtension.create(CapsuleStationMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> FROTH_FLOTATION_PLANT =
            menu("froth_flotation_plant", GuiLayouts.FROTH_FLOTATION_PLANT);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> OUTPOST_CORE =
            menu("outpost_core", GuiLayouts.OUTPOST_CORE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> REPLICATOR_FOUNDRY =
            menu("replicator_foundry", GuiLayouts.REPLICATOR_FOUNDRY);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> RESTORATION_PROJECTOR =
            menu("restoration_projector", GuiLayouts.RESTORATION_PROJECTOR);
    public static final DeferredHolder<MenuType<?>, MenuType<CableCarStationMenu>> CABLE_CAR_STATION =
            MENUS.register("cable_car_station", () -> IMenuTypeExtension.create(CableCarStationMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> CRATE_LAUNCHER =
            menu("crate_launcher", GuiLayouts.CRATE_LAUNCHER);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> DEPOT =
            menu("depot", GuiLayouts.DEPOT);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> PLASMA_SEPARATOR =
            menu("plasma_separator", GuiLayouts.PLASMA_SEPARATOR);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> CRYO_NODE =
            menu("cryo_node", GuiLayouts.CRYO_NODE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> SUPERCONDUCTING_COIL =
            menu("superconducting_coil", GuiLayouts.SUPERCONDUCTING_COIL);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> PLASMA_GENERATOR =
            menu("plasma_generator", GuiLayouts.PLASMA_GENERATOR);
    public static final DeferredHolder<MenuType<?>, MenuType<MatterBufferMenu>> MATTER_BUFFER =
            MENUS.register("matter_buffer", () -> IMenuTypeExtension.create(MatterBufferMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<MagRailStationMenu>> MAG_RAIL_STATION =
            MENUS.register("mag_rail_station", () -> IMenuTypeExtension.create(MagRailStationMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> NANITE_HIVE =
            menu("nanite_hive", GuiLayouts.NANITE_HIVE);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> FORGE_OF_ASCENSION =
            menu("forge_of_ascension", GuiLayouts.FORGE_OF_ASCENSION);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> SEED_MATRIX =
            menu("seed_matrix", GuiLayouts.SEED_MATRIX);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> MATTER_COMPILER =
            menu("matter_compiler", GuiLayouts.MATTER_COMPILER);
    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> MATTER_CONDUIT =
            menu("matter_conduit", GuiLayouts.MATTER_CONDUIT);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> DOMAIN_ARCHIVE =
            menu("domain_archive", GuiLayouts.DOMAIN_ARCHIVE);

    public static final DeferredHolder<MenuType<?>, MenuType<SlotMenu>> SINGULARITY_CORE =
            menu("singularity_core", GuiLayouts.SINGULARITY_CORE);

    /**
     * Holds only static members and is never instantiated.
     */
    private AllanexMenus() {}

    // The client factory needs the registered type itself, so the holder is
    // handed to it through a reference filled right after registration.
    private static DeferredHolder<MenuType<?>, MenuType<SlotMenu>> menu(String id, GuiLayout layout) {
        // The factory lambda has to name the holder that MENUS.register returns, but that holder
        // exists only after register returns. The AtomicReference is the effectively-final slot
        // the lambda closes over instead.
        var self = new AtomicReference<DeferredHolder<MenuType<?>, MenuType<SlotMenu>>>();
        // set runs right after register returns. The supplier runs only at registry time, and the
        // inner factory only when a client opens the menu, so self.get() is filled before it is
        // ever read. self.get().get() then resolves to the registered MenuType, which SlotMenu
        // receives as its type. Each call creates a fresh reference, so holders and layouts never
        // cross between ids.
        self.set(MENUS.register(id, () -> IMenuTypeExtension.create(
                (wid, inv, buf) -> new SlotMenu(self.get().get(), wid, inv, buf, layout))));
        // This is the same holder stored in the reference, so the public field and the factory's
        // captured value are one object.
        return self.get();
    }

    /**
     * No self-reference is needed here, because ColonyMenu.client is given only the mode and the
     * window data, not the holder or its type.
     */
    private static DeferredHolder<MenuType<?>, MenuType<ColonyMenu>> colony(String id, ColonyMenu.Mode mode) {
        // The mode is captured per id, so one ColonyMenu.client factory serves all three colony
        // types.
        return MENUS.register(id, () -> IMenuTypeExtension.create(
                (wid, inv, buf) -> ColonyMenu.client(mode, wid, inv, buf)));
    }

    /** Filter menu; the client factory passes the extra-data buffer on to FilterMenu. */
    private static DeferredHolder<MenuType<?>, MenuType<FilterMenu>> filter(String id) {
        // Same self-reference pattern as menu(), for the same reason: FilterMenu's constructor
        // takes its own registered type.
        var self = new AtomicReference<DeferredHolder<MenuType<?>, MenuType<FilterMenu>>>();
        // No layout is captured. Whatever FilterMenu needs beyond the type, window id and
        // inventory comes from the buffer.
        self.set(MENUS.register(id, () -> IMenuTypeExtension.create(
                (wid, inv, buf) -> new FilterMenu(self.get().get(), wid, inv, buf))));
        // Returns the filled holder; the reference stays reachable only through the factory
        // lambda.
        return self.get();
    }
}
