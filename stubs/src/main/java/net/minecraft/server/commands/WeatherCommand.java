// Stand-in for the game's /weather command (net.minecraft.server.commands.WeatherCommand), plain form.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

public final class WeatherCommand {
    private WeatherCommand() {
    }

    private enum Kind {
        CLEAR, RAIN, THUNDER
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (Kind k : Kind.values()) {
            String name = k.name().toLowerCase(java.util.Locale.ROOT);
            root.then(Commands.literal(name).executes(c -> set(c.getSource(), k, -1))
                    .then(Commands.argument("duration", StringArgumentType.word())
                            .executes(c -> set(c.getSource(), k, duration(StringArgumentType.getString(c, "duration"))))));
        }
        dispatcher.register(root);
    }

    /** Ticks from "n", "nt", "ns" or "nd". */
    private static int duration(String text) throws CommandSyntaxException {
        int scale = 1;
        String num = text;
        if (text.endsWith("t")) num = text.substring(0, text.length() - 1);
        else if (text.endsWith("s")) { num = text.substring(0, text.length() - 1); scale = 20; }
        else if (text.endsWith("d")) { num = text.substring(0, text.length() - 1); scale = 24000; }
        try {
            int v = (int) Math.round(Double.parseDouble(num) * scale);
            if (v < 1) throw CommandArgs.error("Duration must be positive");
            return v;
        } catch (NumberFormatException e) {
            throw CommandArgs.error("Invalid duration '" + text + "'");
        }
    }

    private static int set(CommandSourceStack source, Kind kind, int duration) {
        RandomSource r = source.getLevel().getRandom();
        switch (kind) {
            // The default ranges end one tick short of the game's inclusive ranges. nextInt
            // excludes its bound, so clear weather lasts 12000 to 179999 ticks, rain 12000 to
            // 23999, and thunder 3600 to 15599.
            case CLEAR -> source.getLevel().setWeatherParameters(duration > 0 ? duration : 12000 + r.nextInt(168000), 0, false, false);
            case RAIN -> source.getLevel().setWeatherParameters(0, duration > 0 ? duration : 12000 + r.nextInt(12000), true, false);
            case THUNDER -> source.getLevel().setWeatherParameters(0, duration > 0 ? duration : 3600 + r.nextInt(12000), true, true);
        }
        String msg = switch (kind) {
            case CLEAR -> "Set the weather to clear";
            case RAIN -> "Set the weather to rain";
            case THUNDER -> "Set the weather to rain & thunder";
        };
        source.sendSuccess(() -> Component.literal(msg), true);
        return duration > 0 ? duration : 1;
    }
}
