/*
 * Adds a nanite literal under the given root with status, stop and resume. Each branch forwards to
 * NaniteClaims and answers through a local reply helper that sends chat feedback and logs with a
 * nanite prefix.
 */
package dev.allanex.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.allanex.Allanex;
import dev.allanex.colony.NaniteClaims;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/// Operator surface for nanite claims: status, stop, resume.
public final class NaniteCommand {
    private NaniteCommand() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("nanite")
                .then(Commands.literal("status").executes(c -> {
                    // Sends one chat line per status entry and returns 1 however many there are.
                    for (String line : NaniteClaims.status()) reply(c.getSource(), line);
                    return 1;
                }))
                .then(Commands.literal("stop").executes(c -> {
                    NaniteClaims.stop();
                    return reply(c.getSource(), "all claims stopped");
                }))
                .then(Commands.literal("resume").executes(c -> {
                    NaniteClaims.resume();
                    return reply(c.getSource(), "claims resumed");
                })));
    }

    /**
     * Returns 1 so executors can end with return reply(...).
     */
    private static int reply(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal("[nanite] " + text), false);
        Allanex.LOG.info("[nanite] {}", text);
        return 1;
    }
}
