/*
 * Runs the colony half of a scripted in-game self-test by queuing steps on a SelfTest sequencer
 * through then, waitUntil and check. setup prepares a force-loaded flat zone and a tier-5 colony
 * with a foundry, a matter buffer, stocked crates, an HV line, a deposit and two Porters. run then
 * follows one Replicator Walker through its print, walk, deployment, kit build and link proposal,
 * and finishes with the memory and template 28 checks before dissolving the colony. Queued steps
 * share state through the static WORKERS and FE_ADDED, the colony held by TestM8, and one-element
 * arrays captured by lambdas, so a later step can read what an earlier one recorded. run relies on
 * the positions and colony that setup creates, so setup has to be queued first.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.colony.Deposits;
import dev.allanex.colony.KitPrice;
import dev.allanex.colony.OutpostCoreBlockEntity;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.colony.Replication;
import dev.allanex.colony.ReplicatorFoundryBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBank;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/** The M8 self-test's colony part. Setup clears and force-loads a zone, grows a
 *  colony with the test seed, raises it to tier 5 with one core upgrade per
 *  tier, and fits it out: a Replicator Foundry, a matter buffer, storage crates
 *  holding the walker bill, an HV line in the Core square, a vantite deposit
 *  300 blocks east, and two Porters.
 *  <p>
 *  The run then follows a Replicator Walker: the data, the kit price and the
 *  buffer, the print rules, the approved print project, the 2,400-tick print
 *  at 2,000 FE/t, the cap cost +3, a refused third print, the walk with an
 *  obstructed site, the deployment (cap -3, the outpost, the walker entity
 *  gone), the kit built through rising blocks, the HV link proposal back to
 *  the Core, a quench memory and template 28. */
final class TestM8Colony {
    /**
     * Only static helpers, so no instances are made.
     */
    private TestM8Colony() {}

    /** The run's colony. */
    private static @Nullable Colony colony() { return TestM8.colony(); }
    /** Fixed spots of the zone, relative to the run. */
    private static BlockPos core(TestM8.Run run) { return run.at(400, 0, 30); }
    /**
     * The deposit sits at x 700, 300 blocks east of the Core at x 400, which is why the zone and
     * the dissolve range in setup reach that far.
     */
    private static BlockPos deposit(TestM8.Run run) { return run.at(700, 0, 30); }
    private static BlockPos foundry(TestM8.Run run) { return run.at(430, 0, 70); }
    private static BlockPos buffer(TestM8.Run run) { return run.at(445, 0, 80); }
    /** The four storage crates that hold the bill. */
    private static List<BlockPos> stores(TestM8.Run run) {
        // Four adjacent crates in a row at x 420 to 423, z 85, so the bill can spill from one
        // crate into the next.
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) out.add(run.at(420 + i, 0, 85));
        return out;
    }
    /** The force-loaded chunk areas of the zone (corner x/z pairs). */
    private static List<String> areas(TestM8.Run run) {
        // The zone is split into two forceload areas meeting at x 535/536, so together they cover
        // x 330 to 740 without overlap, from z -40 to 100.
        List<String> out = new ArrayList<>();
        for (int[] x : new int[][]{{330, 535}, {536, 740}}) {
            BlockPos a = run.at(x[0], 0, -40), b = run.at(x[1], 0, 100);
            // run.at gives absolute world positions, formatted as the "x1 z1 x2 z2" corner
            // arguments of the forceload command.
            out.add(a.getX() + " " + a.getZ() + " " + b.getX() + " " + b.getZ());
        }
        return out;
    }

    /**
     * The Porters spawned by setup. watch keeps their batteries up, the join wait checks their
     * UUIDs, and setup clears the list before each new run.
     */
    private static final List<WorkerEntity> WORKERS = new ArrayList<WorkerEntity>();
    /** FE added to the foundry by the test scaffold, for the print assertion. */
    private static final long[] FE_ADDED = new long[1];

    /**
     * Null when the foundry is not yet placed or a different block entity stands at that spot.
     */
    private static @Nullable ReplicatorFoundryBlockEntity foundryBe(SelfTest t, TestM8.Run run) {
        return t.level.getBlockEntity(foundry(run)) instanceof ReplicatorFoundryBlockEntity f ? f : null;
    }

    /** The scaffold's per-tick watch: fill the foundry's energy buffer, count
     *  the FE added, keep the workers' batteries topped up. */
    private static void watch(SelfTest t, TestM8.Run run) {
        // Null-checked because watch also runs before the foundry exists.
        ReplicatorFoundryBlockEntity f = foundryBe(t, run);
        // Filling by room() tops the buffer up to full on each call, and fill's return value is
        // what was actually accepted. While the foundry draws 2,000 FE per tick, each refill
        // matches that draw, so the sum over a 2,400-tick print comes to about 4,800,000 FE.
        if (f != null) FE_ADDED[0] += f.energy().fill(f.energy().room());
        for (WorkerEntity w : WORKERS) {
            // Dead workers are skipped. A battery is refilled only once it drops below half, so a
            // worker with capacity 1,000 is reset to 1,000 at 499 but left alone at 500.
            if (w.isAlive() && w.energy() < w.workerType.capacity() / 2)
                w.setEnergy(w.workerType.capacity());
        }
    }

    /** Uses the stack on the top face of the clicked block, the player standing south of it. */
    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        // The stack goes into the fake player's main hand, because useOn reads the hand and player
        // from the context.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The player stands one block up and three blocks south of the clicked block, facing north
        // with yaw 180 and pitched 30 degrees down, so the click looks like a normal top-face use.
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180, 30);
        // The hit vector is the centre of the top face (block centre plus 0.5 up), on the clicked
        // block, with the UP face.
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    /**
     * Nothing runs here directly; every step is queued on the sequencer and runs in order later.
     */
    static void setup(TestM8.Run run) {
        SelfTest t = run.t();
        BlockPos core = core(run);
        t.then(tt -> {
            // Forceloading keeps chunks up to 340 blocks from the Core loaded, so block placement
            // and the walker's travel work without a nearby player.
            areas(run).forEach(a -> tt.command("forceload add " + a));
            // The clearing box reaches a few blocks past the zone on each side (x 326 to 744, y -8
            // to 40, z -44 to 104), and every non-player entity in it is discarded before the
            // blocks are cleared.
            AABB box = new AABB(Vec3.atCenterOf(run.at(326, -8, -44)),
                    Vec3.atCenterOf(run.at(744, 40, 104)));
            tt.level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player)).forEach(Entity::discard);
            SelfTest.clearSpans(tt.level, box);
            // Dissolve the test owner's colonies and any colony near this zone.
            for (Colony o : List.copyOf(Colonies.registry().all())) {
                // A colony is kept only if the test owner does not own it and it lies outside the
                // zone. The zone here means the same dimension, Core z within 300 of the test
                // Core, and Core x between 300 west of the Core and 300 east of the deposit.
                if (!o.owner.equals(TestM6Colony.owner(tt).getUUID())
                    && !(o.dimension.equals(tt.level.dimension()) && Math.abs(o.corePos.getZ() - core.getZ()) <= 300
                        && o.corePos.getX() >= core.getX() - 300 && o.corePos.getX() <= deposit(run).getX() + 300)) continue;
                Colonies.dissolve(o);
            }
            // Porters from an earlier run are forgotten and the stored colony is cleared, so the
            // colony() calls before the seed grows return null.
            WORKERS.clear();
            TestM8.colony(null);
        });
        // The flat ground: air above, stone below, in 2-row slabs.
        for (int z0 = -40; z0 <= 100; z0 += 2) {
            int a = z0, b = Math.min(100, z0 + 1);
            t.then(tt -> {
                // Air from y 0 up to 100 above a single stone layer at y -1 gives a flat floor
                // across x 330 to 740.
                TestM8.box(run, 330, 0, a, 740, 100, b, Blocks.AIR.defaultBlockState());
                TestM8.box(run, 330, -1, a, 740, -1, b, Blocks.STONE.defaultBlockState());
            });
        }
        t.then(tt -> {
            // The test seed on the block below where the Core will be.
            InteractionResult res = use(TestM6Colony.owner(tt),
                    new ItemStack(AllanexItems.CORE_SEED.get()), core.below());
            // The seed is used on core.below() so the Core grows at core itself, which is where
            // byCore then looks it up.
            Colony got = Colonies.byCore(tt.level, core);
            TestM8.colony(got);
            // The real player, when present, is trusted in the fake owner's colony.
            if (got != null && tt.player != null) got.trusted.add(tt.player.getUUID());
            tt.report("colony setup: the test seed grows a Core at x 400", res == InteractionResult.SUCCESS && got != null,
                    res.toString());
        });
        // The upgrades below need an ACTIVE colony, so the steps wait up to 1,200 for it.
        t.waitUntil("colony setup: the Core blooms", 1200,
            () -> colony() != null && colony().state == Colony.State.ACTIVE, tt -> {});
        // One core upgrade per tier.
        for (Item up : List.of(AllanexItems.CORE_UPGRADE_T2.get(), AllanexItems.CORE_UPGRADE_T3.get(),
            AllanexItems.CORE_UPGRADE_T4.get(), AllanexItems.CORE_UPGRADE_T5.get())) {
            // A fresh array on each loop pass, so each upgrade's wait compares against the tier
            // recorded just before that upgrade was used.
            int[] before = new int[1];
            t.then(tt -> {
                before[0] = colony().tier;
                // The upgrade is used on the Core block itself, not on the block below.
                use(TestM6Colony.owner(tt), new ItemStack(up), core);
            });
            // Item entities within 8 blocks of the Core are discarded here, so no leftover items
            // lie around the Core.
            t.waitUntil("colony setup: " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(up).getPath()
                + " raises the Core one tier", 160, () -> colony().tier == before[0] + 1,
                tt -> tt.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new AABB(core).inflate(8)).forEach(Entity::discard));
        }
        // Tier comes from the colony, while the half-sizes and caps are read from the static
        // tables. The caps are compared with >=, so larger values still pass.
        t.check("05 1.2: core_upgrade_t5 gives tier 5: domain half-size 64, worker cap 26, 6 outposts" +
            " of half-size 32, Replicator sub-cap 2",
            () -> colony().tier == 5 && ColonyTiers.domainHalf(5) == 64 && ColonyTiers.workerCap(5) >= 26
                && ColonyTiers.outpostHalf(5) == 32 && WorkerType.REPLICATOR.subCap(5) >= 2,
            () -> "tier " + colony().tier + ", half " + ColonyTiers.domainHalf(colony().tier) + ", cap "
                + ColonyTiers.workerCap(colony().tier));

        // The fit-out.
        t.then(tt -> {
            Colony got = colony();
            // Autonomous mode, with only replicator_walker and hv_link enabled, so the planner can
            // propose nothing else during the run.
            got.autonomy = Colony.Autonomy.AUTONOMOUS;
            ColonyPlans.templates().keySet().forEach(k ->
                got.template(k).enabled = k.equals("replicator_walker") || k.equals("hv_link"));
            // Open projects left from growth are removed together with their jobs, so they cannot
            // compete with the print for Porters or materials.
            for (Project p : List.copyOf(got.openProjects())) {
                ColonyRuntime.of(got).jobs.dropProject(got, p);
                got.projects.remove(p);
            }
            for (BlockPos p : stores(run)) TestM1.place(tt, p, AllanexBlocks.CRATE.get().defaultBlockState());
            // The walker bill in the storage (2 walker_frame, 1 ai_core,
            // 8 nanite_paste, 16 lattice_alloy_ingot, 4 advanced_circuit,
            // 8 servo — and the seed):
            ItemStack[] bill = {
                new ItemStack(AllanexItems.WALKER_FRAME.get(), 2),
                new ItemStack(AllanexItems.AI_CORE.get(), 1),
                new ItemStack(AllanexItems.NANITE_PASTE.get(), 8),
                new ItemStack(AllanexItems.LATTICE_ALLOY_INGOT.get(), 16),
                new ItemStack(AllanexItems.ADVANCED_CIRCUIT.get(), 4),
                new ItemStack(AllanexItems.SERVO.get(), 8),
                new ItemStack(AllanexItems.OUTPOST_SEED.get(), 1),
                // 12 pylons, 48 spools, 12 lamps
                new ItemStack(AllanexItems.HV_PYLON.get(), 12),
                new ItemStack(AllanexItems.HV_CABLE_SPOOL.get(), 48),
                new ItemStack(AllanexItems.INDUSTRIAL_LAMP.get(), 12)};
            // Each bill stack is copied and spread across the crates. insertAt returns the number
            // inserted and shrink removes it, until the rest is empty or all four crates have been
            // tried.
            for (ItemStack s : bill) {
                ItemStack rest = s.copy();
                for (BlockPos p : stores(run)) {
                    if (rest.isEmpty()) break;
                    rest.shrink(TestM1.insertAt(tt.level, p, rest));
                }
            }
            // Because of &&, a failed foundry placement skips the buffer placement, and ok records
            // the failure either way.
            boolean ok = TestM1.placeBig(tt, foundry(run), AllanexBlocks.REPLICATOR_FOUNDRY.get(), Direction.SOUTH)
                && TestM1.placeBig(tt, buffer(run), AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
            // The power line in the core square: two pylons, one span, HV.
            BlockPos a = run.at(345, 0, 85), b1 = run.at(365, 0, 85);
            // The line is two pylons 20 blocks apart at z 85. addSpan has to return OK for the HV
            // span to count.
            ok &= TestM1.placeBig(tt, a, AllanexBlocks.HV_PYLON.get(), Direction.NORTH)
                && TestM1.placeBig(tt, b1, AllanexBlocks.HV_PYLON.get(), Direction.NORTH)
                && dev.allanex.energy.Grid.addSpan(tt.level, a, b1, dev.allanex.energy.CableTier.HV)
                    == dev.allanex.energy.Grid.SpanResult.OK;
            // The deposit: a small vantite_ore vein under an outcrop.
            BlockPos dep = deposit(run);
            // A 3×3×3 block of ore, 2 to 4 blocks under the outcrop, makes 27 ore blocks.
            // immutable() is needed because betweenClosed reuses one mutable position.
            for (BlockPos p : BlockPos.betweenClosed(dep.offset(-1, -4, -1), dep.offset(1, -2, 1)))
                TestM1.place(tt, p.immutable(), AllanexBlocks.VANTITE_ORE.get().defaultBlockState());
            TestM1.place(tt, dep, AllanexBlocks.ORE_OUTCROP.get().defaultBlockState()
                .setValue(dev.allanex.processing.OreOutcropBlock.ORE, dev.allanex.processing.OreOutcropBlock.Ore.VANTITE));
            // File the deposit read directly.
            Deposits.report(got, tt.level, dep, "vantite", 400);
            // Two Porters to carry the bill.
            for (int i = 0; i < 2; i++) {
                // Porters are created with COMMAND spawn reason and placed just north of the
                // crates, at x 425 and 427, z 80.
                WorkerEntity w = AllanexEntities.PORTER.get().create(tt.level, EntitySpawnReason.COMMAND);
                BlockPos p = run.at(425 + 2 * i, 0, 80);
                w.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
                // Each Porter is added to the world and then to WORKERS, so watch tops up its
                // battery.
                tt.level.addFreshEntity(w);
                WORKERS.add(w);
            }
            tt.report("colony setup: foundry, matter buffer, storage with the walker bill, HV line in the"
                + " Core square, deposit 300 blocks east", ok, "placed " + ok);
        });
        // The wait passes only when every Porter's UUID is a key of the colony's worker map.
        t.waitUntil("colony setup: the 2 Porters join the colony", 200,
            () -> WORKERS.stream().allMatch(w -> colony().workers.containsKey(w.getUUID())), tt -> watch(tt, run));
    }

    /** Drops the zone's force-loaded areas; queued by TestM8 after the nanites and colony sections. */
    static void release(TestM8.Run run) {
        // Each area string from areas is removed with the same coordinates it was added with.
        run.t().then(tt -> areas(run).forEach(a -> tt.command("forceload remove " + a)));
    }

    static void run(TestM8.Run run) {
        SelfTest t = run.t();
        // The static data check comes first, so a missing template or recipe shows up before the
        // long waits.
        data(run);

        // Fill the matter buffer by hand with the kit price and a margin.
        long[] kit = new long[1];
        t.then(tt -> {
            // Long.MAX_VALUE is treated as no price, and then nothing is added to the buffer.
            kit[0] = KitPrice.of(colony(), tt.level);
            if (tt.level.getBlockEntity(buffer(run)) instanceof dev.allanex.storage.MatterBufferBlockEntity mb
                && kit[0] != Long.MAX_VALUE) mb.addFree(kit[0] + 4096);
            // Sensors are sampled right after filling, so the replicator.ready check sees the new
            // buffer.
            ColonySensors.sample(colony(), tt.level);
        });
        t.check("W19 the kit price is the recipe matter of the outpost_basic cells, and the buffer holds it",
            () -> kit[0] > 0 && kit[0] != Long.MAX_VALUE
                && MatterBank.available(t.level, colony()) >= kit[0],
            () -> "kit " + kit[0] + " MU, available " + MatterBank.available(t.level, colony()));
        t.check("W19 every print rule holds: replicator.ready 1",
            () -> Planner.signal(colony(), t.level, "replicator.ready") == 1.0,
            () -> "ready " + Planner.signal(colony(), t.level, "replicator.ready") + ", foundry "
                + foundryBe(t, run) + ", target " + Replication.target(colony(), t.level) + ", room "
                + Replication.room(colony()));

        // The planner proposes the print; a proposed project is approved here.
        Project[] pr = new Project[1];
        t.then(tt -> {
            // A single planner pass is run, then the replicator_walker project is picked from the
            // open projects.
            Planner.pass(colony(), tt.level);
            pr[0] = colony().openProjects().stream()
                .filter(p -> p.template.getPath().equals("replicator_walker")).findFirst().orElse(null);
            // Only a PROPOSED project is approved, so a project that has already moved on is left
            // alone.
            if (pr[0] != null && pr[0].state == Project.State.PROPOSED) Planner.approve(colony(), pr[0], false);
            // The print has to be planned at the foundry's position.
            tt.report("W19 template 27 proposes the print at the foundry",
                pr[0] != null && pr[0].origin.equals(foundry(run)),
                pr[0] == null ? ColonyRuntime.of(colony()).log.toString() : "origin " + pr[0].origin.toShortString());
        });
        // The project must reach DONE and the foundry must report ordered() within 2,400.
        t.waitUntil("W19 the print project finishes and orders the print (deliveries of the bill to the foundry)",
            2400, () -> pr[0] != null && pr[0].state == Project.State.DONE && foundryBe(t, run) != null && foundryBe(t, run).ordered(),
            tt -> watch(tt, run), () -> pr[0] == null ? "no project"
                : TestM6Colony.projectState(t, colony(), pr[0]));
        // Slot 0 holds the tick the print started and slot 1 the tick the walker appeared.
        long[] started = new long[2];
        int[] costBefore = new int[1];
        t.waitUntil("W19 the Porters deliver the bill and the foundry starts printing", 6000,
            () -> foundryBe(t, run).status() == ReplicatorFoundryBlockEntity.Status.RUNNING, tt -> {
                // Each call of this hook overwrites the start tick, the FE count and the worker
                // cost. What remains comes from the last call before the status turns RUNNING, so
                // the later time, FE and cost checks measure from the print's start.
                watch(tt, run);
                started[0] = tt.level.getGameTime();
                FE_ADDED[0] = 0;
                costBefore[0] = colony().workerCost();
            }, () -> "status " + foundryBe(t, run).status() + ", deliveries " + colony().deliveries + ", deliver jobs "
                + ColonyRuntime.of(colony()).jobs.all().stream()
                    .filter(j -> j.type == ColonyJob.Type.DELIVER)
                    .map(j -> j.item + " " + j.status + " " + j.assignee + " att " + j.attempts).toList()
                + ", seeds in storage " + dev.allanex.colony.ItemLedger.stock(t.level,
                    ColonyRuntime.of(colony()), AllanexItems.OUTPOST_SEED.get())
                + ", foundry slots " + java.util.stream.IntStream.range(0, 7)
                    .mapToObj(i -> foundryBe(t, run).inventory().get(i)).toList());
        // Passes when some deposit has an outpost assigned and the available matter has dropped
        // below the kit price plus margin that was put in.
        t.check("W19 the print took the kit matter and reserved the deposit",
            () -> colony().deposits.stream().anyMatch(d -> d.outpost().isPresent())
                && MatterBank.available(t.level, colony()) < kit[0] + 4096,
            () -> "deposits " + colony().deposits);
        // The print: 2,400 ticks, 2,000 FE/t, and a T5 worker at 1,000,000 FE
        // and cap cost +3.
        WorkerEntity[] walker = new WorkerEntity[1];
        // The walker counts as out once the colony's active-replicator list is non-empty.
        t.waitUntil("W19 after 2,400 ticks the walker steps out of the foundry", 3000,
            () -> !colony().replicatorsActive.isEmpty(), tt -> watch(tt, run));
        t.then(tt -> {
            started[1] = tt.level.getGameTime();
            // The first active UUID is resolved to a live WorkerEntity, or null if no entity with
            // that UUID is a worker.
            java.util.UUID id = colony().replicatorsActive.isEmpty() ? null : colony().replicatorsActive.get(0);
            walker[0] = id != null && tt.level.getEntity(id) instanceof WorkerEntity w ? w : null;
        });
        // The expected total is 2,400 ticks × 2,000 FE = 4,800,000 FE. The tolerances are ±20
        // ticks and ±16,000 FE, which is eight ticks of draw.
        t.check("W19 the print ran 2,400 ticks at 2,000 FE/t (4,800,000 FE)",
            () -> Math.abs((started[1] - started[0]) - 2400) <= 20
                && Math.abs(FE_ADDED[0] - 4_800_000) <= 16_000,
            () -> (started[1] - started[0]) + " ticks, " + FE_ADDED[0] + " FE");
        // The battery must be exactly 1,000,000 FE, and the cost is compared with the value
        // recorded when printing started.
        t.check("06#24 the walker is a T5 Replicator with a full battery, cap cost 3, and a kit job toward the deposit",
            () -> walker[0] != null && walker[0].workerType == WorkerType.REPLICATOR
                && walker[0].energy() == 1_000_000 && colony().workerCost() == costBefore[0] + 3
                && kitJob(colony()) != null,
            () -> walker[0] == null ? "no walker" : walker[0].energy() + " FE, cost " + colony().workerCost()
                + " (was " + costBefore[0] + "), job " + kitJob(colony()));
        t.then(tt -> {
            // A stand-in second active walker: no room left for a third print.
            Colony got = colony();
            // A random UUID fills the second active slot without spawning an entity.
            got.replicatorsActive.add(java.util.UUID.randomUUID());
            // Sampling after the add is needed so the ready signal reflects two active walkers.
            ColonySensors.sample(got, tt.level);
            tt.report("W19 with 2 walkers active a third print never starts (replicator.ready 0, no room)",
                Planner.signal(got, tt.level, "replicator.ready") == 0.0 && !Replication.room(got),
                "active " + got.replicatorsActive.size());
            // The last entry, the added UUID, is removed so the real walker stays the only active
            // one for the later checks.
            got.replicatorsActive.remove(got.replicatorsActive.size() - 1);
        });
        // 06#25: the walk toward the site, the obstruction mid-travel, the
        // new site, the deployment, the entity gone.
        BlockPos[] firstSite = new BlockPos[1];
        t.waitUntil("06#25 the walker walks toward its site", 8000,
            () -> {
                ColonyJob j = kitJob(colony());
                // Squared distances between 576 and 3,600 mean the walker is 24 to 60 blocks from
                // its site, still walking and carrying the kit job.
                return walker[0] != null && walker[0].currentJob() == j && j != null
                    && walker[0].distanceToSqr(Vec3.atCenterOf(j.target)) < 3600
                    && walker[0].distanceToSqr(Vec3.atCenterOf(j.target)) > 576;
            }, tt -> watch(tt, run), () -> (walker[0] == null ? "no walker" : TestM6Colony.workerState(walker[0]))
                + ", job " + kitJob(colony()));
        t.then(tt -> {
            ColonyJob j = kitJob(colony());
            // BlockPos.ZERO is used when there is no job, and the later new-site comparison tests
            // against it.
            firstSite[0] = j == null ? BlockPos.ZERO : j.target;
            // Obstruct the site during travel: the site check fails and a new
            // site is chosen.
            if (j != null) TestM1.place(tt, firstSite[0], Blocks.STONE.defaultBlockState());
            tt.report("06#25 rig: a stone block on the walker's site while it walks", j != null, "job " + j);
        });
        t.waitUntil("06#25 a block on the site during travel: the site check fails TARGET_OBSTRUCTED" +
            " and the walker gets a new site", 4000, () -> {
            ColonyJob j = kitJob(colony());
            // Passes when the kit job's target has moved and the colony log holds a
            // target_obstructed failure.
            return j != null && !j.target.equals(firstSite[0])
                && ColonyRuntime.of(colony()).log.stream().anyMatch(l -> l.contains("failed: target_obstructed"));
        }, tt -> watch(tt, run), () -> "job " + kitJob(colony()) + ", walker "
            + (walker[0] == null ? "none" : TestM6Colony.workerState(walker[0])));
        // Deployment: the walker becomes the outpost and its entity is gone;
        // the cap drops by 3; the deposit moves to the new outpost.
        int[] costAtDeploy = new int[1];
        // The worker cost is recorded just before deployment, so the -3 check is measured against
        // it.
        t.then(tt -> costAtDeploy[0] = colony().workerCost());
        // The walker counts as gone if it is removed or no longer alive.
        t.waitUntil("06#24 the walker deploys (100 ticks), the outpost appears and the walker entity is gone",
            6000, () -> !colony().outposts.isEmpty() && walker[0] != null && (walker[0].isRemoved() || !walker[0].isAlive()),
            tt -> watch(tt, run), () -> (walker[0] == null ? "no walker" : TestM6Colony.workerState(walker[0]))
                + ", outposts " + colony().outposts.size());
        // The first outpost is taken as the walker's, and a deposit must carry that outpost's id.
        t.check("06#24 the cap drops by 3, the walker leaves the active list, the deposit belongs to the outpost",
            () -> {
                Colony got = colony();
                Colony.Outpost o = got.outposts.get(0);
                return got.workerCost() == costAtDeploy[0] - 3 && got.replicatorsActive.isEmpty()
                    && got.deposits.stream().anyMatch(d -> d.outpost().filter(o.id::equals).isPresent());
            }, () -> "cost " + colony().workerCost() + " (was " + costAtDeploy[0] + "), active " + colony().replicatorsActive
                + ", deposits " + colony().deposits);

        // The kit builds the outpost through rising blocks.
        t.waitUntil("W19 the kit builds the outpost through rising blocks: depot, hv_pylon, wind tower," +
            " recharge dock, jaw crusher, HV span", 1200, () -> kitBuilt(t), tt -> watch(tt, run),
            () -> core(t) == null ? "no core"
                : core(t).kitLeft() + " kit steps left, built mask " + kitMask(t) + " of 63");
        // The chunk is loaded if getChunkNow returns it. Advancements are checked only when a real
        // player exists.
        t.check("W19 the outpost core grows and holds its chunk ticket; colony events walker_outpost_founded and replicator_deploy fired",
            () -> {
                // Outpost 0 is the one founded by the walker.
                Colony.Outpost o = colony().outposts.get(0);
                return ColonyRuntime.of(colony()).log.stream()
                        .anyMatch(l -> l.startsWith("A Replicator Walker founded an outpost"))
                    && t.level.getChunkSource().getChunkNow(o.corePos.getX() >> 4, o.corePos.getZ() >> 4) != null
                    && (t.player == null || (advancement(t, "colony/not_built_by_you")
                        && advancement(t, "workers/replicator_deploy")));
            }, () -> colony().outposts.get(0).corePos.toShortString());
        // W19: the colony proposes the lamp-lit HV link from the outpost back
        // to the Core.
        t.waitUntil("W19 after the core grows the colony proposes the lamp-lit HV link back to the Core",
            1200, () -> {
                // Each poll samples sensors and runs a planner pass before testing, so the
                // proposal can appear during the wait.
                ColonySensors.sample(colony(), t.level);
                Planner.pass(colony(), t.level);
                // Passes when an open hv_link project has at least one industrial lamp among its
                // cells.
                return colony().openProjects().stream().anyMatch(p2 -> p2.template.getPath().equals("hv_link")
                    && p2.cells.stream().anyMatch(cl -> cl.state().is(AllanexBlocks.INDUSTRIAL_LAMP.get())));
            }, tt -> watch(tt, run),
            () -> {
                // On failure, the link_need signal, the open project paths and at most the last
                // four log lines are shown.
                List<String> log = ColonyRuntime.of(colony()).log;
                return "link_need " + Planner.signal(colony(), t.level, "outpost.link_need") + ", projects "
                    + colony().openProjects().stream().map(p2 -> p2.template.getPath()).toList()
                    + ", log " + log.subList(Math.max(0, log.size() - 4), log.size());
            });

        // The quench memory response and template 28.
        memory(run);
        matterTemplate(run);

        t.then(tt -> {
            Colony got = colony();
            // Clean up the run's colony.
            if (got != null) Colonies.dissolve(got);
            TestM8.colony(null);
        });
    }

    /**
     * False when no advancement is registered under the id. Callers use it only when t.player is
     * set.
     */
    private static boolean advancement(SelfTest t, String id) {
        net.minecraft.advancements.AdvancementHolder adv =
            t.level.getServer().getAdvancements().get(Allanex.id(id));
        return adv != null && t.player.getAdvancements().getOrStartProgress(adv).isDone();
    }

    /** The open kit job of the run's colony (a FOUND_OUTPOST job without an item). */
    private static @Nullable ColonyJob kitJob(Colony got) {
        // The first matching job is returned, or null once the kit job is DONE or was never
        // created.
        return ColonyRuntime.of(got).jobs.all().stream()
            .filter(j -> j.type == ColonyJob.Type.FOUND_OUTPOST && j.item == null && j.status != ColonyJob.Status.DONE)
            .findFirst().orElse(null);
    }

    /**
     * Null while no outpost exists or no outpost core block entity stands at outpost 0's Core
     * position.
     */
    private static @Nullable OutpostCoreBlockEntity core(SelfTest t) {
        Colony got = colony();
        return got == null || got.outposts.isEmpty() ? null
            : t.level.getBlockEntity(got.outposts.get(0).corePos) instanceof OutpostCoreBlockEntity be ? be : null;
    }

    /** All five kit block kinds and the HV span in place, and no kit steps left. */
    private static boolean kitBuilt(SelfTest t) {
        OutpostCoreBlockEntity core = core(t);
        // 0b111111 is 63, meaning all six bits of kitMask are set.
        return core != null && core.kitLeft() == 0 && kitMask(t) == 0b111111;
    }

    /** Bits: 1 depot, 2 wind, 4 dock, 8 jaw, 16 pylon, 32 HV span. */
    private static int kitMask(SelfTest t) {
        // With no outpost core found, the mask is 0.
        OutpostCoreBlockEntity core = core(t);
        if (core == null) return 0;
        BlockPos at = core.getBlockPos();
        int mask = 0;
        // Scan the box around the outpost core.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-8, -1, -8), at.offset(8, 2, 8))) {
            BlockState b = t.level.getBlockState(p);
            // Blocks other than the five kit kinds are skipped.
            if (!b.is(AllanexBlocks.DEPOT.get()) && !b.is(AllanexBlocks.WIND_TOWER.get())
                && !b.is(AllanexBlocks.RECHARGE_DOCK.get()) && !b.is(AllanexBlocks.JAW_CRUSHER.get())
                && !b.is(AllanexBlocks.HV_PYLON.get())) continue;
            // Each kit block ORs in its bit, so repeated blocks of one kind count once. For
            // example, a depot plus a pylon gives 1 | 16 = 17.
            mask |= b.is(AllanexBlocks.DEPOT.get()) ? 1
                : b.is(AllanexBlocks.WIND_TOWER.get()) ? 2
                : b.is(AllanexBlocks.RECHARGE_DOCK.get()) ? 4
                : b.is(AllanexBlocks.JAW_CRUSHER.get()) ? 8 : 16;
        }
        // An HV span starting near the outpost core.
        boolean spanned = dev.allanex.energy.Grid.of(t.level).data().spans.values().stream()
            .anyMatch(s -> s.tier == dev.allanex.energy.CableTier.HV && s.posA().distSqr(at) < 256);
        return mask | (spanned ? 32 : 0);
    }

    private static void data(TestM8.Run run) {
        run.t().check("05 data: templates 27 and 28 (tier 5), plan matter_buffer, the foundry," +
            " the Replicator recipe at the foundry (2,400 ticks, 2,000 FE/t), the walker and rising block entities",
            () -> {
                // Template 27 is replicator_walker and 28 is matter_buffer. Both must be tier 5,
                // and 27 must name the replicator handler.
                var t27 = ColonyPlans.templates().get("replicator_walker");
                var t28 = ColonyPlans.templates().get("matter_buffer");
                // The recipe must take 2,400 ticks at 2,000 FE/t with minimum tier 5.
                var rec = Replication.recipe(run.t().level);
                return t27 != null && t27.tier() == 5 && t27.handler().filter("replicator"::equals).isPresent()
                    && t28 != null && t28.tier() == 5 && ColonyPlans.plan(Allanex.id("matter_buffer")) != null
                    && net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(Allanex.id("replicator_foundry"))
                    && net.minecraft.core.registries.BuiltInRegistries.MENU.containsKey(Allanex.id("replicator_foundry"))
                    && rec.isPresent() && rec.get().time() == 2400 && rec.get().fePerTick() == 2000 && rec.get().minTier() == 5
                    && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(Allanex.id("replicator_walker"))
                    && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(Allanex.id("rising_block"));
            }, () -> "templates " + ColonyPlans.templates().keySet().stream()
                .filter(k -> ColonyPlans.templates().get(k).tier() == 5).toList());
    }

    /** A quench memory raises the coolant_cell stock target by 8. */
    private static void memory(TestM8.Run run) {
        SelfTest t = run.t();
        int[] before = new int[1];
        t.then(tt -> {
            // With no target stored, the before value falls back to 64.
            before[0] = colony().stockTargets.getOrDefault(AllanexItems.COOLANT_CELL.get(), 64);
            // The quench is logged on the core-square HV span, whose pylons stand at x 345 and
            // 365.
            ColonyMemory.event(colony(), "quench", "span", run.at(355, 0, 85));
        });
        t.check("05 6.2 a quench memory raises the coolant_cell stock target by 8",
            () -> colony().stockTargets.getOrDefault(AllanexItems.COOLANT_CELL.get(), 0) == before[0] + 8,
            () -> before[0] + " -> " + colony().stockTargets.get(AllanexItems.COOLANT_CELL.get()));
    }

    /** Template 28: force S27 to 0.95 for 400 ticks so the planner proposes a
     *  matter_buffer. */
    private static void matterTemplate(TestM8.Run run) {
        SelfTest t = run.t();
        t.then(tt -> {
            Colony got = colony();
            // The template is enabled and its holds are cleared, so nothing blocks its proposal.
            got.template("matter_buffer").enabled = true;
            got.template("matter_buffer").holds.clear();
            // S27 is forced to 0.95 until 400 ticks from now, after which the forced value
            // expires.
            ColonyRuntime.of(got).forced.put("S27",
                new ColonyRuntime.Forced(0.95, tt.level.getGameTime() + 400));
        });
        t.waitUntil("05 template 28: with S27 at 0.95 the planner proposes a matter_buffer near the storage",
            600, () -> {
                // Each poll samples and runs a planner pass. All colony projects are searched, not
                // only open ones, so a proposal that has already advanced still counts.
                ColonySensors.sample(colony(), t.level);
                Planner.pass(colony(), t.level);
                return colony().projects.stream().anyMatch(p -> p.template.getPath().equals("matter_buffer"));
            }, tt -> {}, () -> "S27 " + Planner.signal(colony(), t.level, "S27") + ", log "
                + ColonyRuntime.of(colony()).log);
    }
}
