// Stand-in for the game's three command coordinates (net.minecraft.commands.arguments.coordinates.WorldCoordinates).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));

    /** Relative parts count from the source's position. */
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    /** "x y z", each a whole number or "~" with an optional offset. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        WorldCoordinate y = next(reader, start);
        WorldCoordinate z = next(reader, start);
        return new WorldCoordinates(x, y, z);
    }

    private static WorldCoordinate next(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            // Thrown without reader context, unlike the game, so the message shows no position
            // even though the cursor is reset to the start.
            throw ERROR_NOT_COMPLETE.create();
        }
        reader.skip();
        return WorldCoordinate.parseInt(reader);
    }
}
