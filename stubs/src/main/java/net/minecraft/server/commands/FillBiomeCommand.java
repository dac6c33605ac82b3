// Stand-in for the game's /fillbiome command (net.minecraft.server.commands.FillBiomeCommand), plain form: biomes are inert, the arguments are checked.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class FillBiomeCommand {
    private static final int MAX_ENTRIES = 32768;

    private FillBiomeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fillbiome").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(c -> fill(c.getSource(), StringArgumentType.getString(c, "args")))));
    }

    /** fillbiome x1 y1 z1 x2 y2 z2 biome [replace filter]: answers the number of 4x4x4 biome cells. */
    private static int fill(CommandSourceStack source, String text) throws CommandSyntaxException {
        CommandArgs args = new CommandArgs(text);
        Vec3 at = source.getPosition();
        int x1 = args.blockCoordinate(at.x), y1 = args.blockCoordinate(at.y), z1 = args.blockCoordinate(at.z);
        int x2 = args.blockCoordinate(at.x), y2 = args.blockCoordinate(at.y), z2 = args.blockCoordinate(at.z);
        String biome = args.word();
        if (Identifier.tryParse(biome) == null) throw CommandArgs.error("Invalid biome '" + biome + "'");
        if (args.hasNext()) {
            if (!args.word().equals("replace")) throw CommandArgs.error("Expected 'replace'");
            // The filter word after replace is read and then ignored. In the game, the filter
            // limits which biomes are replaced.
            args.word();
        }
        args.end();
        long cells = (long) ((Math.max(x1, x2) >> 2) - (Math.min(x1, x2) >> 2) + 1)
                * ((Math.max(y1, y2) >> 2) - (Math.min(y1, y2) >> 2) + 1)
                * ((Math.max(z1, z2) >> 2) - (Math.min(z1, z2) >> 2) + 1);
        if (cells > MAX_ENTRIES) throw CommandArgs.error("Too many blocks in the specified area (maximum " + MAX_ENTRIES + ", specified " + cells + ")");
        // The count covers every 4x4x4 cell in the box, and nothing in the level changes. The
        // game's command rewrites the biomes and reports only the cells it actually set.
        int n = (int) cells;
        source.sendSuccess(() -> Component.literal(n + " biome entries set between " + Math.min(x1, x2) + ", " + Math.min(y1, y2)
                + ", " + Math.min(z1, z2) + " and " + Math.max(x1, x2) + ", " + Math.max(y1, y2) + ", " + Math.max(z1, z2)), true);
        return n;
    }
}
