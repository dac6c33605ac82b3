/*
 * Adds `restore status` to the given root, which sends each line from Restoration.status() as
 * feedback and writes the same line to the log.
 */
package dev.allanex.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.allanex.Allanex;
import dev.allanex.colony.Restoration;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * `restore status`: the current restoration status lines as command feedback, mirrored to the
 * server log.
 */
public final class RestoreCommand
{
	private RestoreCommand()
	{
	}

	public static void register(final LiteralArgumentBuilder<CommandSourceStack> root)
	{
		root.then(Commands.literal("restore")
			.then(Commands.literal("status").executes(c ->
			{
				int n = 0;
				for (final String line : Restoration.status())
				{
					c.getSource().sendSuccess(() -> Component.literal("[restore] " + line), false);
					Allanex.LOG.info("[restore] {}", line);
					n++;
				}
				// The result is the number of status lines, so an empty status gives 0.
				return n;
			})));
	}
}
