package dev.allanex.client.hud;

import dev.allanex.config.AllanexClientConfig;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.RailRifleItem;
import dev.allanex.equipment.SingularityLanceItem;
import dev.allanex.equipment.SlingItem;
import dev.allanex.equipment.SteamRepeaterItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.registry.AllanexComponents;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** All equipment HUD overlays: charge arcs at the screen center, mode labels and FE bar
 *  left of the hotbar, pressure gauge, suit pips and Aegis status right of it. */
public final class EquipmentHud {
    private EquipmentHud() {}

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        // One check hides every overlay, the Aegis lines included.
        if (p == null || !AllanexClientConfig.HUD_ENABLED.get() || mc.gui.hud.isHidden()) return;
        int w = g.guiWidth(), h = g.guiHeight();

        // Sling charge arc (20 ticks to full) and Rail Rifle charge arc (30 ticks to full).
        if (p.isUsingItem() && p.getUseItem().getItem() instanceof SlingItem) {
            int charge = p.getTicksUsingItem();
            float frac = Math.min(1f, charge / 20f);
            int color = charge >= 5 ? 0xFF55DD55 : 0xFF9A9A9A;
            // Radius follows the client HUD scale, e.g. scale 1.5 gives 15 px.
            arc(g, w / 2, h / 2, (int) Math.round(10 * AllanexClientConfig.HUD_SCALE.get()),
                    frac, color);
        }
        if (p.isUsingItem() && p.getUseItem().getItem() instanceof RailRifleItem) {
            int charge = p.getTicksUsingItem();
            float frac = Math.min(1f, charge / 30f);
            // Rail Rifle turns teal from 10 ticks. The arc fills at 30.
            int color = charge >= 10 ? 0xFF5FB8B0 : 0xFF9A9A9A;
            arc(g, w / 2, h / 2, (int) Math.round(10 * AllanexClientConfig.HUD_SCALE.get()),
                    frac, color);
        }
        // Singularity Lance charge arc (60 ticks to full), brighter once full.
        if (p.isUsingItem() && p.getUseItem().getItem() instanceof SingularityLanceItem) {
            // Slightly larger radius than the other arcs.
            float frac = Math.min(1f, p.getTicksUsingItem() / 60f);
            arc(g, w / 2, h / 2, (int) Math.round(12 * AllanexClientConfig.HUD_SCALE.get()),
                    frac, frac >= 1f ? 0xFF7FFFF0 : 0xFF3FA9A0);
        }
        // Steam Repeater pressure gauge, right of the hotbar.
        ItemStack held = p.getMainHandItem();
        if (held.getItem() instanceof SteamRepeaterItem) {
            // w/2 + 91 is the right edge of the 182 px hotbar.
            gauge(g, w / 2 + 91 + 22, h - 8, SteamRepeaterItem.pressure(held));
        }

        // Left of the hotbar: tool mode, with the enchant mode stacked above it.
        ToolMode mode = held.get(AllanexComponents.TOOL_MODE.get());
        if (mode != null) {
            Component label = Component.translatable(mode.key());
            // Right-aligned to end 6 px left of the hotbar.
            g.text(mc.font, label, w / 2 - 91 - mc.font.width(label) - 6, h - 16, 0xFFF2D3A0,
                    true);
        }
        EnchantMode enchant = held.get(AllanexComponents.ENCHANT_MODE.get());
        if (enchant != null) {
            Component label = Component.translatable(enchant.key());
            // Ten pixels above the tool mode line.
            g.text(mc.font, label, w / 2 - 91 - mc.font.width(label) - 6, h - 26, 0xFF7FFFF0,
                    true);
        }
        if (held.getItem() instanceof PoweredItem pi) {
            // The bar frame ends 5 px left of the hotbar.
            feBar(g, mc, w / 2 - 91 - 87, h - 8, PoweredItem.energy(held), pi.capacity());
        }

        // Right of the hotbar: suit pips, the Aegis status above them.
        pips(g, w / 2 + 91 + 6, h - 20, p);
        // Two text lines at y and y + 11, above the pips, which span h-20 to h-1.
        AegisHud.render(g, mc, w / 2 + 91 + 6, h - 44);
    }

    /** 81px FE bar with a short "1k FE" style label above it. */
    private static void feBar(GuiGraphicsExtractor g, Minecraft mc, int x, int y, int fe,
            int cap) {
        // A capacity of zero or less draws an empty bar instead of dividing by zero.
        int fill = cap <= 0 ? 0 : Math.round(81f * fe / cap);
        g.fill(x - 1, y - 1, x + 82, y + 6, 0xA0101418);
        g.fill(x, y, x + fill, y + 5, 0xFF3FA9F5);
        // Integer division truncates, so 1999 shows "1k FE".
        String text = fe >= 1000 ? (fe / 1000) + "k FE" : fe + " FE";
        g.text(mc.font, Component.literal(text), x, y - 10, 0xFF9BE7FF, true);
    }

    /** One 4px pip per suit piece, head to feet: grey when switched off, otherwise
     *  green, amber or red by charge. */
    private static void pips(GuiGraphicsExtractor g, int x, int y, Player p) {
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET};
        // Slot index fixes the row, so a missing piece leaves a gap.
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = p.getItemBySlot(slots[i]);
            if (!(s.getItem() instanceof SuitItem suit)) continue;
            float r = PoweredItem.energy(s) / (float) suit.capacity();
            // A missing flag counts as switched on.
            boolean on = s.getOrDefault(AllanexComponents.SUIT_ENABLED.get(), true);
            // Above 50% is green, above 10% amber, otherwise red.
            int color = !on ? 0xFF6A6A6A : r > 0.5f ? 0xFF55DD55 : r > 0.1f ? 0xFFF2C230 : 0xFFDD4444;
            g.fill(x, y + i * 5, x + 4, y + i * 5 + 4, color);
        }
    }

    /** A 180° tick gauge centered at (cx,cy) for a 0..100 pressure: ticks lit up to the
     *  value, and a needle pointing at it. */
    private static void gauge(GuiGraphicsExtractor g, int cx, int cy, int pressure) {
        int r = 14;
        // The backdrop covers only the upper half, down to cy + 2.
        g.fill(cx - r - 2, cy - r - 2, cx + r + 3, cy + 2, 0xA0101418);
        for (int i = 0; i <= 10; i++) { // tick marks every 10%
            // π..2π with y pointing down is the upper half: 0 on the left, 50 straight up, 100 on
            // the right.
            double a = Math.PI + (i / 10.0) * Math.PI;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            // Pressure 35 lights ticks 0..3. Tick 0 is lit for any pressure from 0.
            g.fill(x, y, x + 1, y + 1, i * 10 <= pressure ? 0xFFF2D3A0 : 0xFF5A5A5A);
        }
        double a = Math.PI + (pressure / 100.0) * Math.PI; // needle
        // The needle is 12 px long, inside the 14 px tick radius.
        for (int k = 0; k < r - 2; k++) {
            int x = cx + (int) Math.round(Math.cos(a) * k);
            int y = cy + (int) Math.round(Math.sin(a) * k);
            g.fill(x, y, x + 1, y + 1, 0xFFFF6A3A);
        }
    }

    /** A charge arc built from 1px dots: lit over the elapsed fraction, dim beyond. */
    private static void arc(GuiGraphicsExtractor g, int cx, int cy, int r, float frac, int color) {
        int steps = 40;
        for (int i = 0; i < steps; i++) {
            float t = i / (float) steps;
            // Starts at the top and runs clockwise on screen.
            double a = -Math.PI / 2 + t * 2 * Math.PI;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            // Dot 0 is lit even at frac 0, and frac 1 lights all 40.
            g.fill(x, y, x + 1, y + 1, t <= frac ? color : 0x60000000);
        }
    }
}
