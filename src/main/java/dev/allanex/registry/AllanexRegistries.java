/*
 * Single entry points for wiring the mod. register hands every deferred register and registration
 * hook to the mod bus, plus the entity attribute listener. registerGameListeners installs
 * game-side hooks for commands, energy, colony, storage, profiling and showcase commands, and
 * equipment.
 */
package dev.allanex.registry;

import net.neoforged.bus.api.IEventBus;

/**
 * Punto único de registro del mod.
 */
public final class AllanexRegistries {
    private AllanexRegistries() {}

    /**
     * Call once with the mod event bus. AllanexRecipes.register also adds a game-bus listener for
     * datapack sync, although it is called from this mod-bus method.
     */
    public static void register(IEventBus modBus) {
        AllanexSounds.SOUNDS.register(modBus);
        AllanexBlocks.BLOCKS.register(modBus);
        AllanexItems.ITEMS.register(modBus);
        AllanexBlockEntities.register(modBus);
        AllanexEntities.ENTITIES.register(modBus);
        AllanexMenus.MENUS.register(modBus);
        AllanexRecipes.register(modBus);
        // The ore feature's deferred register lives on the feature class itself, so it is attached
        // here with the others.
        dev.allanex.processing.OutcropOreFeature.TYPES.register(modBus);
        AllanexComponents.COMPONENTS.register(modBus);
        AllanexAttachments.register(modBus);
        // AllanexTabs.register reads the tier lists at call time. Any AllanexTabs.add made after
        // it gets no tab, so it stays after the registers whose classes fill those lists.
        AllanexTabs.register(modBus);
        EventTrigger.TRIGGERS.register(modBus);
        dev.allanex.worker.WorkerMemories.register(modBus);
        dev.allanex.colony.Outposts.register(modBus);
        dev.allanex.worker.WorkerTravel.register(modBus);
        // NaniteClaims has two hooks: this mod-bus one, and registerGame, which
        // registerGameListeners calls.
        dev.allanex.colony.NaniteClaims.register(modBus);
        // Atributos de las entidades del mod.
        modBus.addListener(AllanexEntities::attributes);
    }

    /** Listeners del bus del juego (comandos, energía, colonia, equipo). */
    public static void registerGameListeners() {
        // On each RegisterCommandsEvent the root command is built from that event's dispatcher and
        // build context, so a command tree is rebuilt every time the event fires.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.RegisterCommandsEvent e) ->
                        dev.allanex.command.AllanexCommand.register(e.getDispatcher(), e.getBuildContext()));
        // Unlike register, these calls take no bus argument. The only listener added directly in
        // this method is the command one above.
        dev.allanex.energy.Grid.register();
        dev.allanex.energy.Lightning.register();
        dev.allanex.energy.PowerEvents.register();
        dev.allanex.colony.Colonies.register();
        dev.allanex.colony.FrontierSignals.register();
        dev.allanex.colony.PatternRepair.register();
        dev.allanex.colony.Restoration.register();
        dev.allanex.colony.NaniteClaims.registerGame();

        dev.allanex.colony.ColonyPlans.register();
        dev.allanex.colony.FieldManualItem.register();
        dev.allanex.storage.MatterValues.register();
        dev.allanex.colony.ColonySync.register();
        // Profiling, self-test and showcase commands are registered alongside gameplay listeners,
        // with no condition, so they are always present.
        dev.allanex.command.ColonyProfiler.register();
        dev.allanex.command.SystemProfiler.register();
        dev.allanex.command.SelfTest.register();
        dev.allanex.command.Showcase.register();
        dev.allanex.command.ShowcaseM4.register();
        dev.allanex.command.ShowcaseM5.register();
        dev.allanex.command.ShowcaseM6.register();
        dev.allanex.command.ShowcaseM7.register();
        dev.allanex.command.ShowcaseM8.register();
        dev.allanex.command.ShowcaseM9MatLog.register();
        dev.allanex.command.ShowcaseM9Restoration.register();

        // Equipment hooks, including the item classes that register their own listeners.
        dev.allanex.equipment.AreaMining.register();
        dev.allanex.equipment.TreeFelling.register();
        dev.allanex.equipment.SuitItem.register();

        dev.allanex.equipment.VeinMining.register();
        dev.allanex.equipment.GrappleLauncherItem.register();
        dev.allanex.equipment.DashBladeItem.register();
        dev.allanex.equipment.FrontierSuitItem.register();
        dev.allanex.equipment.MatterLink.register();
        dev.allanex.equipment.LatticeBladeItem.register();
        dev.allanex.equipment.AegisRule.register();
        dev.allanex.equipment.BastionBlock.register();
        dev.allanex.equipment.ForgeOfAscensionBlockEntity.register();
        dev.allanex.equipment.AegisBladeItem.register();
        dev.allanex.equipment.AegisTether.register();
        dev.allanex.equipment.SingularityLanceItem.register();
    }
}
