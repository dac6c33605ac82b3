// Stand-in for the game's game rule key (net.minecraft.world.level.gamerules.GameRule).
package net.minecraft.world.level.gamerules;

import java.util.function.Function;

/** A rule with its id, its default value and how a command's text becomes a value (null if it is not one). */
public final class GameRule<T> {
    private final String id;
    private final T defaultValue;
    private final Function<String, T> parser;

    GameRule(String id, T defaultValue, Function<String, T> parser) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public String id() {
        return id;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** The value a command's text stands for, or null when the text is no value of this rule. */
    public T parse(String text) {
        return parser.apply(text);
    }

    @Override
    public String toString() {
        return id;
    }
}
