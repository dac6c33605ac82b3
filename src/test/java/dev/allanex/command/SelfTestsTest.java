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

import org.junit.jupiter.api.Test;

/**
 * The self-test commands (jobs §1 "Self-tests"): each run is typed as the player, ticked until its
 * RESULT line, and may fail only the checks the stand-in host can't pass because it leaves the
 * mechanic out, each listed by name with the reason. Any other FAIL is a regression.
 */
class SelfTestsTest {
    static final String PATH = "pathfinding around obstacles is left out: navigation walks straight, so a worker heading"
            + " home (3 south of the Core) or past a block it just placed runs into it and fails no_path, and the"
            + " work it was to do times out (which of these checks it hits varies with where the worker wandered)";
    static final String FLIGHT = "the stand-in's flight model (air travel at 0.02 x input, drag 0.91) is not the game's"
            + " tuning: the Sentinel (FLYING_SPEED 0.6) flies slower than the Porter walks and falls behind";
    static final String ETA = "the ETA models the straight distance to the rack and terminal centres; the stand-in walks"
            + " that straight line and stops at the Loader's 2.5 reach, where the game walks a longer path";

    private static final Pattern RESULT = Pattern.compile("\\[(m\\d)] RESULT (\\d+)/(\\d+)");

    /** Why a check may fail here; a random-by-design check only with a detail the predicate accepts. */
    record Allow(String reason, Predicate<String> detail) {}

    /** Allowed failures by check name (or a prefix of it that ends where the name has a colon). */
    static final class Allowed extends HashMap<String, Allow> {
        Allowed because(String reason, String... names) {
            for (String n : names) put(n, new Allow(reason, d -> true));
            return this;
        }

        Allowed random(String name, Predicate<String> detail) {
            put(name, new Allow("random by design", detail));
            return this;
        }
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
        assertOnly(selfTest("m3", 20_000), new Allowed().because(PATH,
                "06#4 the Porter turns the crank",
                "06#4 the spring drains at 0.75 x 10 T per tick (+ idle)",
                "06#4 output reaches the stone flywheel",
                "06#30 the Porter is idle and wound",
                "06#6 it winds back to full at the post", "06#7 the Porter travels to a far job",
                "06#7 walled in, stuck levels 1 to 3 run and the job fails NO_PATH",
                "06#7 with the wall gone it recovers and moves on",
                "06#30 a planned cell holding a player block fails TARGET_CHANGED (target_obstructed)",
                // seen in some runs: both Porters stand in one cell, fail no_path on the way to a level fill
                "W2 Porters level, place, string the rope and commission the windmill",
                "W2 the leveled cells hold blocks", "W2 the windmill stands at the site",
                "W2 every planned rope span is strung",
                "W2 a sign stands next to it: 'Power 40% short. / Fixed. / Day N'", "W2 S03 goes below 0.1",
                "W2 the trusted player has colony/it_fixed_itself", "W2 the trusted player has workers/self_built"));
    }

    @Test
    void m4HotLinesSteamAndColonyT2() {
        assertOnly(selfTest("m4", 10_000), Map.of());
    }

    @Test
    void m5OreLogisticsAndTheCrab() {
        assertOnly(selfTest("m5", 60_000), new Allowed()
                .because(PATH,
                        "06#8 the crab collects the snapped cable and the spill and deposits them in colony storage",
                        "06#8 no debris is left, the colony counts the pickups and fires debris_collected",
                        "06#9 the crab is idle",
                        "06#9 the crab is idle again",
                        "06#9 the crab travels to the far debris",
                        "06#9 walled in, the stuck levels run and the job fails NO_PATH",
                        "06#9 with the wall gone the crab recovers and stores the far debris in colony storage",
                        "06#9 the crab is back to work"));
    }

    @Test
    void m6GridOreLineWarehouseAndDrones() {
        Allowed allowed = new Allowed()
                .because(ETA, "W14 the ETA was within 20% of the real delivery time")
                .because(PATH,
                        "W10 the drones put every block back, string the span again, and the press stands",
                        "W10 the line is whole again", "W10 accept",
                        "06#11 the repair of the stranger's break starts with the plank reserved",
                        "06#11 with empty storage the step fails and the drone shows FAILED item_missing (Jade reason)",
                        "W11 the drones build the second line",
                        "W11 with both lines running the queue drops below 32 in both",
                        "W11 the copy is a watched instance of the Pattern",
                        "W12 the next day the Core proposes and builds steel racks at the same 6 positions",
                        "W12 the rebuild came from rack_upgrade and the racks face the aisle",
                        "W13 after one colony day Assisted approves it and the Lineman cuts the span",
                        "W13 the fuse box stands inline with 2 spans", "W13 the line now runs pole - fuse box - pole",
                        "06#16 the Lineman climbs the pylon, strings the insulated span, welds at the second pylon",
                        "06#16 it climbed to the pylon top (4 blocks) and came back down");
        for (String who : List.of("06#12 Builder Drone", "06#14 Loader", "06#17 Lineman")) {
            allowed.because(PATH, who + " is idle", who + " goes to the recharge dock and charges",
                    who + " is full and idle again",
                    who + " charges at the config rate (2,000 FE/t; 19 to 21 dock ticks fall in the 20-tick window)",
                    who + " in a roofed 1x1 hole reaches stuck level 2 and tries to get out upward");
        }
        assertOnly(selfTest("m6", 150_000), allowed);
    }

    @Test
    void m7MaterialsHvOutpostsAndT4Workers() {
        assertOnly(selfTest("m7", 250_000), new Allowed()
                .because(FLIGHT,
                        "06#22 while the Porter walked, the Sentinel stayed 4 to 8 blocks from it (90% of the samples,"
                                + " never beyond 12)",
                        "W15 the Sentinel escorted the carrier (within 12 blocks in 90% of the samples while it travelled)")
                .because(PATH,
                        "06#19 the Cable-Layer places 4 hv_pylons from storage",
                        "06#19 then it strings 3 HV spans along the line (the span jobs open once the pylons stand, as in"
                                + " a project)",
                        "06#19 the spans are HV", "06#19 one pylon per cargo slot",
                        "06#20 Cable-Layer is idle", "06#20 Cable-Layer goes to the recharge dock and charges",
                        "06#20 Cable-Layer is full and idle again",
                        "06#20 Cable-Layer in a roofed hole reaches stuck level 2 and rises",
                        "06#20 Cable-Layer charges at the config rate (2,000 FE/t; 19 to 21 dock ticks fall in the"
                                + " 20-tick window)",
                        "W15 the workers build outpost_basic around the core (depot, hv_pylon, wind tower, dock, crusher"
                                + " on foundations, HV span)",
                        "W15 Cable-Layers and drones place the pylons one at a time and string the HV spans",
                        "W15 one pylon at a time", "W15 the line is HV and joined")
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
        assertOnly(selfTest("m8", 60_000), new Allowed()
                .because(PATH + " (when the Porters' deliveries to the foundry fail, the print, the walker and its"
                                + " outpost that wait on them fail too)",
                        "W19 the Porters deliver the bill and the foundry starts printing",
                        "W19 the print took the kit matter and reserved the deposit",
                        "W19 after 2,400 ticks the walker steps out of the foundry",
                        "W19 the print ran 2,400 ticks at 2,000 FE/t (4,800,000 FE)",
                        "06#24 the walker is a T5 Replicator with a full battery, cap cost 3, and a kit job toward the"
                                + " deposit",
                        "W19 with 2 walkers active a third print never starts (replicator.ready 0, no room)",
                        "06#25 the walker walks toward its site", "06#25 rig", "06#25 a block on the site during travel",
                        "06#24 the walker deploys (100 ticks), the outpost appears and the walker entity is gone",
                        "06#24 the cap drops by 3, the walker leaves the active list, the deposit belongs to the outpost",
                        "W19 the kit builds the outpost through rising blocks",
                        "W19 the outpost core grows and holds its chunk ticket; colony events walker_outpost_founded and"
                                + " replicator_deploy fired",
                        "W19 after the core grows the colony proposes the lamp-lit HV link back to the Core"));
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
        assertOnly(line, new Allowed().because(PATH, "W11 the drones build the second line",
                "W11 with both lines running the queue drops below 32 in both",
                "W11 the copy is a watched instance of the Pattern"));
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
