package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The self-test commands (jobs §1 "Self-tests"): each run is typed as the player, ticked until its
 * RESULT line, and may fail only a random-by-design check whose count falls outside the check's own
 * window but within the wider one given here. Any other FAIL is a regression.
 */
class SelfTestsTest {
    private static final Pattern RESULT = Pattern.compile("\\[(m\\d)] RESULT (\\d+)/(\\d+)");

    /** Why a check may fail here; a random-by-design check only with a detail the predicate accepts. */
    record Allow(String reason, Predicate<String> detail) {}

    /** Allowed failures by check name (or a prefix of it that ends where the name has a colon). */
    static final class Allowed extends HashMap<String, Allow> {
        Allowed random(String name, Predicate<String> detail) {
            put(name, new Allow("random by design", detail));
            return this;
        }
    }

    private static int testsViewDistance;

    /** The self-tests run with the game's default view distance (10), as typed at the README's start. */
    @BeforeAll
    static void defaultViewDistance() {
        testsViewDistance = TestGame.server().getPlayerList().getViewDistance();
        TestGame.server().getPlayerList().setViewDistance(10);
    }

    @AfterAll
    static void testsViewDistance() {
        TestGame.server().getPlayerList().setViewDistance(testsViewDistance);
    }

    /** Types "allanex test ARGS" in a fresh area and ticks until its RESULT line; returns the chat lines. */
    static List<String> selfTest(String args, int maxTicks) {
        TestGame.area();
        int from = TestGame.chatSize();
        String name = "[" + args.split(" ")[0] + "] RESULT";
        TestGame.run("allanex test " + args);
        boolean done = TestGame.tickUntil(() -> TestGame.chatSince(from).stream().anyMatch(l -> l.startsWith(name)),
                maxTicks);
        List<String> out = TestGame.chatSince(from);
        assertTrue(done, () -> args + " gave no RESULT within " + maxTicks + " ticks: " + out);
        return out;
    }

    /** Asserts the RESULT counts every reported check and that no check failed but the allowed ones. */
    static void assertOnly(List<String> out, Map<String, Allow> allowed) {
        Matcher m = out.stream().map(RESULT::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        String pass = "[" + m.group(1) + "] PASS ", fail = "[" + m.group(1) + "] FAIL ";
        List<String> fails = out.stream().filter(l -> l.startsWith(fail)).map(l -> l.substring(fail.length())).toList();
        long passes = out.stream().filter(l -> l.startsWith(pass)).count();
        assertEquals(Long.parseLong(m.group(3)), passes + fails.size(), () -> "checks reported " + out);
        assertEquals(Long.parseLong(m.group(2)), passes);
        List<String> bad = fails.stream().filter(l -> allowed.entrySet().stream().noneMatch(a ->
                l.startsWith(a.getKey() + ": ") && a.getValue().detail().test(l.substring(a.getKey().length() + 2))))
                .toList();
        assertTrue(bad.isEmpty(), () -> "unexpected failures:\n" + String.join("\n", bad));
    }

    /** The numbers in a detail line, in order. */
    static long[] numbers(String detail) {
        return Pattern.compile("-?\\d+").matcher(detail).results().mapToLong(r -> Long.parseLong(r.group())).toArray();
    }

    @Test
    void m1EarlyPowerAndProcessing() {
        assertOnly(selfTest("m1", 30_000), new Allowed()
                // 64 raw iron, each with a 0.5 chance of a second crushed iron: the check's 88..104 is
                // about 2 sigma, so a count within 3.3 sigma (SelfTest.binomial) and the exact FE pass.
                .random("03#10 88 to 104 crushed iron, 2,560 FE per ore", d -> {
                    long[] n = numbers(d);
                    return n[1] == 163840 && SelfTest.binomial((int) n[0] - 64, 64, 0.5);
                })
                // the same 0.5 chance per raw tin at the quern; the 5,120 to 5,320 ticks are exact
                .random("03#7 quern yields 88 to 104 crushed tin, 8 turns per ore", d -> {
                    long[] n = numbers(d);
                    return n[1] >= 5120 && n[1] <= 5320 && SelfTest.binomial((int) n[0] - 64, 64, 0.5);
                }));
    }

    @Test
    void m2PassesWhole() {
        assertOnly(selfTest("m2", 5_000), Map.of());
    }

    @Test
    void m3ColonyGenesisAndPorters() {
        assertOnly(selfTest("m3", 20_000), Map.of());
    }

    @Test
    void m4HotLinesSteamAndColonyT2() {
        assertOnly(selfTest("m4", 10_000), Map.of());
    }

    @Test
    void m5OreLogisticsAndTheCrab() {
        assertOnly(selfTest("m5", 60_000), Map.of());
    }

    @Test
    void m6GridOreLineWarehouseAndDrones() {
        assertOnly(selfTest("m6", 150_000), Map.of());
    }

    @Test
    void m7MaterialsHvOutpostsAndT4Workers() {
        assertOnly(selfTest("m7", 250_000), new Allowed()
                // 128 crushed gold, slag at chance 0.5 and a copper nugget at 0.35 each: the check's windows
                // are about 2 sigma, so exact counts and slag and nuggets within 3.3 sigma pass.
                .random("03#18 exactly 256 gold concentrate from 128 crushed gold, 54 to 74 slag, 34 to 56 copper"
                        + " nuggets", d -> {
                    long[] n = numbers(d);
                    return n[0] == 128 && n[1] == 256 && SelfTest.binomial((int) n[2], 128, 0.5)
                            && SelfTest.binomial((int) n[3], 128, 0.35);
                }));
    }

    @Test
    void m8MatterLatticeNanitesAndReplicator() {
        assertOnly(selfTest("m8", 60_000), Map.of());
    }

    @Test
    void m9T6ColonyGearRuleRestorationSeed() {
        assertOnly(selfTest("m9", 20_000), Map.of());
    }

    @Test
    void fromAndOnlyPickTheSections() {
        // "from" runs the named section and every later one; "only" runs that one alone; a section
        // that needs the colony gets it set up first.
        List<String> tail = selfTest("m9 restoration", 20_000);
        assertOnly(tail, Map.of());
        assertTrue(tail.stream().anyMatch(l -> l.startsWith("[m9] PASS 05b W25")), tail::toString);
        assertTrue(tail.stream().anyMatch(l -> l.startsWith("[m9] PASS 05 W21")), tail::toString);
        List<String> seed = selfTest("m9 seed only", 10_000);
        assertOnly(seed, Map.of());
        assertTrue(seed.stream().anyMatch(l -> l.startsWith("[m9] PASS 05 W21")), seed::toString);
        assertTrue(seed.stream().noneMatch(l -> l.contains(" 05b ") || l.contains(" 07#")), seed::toString);
        List<String> colony = selfTest("m8 colony only", 20_000);
        assertOnly(colony, Map.of());
        assertTrue(colony.stream().anyMatch(l -> l.startsWith("[m8] PASS 06#24 the walker deploys")), colony::toString);
        assertTrue(colony.stream().noneMatch(l -> l.contains(" W18 ") || l.contains(" 03#")), colony::toString);
        // M6 "line" builds the colony, then runs the line duplication alone (no warehouse or W10..W14).
        List<String> line = selfTest("m6 line", 60_000);
        assertOnly(line, Map.of());
        assertTrue(line.stream().anyMatch(l -> l.startsWith("[m6] PASS W11 the capture is a LINE Pattern")), line::toString);
        assertTrue(line.stream().noneMatch(l -> l.contains(" W14 ") || l.contains(" W10 ") || l.contains(" 02#")),
                line::toString);
        // A section name that isn't one is refused; so is a second run while one is going.
        assertEquals(List.of("Unknown M7 section 'nowhere'; use one of all, materials, power, equipment, logistics,"
                + " workers, colony"), TestGame.run("allanex test m7 nowhere"));
        int from = TestGame.chatSize();
        TestGame.run("allanex test m2");
        assertEquals(List.of("A self test is already running"), TestGame.run("allanex test m9 seed only"));
        assertTrue(TestGame.tickUntil(() -> TestGame.chatSince(from).stream().anyMatch(l -> l.startsWith("[m2] RESULT")),
                5_000));
    }
}
