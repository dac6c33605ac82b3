/*
 * Shows the ore of an ore outcrop block, read straight from its block state on the client.
 */
package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.processing.OreOutcropBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Ore outcrop blocks name their ore. */
public enum OutcropProvider implements IBlockComponentProvider {
    INSTANCE;

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        BlockState state = accessor.getBlockState();
        // Any other block adds nothing.
        if (state.getBlock() instanceof OreOutcropBlock) {
            // The ORE value's serialized name becomes the key suffix, nested inside the outcrop
            // line.
            String ore = state.getValue(OreOutcropBlock.ORE).getSerializedName();
            tooltip.add(Component.translatable("jade.allanex.outcrop",
                    Component.translatable("jade.allanex.outcrop." + ore)));
        }
    }

    @Override
    public Identifier getUid() {
        return Allanex.id("ore_outcrop");
    }
}
