// Stand-in for the argument reading of the game's commands (net.minecraft.server.commands), shared by their plain forms.
package net.minecraft.server.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** The arguments after a command's literals, read left to right; coordinates may be relative (~). */
final class CommandArgs {
    private final String[] parts;
    private int next;

    CommandArgs(String text) {
        String t = text.trim();
        this.parts = t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    boolean hasNext() {
        return next < parts.length;
    }

    int remaining() {
        return parts.length - next;
    }

    String word() throws CommandSyntaxException {
        if (!hasNext()) throw error("Expected an argument");
        return parts[next++];
    }

    int integer() throws CommandSyntaxException {
        String w = word();
        try {
            return Integer.parseInt(w);
        } catch (NumberFormatException e) {
            throw error("Invalid integer '" + w + "'");
        }
    }

    /** A coordinate: a number, or ~ / ~n relative to base. */
    double coordinate(double base) throws CommandSyntaxException {
        String w = word();
        try {
            if (w.startsWith("~")) return base + (w.length() == 1 ? 0 : Double.parseDouble(w.substring(1)));
            return Double.parseDouble(w);
        } catch (NumberFormatException e) {
            throw error("Invalid coordinate '" + w + "'");
        }
    }

    /** A block coordinate (the floor of {@link #coordinate}). */
    int blockCoordinate(double base) throws CommandSyntaxException {
        return (int) Math.floor(coordinate(base));
    }

    void end() throws CommandSyntaxException {
        if (hasNext()) throw error("Unexpected argument '" + parts[next] + "'");
    }
}
