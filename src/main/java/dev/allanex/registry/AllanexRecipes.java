/*
 * Declares the mod's recipe types and serializers through two deferred registers under the
 * "allanex" namespace. Each MachineRecipeKind gets one type and one serializer, kept in enum maps,
 * and worker assembly and Ascension fitting each get one fixed pair. register attaches both
 * registers to the mod bus and adds a game-bus listener that sends every one of these types to
 * clients on datapack sync. type, serializer and allTypes resolve holders, so they return values
 * only after registration has run.
 */
package dev.allanex.registry;

import dev.allanex.equipment.AscensionFittingRecipe;
import dev.allanex.processing.MachineRecipe;
import dev.allanex.processing.MachineRecipeKind;
import dev.allanex.worker.WorkerAssemblyRecipe;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tipos y serializadores de receta del mod: un tipo por cada clase de
 * máquina, más el ensamblaje de workers y el acople de la Ascensión.
 */
public final class AllanexRecipes {
    /**
     * Both registers are filled while the class initializes, by the static block and the field
     * initializers. They must be attached through register before the registry events fire.
     */
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "allanex");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "allanex");

    /**
     * The static loop puts one entry per enum constant into each map, so a lookup for any kind
     * finds a holder.
     */
    private static final Map<MachineRecipeKind,
            DeferredHolder<RecipeType<?>, RecipeType<MachineRecipe>>> TYPE_MAP =
            new EnumMap<>(MachineRecipeKind.class);
    private static final Map<MachineRecipeKind,
            DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineRecipe>>> SER_MAP =
            new EnumMap<>(MachineRecipeKind.class);

    static {
        // The type and serializer of a kind are registered under the same name, kind.id. Two kinds
        // sharing an id would register one name twice.
        for (MachineRecipeKind kind : MachineRecipeKind.values()) {
            // Kept for toString, so a kind whose id is "x" reads as "allanex:x" in logs.
            final var full = "allanex:" + kind.id;
            // The anonymous RecipeType exists only to override toString. The supplier runs when
            // the registry event fires, not here.
            TYPE_MAP.put(kind, TYPES.register(kind.id, () -> new RecipeType<>() {
                @Override
                public String toString() {
                    return full;
                }
            }));
            // codec(kind) and streamCodec(kind) are built per kind, so each serializer carries the
            // kind it was registered for.
            SER_MAP.put(kind, SERIALIZERS.register(kind.id, () ->
                    new RecipeSerializer<>(MachineRecipe.codec(kind), MachineRecipe.streamCodec(kind))));
        }
    }

    /** Ensamblaje de workers. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<WorkerAssemblyRecipe>> WORKER_ASSEMBLY =
            TYPES.register("worker_assembly", () -> new RecipeType<>() {
                @Override public String toString() { return "allanex:worker_assembly"; }
            });
    /**
     * Shares the name "worker_assembly" with the type above, pairing the two.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<WorkerAssemblyRecipe>>
            WORKER_ASSEMBLY_SERIALIZER = SERIALIZERS.register("worker_assembly", () ->
                    new RecipeSerializer<>(WorkerAssemblyRecipe.CODEC, WorkerAssemblyRecipe.STREAM_CODEC));

    /** Acople de la Ascensión. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<AscensionFittingRecipe>> ASCENSION_FITTING =
            TYPES.register("ascension_fitting", () -> new RecipeType<>() {
                @Override public String toString() { return "allanex:ascension_fitting"; }
            });
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AscensionFittingRecipe>>
            ASCENSION_FITTING_SERIALIZER = SERIALIZERS.register("ascension_fitting", () ->
                    new RecipeSerializer<>(AscensionFittingRecipe.CODEC, AscensionFittingRecipe.STREAM_CODEC));

    private AllanexRecipes() {}

    /**
     * The sync listener goes on NeoForge.EVENT_BUS, the game bus, not on modBus. allTypes is
     * called on each sync event, not at registration.
     */
    public static void register(IEventBus modBus) {
            TYPES.register(modBus);
            SERIALIZERS.register(modBus);
            // Al sincronizar datapacks se mandan al cliente las recetas de todos los tipos del mod.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    (net.neoforged.neoforge.event.OnDatapackSyncEvent e) -> e.sendRecipes(allTypes()));
    }

    /**
     * The map lookup is never null for a kind, but get() resolves the deferred holder. Call this
     * only after recipe types have been registered.
     */
    public static RecipeType<MachineRecipe> type(MachineRecipeKind kind) {
        return TYPE_MAP.get(kind).get();
    }

    public static RecipeSerializer<MachineRecipe> serializer(MachineRecipeKind kind) {
        return SER_MAP.get(kind).get();
    }

    /** Todo tipo de receta del mod (para sincronizar el catálogo). */
    public static java.util.List<net.minecraft.world.item.crafting.RecipeType<?>> allTypes() {
            // Builds a new list on each call: machine kinds in enum order, then worker assembly,
            // then Ascension fitting. With 4 kinds that gives 6 entries.
            java.util.List<net.minecraft.world.item.crafting.RecipeType<?>> list = new java.util.ArrayList<>();
            for (MachineRecipeKind kind : MachineRecipeKind.values()) list.add(type(kind));
            list.add(WORKER_ASSEMBLY.get());
            list.add(ASCENSION_FITTING.get());
            return list;
    }
}
