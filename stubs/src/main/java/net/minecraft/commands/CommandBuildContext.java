// Stand-in for the game's command build context (net.minecraft.commands.CommandBuildContext): the registries commands are built against.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public record CommandBuildContext(HolderLookup.Provider registries) {
}
