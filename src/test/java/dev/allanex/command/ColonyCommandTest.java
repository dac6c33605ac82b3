/*
 * Runs the colony operator commands as the test player, who stands in one colony planted once for
 * the whole class, and checks their replies against that colony's live fields. The tests share
 * that colony and run in @Order sequence, so each starts from what the earlier ones left: the tier
 * set to 3, then 2, then 4, autonomy manual, the clock already moved on, and a worker only from
 * the sixth test. The last test moves the player out of the domain and puts it back even if a
 * check fails.
 */
package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Project;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.worker.WorkerEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The colony operator commands (and worker inspect), run by the test player standing in a planted colony. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColonyCommandTest {
    /**
     * Planted once and shared by every test, which is why the tests are ordered.
     */
    private static PlantedColony pc;
    private static Colony c;

    @BeforeAll
    static void plant() {
        pc = PlantedColony.plant("tcmd");
        c = pc.colony();
    }

    /**
     * Fails the test, naming the command and its output, unless exactly one line came back, then
     * returns that line.
     */
    private static String one(String command) {
        List<String> out = TestGame.run(command);
        assertEquals(1, out.size(), command + " -> " + out);
        return out.getFirst();
    }

    /**
     * Matches the fragment anywhere in a line, not only at its start.
     */
    private static boolean any(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    @Order(1)
    void statusTierAutonomyAndClock() {
        // A fresh colony reads tier 1, assisted autonomy, a full budget of 64 on day 0, no
        // projects or memories, and no workers out of a cap of 4.
        String info = one("allanex colony info");
        assertTrue(info.startsWith("[colony] tcmd's Colony id " + c.id.toString().substring(0, 8)
                + " T1 ACTIVE assisted budget 64.0/64 day 0 projects 0 active 0 proposed workers 0/4 memories 0"), info);

        // The tier override reindexes the domain (T3: half-size 32) and rescales budget and cap.
        BlockPos edge = pc.core().offset(30, 0, 0);
        // Thirty blocks east of the core lies outside the tier 1 domain, so no colony is found
        // there yet.
        assertEquals(null, Colonies.at(TestGame.level(), edge));
        assertEquals("[colony] colony tcmd's Colony tier 3", one("allanex colony settier 3"));
        // After settier 3 the same point lies within half-size 32 and finds this very colony
        // object.
        assertSame(c, Colonies.at(TestGame.level(), edge));
        // The current budget keeps its 64 while the cap becomes 400.
        assertTrue(one("allanex colony info").contains(" T3 ACTIVE assisted budget 64.0/400 day 0 "));
        assertTrue(one("allanex colony info").contains(" workers 0/14 "));
        assertEquals("[colony] domain border for 200 ticks, half-size 32", one("allanex domain show"));
        // Tier is bounded 1 to 6, and refused values leave the tier at 3.
        assertTrue(one("allanex colony settier 7").contains("above 6, found 7"));
        assertTrue(one("allanex colony settier 0").contains("below 1, found 0"));
        assertEquals(3, c.tier);

        assertEquals("[colony] autonomy manual", one("allanex colony autonomy manual"));
        assertEquals(Colony.Autonomy.MANUAL, c.autonomy);
        // An unknown autonomy word gets no [colony] reply and leaves the mode unchanged.
        assertFalse(any(TestGame.run("allanex colony autonomy sometimes"), "[colony]"));
        assertEquals(Colony.Autonomy.MANUAL, c.autonomy);

        // A day skipped rolls the budget: a fresh T3 day (400) plus the 64 left over (carry capped at 200).
        String clock = one("allanex clock skip 24000");
        // A 24000-tick skip moves the clock into day 1 and gives 400 for the new T3 day plus the
        // 64 carried, 464. The three free digits allow for ticks that passed before the skip.
        assertTrue(clock.matches("\\[colony\\] colony clock 24\\d\\d\\d day 1 budget 464"), clock);
        assertTrue(one("allanex clock skip 0").contains("below 1, found 0"));
        // Integer division of the clock by 24000 gives the day number, 1 here.
        assertEquals(1, c.clock / 24000);
    }

    @Test
    @Order(2)
    void sensorDumpAndForcedSignal() {
        List<String> dump = TestGame.run("allanex sensor dump");
        // Unforced, S03 reads 0.000. Trigger holds are listed on their own lines, the windmill's
        // among them.
        assertTrue(dump.getFirst().startsWith("[colony] signals: ") && dump.getFirst().contains(" S03=0.000"),
                dump::toString);
        assertTrue(any(dump, "[colony] holds windmill ["), dump::toString);

        // A forced deficit reads as the live value until it expires, and the windmill trigger's hold counts it.
        assertEquals("[colony] forced S03", one("allanex sensor force S03 0.5 150"));
        // During its 150 forced ticks the dump shows the forced 0.5.
        assertTrue(TestGame.run("allanex sensor dump").getFirst().contains(" S03=0.500"));
        TestGame.tick(120);
        // After 120 of the 150 ticks the windmill trigger has held for at least 100.
        assertTrue(c.template("windmill").holds.getFirst() >= 100, c.template("windmill").holds::toString);
        TestGame.tick(40);
        // 40 more ticks, 160 in all, pass the 150-tick expiry, so S03 reads 0.000 again.
        assertTrue(TestGame.run("allanex sensor dump").getFirst().contains(" S03=0.000"));
        assertTrue(one("allanex sensor force S03 0.5 0").contains("below 1, found 0"));
    }

    @Test
    @Order(3)
    void plannerProposesAndProjectsFollowTheOperator() {
        // This test sets tier 2 and manual autonomy itself instead of keeping the earlier test's
        // tier 3.
        TestGame.run("allanex colony settier 2");
        TestGame.run("allanex colony autonomy manual");
        assertTrue(one("allanex planner explain bogus").contains("No such template"));
        String windmill = one("allanex planner explain windmill");
        assertTrue(windmill.contains("windmill: S03>=0.25 now ") && windmill.contains(" triggered "), windmill);
        String before = one("allanex planner explain lightning_mast");
        // Before any surge is remembered, the mast's memory condition reads 0.000 against its 0.5
        // threshold.
        assertTrue(before.contains("mem.lightning_surge>=0.5 now 0.000") && before.contains("triggered false"), before);

        // A lightning surge remembered by hand triggers the mast template; a planner pass starts its site search.
        BlockPos surge = pc.at().offset(4, 0, 4);
        assertEquals("[colony] memory lightning_surge at " + surge.toShortString(),
                one("allanex memory add lightning_surge " + surge.getX() + " " + surge.getY() + " " + surge.getZ()));
        String after = one("allanex planner explain lightning_mast");
        // One remembered surge lifts the condition to 1.000, past 0.5, so the template triggers.
        assertTrue(after.contains("mem.lightning_surge>=0.5 now 1.000") && after.contains("triggered true"), after);
        // The pass returns while the site search is still running, so the proposal is polled for
        // below, for up to 400 ticks.
        assertEquals("[colony] planner pass done; search running", one("allanex planner run"));
        assertTrue(TestGame.tickUntil(() -> open("lightning_mast") != null, 400), "no lightning_mast proposal");
        Project p = open("lightning_mast");
        String id = p.id.toString().substring(0, 8);
        assertTrue(any(TestGame.run("allanex project list"), "[colony] " + id + " lightning_mast proposed at "
                + p.origin.toShortString() + " phase "));
        assertTrue(one("allanex planner explain lightning_mast").contains(" | project " + id + " proposed "));

        // Approved with its bill in a crate, it starts building and its jobs show in the job list.
        BlockPos crate = pc.at().offset(3, 0, 1);
        TestGame.level().setBlock(crate, AllanexBlocks.CRATE.get().defaultBlockState(), 3);
        // The crate gets the project's whole bill of materials plus 64 dirt.
        p.bom.forEach((item, n) -> TestM1.insertAt(TestGame.level(), crate, new ItemStack(item, n)));
        TestM1.insertAt(TestGame.level(), crate, new ItemStack(Items.DIRT, 64));
        // No jobs exist while the project is only proposed.
        assertEquals("[colony] no jobs", one("allanex job list"));
        assertTrue(one("allanex project approve zzzz").contains("No such project"));
        // A four-character id prefix finds the project, and the reply uses the eight-character
        // one.
        assertEquals("[colony] approve " + id + " -> approved", one("allanex project approve " + id.substring(0, 4)));
        // Approval turns into BUILDING only as ticks pass, so the state is polled for up to 300.
        assertTrue(TestGame.tickUntil(() -> p.state == Project.State.BUILDING, 300), p.state::toString);
        List<String> jobs = TestGame.run("allanex job list");
        // Each job line holds a type, a block position, a state word and an attempt count.
        assertTrue(!jobs.isEmpty() && jobs.stream().allMatch(l -> l.matches(
                "\\[colony\\] [a-z_]+ -?\\d+, -?\\d+, -?\\d+ [a-z_]+ attempts \\d+")), jobs::toString);
        // Deny only acts on a proposal; cancel ends the building project and drops its jobs.
        assertEquals("[colony] deny " + id + " -> building", one("allanex project deny " + id));
        // Cancel ends the building project, and the job list is empty right after.
        assertEquals("[colony] cancel " + id + " -> cancelled", one("allanex project cancel " + id));
        assertEquals("[colony] no jobs", one("allanex job list"));

        // The next proposal, denied, puts the template on a three-day cooldown.
        TestGame.run("allanex planner run");
        assertTrue(TestGame.tickUntil(() -> open("lightning_mast") != null, 400), "no second proposal");
        Project q = open("lightning_mast");
        // Six characters of the id find the second proposal, and deny turns it to denied.
        assertEquals("[colony] deny " + q.id.toString().substring(0, 8) + " -> denied",
                one("allanex project deny " + q.id.toString().substring(0, 6)));
        // 72000 ticks is three 24000-tick days of cooldown.
        assertTrue(one("allanex planner explain lightning_mast").contains(" cooldown 72000 "));
    }

    /**
     * Returns the first project of the template whose state is still open, or null, so tickUntil
     * can poll for a proposal.
     */
    private static Project open(String template) {
        return c.projects.stream().filter(p -> p.template.getPath().equals(template) && p.state.open())
                .findFirst().orElse(null);
    }

    @Test
    @Order(4)
    void memoriesDecayWithTheClockAndClear() {
        BlockPos pos = pc.at().offset(-3, 0, 2);
        String add = "allanex memory add boiler_burst " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        TestGame.run(add);
        TestGame.run(add);
        // A memory line holds the type, a key made of type and position, the position, and the
        // weight to three decimals.
        String line = "[colony] boiler_burst boiler_burst@" + pos.toShortString() + " at " + pos.toShortString() + " w ";
        // The same event twice adds up to weight 2; one half-life later it reads 1.
        assertTrue(TestGame.run("allanex memory list").contains(line + "2.000"));
        // 168000 ticks is seven days, and the weight halving from 2 to 1 makes that one half-life.
        TestGame.run("allanex clock skip 168000");
        assertTrue(TestGame.run("allanex memory list").contains(line + "1.000"));
        assertEquals("[colony] memory cleared", one("allanex memory clear"));
        assertEquals("[colony] no memories", one("allanex memory list"));
        // Clear empties the colony's own memory list, not only the listing.
        assertTrue(c.memories.isEmpty());
    }

    @Test
    @Order(5)
    void outpostsListAndCredit() {
        TestGame.run("allanex colony settier 4");
        // The outpost site is 100 blocks east of the core, and the seed is used on the block below
        // it.
        BlockPos site = pc.core().offset(100, 0, 0);
        assertEquals(InteractionResult.SUCCESS,
                PlantedColony.use(pc.owner(), new ItemStack(AllanexItems.OUTPOST_SEED.get()), site.below()));
        String id = c.outposts.getFirst().id.toString().substring(0, 8);
        // A new outpost has no link, no profile and an empty buffer, and the 1 before its id is
        // its number.
        assertTrue(TestGame.run("allanex outpost list").contains("[colony] tcmd's Colony: 1 " + id + " at "
                + site.toShortString() + " link none profile 0 ticks 0 items/day buffer 0 last +0"));
        // Catch-up credit needs a day of profile first: by number or id prefix, nothing is credited yet.
        assertEquals("[colony] outpost 1 credited 100 ticks: +0 items", one("allanex outpost credit 1 100"));
        // A five-character id prefix also works, and a count of 0 ticks is accepted, unlike -1.
        assertEquals("[colony] outpost " + id.substring(0, 5) + " credited 0 ticks: +0 items",
                one("allanex outpost credit " + id.substring(0, 5) + " 0"));
        assertTrue(one("allanex outpost credit zz 100").contains("No loaded outpost core for zz"));
        assertTrue(one("allanex outpost credit 1 -1").contains("below 0, found -1"));
    }

    @Test
    @Order(6)
    void workerInfoEnergyAndPerf() {
        // No worker has been released yet, so worker info finds none.
        assertTrue(one("allanex worker info").contains("No such worker"));
        // The starter Porter capsule dropped at the Core; the owner releases it in the domain.
        ItemStack capsule = TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(pc.core()).inflate(6)).stream()
                .map(ItemEntity::getItem).filter(s -> s.is(AllanexItems.WORKER_CAPSULE.get())).findFirst().orElseThrow();
        assertEquals(InteractionResult.SUCCESS, PlantedColony.use(pc.owner(), capsule, pc.at().offset(2, -1, 0)));
        // The only worker within eight blocks of the colony point is the one just released.
        WorkerEntity w = TestGame.level().getEntitiesOfClass(WorkerEntity.class, new AABB(pc.at()).inflate(8)).getFirst();

        List<String> info = TestGame.run("allanex worker info");
        assertEquals(6, info.size(), info::toString);
        assertEquals("[worker] porter " + w.getUUID().toString().substring(0, 8) + " colony tcmd's Colony", info.get(0));
        // Tension is shown against a capacity of 6000 T.
        assertTrue(info.get(2).matches("\\[worker\\] tension \\d+/6000 T, reserve \\d+"), info::toString);
        assertTrue(info.get(3).equals("[worker] job none") && info.get(4).equals("[worker] phase - stuck 0"),
                info::toString);
        assertTrue(one("allanex colony info").contains(" workers 1/"));

        // Tension is set on the nearest worker and read back clamped to its capacity.
        assertTrue(one("allanex worker energy 50").startsWith("[worker] tension 50 T, reserve "));
        assertEquals(50, w.energy());
        // 99999 is clamped to the 6000 capacity.
        assertTrue(one("allanex worker energy 99999").startsWith("[worker] tension 6000 T, reserve "));
        assertTrue(one("allanex worker energy -1").contains("below 0, found -1"));

        // Only chat lines from this point on are searched for the profile output.
        int from = TestGame.chatSize();
        assertEquals("[worker] measuring worker server time for 200 ticks", one("allanex worker perf"));
        // The 200-tick run's summary is awaited for up to 220 ticks.
        assertTrue(TestGame.tickUntil(() -> any(TestGame.chatSince(from), "[profile] 200 ticks, "), 220));
        // Each per-method line gives milliseconds per worker tick to four places and a call count.
        assertTrue(TestGame.chatSince(from).stream().anyMatch(l -> l.matches(
                "\\[profile\\] worker\\.\\S+: \\d+\\.\\d{4} ms per worker tick \\(\\d+ calls\\)")),
                () -> TestGame.chatSince(from).toString());
    }

    @Test
    @Order(7)
    void colonyCommandsOutsideAColonyFail() {
        // 300 blocks north of the core still finds no colony at tier 4.
        BlockPos away = pc.core().offset(0, 0, -300);
        TestGame.player().snapTo(away.getX() + 0.5, away.getY(), away.getZ() + 0.5, 0F, 0F);
        try {
            for (String cmd : List.of("colony info", "colony settier 2", "colony autonomy manual", "domain show",
                    "sensor dump", "sensor force S03 1 5", "planner run", "planner explain windmill", "project list",
                    "project approve ab", "clock skip 5", "job list", "memory list", "memory add x 0 0 0",
                    "memory clear", "worker info")) {
                String out = one("allanex " + cmd);
                // The worker info command looks for a worker instead of a colony, so it may answer
                // No such worker.
                assertTrue(out.equals("No colony here") || cmd.startsWith("worker") && out.equals("No such worker"),
                        cmd + " -> " + out);
            }
            // The outpost list searches every colony, wherever the caller stands.
            assertTrue(any(TestGame.run("allanex outpost list"), "[colony] tcmd's Colony: 1 "));
        } finally {
            // Runs in finally, so the player is back at the colony point even when a check failed.
            TestGame.player().snapTo(pc.at().getX() + 0.5, pc.at().getY(), pc.at().getZ() + 0.5, 0F, 0F);
        }
    }
}
