// Stand-in for the game's /gamerule command (net.minecraft.server.commands.GameRuleCommand), plain form: query or set a rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("rule", StringArgumentType.greedyString())
                        .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "rule")))));
    }

    /**
     * The rule name and value are read as plain text from one greedy argument. The game's command
     * registers each rule as its own literal with a typed value argument, so the dispatcher
     * suggests and checks values there, but not here.
     */
    private static int run(CommandSourceStack source, String text) throws CommandSyntaxException {
        CommandArgs args = new CommandArgs(text);
        String name = args.word();
        GameRule<?> rule = GameRules.byName(name);
        if (rule == null) throw CommandArgs.error("Unknown game rule '" + name + "'");
        GameRules rules = source.getServer().getGameRules();
        if (!args.hasNext()) {
            Object v = rules.get(rule);
            source.sendSuccess(() -> Component.literal("Gamerule " + rule.id() + " is currently set to: " + v), false);
            return v instanceof Integer i ? i : Boolean.TRUE.equals(v) ? 1 : 0;
        }
        String valueText = args.word();
        args.end();
        return set(source, rules, rule, valueText);
    }

    private static <T> int set(CommandSourceStack source, GameRules rules, GameRule<T> rule, String text) throws CommandSyntaxException {
        T value = rule.parse(text);
        if (value == null) throw CommandArgs.error("Invalid value '" + text + "' for game rule " + rule.id());
        rules.set(rule, value, source.getServer());
        source.sendSuccess(() -> Component.literal("Gamerule " + rule.id() + " is now set to: " + value), true);
        return value instanceof Integer i ? i : Boolean.TRUE.equals(value) ? 1 : 0;
    }
}
