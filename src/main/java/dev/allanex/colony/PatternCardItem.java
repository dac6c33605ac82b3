package dev.allanex.colony;

import dev.allanex.registry.AllanexComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A card naming a stored Pattern through its PATTERN_REF component
 *  ({@link Pattern.Ref}); without one it is blank. */
public class PatternCardItem extends Item {

    public PatternCardItem(Properties props) { super(props); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // A stack without the component is treated as a blank card.
        Pattern.Ref ref = stack.get(AllanexComponents.PATTERN_REF.get());
        if (ref == null) {
            out.accept(Component.translatable("tooltip.allanex.pattern_card.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The argument order (name, sx, sy, sz, blocks) must match the placeholders in the
        // translation.
        out.accept(Component.translatable("tooltip.allanex.pattern_card.pattern",
                ref.name(), ref.sx(), ref.sy(), ref.sz(), ref.blocks()).withStyle(ChatFormatting.AQUA));
    }

    // Glints once a pattern is recorded on the card.
    @Override
    public boolean isFoil(ItemStack stack) { return stack.has(AllanexComponents.PATTERN_REF.get()); }
}
