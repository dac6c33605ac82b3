/*
 * Tests the JEI plugin, which JEI runs when the test game joins its world. JEI's PluginRecorder
 * holds the categories, recipes, catalysts, click areas, info pages and GUI handlers the plugin
 * registered. The test compares them with the synced client recipes, the registered blocks and the
 * loaded language. A second test opens a station's screen and a crate's screen through a player
 * click. It then asks the registered SlotScreen handler for click areas on each.
 */
package dev.allanex.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.client.ClientRecipes;
import dev.allanex.client.screen.ForgeScreen;
import dev.allanex.client.screen.SlotScreen;
import dev.allanex.colony.Fixture;
import dev.allanex.processing.MachineRecipeKind;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexRecipes;

import java.util.List;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.types.IRecipeHolderType;
import mezz.jei.library.PluginRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** JEI runs the plugin once the world is joined, as the launcher does; what it registered is recorded. */
class AllanexJeiPluginTest {
    private static PluginRecorder jei() {
        return TestGame.game().jei();
    }

    @Test
    void categoriesRecipesCatalystsAndInfoPagesAreRegistered() {
        PluginRecorder jei = jei();
        // Each MachineRecipeKind gets one category, plus one each for fitting and assembly.
        assertEquals(MachineRecipeKind.values().length + 2, jei.categories.size(), "one per kind, fitting and assembly");
        for (MachineRecipeKind kind : MachineRecipeKind.values()) {
            // For each kind, the JEI recipe count must equal the synced client recipe count of
            // that type. Each kind must have at least one catalyst block.
            var type = IRecipeHolderType.create(AllanexRecipes.type(kind));
            assertEquals(ClientRecipes.map().byType(AllanexRecipes.type(kind)).size(), jei.recipes.get(type).size(),
                    "every synced " + kind.id + " recipe is shown");
            assertFalse(jei.catalysts.get(type).isEmpty(), kind.id + " has a station");
        }
        assertFalse(jei.recipes.get(IRecipeHolderType.create(AllanexRecipes.type(MachineRecipeKind.CRUSHING))).isEmpty());
        assertTrue(jei.catalysts.get(IRecipeHolderType.create(AllanexRecipes.type(MachineRecipeKind.CRUSHING)))
                .contains(AllanexBlocks.STAMP_MILL.get()));
        // The vanilla smelting category has the blast smelter as its only catalyst from this
        // plugin.
        assertEquals(List.of(AllanexBlocks.BLAST_SMELTER.get()), jei.catalysts.get(RecipeTypes.SMELTING));
        assertTrue(jei.catalysts.get(IRecipeHolderType.create(AllanexRecipes.WORKER_ASSEMBLY.get()))
                .contains(AllanexBlocks.WORKER_ASSEMBLER.get()));
        assertTrue(jei.clickAreas.stream().anyMatch(a -> a.screenClass() == ForgeScreen.class));
        // info pages exactly for the items with an info translation
        var lang = net.minecraft.locale.Language.getInstance();
        // There must be one info page for each registered item that has a jei.allanex.info key in
        // the loaded language, and no more.
        assertEquals(dev.allanex.registry.AllanexItems.ITEMS.getEntries().stream()
                .filter(h -> lang.has("jei.allanex.info." + h.getId().getPath())).count(), jei.infoPages.size());
        // The first line of each page must be that translation key, and the key must exist in the
        // language.
        for (List<Component> page : jei.infoPages.values()) {
            String key = ((TranslatableContents) page.getFirst().getContents()).getKey();
            assertTrue(key.startsWith("jei.allanex.info."), key);
            assertTrue(lang.has(key), key);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theArrowOfAStationsScreenOpensItsRecipes() {
        PluginRecorder jei = jei();
        // One handler is registered for SlotScreen and serves every screen of that class. The
        // station and the crate below both use it.
        IGuiContainerHandler handler = jei.guiHandlers.get(SlotScreen.class);
        BlockPos at = TestGame.area();
        BlockPos mill = at.offset(0, 0, 3), crate = at.offset(4, 1, 0);
        assertTrue(TestGame.placeBig(mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH));
        // Clicking the stamp mill with an empty hand opens its SlotScreen on the client.
        Fixture.click(ItemStack.EMPTY, mill);
        SlotScreen screen = assertInstanceOf(SlotScreen.class, Minecraft.getInstance().gui.screen());
        // The stamp mill's screen offers one clickable area, its progress arrow.
        assertEquals(1, handler.getGuiClickableAreas(screen, 0, 0).size(), "the stamp mill's arrow");
        // The container is closed so the crate can open its own screen next.
        TestGame.player().closeContainer();

        TestGame.level().setBlock(crate, AllanexBlocks.CRATE.get().defaultBlockState(), Block.UPDATE_ALL);
        Fixture.click(ItemStack.EMPTY, crate);
        SlotScreen crateScreen = assertInstanceOf(SlotScreen.class, Minecraft.getInstance().gui.screen());
        // A crate also uses SlotScreen but has no recipes, so the handler must return no areas for
        // it.
        assertTrue(handler.getGuiClickableAreas(crateScreen, 0, 0).isEmpty(), "a crate is no station");
        TestGame.player().closeContainer();
    }
}
