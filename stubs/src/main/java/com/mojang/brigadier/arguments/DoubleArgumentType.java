// Stand-in for brigadier's double argument with optional bounds (com.mojang.brigadier.arguments.DoubleArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A double in [minimum, maximum]; a value outside is a syntax error. */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Number too small: below " + minimum + ", found " + result)).createWithContext(reader);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Number too large: above " + maximum + ", found " + result)).createWithContext(reader);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always names both bounds, as doubleArg(min, max), unlike brigadier, which writes
        // double(), double(min) or double(min, max) depending on which bounds are the defaults.
        return "doubleArg(" + minimum + ", " + maximum + ")";
    }
}
