// Stand-in for the game's game rule values (net.minecraft.world.level.gamerules.GameRules).
package net.minecraft.world.level.gamerules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import org.jspecify.annotations.Nullable;

public class GameRules {
    private static final List<GameRule<?>> RULES = new ArrayList<>();
    private static final Map<String, GameRule<?>> LEGACY = new HashMap<>();
    /**
     * Only five rules here; the game defines dozens.
     */
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool("advance_weather", "doWeatherCycle", true);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", "mobGriefing", true);
    public static final GameRule<Boolean> PVP = bool("pvp", "pvp", true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", "doMobSpawning", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("random_tick_speed", "randomTickSpeed", 3);

    private final Map<GameRule<?>, Object> values = new IdentityHashMap<>();

    private static GameRule<Boolean> bool(String id, String legacyName, boolean dflt) {
        return add(new GameRule<>(id, dflt, s -> s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null), legacyName);
    }

    private static GameRule<Integer> integer(String id, String legacyName, int dflt) {
        return add(new GameRule<>(id, dflt, s -> {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }), legacyName);
    }

    private static <T> GameRule<T> add(GameRule<T> rule, String legacyName) {
        RULES.add(rule);
        LEGACY.put(legacyName, rule);
        return rule;
    }

    /** Every rule, in declaration order. */
    public static List<GameRule<?>> rules() {
        return Collections.unmodifiableList(RULES);
    }

    /** The rule with this id (or its older camel-case name), or null. */
    public static @Nullable GameRule<?> byName(String name) {
        for (GameRule<?> r : RULES) if (r.id().equals(name)) return r;
        return LEGACY.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v == null ? rule.defaultValue() : (T) v;
    }

    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        // The server is ignored, so no change callback runs; the game's passes the change on to
        // the server.
        values.put(rule, value);
    }
}
