/*
 * Checks the Aegis armour set's HUD status. The test equips pieces on the test player, ticks the
 * server, then renders the mod's equipment HUD layer into a stub graphics object and looks for the
 * tether line. The status follows a period of AegisTether.STATUS_PERIOD ticks, so every wait lasts
 * at least one period.
 */
package dev.allanex.equipment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.Allanex;
import dev.allanex.TestGame;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Equipment behaviours reached through the game events that fire them. */
class EquipmentListenersTest {
    /**
     * Finds the GUI layer registered as equipment_hud, failing if there is none, and renders it
     * once. The anonymous graphics object only overrides text, recording whether any drawn text
     * uses the hud.allanex.tether translation key. The one-element array lets the anonymous class
     * set a result the method can return.
     */
    private static boolean hudShowsTether() {
        boolean[] seen = {false};
        var layer = TestGame.game().guiLayers().stream().filter(l -> l.id().equals(Allanex.id("equipment_hud"))).findFirst()
                .orElseThrow().layer();
        layer.render(new GuiGraphicsExtractor(Gui.GUI_WIDTH, Gui.GUI_HEIGHT) {
            @Override
            public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
                if (text.getContents() instanceof TranslatableContents t && t.getKey().equals("hud.allanex.tether")) seen[0] = true;
            }
        }, DeltaTracker.ZERO);
        return seen[0];
    }

    @Test
    void wearingTheFullAegisSetSendsItsStatusToTheHudUntilItComesOff() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        List<ItemStack> set = List.of(new ItemStack(AllanexItems.AEGIS_HELMET.get()), new ItemStack(AllanexItems.AEGIS_CHEST.get()),
                new ItemStack(AllanexItems.AEGIS_LEGS.get()), new ItemStack(AllanexItems.AEGIS_BOOTS.get()));
        // Only head, chest and legs are worn here, and boots are added later.
        for (int i = 0; i < 3; i++) p.setItemSlot(slots[i], set.get(i));
        TestGame.tick(AegisTether.STATUS_PERIOD);
        assertFalse(hudShowsTether(), "three pieces are no set");
        p.setItemSlot(EquipmentSlot.FEET, set.get(3));
        assertTrue(AegisRule.fullSet(p));
        // STATUS_PERIOD + 1 ticks covers one full period wherever the cycle stands when the last
        // piece goes on.
        assertTrue(TestGame.tickUntil(EquipmentListenersTest::hudShowsTether, AegisTether.STATUS_PERIOD + 1), "status sent");
        for (EquipmentSlot s : slots) p.setItemSlot(s, ItemStack.EMPTY);
        assertTrue(TestGame.tickUntil(() -> !hudShowsTether(), AegisTether.STATUS_PERIOD + 1), "taken off: the line goes");
    }
}
