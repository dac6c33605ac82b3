/*
 * Registers this mod's recipe views with JEI. stations() is the single table mapping each machine
 * recipe kind to its workstation blocks, and it feeds the categories, the catalysts and the arrow
 * click areas, so a station added there reaches all three. Categories are built per kind:
 * flotation and compiling get their own subclasses, and every other kind gets a generic
 * MachineCategory configured from DEFAULTS. Recipes are copied per type from the client-side
 * recipe map and logged with their counts. Screens built on SlotScreen get click areas looked up
 * by layout name, and the forge screen gets a fixed area for ascension fitting.
 */
package dev.allanex.integration.jei;

import dev.allanex.Allanex;
import dev.allanex.client.ClientRecipes;
import dev.allanex.client.screen.ForgeScreen;
import dev.allanex.client.screen.SlotScreen;
import dev.allanex.equipment.AscensionFittingRecipe;
import dev.allanex.processing.MachineRecipe;
import dev.allanex.processing.MachineRecipeKind;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.GuiLayout;
import dev.allanex.worker.WorkerAssemblyRecipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.types.IRecipeHolderType;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** Allanex JEI integration: one category per machine recipe kind plus the
 * ascension fitting and worker assembly categories, catalysts for each
 * workstation, arrow click areas on machine screens, and info pages fed from
 * the `jei.allanex.info.<item>` translations. */
@JeiPlugin
public class AllanexJeiPlugin implements IModPlugin {

  /** The workstation blocks for each machine family, used as catalysts and
   * as click-area targets. */
  private static List<Block> stations(MachineRecipeKind kind) {
    // The switch expression has no default, so a new MachineRecipeKind constant will not compile
    // until it gets a case here. A block may appear under several kinds. The plasma separator is
    // listed for both ALLOYING and PLASMA_SEPARATING, so it becomes a catalyst for both and its
    // click area opens both categories.
    return switch (kind) {
      case CRUSHING -> List.of(AllanexBlocks.QUERN.get(), AllanexBlocks.STAMP_MILL.get(),
          AllanexBlocks.JAW_CRUSHER.get());
      case ALLOYING -> List.of(AllanexBlocks.CRUCIBLE.get(), AllanexBlocks.BLAST_SMELTER.get(),
          AllanexBlocks.PLASMA_SEPARATOR.get());
      case WASHING -> List.of(AllanexBlocks.SLUICE.get());
      case PRESSING -> List.of(AllanexBlocks.PLATE_PRESS.get());
      case DRAWING -> List.of(AllanexBlocks.WIRE_DRAWER.get());
      case SEPARATING -> List.of(AllanexBlocks.MAGNETIC_SEPARATOR.get());
      case ELECTROLYZING -> List.of(AllanexBlocks.ELECTROLYZER.get());
      case FABRICATING -> List.of(AllanexBlocks.FABRICATOR.get());
      case FLOTATION -> List.of(AllanexBlocks.FROTH_FLOTATION_PLANT.get());
      case PLASMA_SEPARATING -> List.of(AllanexBlocks.PLASMA_SEPARATOR.get());
      case COMPILING -> List.of(AllanexBlocks.MATTER_COMPILER.get());
    };
  }

  /** Default {@code {durationTicks, energyCost}} per family for the generic
   * machine category; flotation and compiling have their own categories. */
  private static final Map<MachineRecipeKind, int[]> DEFAULTS = Map.of(
      MachineRecipeKind.CRUSHING, new int[]{160, 16},
      MachineRecipeKind.ALLOYING, new int[]{300, 0},
      MachineRecipeKind.WASHING, new int[]{100, 0},
      MachineRecipeKind.PRESSING, new int[]{80, 48},
      MachineRecipeKind.DRAWING, new int[]{100, 40},
      MachineRecipeKind.SEPARATING, new int[]{120, 128},
      MachineRecipeKind.ELECTROLYZING, new int[]{160, 256},
      MachineRecipeKind.FABRICATING, new int[]{200, 160},
      MachineRecipeKind.PLASMA_SEPARATING, new int[]{100, 4096});

  @Override public Identifier getPluginUid() { return Allanex.id("jei"); }

  private static IRecipeHolderType<AscensionFittingRecipe> ascension() {
    return IRecipeHolderType.create(AllanexRecipes.ASCENSION_FITTING.get());
  }

  /**
   * Wraps the mod's registered recipe type for this kind in a JEI holder type. The same call is
   * used for categories, recipes, catalysts and click areas, so all four refer to the same kind.
   */
  private static IRecipeHolderType<MachineRecipe> type(MachineRecipeKind kind) {
    return IRecipeHolderType.create(AllanexRecipes.type(kind));
  }

  private static IRecipeHolderType<WorkerAssemblyRecipe> assembly() {
    return IRecipeHolderType.create(AllanexRecipes.WORKER_ASSEMBLY.get());
  }

  /** Blocks that run worker assembly recipes. */
  private static List<Block> assemblers() {
    return List.of(AllanexBlocks.WORKER_ASSEMBLER.get(),
        AllanexBlocks.REPLICATOR_FOUNDRY.get(), AllanexBlocks.NANITE_HIVE.get());
  }

  /** screen-layout name (= block path) -> the recipe categories it can show:
   * the targets for the arrow-click overlay. Built from the same stations()
   * table used for the catalysts. */
  private static Map<String, List<IRecipeType<?>>> typesByStation() {
    // Keys are registry paths without the namespace, because the click handler matches them
    // against GuiLayout.name(). A block listed under several kinds collects all of their types in
    // one list, in enum order.
    Map<String, List<IRecipeType<?>>> out = new HashMap<>();
    for (MachineRecipeKind kind : MachineRecipeKind.values()) {
      for (Block b : stations(kind)) {
        out.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(b).getPath(), k -> new ArrayList<>())
            .add(type(kind));
      }
    }
    // the blast smelter also runs vanilla smelting
    out.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(AllanexBlocks.BLAST_SMELTER.get()).getPath(),
        k -> new ArrayList<>()).add(RecipeTypes.SMELTING);
    // the assembly stations show worker assembly
    for (Block b : assemblers()) {
      out.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(b).getPath(), k -> new ArrayList<>())
          .add(assembly());
    }
    // The map is built once per registerGuiHandlers call and captured by the handler; it is not
    // rebuilt when a screen opens.
    return out;
  }

  @Override
  public void registerCategories(IRecipeCategoryRegistration reg) {
    var gui = reg.getJeiHelpers().getGuiHelper();
    for (MachineRecipeKind kind : MachineRecipeKind.values()) {
      // Flotation and compiling are checked first because DEFAULTS has no entry for them. Any
      // other kind without an entry would leave d null and fail at d[0].
      if (kind == MachineRecipeKind.FLOTATION) {
        reg.addRecipeCategories(new FlotationCategory(type(kind), gui, stations(kind)));
      } else if (kind == MachineRecipeKind.COMPILING) {
        reg.addRecipeCategories(new CompilingCategory(type(kind), gui, stations(kind)));
      } else {
        // For CRUSHING, d is {160, 16}, so 160 and 16 are passed as the duration and energy
        // defaults for the crushing stations' category.
        int[] d = DEFAULTS.get(kind);
        reg.addRecipeCategories(new MachineCategory(
            type(kind), Component.translatable("jei.allanex.category." + kind.id),
            gui, stations(kind), d[0], d[1], 138, 58));
      }
    }
    // The fitting category is given only the forge block. Worker assembly is given only the worker
    // assembler here; the other assembler blocks are attached as catalysts in
    // registerRecipeCatalysts.
    reg.addRecipeCategories(new AscensionFittingCategory(ascension(), gui,
        AllanexBlocks.FORGE_OF_ASCENSION.get()));
    reg.addRecipeCategories(new WorkerAssemblyCategory(assembly(), gui,
        AllanexBlocks.WORKER_ASSEMBLER.get()));
  }

  @Override
  public void registerRecipes(IRecipeRegistration reg) {
    for (MachineRecipeKind kind : MachineRecipeKind.values()) {
      // List.copyOf takes a snapshot of the client recipe map at registration and throws if the
      // map yields a null entry. A kind with no recipes is still passed to addRecipes, and its
      // count logs as 0.
      List<RecipeHolder<MachineRecipe>> list = List.copyOf(ClientRecipes.map().byType(AllanexRecipes.type(kind)));
      reg.addRecipes(type(kind), list);
      Allanex.LOG.info("[jei] category {} with {} recipes", kind.id, list.size());
    }
    List<RecipeHolder<AscensionFittingRecipe>> fittings = List.copyOf(ClientRecipes.map()
        .byType(AllanexRecipes.ASCENSION_FITTING.get()));
    reg.addRecipes(ascension(), fittings);
    Allanex.LOG.info("[jei] category ascension_fitting with {} recipes", fittings.size());
    List<RecipeHolder<WorkerAssemblyRecipe>> builds = List.copyOf(ClientRecipes.map()
        .byType(AllanexRecipes.WORKER_ASSEMBLY.get()));
    reg.addRecipes(assembly(), builds);
    Allanex.LOG.info("[jei] category worker_assembly with {} recipes", builds.size());

    // JEI info pages: one per mod item that has a `jei.allanex.info.<path>`
    // translation, so adding info pages never needs code here.
    var lang = Language.getInstance();
    int pages = 0;
    for (var holder : AllanexItems.ITEMS.getEntries()) {
      String key = "jei.allanex.info." + holder.getId().getPath();
      // Info pages depend only on the loaded language. An item whose path has a
      // jei.allanex.info.<path> key gets a page, any other item gets none, and only the pages
      // actually added are counted.
      if (lang.has(key)) {
        reg.addIngredientInfo(holder.get(), Component.translatable(key));
        pages++;
      }
    }
    Allanex.LOG.info("[jei] {} info pages", pages);
  }

  @Override
  public void registerRecipeCatalysts(IRecipeCatalystRegistration reg) {
    for (MachineRecipeKind kind : MachineRecipeKind.values()) {
      // Block implements ItemLike, so the station list converts directly into the varargs array
      // that addCraftingStation takes.
      reg.addCraftingStation(type(kind), stations(kind).toArray(ItemLike[]::new));
    }
    // the blast smelter runs vanilla smelting too
    reg.addCraftingStation(RecipeTypes.SMELTING, AllanexBlocks.BLAST_SMELTER.get());
    reg.addCraftingStation(ascension(), AllanexBlocks.FORGE_OF_ASCENSION.get());
    reg.addCraftingStation(assembly(), assemblers().toArray(ItemLike[]::new));
  }

  @Override
  public void registerGuiHandlers(IGuiHandlerRegistration reg) {
    // arrow click -> the recipe types this station runs
    Map<String, List<IRecipeType<?>>> byStation = typesByStation();
    // The handler is registered for the SlotScreen class, so every screen of that class shares it.
    // The areas are recomputed from each screen's own layout on every query.
    reg.addGuiContainerHandler(SlotScreen.class, new IGuiContainerHandler<SlotScreen>() {
      @Override
      public Collection<IGuiClickableArea> getGuiClickableAreas(
          SlotScreen screen, double mouseX, double mouseY) {
        GuiLayout layout = screen.getMenu().layout;
        List<IRecipeType<?>> types = byStation.get(layout.name());
        // No area is offered when the layout name has no entry in the map, or when arrowX is
        // negative, which marks a layout without an arrow.
        if (types == null || layout.arrowX() < 0) return List.of();
        // The 24 by 17 area sits at the layout's arrow position and lists every type for that
        // station. Clicking the blast smelter's arrow therefore offers its alloying category and
        // vanilla smelting together.
        return List.of(IGuiClickableArea.createBasic(layout.arrowX(), layout.arrowY(), 24, 17,
            types.toArray(IRecipeType[]::new)));
      }
    });
    // the forge progress bar -> its category
    reg.addRecipeClickArea(ForgeScreen.class, 11, 79, 154, 19, ascension());
  }
}
