/*
 * Client-side tests that drive a live game through TestGame: key presses reach the held equipment
 * on the next tick, block menus open their screens, and a depot name typed just before a resize
 * still reaches the server. They also run a director script named by a system property, read what
 * HUD layers draw, and check that every mod entity, invisible block entity and menu has a client
 * renderer or screen. All tests share TestGame's one player and level, so each one clears what it
 * changed at the end: held items, worn armour, HUD visibility and the property. Recording and draw
 * let HUD tests read a layer's output as translation keys or plain strings instead of pixels.
 */
package dev.allanex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.allanex.TestGame;
import dev.allanex.client.screen.DepotScreen;
import dev.allanex.colony.Fixture;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.ToolMode;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.storage.DepotBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import dev.allanex.Allanex;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.network.AegisStatusPayload;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class AllanexClientTest {
    /**
     * Searches every mapping in options.keyMappings for the one whose name equals the given
     * translation name. Returns null when none matches, so the callers' assertNotNull reports a
     * key that was never registered.
     */
    private static KeyMapping key(String name) {
        return Arrays.stream(Minecraft.getInstance().options.keyMappings).filter(k -> k.getName().equals(name))
                .findFirst().orElse(null);
    }

    @Test
    void keyPressesSendTheirEquipmentActionOnTheNextClientTick() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        KeyMapping mode = key("key.allanex.mode"), suit = key("key.allanex.suit"), enchant = key("key.allanex.enchant");
        assertNotNull(mode, "mode key registered");
        assertNotNull(suit, "suit key registered");
        assertNotNull(enchant, "enchant key registered");

        // A fresh sledgehammer starts in SINGLE mode, which the next assertion relies on.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get()));
        // a fresh install's default keys: V, N and B
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(GLFW.GLFW_KEY_V));
        // KeyMapping.click only queues a press, and the action is consumed during a client tick,
        // so the mode must still be unchanged here.
        assertEquals(ToolMode.SINGLE, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()), "nothing before the tick");
        TestGame.tick(1);
        // One V press steps the sledgehammer from SINGLE to AREA3.
        assertEquals(ToolMode.AREA3, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()));
        // two presses in one tick are two actions, each taken once
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.VANTITE_EXCAVATOR.get()));
        KeyMapping.click(mode.getKey());
        KeyMapping.click(mode.getKey());
        TestGame.tick(2);
        // The excavator ends in VEIN only if both queued clicks were handled.
        assertEquals(ToolMode.VEIN, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()));

        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AllanexItems.EXO_RIG_CHEST.get()));
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(GLFW.GLFW_KEY_N));
        TestGame.tick(1);
        // The suit key sets the worn chest piece's SUIT_ENABLED component to false.
        assertEquals(Boolean.FALSE, p.getItemBySlot(EquipmentSlot.CHEST).get(AllanexComponents.SUIT_ENABLED.get()));
        // The chest slot is emptied so later tests do not see a worn rig.
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.AEGIS_MULTITOOL.get()));
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(GLFW.GLFW_KEY_B));
        TestGame.tick(1);
        // The expected mode comes from EnchantMode.NONE.next(), so the test checks a single step
        // without hard-coding the order of the modes.
        assertEquals(EnchantMode.NONE.next(), p.getMainHandItem().get(AllanexComponents.ENCHANT_MODE.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void openingAMenuFromItsBlockBuildsItsScreenOnTheClient() {
        BlockPos at = TestGame.area().above();
        ServerPlayer p = TestGame.player();
        TestGame.level().setBlock(at, AllanexBlocks.DEPOT.get().defaultBlockState(), Block.UPDATE_ALL);
        // Clicking with an empty hand opens the depot's menu on the server; the client screen is
        // checked after that.
        Fixture.click(ItemStack.EMPTY, at);
        assertEquals(AllanexMenus.DEPOT.get(), p.containerMenu.getType());
        // assertInstanceOf returns the cast screen, which is kept to check that the same screen is
        // still open after ticking.
        DepotScreen screen = assertInstanceOf(DepotScreen.class, Minecraft.getInstance().gui.screen());
        TestGame.tick(2); // the screen ticks and draws a frame without failing
        assertEquals(screen, Minecraft.getInstance().gui.screen());
        p.closeContainer();
        // Only the server-side container is closed here, so a null client screen shows that the
        // close reached the client.
        assertNull(Minecraft.getInstance().gui.screen(), "closing the menu closes the screen");
    }

    @Test
    void aDepotNameEditedJustBeforeAResizeIsStillSent() {
        BlockPos at = TestGame.area().above();
        ServerPlayer p = TestGame.player();
        TestGame.level().setBlock(at, AllanexBlocks.DEPOT.get().defaultBlockState(), Block.UPDATE_ALL);
        DepotBlockEntity depot = (DepotBlockEntity) TestGame.level().getBlockEntity(at);
        // With a known starting name, one backspace gives exactly "North yar".
        depot.setSiteName("North yard");
        Fixture.click(ItemStack.EMPTY, at);
        DepotScreen screen = assertInstanceOf(DepotScreen.class, Minecraft.getInstance().gui.screen());
        var layout = screen.getMenu().layout;
        // The screen centres its layout, so left and top repeat that calculation; the offset (10,
        // 19) from that corner lands inside the name field.
        int left = (screen.width - layout.width()) / 2, top = (screen.height - layout.height()) / 2;
        assertTrue(screen.mouseClicked(new MouseButtonEvent(left + 10, top + 19, 0), false), "the name field takes the click");
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0)); // "North yar"
        screen.init(screen.width + 40, screen.height); // the window is resized before the 10-tick send delay ends
        // Twelve ticks outlast the send delay by two, and the check reads the server's block
        // entity, not the screen.
        TestGame.tick(12);
        assertEquals("North yar", depot.siteName());
        p.closeContainer();
    }

    @Test
    void directorRunsItsScriptAfterJoining(@TempDir Path dir) throws Exception {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get()));
        Path script = dir.resolve("scene.txt");
        // The included file clears the weather with pcmd, the player-run form of the command.
        Files.writeString(dir.resolve("part.txt"), "pcmd weather clear\n");
        // The script holds a comment line, a blank line, cmd, wait 3, include, key, hud off and
        // log, covering each kind of line the test checks.
        Files.writeString(script, "# a scene\n\ncmd weather rain\nwait 3\ninclude part.txt\nkey key.allanex.mode\nhud off\nlog done\n");
        // The director finds its script through this system property; the finally block clears it
        // so no other test starts the script.
        System.setProperty("allanex.director", script.toString());
        try {
            TestGame.tick(100);
            // After 100 ticks the script has not yet run, because it starts only after its delay
            // following the join.
            assertFalse(TestGame.level().isRaining(), "the script waits 100 ticks after joining");
            assertTrue(TestGame.tickUntil(() -> TestGame.level().isRaining(), 3), "cmd runs on the server");
            int chat = TestGame.chatSize();
            // Two ticks fall inside the three-tick wait, so the rain from cmd must still be
            // falling.
            TestGame.tick(2);
            assertTrue(TestGame.level().isRaining(), "wait 3 holds the next lines");
            assertTrue(TestGame.tickUntil(() -> !TestGame.level().isRaining(), 4), "pcmd from the included file");
            // More chat lines appear because pcmd's feedback goes to the player.
            assertTrue(TestGame.chatSize() > chat, "pcmd runs as the player");
            TestGame.tick(1);
            // The key line presses the mode key, so the held sledgehammer steps from SINGLE to
            // AREA3, as in the first test.
            assertEquals(ToolMode.AREA3, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()), "key pressed");
            assertTrue(Minecraft.getInstance().gui.hud.isHidden());
        } finally {
            System.clearProperty("allanex.director");
            // toggle flips the HUD state, so it is called only when the script left the HUD
            // hidden.
            if (Minecraft.getInstance().gui.hud.isHidden()) Minecraft.getInstance().gui.hud.toggle();
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** Records the text a HUD layer draws. */
    static final class Recording extends GuiGraphicsExtractor {
        /**
         * Every Component passed to either text overload, in the order the layer draws them.
         */
        final List<Component> text = new ArrayList<>();

        /**
         * Sized to the vanilla GUI's fixed width and height.
         */
        Recording() { super(Gui.GUI_WIDTH, Gui.GUI_HEIGHT); }

        @Override public void text(Font font, Component t, int x, int y, int color) { text.add(t); }
        @Override public void text(Font font, Component t, int x, int y, int color, boolean shadow) { text.add(t); }

        /**
         * Translatable text becomes its key and any other text its plain string, so tests can
         * compare against language keys whatever the translations say.
         */
        List<String> keys() {
            return text.stream().map(c -> c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString()).toList();
        }
    }

    /**
     * Finds the registered layer whose id equals Allanex.id(layer); orElseThrow fails the test if
     * it is missing. The layer is rendered once into a fresh Recording with DeltaTracker.ZERO, and
     * the recorded keys are returned.
     */
    private static List<String> draw(String layer) {
        GuiLayer l = TestGame.game().guiLayers().stream().filter(x -> x.id().equals(Allanex.id(layer))).findFirst()
                .orElseThrow().layer();
        Recording g = new Recording();
        l.render(g, DeltaTracker.ZERO);
        return g.keys();
    }

    @Test
    void hudLayersDrawTheHeldToolsModeChargeAndTheAegisStatus() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        List<RegisterGuiLayersEvent.Layer> layers = TestGame.game().guiLayers();
        for (String id : List.of("equipment_hud", "worker_debug"))
            assertTrue(layers.stream().anyMatch(l -> l.id().equals(Allanex.id(id)) && l.above().equals(VanillaGuiLayers.HOTBAR)), id);

        ItemStack tool = new ItemStack(AllanexItems.AEGIS_MULTITOOL.get());
        // An energy of 12,345 FE is expected to appear as "12k FE".
        PoweredItem.setEnergy(tool, 12_345);
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        TestGame.tick(1); // the client's copy of the inventory follows
        List<String> drawn = draw("equipment_hud");
        assertTrue(drawn.contains(ToolMode.SINGLE.key()), drawn::toString);
        assertTrue(drawn.contains("12k FE"), drawn::toString);
        // With no Aegis status received yet, no tether line is drawn.
        assertFalse(drawn.contains("hud.allanex.tether"));

        // A green status is sent so that the tether line appears.
        PacketDistributor.sendToPlayer(p, new AegisStatusPayload(AegisStatusPayload.STATE_GREEN, 5000, 0, 10));
        assertTrue(draw("equipment_hud").contains("hud.allanex.tether"), "the Aegis line after its status arrives");
        Minecraft.getInstance().gui.hud.toggle();
        // While the HUD is hidden, the layer draws nothing at all.
        assertTrue(draw("equipment_hud").isEmpty(), "nothing while the HUD is hidden");
        // The HUD is shown again before the remaining checks.
        Minecraft.getInstance().gui.hud.toggle();
        PacketDistributor.sendToPlayer(p, AegisStatusPayload.NONE);
        assertFalse(draw("equipment_hud").contains("hud.allanex.tether"), "state 0 hides it");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestGame.tick(1);
        // Once the emptied hand reaches the client after a tick, the equipment layer draws
        // nothing.
        assertTrue(draw("equipment_hud").isEmpty());

        // worker info shows its lines in the debug layer
        BlockPos at = p.blockPosition();
        WorkerEntity w = AllanexEntities.PORTER.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        // The porter stands two blocks east of the player, near enough for the info command to
        // pick it up.
        w.snapTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(w);
        // The command's result is shown in the worker_debug layer rather than in chat.
        TestGame.run("allanex worker info");
        List<String> debug = draw("worker_debug");
        assertFalse(debug.isEmpty());
        assertTrue(debug.stream().anyMatch(l -> l.contains("porter")), debug::toString);
        // 201 ticks is one more than the 200 ticks the lines stay on screen.
        TestGame.tick(201);
        assertTrue(draw("worker_debug").isEmpty(), "shown for 200 ticks");
        w.discard();
    }

    @Test
    void everyEntityEveryAnimatedBlockEntityAndEveryMenuHasItsClientPart() {
        var game = TestGame.game();
        // The render contexts are built by hand from the options and new model resolvers, so each
        // registered factory can be called directly.
        var entityCtx = new EntityRendererProvider.Context(new EntityRenderDispatcher(Minecraft.getInstance().options),
                new ItemModelResolver());
        var blockCtx = new BlockEntityRendererProvider.Context(new ItemModelResolver(), Minecraft.getInstance().font);
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Only this mod's entity types are checked; vanilla types are skipped.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(Allanex.MOD_ID)) continue;
            assertNotNull(game.entityRenderers().get(type), "renderer for " + type);
            assertNotNull(game.entityRenderers().get(type).create(entityCtx));
        }
        // Every registered block entity renderer factory must produce a renderer.
        game.blockEntityRenderers().values().forEach(r -> assertNotNull(r.create(blockCtx)));
        int drawnByRenderer = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(Allanex.MOD_ID)
                    || !(block instanceof EntityBlock eb)) continue;
            // a block that draws no model of its own is drawn by its block entity's renderer
            BlockEntity be = eb.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
            if (be != null && block.defaultBlockState().getRenderShape() == RenderShape.INVISIBLE) {
                assertNotNull(game.blockEntityRenderers().get(be.getType()), "invisible without a renderer: " + block);
                drawnByRenderer++;
            }
        }
        // More than 20 is required so that the check cannot pass by finding no machines at all.
        assertTrue(drawnByRenderer > 20, drawnByRenderer + " machines drawn by their renderer");
        for (MenuType<?> menu : BuiltInRegistries.MENU) {
            if (BuiltInRegistries.MENU.getKey(menu).getNamespace().equals(Allanex.MOD_ID))
                assertNotNull(game.screens().get(menu), "screen for " + BuiltInRegistries.MENU.getKey(menu));
        }
    }
}
