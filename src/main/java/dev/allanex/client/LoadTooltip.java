/*
 * Adds one grey rack-load line to item tooltips while Shift is held and the client config allows
 * it. The load is counted in quarter units, shown as a decimal, with a matter value added when the
 * stack has one.
 */
package dev.allanex.client;

import dev.allanex.config.AllanexClientConfig;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;
import dev.allanex.storage.RackBlockEntity;

import java.math.BigDecimal;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Shift-held tooltip line with the stack's rack load (quarter units shown as a decimal),
 *  plus its stored matter value when it has one. */
public final class LoadTooltip {
    private LoadTooltip() {}

    public static void tooltip(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack();
        if (st.isEmpty()
                || !AllanexClientConfig.SHOW_LOAD_TOOLTIP.get()
                || !Minecraft.getInstance().hasShiftDown()) return;
        // Crates add their per-crate load times the stack count, and other items use unitsQ for
        // the whole stack.
        int q = st.is(AllanexItems.CRATE.get())
                ? RackBlockEntity.crateQ(st) * st.getCount()
                : RackBlockEntity.unitsQ(st);
        // Division by 4 is always exact. 6 becomes "1.5", and 40 becomes "10", because
        // toPlainString keeps stripTrailingZeros from giving "1E+1".
        String load = BigDecimal.valueOf(q).divide(BigDecimal.valueOf(4L))
                .stripTrailingZeros().toPlainString();
        // Any value of 0 or less picks the shorter load-only line.
        long mu = MatterValues.of(st, 5) * st.getCount();
        e.getToolTip().add((mu > 0
                        ? Component.translatable("tooltip.allanex.load_matter", load,
                                MatterBufferBlockEntity.fmt(mu))
                        : Component.translatable("tooltip.allanex.load", load))
                .withStyle(ChatFormatting.GRAY));
    }
}
