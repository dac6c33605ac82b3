// Stand-in for the game's /forceload command (net.minecraft.server.commands.ForceLoadCommand), plain form: add, remove, query.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class ForceLoadCommand {
    private static final int MAX_CHUNKS = 256;

    private ForceLoadCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("forceload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("add").then(Commands.argument("columns", StringArgumentType.greedyString())
                        .executes(c -> change(c.getSource(), StringArgumentType.getString(c, "columns"), true))))
                .then(Commands.literal("remove")
                        .then(Commands.literal("all").executes(c -> removeAll(c.getSource())))
                        .then(Commands.argument("columns", StringArgumentType.greedyString())
                                .executes(c -> change(c.getSource(), StringArgumentType.getString(c, "columns"), false))))
                .then(Commands.literal("query").executes(c -> query(c.getSource()))));
    }

    /** add/remove with "x z" or "x1 z1 x2 z2" (block columns, ~ relative to the source). */
    private static int change(CommandSourceStack source, String text, boolean add) throws CommandSyntaxException {
        CommandArgs args = new CommandArgs(text);
        Vec3 at = source.getPosition();
        int x1 = args.blockCoordinate(at.x), z1 = args.blockCoordinate(at.z);
        int x2 = x1, z2 = z1;
        if (args.hasNext()) {
            x2 = args.blockCoordinate(at.x);
            z2 = args.blockCoordinate(at.z);
        }
        args.end();
        int cx1 = Math.min(x1, x2) >> 4, cz1 = Math.min(z1, z2) >> 4, cx2 = Math.max(x1, x2) >> 4, cz2 = Math.max(z1, z2) >> 4;
        long count = (long) (cx2 - cx1 + 1) * (cz2 - cz1 + 1);
        if (count > MAX_CHUNKS) throw CommandArgs.error("Too many chunks in the specified area (maximum " + MAX_CHUNKS + ", specified " + count + ")");
        ServerLevel level = source.getLevel();
        int changed = 0;
        ChunkPos first = null;
        for (int cx = cx1; cx <= cx2; cx++) {
            for (int cz = cz1; cz <= cz2; cz++) {
                if (level.setChunkForced(cx, cz, add)) {
                    changed++;
                    if (first == null) first = new ChunkPos(cx, cz);
                }
            }
        }
        if (changed == 0) {
            throw CommandArgs.error(add ? "No chunks were marked for force loading" : "No chunks were removed from force loading");
        }
        String dim = level.dimension().identifier().toString();
        // With more than one chunk, the message gives only the count. The game's message also
        // names the first and last chunk of the range.
        String what = changed == 1 ? "chunk " + first : changed + " chunks";
        int n = changed;
        source.sendSuccess(() -> Component.literal("Marked " + what + " in " + dim + (add ? " to be force loaded" : " to no longer be force loaded")), true);
        return n;
    }

    private static int removeAll(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        long[] all = level.getForceLoadedChunks().toLongArray();
        for (long packed : all) level.setChunkForced(ChunkPos.getX(packed), ChunkPos.getZ(packed), false);
        source.sendSuccess(() -> Component.literal("Removed all force loaded chunks in " + level.dimension().identifier()), true);
        return all.length;
    }

    private static int query(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        int n = level.getForceLoadedChunks().size();
        // Only the count is reported. The game's query also lists the chunks, and it accepts a
        // position to ask about a single chunk.
        source.sendSuccess(() -> Component.literal("There are " + n + " force loaded chunks in " + level.dimension().identifier()), false);
        return n;
    }
}
