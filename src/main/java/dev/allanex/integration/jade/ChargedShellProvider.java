package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.processing.LatticeGeodeShellBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Geode shell blocks say whether they are charged (growing lattice clusters) or inert. */
public enum ChargedShellProvider implements IBlockComponentProvider {
    INSTANCE;

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        BlockState state = accessor.getBlockState();
        // Only shell blocks carry the CHARGED property, and getValue needs it.
        if (state.getBlock() instanceof LatticeGeodeShellBlock) {
            tooltip.add(Component.translatable(state.getValue(LatticeGeodeShellBlock.CHARGED)
                    ? "jade.allanex.shell.charged" : "jade.allanex.shell.inert"));
        }
    }

    @Override
    public Identifier getUid() {
        return Allanex.id("charged_shell");
    }
}
