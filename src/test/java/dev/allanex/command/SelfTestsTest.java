package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The self-test commands (jobs §1 "Self-tests"): each run is typed as the player, ticked until its
 * RESULT line, and may fail only the checks the stand-in host can't pass because STANDIN.md leaves
 * the mechanic out, each listed by name with the reason. Any other FAIL is a regression.
 */
class SelfTestsTest {
    static final String WORLDGEN = "world generation is left out: no ore, outcrop or geode is ever placed";
    static final String LOOT = "loot tables beyond a block's own item are left out: an ore or shell drops itself";
    static final String FLUID = "fluid spreading is left out: a placed water source never flows to the sluice head";
    static final String CHUNKS = "chunk unloading and ticket levels are left out: every chunk stays loaded and entity-ticking";
    static final String PATH = "pathfinding around obstacles is left out: navigation walks straight, so a worker heading"
            + " home (3 south of the Core) or past a block it just placed runs into it and fails no_path;"
            + " the work it was to do then times out (which checks this hits varies with the wander direction)";
    static final String BEAM = "Anthology's beam is a visual mod, inert in the stand-in: it never digs terrain";

    private static final Pattern RESULT = Pattern.compile("\\[(m\\d)] RESULT (\\d+)/(\\d+)");

    /** Types "allanex test ARGS" in a fresh area and ticks until its RESULT line; returns the chat lines. */
    static List<String> selfTest(String args, int maxTicks) {
        TestGame.area();
        int from = TestGame.chatSize();
        String name = args.split(" ")[0];
        TestGame.run("allanex test " + args);
        boolean done = TestGame.tickUntil(() -> TestGame.chatSince(from).stream()
                .anyMatch(l -> l.startsWith("[" + name + "] RESULT")), maxTicks);
        List<String> out = TestGame.chatSince(from);
        assertTrue(done, () -> name + " gave no RESULT within " + maxTicks + " ticks: " + out);
        return out;
    }

    /** Asserts the run reported every check and failed none but the allowed ones (name prefix -> reason). */
    static void assertOnly(List<String> out, Map<String, String> allowed) {
        String prefix = out.getFirst().substring(0, out.getFirst().indexOf(']') + 1);
        List<String> checks = out.stream().filter(l -> l.startsWith(prefix + " PASS ") || l.startsWith(prefix + " FAIL "))
                .toList();
        List<String> bad = checks.stream().filter(l -> l.startsWith(prefix + " FAIL "))
                .filter(l -> allowed.keySet().stream().noneMatch(a -> l.startsWith(prefix + " FAIL " + a + ":")))
                .toList();
        Matcher m = out.stream().map(RESULT::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        assertEquals(checks.size(), Integer.parseInt(m.group(3)), () -> "checks reported " + out);
        assertEquals(checks.stream().filter(l -> l.startsWith(prefix + " PASS ")).count(), Long.parseLong(m.group(2)));
        assertTrue(bad.isEmpty(), () -> "unexpected failures:\n" + String.join("\n", bad));
    }

    @Test
    void m1EarlyPowerAndProcessing() {
        assertOnly(selfTest("m1", 30_000), Map.of(
                "03#1 tin ore generates in the chunks around the test", WORLDGEN,
                "loot: tin ore drops raw tin with a pickaxe", LOOT));
    }

    @Test
    void m2PassesWhole() {
        assertOnly(selfTest("m2", 5_000), Map.of());
    }
}
