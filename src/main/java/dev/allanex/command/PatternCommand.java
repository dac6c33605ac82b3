/*
 * Adds two subcommands under the `pattern` literal of the given root. `list` reads the colony
 * registry and prints a feedback line for each library entry and each instance. `gc` collects
 * every pattern UUID the colonies refer to, then scans the world's `data/allanex` folder and
 * deletes pattern files whose UUID is not in that set.
 */
package dev.allanex.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Pattern;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/** `pattern list` and `pattern gc`: lists every colony's library entries and instances,
 * and deletes pattern files that no colony references. */
final class PatternCommand
{
	private PatternCommand() { }

	static void register(final LiteralArgumentBuilder<CommandSourceStack> root)
	{
		root.then(Commands.literal("pattern")
			.then(Commands.literal("list")
				.executes(c -> list(c.getSource())))
			.then(Commands.literal("gc")
				.executes(c -> gc(c.getSource()))));
	}

	private static int list(final CommandSourceStack src)
	{
		int n = 0;
		for (final Colony c : Colonies.registry().all())
		{
			for (final Colony.LibraryEntry e : c.library)
			{
				// A null result means the pattern file could not be loaded; the entry is then
				// reported as missing instead of failing the command.
				final Pattern p = Pattern.load(src.getServer(), e.pattern());
				final String line = c.name + ": "
					+ (p == null ? "Missing pattern " + e.pattern()
						: p.name() + " " + p.size().getX() + "x" + p.size().getY()
							+ "x" + p.size().getZ() + ", " + p.blocks() + " blocks")
					+ ", role " + e.role() + (e.enabled() ? "" : " (disabled)");
				src.sendSuccess(() -> Component.literal(line), false);
				// Only library entries are counted, not instances, so the command result equals
				// the number of library entries.
				n++;
			}
			for (final Colony.Instance in : c.instances)
			{
				final String line = c.name + ": instance " + in.pattern() + " at "
					+ in.origin().toShortString() + (in.watched() ? ", watched" : "");
				src.sendSuccess(() -> Component.literal(line), false);
			}
		}
		// The lambda passed to sendSuccess needs an effectively final copy of the counter.
		final int total = n;
		src.sendSuccess(() -> Component.literal(total + " library entries"), false);
		return total;
	}

	private static int gc(final CommandSourceStack src)
	{
		// Every pattern referenced by any colony must survive.
		final Set<UUID> used = new HashSet<>();
		for (final Colony c : Colonies.registry().all())
		{
			c.library.forEach(e -> used.add(e.pattern()));
			c.instances.forEach(i -> used.add(i.pattern()));
			// Seed patterns are kept too, even if no library entry or instance uses them.
			used.addAll(c.seedPatterns);
		}
		final Path dir = src.getServer().getWorldPath(LevelResource.DATA).resolve("allanex");
		int deleted = 0;
		// If the folder does not exist, nothing is deleted and the command reports 0.
		if (Files.isDirectory(dir))
		{
			try (Stream<Path> files = Files.list(dir))
			{
				// Matching paths are gathered into a list before any file is deleted.
				for (final Path f : files
					.filter(p -> p.getFileName().toString()
						.matches("pattern_[0-9a-f]{32}\\.dat"))
					.toList())
				{
					// File names carry the UUID as 32 hex digits after "pattern_".
					final String hex = f.getFileName().toString().substring(8, 40);
					// For example, `pattern_0123456789abcdef0123456789abcdef.dat` gives
					// `01234567-89ab-cdef-0123-456789abcdef`, the 8-4-4-4-12 form that
					// UUID.fromString parses.
					final UUID id = UUID.fromString(hex.replaceFirst(
						"(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
					// deleteIfExists returns false if the file is already gone, so only real
					// deletions are counted.
					if (!used.contains(id) && Files.deleteIfExists(f))
						deleted++;
				}
			}
			catch (final IOException e)
			{
				// An I/O error while listing or deleting aborts the command without the summary
				// line.
				throw new IllegalStateException("Cannot clean Pattern files in " + dir, e);
			}
		}
		final int d = deleted;
		// The `true` flag also sends this feedback to other operators and the log.
		src.sendSuccess(() -> Component.literal("Deleted " + d + " unused Pattern files"), true);
		return d;
	}
}
