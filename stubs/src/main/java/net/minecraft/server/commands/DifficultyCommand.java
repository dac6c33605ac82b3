// Stand-in for the game's /difficulty command (net.minecraft.server.commands.DifficultyCommand), plain form: the value is recorded.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class DifficultyCommand {
    private static final List<String> NAMES = List.of("peaceful", "easy", "normal", "hard");
    /** The difficulty last set (nothing in the plain host reads it). */
    private static volatile String difficulty = "normal";

    private DifficultyCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("difficulty");
        for (String name : NAMES) {
            root.then(Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(c -> {
                if (difficulty.equals(name)) {
                    c.getSource().sendFailure(Component.literal("The difficulty did not change; it is already set to " + name));
                    return 0;
                }
                // Only this static field changes. The game's command sets the difficulty on the
                // server instead, and this stub never touches the server.
                difficulty = name;
                c.getSource().sendSuccess(() -> Component.literal("The difficulty has been set to " + name), true);
                return NAMES.indexOf(name);
            }));
        }
        root.executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("The difficulty is " + difficulty), false);
            return NAMES.indexOf(difficulty);
        });
        dispatcher.register(root);
    }
}
