// Stand-in for the game's single command coordinate (net.minecraft.commands.arguments.coordinates.WorldCoordinate): absolute or "~" relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public record WorldCoordinate(boolean relative, double value) {
    private static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));

    public double get(double origin) {
        return relative ? value + origin : value;
    }

    /** "~", "~offset" or a whole number. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        // Thrown without reader context, so unlike the game the message shows no position in the
        // input.
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.create();
        return new WorldCoordinate(false, reader.readInt());
    }
}
