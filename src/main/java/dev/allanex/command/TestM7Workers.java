/*
 * Runs an in-game self-test of the colony's flying and combat workers as a chain of steps queued
 * on the run's SelfTest through then, waitUntil, repeat and check; each method only enqueues its
 * steps, so the call order in run is the scenario order. Steps pass state through static
 * one-element arrays (colony id, spawned workers, peak ticket count) and through per-scenario
 * local arrays that the lambdas capture and mutate. setup must come first: it clears nearby
 * colonies, grows and upgrades a core to tier 4, and places docks and crates. Later scenarios
 * stock the crates, add jobs straight to the colony's job board and wait for workers to finish
 * them. watch is passed as the per-step callback of most waits.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.Span;
import dev.allanex.equipment.AllanexDamage;
import dev.allanex.processing.FormingMachineBlock;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.CrateBlock;
import dev.allanex.worker.RechargeDockBlockEntity;
import dev.allanex.worker.SentinelCombat;
import dev.allanex.worker.WorkerBehavioursT4;
import dev.allanex.worker.WorkerBrain;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerMemories;
import dev.allanex.worker.WorkerTravel;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

// Self-test for the T4 workers: the Surveyor, the Cable-Layer Drone and the Sentinel, plus a Porter
// for the escort and delivery scenarios, all on a T4 colony grown from a test seed.
final class TestM7Workers {
    /**
     * Holds the test colony's UUID; a one-element array lets lambdas assign it. These statics keep
     * their values between runs, so setup reassigns them before use.
     */
    private static final UUID[] ID = new UUID[1];
    private static final WorkerEntity[] SURVEYOR = new WorkerEntity[1];
    private static final WorkerEntity[] LAYER = new WorkerEntity[1];
    private static final WorkerEntity[] SENTINEL = new WorkerEntity[1];
    private static final WorkerEntity[] PORTER = new WorkerEntity[1];
    /**
     * Peak number of travel tickets the colony held, raised by watch and reset to 0 in setup when
     * the drones spawn.
     */
    private static final int[] MAX_TICKETS = new int[1];

    private TestM7Workers() {
    }

    /**
     * The ticket-limit check is queued after survey, pylonLine and the Cable-Layer's recharge, so
     * its peak covers all three. The Sentinel's recharge test comes last because the Sentinel is
     * only spawned in guard. Each rechargeAndStuck call gets its own dock (index 1 or 2) and hole
     * position.
     */
    static void run(TestM7.Run r) {
        setup(r);
        survey(r);
        pylonLine(r);
        rechargeAndStuck(r, "06#20 Cable-Layer", LAYER, docks(r).get(1), r.at(112, 0, 186));
        r.t().check("06#20 the colony never held more travel tickets than maxTravelTickets",
                () -> MAX_TICKETS[0] <= AllanexConfig.MAX_TRAVEL_TICKETS.get(),
                () -> "max held " + MAX_TICKETS[0] + ", limit " + AllanexConfig.MAX_TRAVEL_TICKETS.get());
        guard(r);
        escort(r);
        deliver(r);
        rechargeAndStuck(r, "06#23 Sentinel", SENTINEL, docks(r).get(2), r.at(120, 0, 186));
    }

    /**
     * Looks the colony up in the registry on every call rather than caching the object. Returns
     * null before setup has stored an id, or when setup found no colony at the core.
     */
    private static @Nullable Colony colony() {
        return ID[0] == null ? null : Colonies.registry().get(ID[0]);
    }

    /**
     * Core position used by setup and as the centre of the survey spiral.
     */
    private static BlockPos core(TestM7.Run r) {
        return r.at(90, 0, 210);
    }

    /**
     * Three recharge docks two blocks apart along x. Index 1 is handed to the Cable-Layer and
     * index 2 to the Sentinel in run.
     */
    private static List<BlockPos> docks(TestM7.Run r) {
        return List.of(r.at(80, 0, 200), r.at(82, 0, 200), r.at(84, 0, 200));
    }

    /**
     * Four crates in a column along z; stock fills them in this list order.
     */
    private static List<BlockPos> stores(TestM7.Run r) {
        return List.of(r.at(74, 0, 204), r.at(74, 0, 205), r.at(74, 0, 206), r.at(74, 0, 207));
    }

    // Keeps the recharge docks topped up and records the most travel tickets the colony held.
    private static void watch(SelfTest t, TestM7.Run r) {
        // Each call adds 50000 to every dock's buffer that exists, so the docks' stored energy is
        // replenished whenever watch runs.
        for (BlockPos d : docks(r)) {
            if (t.level.getBlockEntity(d) instanceof RechargeDockBlockEntity dock) {
                dock.buffer().fill(50000);
            }
        }
        // Skipped until setup has found a colony. Math.max keeps the largest count seen, not the
        // latest.
        if (colony() != null) {
            MAX_TICKETS[0] = Math.max(MAX_TICKETS[0], WorkerTravel.count(colony()));
        }
    }

    /**
     * Simulates a player right-clicking the top face of a block. The player is moved one block up
     * and three blocks south of the block, with yaw 180 (facing north, toward it) and pitch 30
     * (looking down). The hit point is the block centre raised 0.5, which is the middle of its top
     * face, with Direction.UP. The result is whatever useOn returns for the stack.
     */
    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.snapTo(clicked.getX() + .5, clicked.getY() + 1, clicked.getZ() + 3.5, 180, 30);
        return stack.useOn(new UseOnContext(p, net.minecraft.world.InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    /**
     * Creates a worker with the COMMAND spawn reason, centred on the block horizontally at the
     * block's own y. Its AI stays on, unlike entities made by mob.
     */
    private static WorkerEntity spawn(SelfTest t, EntityType<WorkerEntity> type, BlockPos at) {
        WorkerEntity w = type.create(t.level, EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0, 0);
        t.level.addFreshEntity(w);
        return w;
    }

    /**
     * Spawns a mob with AI off and persistence required, so it stays where it is put and does not
     * despawn. It acts as a fixed target or bystander.
     */
    private static <T extends Mob> T mob(SelfTest t, EntityType<T> type, BlockPos at) {
        T m = type.create(t.level, EntitySpawnReason.COMMAND);
        m.setNoAi(true);
        m.setPersistenceRequired();
        m.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0, 0);
        t.level.addFreshEntity(m);
        return m;
    }

    /**
     * For each stack, a copy is spread over the crates in order. Each insertAt result is
     * subtracted from the copy, and the loop stops once the copy is empty. Example: 4 pylons all
     * accepted by the first crate empty the copy at once, and the other crates are skipped. Any
     * remainder left after the last crate is dropped without notice. The caller's stacks are never
     * shrunk.
     */
    private static void stock(SelfTest t, TestM7.Run r, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            ItemStack rest = s.copy();
            for (BlockPos p : stores(r)) {
                rest.shrink(TestM1.insertAt(t.level, p, rest));
                if (rest.isEmpty()) break;
            }
        }
    }

    /**
     * Puts the job on the runtime job board of the current colony and returns the same instance,
     * so callers can poll its status and assignee later. Requires setup to have found a colony.
     */
    private static ColonyJob add(SelfTest t, ColonyJob j) {
        ColonyRuntime.of(colony()).jobs.add(j);
        return j;
    }

    // Checks the T4 worker data, grows a fresh colony to T4 and spawns the Surveyor and the Cable-Layer.
    private static void setup(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos core = core(r);
        // Besides the stats, this confirms the Sentinel accepts ESCORT jobs, and that Porters and
        // Hauler Crabs accept FOUND_OUTPOST jobs, which escort relies on. The Sentinel's cap is
        // checked as 0 at tier 3 and 4 at tier 4.
        t.check("06 data: Surveyor, Cable-Layer Drone and Sentinel register with their 06 stats, jobs, caps and HV for the Cable-Layer", () -> {
            for (String id : List.of("surveyor", "cable_layer_drone", "sentinel")) {
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(Allanex.id(id))) return false;
            }
            return WorkerType.SURVEYOR.capacity() == 60_000
                    && WorkerType.CABLE_LAYER.capacity() == 200_000
                    && WorkerType.SENTINEL.capacity() == 150_000
                    && WorkerType.CABLE_LAYER.maxCable().ordinal() >= CableTier.HV.ordinal()
                    && WorkerType.CABLE_LAYER.stringCost() == 2_000
                    && WorkerType.CABLE_LAYER.placeCost() == 5_000
                    && WorkerType.SURVEYOR.subCap(4) == 2 && WorkerType.CABLE_LAYER.subCap(4) == 2
                    && WorkerType.SENTINEL.subCap(4) == 4 && WorkerType.SENTINEL.subCap(3) == 0
                    && WorkerType.SENTINEL.jobs().contains(ColonyJob.Type.ESCORT)
                    && WorkerType.PORTER.jobs().contains(ColonyJob.Type.FOUND_OUTPOST)
                    && WorkerType.HAULER_CRAB.jobs().contains(ColonyJob.Type.FOUND_OUTPOST);
        }, () -> "3 entity types, capacities 60,000 / 200,000 / 150,000, T4 sub-caps 2 / 2 / 4");
        t.then(x -> {
            // Dissolve the owner's colonies and any colony whose core is within 96 blocks of the test core.
            for (Colony c : java.util.List.copyOf(Colonies.registry().all())) {
                // && binds tighter than ||, so the owner's colonies are dissolved in any
                // dimension. Other colonies go only if they share the test dimension and lie
                // within 96 blocks on the larger of the x and z distances. Example: a colony 97
                // blocks east and 10 blocks north is kept. The loop walks a copy of the registry
                // list, so removals made by dissolve do not touch the list being iterated.
                if (c.owner.equals(TestM6Colony.owner(x).getUUID())
                        || c.dimension.equals(x.level.dimension())
                        && Math.max(Math.abs(c.corePos.getX() - core.getX()),
                        Math.abs(c.corePos.getZ() - core.getZ())) <= 96) {
                    Colonies.dissolve(c);
                }
            }
            // The seed is used on the block below the core position, so the core should appear at
            // core, where byCore looks for it next.
            InteractionResult res = use(TestM6Colony.owner(x), new ItemStack(AllanexItems.CORE_SEED.get()), core.below());
            Colony c = Colonies.byCore(x.level, core);
            // A null id makes colony() return null for every later step.
            ID[0] = c == null ? null : c.id;
            // Trusts the player running the test, when there is one, in addition to the owner.
            if (c != null && x.player != null) c.trusted.add(x.player.getUUID());
            x.report("workers: the test seed grows a Core", res == InteractionResult.SUCCESS && c != null,
                    res + ", owner leads " + Colonies.ownedBy(TestM6Colony.owner(x).getUUID()).size() + " colonies");
        });
        // Empty callback: the step only waits, for up to 300, for the colony to exist and reach
        // ACTIVE.
        t.waitUntil("workers: the Core blooms", 300, () -> colony() != null && colony().state == Colony.State.ACTIVE,
                x -> {
                });
        // Upgrades are used on the core block itself. Each one waits for the previous tier, so
        // they apply strictly in the order T2, T3, T4.
        t.then(x -> use(TestM6Colony.owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T2.get()), core));
        t.waitUntil("workers: the Core upgrades to T2", 160, () -> colony().tier == 2, x -> {
        });
        t.then(x -> use(TestM6Colony.owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T3.get()), core));
        t.waitUntil("workers: the Core upgrades to T3", 160, () -> colony().tier == 3, x -> {
        });
        t.then(x -> use(TestM6Colony.owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T4.get()), core));
        // Also asserts that tier 4 maps to a domain half-size of 48. The callback discards item
        // entities inside an 8-block box around the core.
        t.waitUntil("workers: core_upgrade_t4 raises the Core to T4 (domain half-size 48)", 160,
                () -> colony().tier == 4
                        && dev.allanex.colony.ColonyTiers.domainHalf(colony().tier) == 48,
                x -> x.level.getEntitiesOfClass(ItemEntity.class, new AABB(core).inflate(8)).forEach(e -> e.discard()));
        t.then(x -> {
            // Switches off every plan template before any worker joins.
            ColonyPlans.templates().keySet().forEach(k -> colony().template(k).enabled = false);
            for (BlockPos d : docks(r)) {
                TestM1.place(x, d, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
            }
            for (BlockPos s : stores(r)) {
                TestM1.place(x, s, AllanexBlocks.CRATE.get().defaultBlockState());
            }
            // Both drones spawn three blocks above ground, just east of the docks. The ticket peak
            // is reset here, so it counts only from the drones onward.
            SURVEYOR[0] = spawn(x, AllanexEntities.SURVEYOR.get(), r.at(86, 3, 200));
            LAYER[0] = spawn(x, AllanexEntities.CABLE_LAYER_DRONE.get(), r.at(88, 3, 200));
            MAX_TICKETS[0] = 0;
        });
        // A worker has joined once the colony's workers map holds its UUID.
        t.waitUntil("workers: the Surveyor and the Cable-Layer join the T4 colony", 100,
                () -> colony().workers.containsKey(SURVEYOR[0].getUUID()) && colony().workers.containsKey(LAYER[0].getUUID()),
                x -> watch(x, r));
        // Compares attribute values with exact double equality, so the values must be set to
        // exactly 0.70 and 0.45.
        t.check("06 1.1 the T4 drones fly: no gravity, FLYING_SPEED 0.70 and 0.45, health 14 and 30", () -> SURVEYOR[0].isNoGravity()
                        && SURVEYOR[0].getAttributeValue(Attributes.FLYING_SPEED) == 0.70
                        && LAYER[0].getAttributeValue(Attributes.FLYING_SPEED) == 0.45
                        && SURVEYOR[0].getMaxHealth() == 14 && LAYER[0].getMaxHealth() == 30,
                () -> "gravity off " + SURVEYOR[0].isNoGravity());
    }

    // 06#18: a buried iron outcrop must be found by the Surveyor's radius-64 SURVEY spiral, and the
    // travel ticket it holds on the way must be released afterwards.
    private static void survey(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos outcrop = r.at(100, 0, 222);
        // Single-element arrays let the queued lambdas keep and update values between steps.
        ColonyJob[] job = new ColonyJob[1];
        long[] scans = new long[1];
        boolean[] held = new boolean[1];
        // Computed immediately, when survey is called, not when its steps run. It is the number of
        // scan points in a radius-64 spiral around the core, and the check below expects exactly
        // this many scans.
        int points = WorkerBehavioursT4.spiral(core(r), 64).size();
        t.then(x -> {
            // Fills a solid stone block of 9 by 9 columns below the outcrop, from y -33 to -2,
            // with the outcrop at its centre, so the ore below is buried in stone.
            TestM7.box(r, 96, -33, 218, 104, -2, 226, Blocks.STONE.defaultBlockState());
            // Ore count: a 3x3 layer at dy -2 gives 9 blocks, and the row along x at dy -3 adds 3,
            // for the 12 that the deposit check expects.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    TestM1.place(x, outcrop.offset(dx, -2, dz), Blocks.IRON_ORE.defaultBlockState());
                }
                TestM1.place(x, outcrop.offset(dx, -3, 0), Blocks.IRON_ORE.defaultBlockState());
            }
            // The surface marker is an ore outcrop block whose ORE property is IRON.
            TestM1.place(x, outcrop, AllanexBlocks.ORE_OUTCROP.get().defaultBlockState()
                    .setValue(OreOutcropBlock.ORE, OreOutcropBlock.Ore.IRON));
            // Drops any deposit left at this position by an earlier run, so the later check only
            // passes on a new registration.
            colony().deposits.removeIf(d -> d.pos().equals(outcrop));
            // Baseline for the colony's survey_scans stat, so only this job's scans are counted.
            scans[0] = colony().stats.getOrDefault("survey_scans", 0L);
            // SURVEY job centred on the core; the final 64 matches the spiral radius used for
            // points.
            job[0] = add(x, new ColonyJob(ColonyJob.Type.SURVEY, null, core(r), null, null,
                    0, 50.0, 0, x.level.getGameTime(), null, null, 64));
        });
        // Done only when the job is DONE and the Surveyor has let go of it. held is
        // OR-accumulated, so one step with a ticket is enough.
        t.waitUntil("06#18 the Surveyor flies the radius-64 spiral (" + points + " scan points) and the SURVEY job is done", 40_000,
                () -> job[0].status == ColonyJob.Status.DONE && SURVEYOR[0].currentJob() == null,
                x -> {
                    watch(x, r);
                    held[0] |= WorkerTravel.holds(SURVEYOR[0]);
                },
                () -> TestM6Colony.workerState(SURVEYOR[0]) + ", scans "
                        + (colony().stats.getOrDefault("survey_scans", 0L) - scans[0]) + ", idle "
                        + SURVEYOR[0].isIdle() + ", recharge "
                        + SURVEYOR[0].getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get())
                        + ", charger " + SURVEYOR[0].getBrain().getMemory(WorkerMemories.CHARGER_POS.get())
                        .map(GlobalPos::pos).map(BlockPos::toShortString).orElse("-")
                        + ", reserve " + SURVEYOR[0].reserve() + ", job " + job[0].status + " x" + job[0].attempts
                        + " backoff " + (job[0].backoffUntil - t.level.getGameTime())
                        + (job[0].assignee == null ? "" : " to " + job[0].assignee.toString().substring(0, 4)));
        // Exact equality: one scan per spiral point, with no extra or missing scans.
        t.check("06#18 a scan ring went out at every spiral point",
                () -> colony().stats.getOrDefault("survey_scans", 0L) - scans[0] == points,
                () -> (colony().stats.getOrDefault("survey_scans", 0L) - scans[0]) + " scans of " + points);
        t.check("06#18 the iron outcrop is in the deposit registry with its 12 ore blocks",
                () -> colony().deposits.stream().anyMatch(
                        d -> d.pos().equals(outcrop) && d.ore().equals("iron") && d.estCount() == 12),
                () -> colony().deposits.toString());
        // Waits for the Surveyor to release its ticket and for the colony's ticket count to fall
        // back to zero.
        t.waitUntil("06#18 the Surveyor held a travel ticket outside the force-loaded area and released it after the job (once it is back home)", 1200,
                () -> held[0] && !WorkerTravel.holds(SURVEYOR[0]) && WorkerTravel.count(colony()) == 0,
                x -> watch(x, r),
                () -> "held " + held[0] + ", now " + WorkerTravel.count(colony()) + ", "
                        + TestM6Colony.workerState(SURVEYOR[0]));
    }

    // 06#19: the Cable-Layer places 4 hv_pylons in a line 20 blocks apart from storage, then strings
    // 3 HV spans between them; pylon fetch trips and the most pylons carried at once are counted.
    private static void pylonLine(TestM7.Run r) {
        SelfTest t = r.t();
        // Four pylon sites along x at z 236, 20 blocks apart, giving three 20-block spans.
        List<BlockPos> pylons = List.of(r.at(60, 0, 236), r.at(80, 0, 236), r.at(100, 0, 236), r.at(120, 0, 236));
        // Spool items needed for one 20-block HV span; three times this is stocked, one lot per
        // span.
        int cost = CableTier.HV.itemCost(20);
        int[] fetches = new int[1];
        int[] maxHeld = new int[1];
        // The worker's state on the previous step, used to catch the step where it enters
        // FETCHING.
        WorkerEntity.State[] last = new WorkerEntity.State[1];
        Item pylon = AllanexItems.HV_PYLON.get();
        t.then(x -> {
            stock(x, r, new ItemStack(pylon, 4), new ItemStack(AllanexItems.HV_CABLE_SPOOL.get(), 3 * cost));
            // Placement state for each PLACE job: the multiblock's centre part, facing north.
            BlockState st = AllanexBlocks.HV_PYLON.get().defaultBlockState()
                    .setValue(BaseMultiblock.CENTER, true)
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
            long now = x.level.getGameTime();
            for (BlockPos p : pylons) {
                add(x, new ColonyJob(ColonyJob.Type.PLACE, null, p, st, pylon, 1, 50.0, 3, now, null, null, 0));
            }
            // Seeds the previous state so a worker that is already fetching is not counted as a
            // new trip.
            last[0] = LAYER[0].state();
        });
        t.waitUntil("06#19 the Cable-Layer places 4 hv_pylons from storage", 12_000,
                () -> pylons.stream().allMatch(p -> t.level.getBlockState(p).is(AllanexBlocks.HV_PYLON.get())),
                x -> {
                    watch(x, r);
                    WorkerEntity w = LAYER[0];
                    ColonyJob j = w.currentJob();
                    // Counts a trip only on the change into FETCHING while on a PLACE job, so a
                    // trip lasting many steps counts once.
                    if (w.state() == WorkerEntity.State.FETCHING && last[0] != WorkerEntity.State.FETCHING
                            && j != null && j.type == ColonyJob.Type.PLACE) fetches[0]++;
                    last[0] = w.state();
                    // Tracks the most pylons the worker held at any step.
                    maxHeld[0] = Math.max(maxHeld[0], w.held(s -> s.is(pylon)));
                },
                () -> TestM6Colony.workerState(LAYER[0]));
        t.then(x -> {
            long now = x.level.getGameTime();
            // i + 1 < size pairs neighbours, giving 3 STRING_CABLE jobs for 4 pylons, each from
            // pylon i to pylon i+1 at tier HV.
            for (int i = 0; i + 1 < pylons.size(); i++) {
                add(x, new ColonyJob(ColonyJob.Type.STRING_CABLE, null, pylons.get(i), null,
                        AllanexItems.HV_CABLE_SPOOL.get(), cost, 40.0, 4, now, pylons.get(i + 1), CableTier.HV, 0));
            }
        });
        // Succeeds only once every adjacent pair has a span between them.
        t.waitUntil("06#19 then it strings 3 HV spans along the line (the span jobs open once the pylons stand, as in a project)", 12_000, () -> {
            for (int i = 0; i + 1 < pylons.size(); i++) {
                if (TestM1.spanBetween(t, pylons.get(i), pylons.get(i + 1)) == null) return false;
            }
            return true;
        },
                x -> {
                    watch(x, r);
                    WorkerEntity w = LAYER[0];
                    ColonyJob j = w.currentJob();
                    // The same trip and cargo tracking goes on while the cables are strung, so
                    // later PLACE fetches still count.
                    if (w.state() == WorkerEntity.State.FETCHING && last[0] != WorkerEntity.State.FETCHING
                            && j != null && j.type == ColonyJob.Type.PLACE) fetches[0]++;
                    last[0] = w.state();
                    maxHeld[0] = Math.max(maxHeld[0], w.held(s -> s.is(pylon)));
                },
               () -> TestM6Colony.workerState(LAYER[0])
                       + ", idle " + LAYER[0].isIdle()
                       + ", recharge " + LAYER[0].getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get())
                       + ", jobs " + ColonyRuntime.of(colony()).jobs.all().stream().map(j -> j.type + "@"
                       + j.target.toShortString() + ":" + j.status
                       + (j.assignee == null ? "" : ">" + j.assignee.toString().substring(0, 4))
                       + (j.attempts > 0 ? " x" + j.attempts : "")).toList());
        // Rechecks every span, this time for tier HV rather than mere presence.
        t.check("06#19 the spans are HV", () -> {
            for (int i = 0; i + 1 < pylons.size(); i++) {
                Span s = TestM1.spanBetween(t, pylons.get(i), pylons.get(i + 1));
                if (s == null || s.tier != CableTier.HV) return false;
            }
            return true;
        }, () -> "3 spans of 20 blocks");
        // With 4 pylons and at most 3 carried per load, a second fetch is needed. Example: 3 on
        // the first trip and 1 on the second gives fetches 2 and maxHeld 3, which passes.
        t.check("06#19 one pylon per cargo slot: at most 3 carried, so it went back to storage for the 4th", () -> maxHeld[0] <= 3 && fetches[0] >= 2,
                () -> "max carried " + maxHeld[0] + ", pylon fetch trips " + fetches[0]);
    }

    // Drains the worker to below its reserve, checks it charges at its dock, then traps it in a
    // roofed hole and checks that it escalates its stuck level, rises and recovers.
    private static void rechargeAndStuck(TestM7.Run r, String label, WorkerEntity[] w, BlockPos dock, BlockPos hole) {
        SelfTest t = r.t();
        // rate holds the energy before the window and then the gain over it; y holds the start
        // height and then the highest height seen; n is the footprint width in blocks.
        int[] rate = new int[2];
        double[] y = new double[2];
        int[] n = new int[1];
        // Starts only from idle, so the recharge is not mixed with a job.
        t.waitUntil(label + " is idle", 2_400, () -> w[0].isIdle(), x -> watch(x, r));
        t.then(x -> {
            // Points the worker at the given dock, then sets its energy 50 below its reserve.
            w[0].getBrain().setMemory(WorkerMemories.CHARGER_POS.get(), GlobalPos.of(x.level.dimension(), dock));
            w[0].setEnergy(w[0].reserve() - 50);
        });
        // Passes when the state is RECHARGING and action() returns 4 at the same step.
        t.waitUntil(label + " goes to the recharge dock and charges", 1_200,
                () -> w[0].state() == WorkerEntity.State.RECHARGING && w[0].action() == 4,
                x -> watch(x, r), () -> TestM6Colony.workerState(w[0]));
        // Counts the ticks the worker spends on the dock during the 20-tick window.
        int[] docked = new int[1];
        // Baseline energy for the 20-step charge window.
        t.then(x -> {
            rate[0] = w[0].energy();
            docked[0] = 0;
        });
        t.repeat(20, x -> {
            watch(x, r);
            docked[0] += w[0].action() == 4 ? 1 : 0;
        });
        // Energy gained over the window.
        t.then(x -> rate[1] = w[0].energy() - rate[0]);
        // 2,000 FE per tick over 19 to 21 ticks allows 38,000 to 42,000. Example: 20 ticks gives
        // 40,000. A worker that reaches full capacity within the window passes as well.
        t.check(label + " charges at the config rate (2,000 FE/t; 19 to 21 dock ticks fall in the 20-tick window)",
                () -> (rate[1] >= 38000 && rate[1] <= 42000) || w[0].energy() == w[0].workerType.capacity(),
                () -> rate[1] + " FE in 20 ticks, docked " + docked[0] + " ticks, "
                        + TestM6Colony.workerState(w[0]));
        // Within 2,000 FE of capacity counts as full.
        t.waitUntil(label + " is full and idle again", 6_000,
                () -> w[0].isIdle() && w[0].energy() >= w[0].workerType.capacity() - 2_000, x -> watch(x, r));
        t.then(x -> {
            // Footprint in whole blocks: a width of 0.6 gives 1, and 1.2 gives 2.
            n[0] = (int) Math.ceil(w[0].getBbWidth());
            // The loop covers one ring beyond the footprint. Example: for n = 1 it spans 3x3
            // columns: the 8 outer ones are stone from dy 0 to 3, and the middle is stone only at
            // dy 3, leaving a 3-block-high air shaft.
            for (int dx = -1; dx <= n[0]; dx++) {
                for (int dz = -1; dz <= n[0]; dz++) {
                    // Walls around the worker's footprint, and a roof over all of it at dy 3.
                    for (int dy = 0; dy <= 3; dy++) {
                        boolean inside = dx >= 0 && dz >= 0 && dx < n[0] && dz < n[0];
                        if (!inside || dy == 3) TestM1.place(x, hole.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                    }
                }
            }
            // Centres the worker on its footprint: +0.5 for n = 1, and +1.0 for the middle of a
            // 2x2 footprint when n = 2.
            w[0].snapTo(hole.getX() + n[0] / 2.0, hole.getY(), hole.getZ() + n[0] / 2.0, 0, 0);
            // Both the start height and the running maximum begin at the current y.
            y[0] = w[0].getY();
            y[1] = y[0];
        });
        // Needs stuck level 2 or more and a rise of more than 0.2 blocks above the start.
        t.waitUntil(label + " in a roofed hole reaches stuck level 2 and rises", 400,
                () -> w[0].getBrain().getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0) >= 2
                        && y[1] > y[0] + 0.2,
                x -> {
                    watch(x, r);
                    // On each step the worker is ordered to walk 12 blocks east, outside the
                    // walls, so it keeps trying to leave the hole.
                    WorkerBrain.walkTo(w[0], hole.offset(12, 0, 0), 1);
                    // Keeps the highest y reached, not the current one.
                    y[1] = Math.max(y[1], w[0].getY());
                },
                () -> TestM6Colony.workerState(w[0]) + String.format(java.util.Locale.ROOT, " max rise %.2f", y[1] - y[0]));
        t.then(x -> {
            // Removes walls and roof.
            for (BlockPos p : BlockPos.betweenClosed(hole.offset(-1, 0, -1), hole.offset(n[0], 3, n[0]))) {
                x.level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Called after the blocks are cleared.
            w[0].resetStuck();
        });
        // Succeeds once the STUCK_LEVEL memory is gone; recover is called on every step until
        // then.
        t.waitUntil(label + " recovers once the hole is open", 600,
                () -> !w[0].getBrain().hasMemoryValue(WorkerMemories.STUCK_LEVEL.get()),
                x -> {
                    watch(x, r);
                    w[0].recover();
                });
    }

    // 06#21: the Sentinel must kill 3 zombies and a creeper by arcs, the creeper first, without
    // targeting the owner, a villager, a tamed wolf or another worker.
    private static void guard(TestM7.Run r) {
        SelfTest t = r.t();
        List<Mob> hostiles = new ArrayList<>();
        // Per hostile, the step at which it was first seen dead (-1 while alive) and whether its
        // last damage was an arc. Index 3 is the creeper.
        long[] died = new long[4];
        boolean[] byArc = new boolean[4];
        boolean[] wrong = new boolean[1];
        // Villager and tamed wolf, with their starting health, for the "unhurt" check.
        LivingEntity[] bystanders = new LivingEntity[2];
        float[] health = new float[2];
        // The Sentinel is spawned here, so it exists only from this scenario on.
        t.then(x -> SENTINEL[0] = spawn(x, AllanexEntities.SENTINEL.get(), r.at(70, 3, 196)));
        t.waitUntil("06#21 the Sentinel joins the colony", 100,
                () -> colony().workers.containsKey(SENTINEL[0].getUUID()), x -> watch(x, r));
        t.then(x -> {
            hostiles.clear();
            java.util.Arrays.fill(died, -1L);
            Villager v = mob(x, EntityTypes.VILLAGER, r.at(64, 0, 200));
            Wolf wolf = mob(x, EntityTypes.WOLF, r.at(66, 0, 200));
            // The wolf is tamed and owned by the colony owner, making it a protected bystander.
            wolf.setTame(true, true);
            wolf.setOwner(TestM6Colony.owner(x));
            bystanders[0] = v;
            bystanders[1] = wolf;
            health[0] = v.getHealth();
            health[1] = wolf.getHealth();
            // Indices 0 to 2 are zombies, and the creeper is added last at index 3, which the
            // death-order check depends on. In vanilla, a helmet stops a zombie burning in
            // daylight.
            for (BlockPos p : List.of(r.at(66, 0, 188), r.at(68, 0, 190), r.at(64, 0, 190))) {
                Mob z = mob(x, EntityTypes.ZOMBIE, p);
                z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
                hostiles.add(z);
            }
            hostiles.add(mob(x, EntityTypes.CREEPER, r.at(60, 0, 186)));
        });
        t.waitUntil("06#21 the Sentinel kills the 3 zombies and the creeper", 3_000,
                () -> hostiles.stream().noneMatch(LivingEntity::isAlive),
                x -> {
                    watch(x, r);
                    for (int i = 0; i < hostiles.size(); i++) {
                        Mob m = hostiles.get(i);
                        // Records only the first step a hostile is seen dead; later steps keep the
                        // same tick and damage flag.
                        if (!m.isAlive() && died[i] < 0) {
                            died[i] = x.level.getGameTime();
                            // ARC is checked on the last damage source only, so an arc must land
                            // the killing blow.
                            byArc[i] = m.getLastDamageSource() != null
                                    && m.getLastDamageSource().is(AllanexDamage.ARC);
                        }
                    }
                    LivingEntity target = SENTINEL[0].getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
                    // Sticky flag: any step on which the Sentinel's attack target is not one of
                    // the four hostiles fails the later check.
                    wrong[0] |= target != null && !hostiles.contains(target);
                },
                () -> TestM6Colony.workerState(SENTINEL[0]) + ", alive "
                        + hostiles.stream().filter(LivingEntity::isAlive).count());
        t.check("06#21 every hostile died by arcs (damage type allanex:arc)",
                () -> byArc[0] && byArc[1] && byArc[2] && byArc[3], () -> java.util.Arrays.toString(byArc));
        // The creeper's death tick must be earlier than every zombie's. Example: died = [120, 130,
        // 125, 110] passes because 110 < 120.
        t.check("06#21 the creeper died first",
                () -> died[3] >= 0 && died[3] < Math.min(died[0], Math.min(died[1], died[2])),
                () -> java.util.Arrays.toString(died));
        // Checks what happened during the fight and also asks SentinelCombat directly about the
        // owner, both bystanders and the Surveyor as a fellow worker.
        t.check("06#21 no player, villager, tamed wolf or worker was targeted; the villager and the wolf are unhurt", () -> !wrong[0]
                        && bystanders[0].isAlive() && bystanders[0].getHealth() >= health[0]
                        && bystanders[1].isAlive() && bystanders[1].getHealth() >= health[1]
                        && !SentinelCombat.canTarget(SENTINEL[0], TestM6Colony.owner(t))
                        && !SentinelCombat.canTarget(SENTINEL[0], bystanders[0])
                        && !SentinelCombat.canTarget(SENTINEL[0], bystanders[1])
                        && !SentinelCombat.canTarget(SENTINEL[0], SURVEYOR[0]),
                () -> "wrong target " + wrong[0]);
        // Removes the bystanders after the checks.
        t.then(x -> {
            bystanders[0].discard();
            bystanders[1].discard();
        });
    }

    // 06#22: a Porter carrying an outpost seed to a far site gets an ESCORT job, and the Sentinel
    // that takes it must stay 4 to 8 blocks from the Porter while it travels.
    private static void escort(TestM7.Run r) {
        SelfTest t = r.t();
        // Far site east of the pylon line; the walk ends within sqrt(20), about 4.47 blocks, of
        // its centre.
        BlockPos site = r.at(126, 0, 236);
        ColonyJob[] found = new ColonyJob[1];
        ColonyJob[] guard = new ColonyJob[1];
        // samples counts all samples and those in the 4 to 8 band; range holds the smallest and
        // largest distances, starting at the extremes.
        int[] samples = new int[2];
        double[] range = {Double.MAX_VALUE, 0};
        boolean[] caught = new boolean[1];
        t.then(x -> {
            // The Porter spawns on the ground, and one outpost seed goes into the crates for it to
            // fetch.
            PORTER[0] = spawn(x, AllanexEntities.PORTER.get(), r.at(88, 0, 214));
            stock(x, r, new ItemStack(AllanexItems.OUTPOST_SEED.get(), 1));
        });
        t.waitUntil("06#22 a Porter joins the colony", 100,
                () -> colony().workers.containsKey(PORTER[0].getUUID()), x -> watch(x, r));
        t.then(x -> found[0] = add(x, new ColonyJob(ColonyJob.Type.FOUND_OUTPOST, null, site, null,
                AllanexItems.OUTPOST_SEED.get(), 1, 50.0, 0, x.level.getGameTime(), null, null, 0)));
        // Compares job identity, so only the exact job added here counts.
        t.waitUntil("06#22 the Porter takes the FOUND_OUTPOST job", 600, () -> PORTER[0].currentJob() == found[0],
                x -> watch(x, r));
        t.then(x -> {
            // Looks for an ESCORT job whose subject is the Porter's UUID; the report records
            // whether the board opened one.
            guard[0] = ColonyRuntime.of(colony()).jobs.all().stream()
                    .filter(j -> j.type == ColonyJob.Type.ESCORT && PORTER[0].getUUID().equals(j.subject))
                    .findFirst().orElse(null);
            x.report("06#22 the board opens an ESCORT job for the Porter carrying the seed (subject = the Porter)",
                    guard[0] != null, ColonyRuntime.of(colony()).jobs.all().stream()
                            .map(j -> j.type.name()).toList().toString());
            // guard[0] is never null after this step: without a board job, it is set to a new
            // ESCORT job aimed at the block above the site.
            if (guard[0] == null) {
                guard[0] = new ColonyJob(ColonyJob.Type.ESCORT, null, site.above(), null, null,
                        0, 60.0, 0, x.level.getGameTime(), null, null, 0);
            }
        });
        // Also an identity comparison against guard[0].
        t.waitUntil("06#22 the Sentinel takes the ESCORT job", 600, () -> SENTINEL[0].currentJob() == guard[0],
                x -> watch(x, r), () -> TestM6Colony.workerState(SENTINEL[0]) + ", idle " + SENTINEL[0].isIdle()
                        + ", recharge " + SENTINEL[0].getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get())
                        + ", target " + SENTINEL[0].getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                        + ", escort " + guard[0].status + (guard[0].assignee == null ? ""
                                : " to " + guard[0].assignee.toString().substring(0, 4))
                        + ", accepts " + SENTINEL[0].accepts(guard[0])
                        + ", charge " + SENTINEL[0].charge());
        t.waitUntil("06#22 the Porter walks out to the far site while the Sentinel escorts it", 4_000,
                () -> PORTER[0].distanceToSqr(Vec3.atCenterOf(site)) <= 20
                        || guard[0].status == ColonyJob.Status.DONE,
                x -> {
                    watch(x, r);
                    // Samples only while the Porter is TRAVELLING and the Sentinel is still on
                    // this escort job.
                    if (PORTER[0].state() == WorkerEntity.State.TRAVELLING
                            && SENTINEL[0].currentJob() == guard[0]) {
                        double d = SENTINEL[0].distanceTo(PORTER[0]);
                        // Sampling starts once the Sentinel has first come within 8 blocks of the Porter.
                        caught[0] |= d <= 8.0;
                        if (caught[0]) {
                            samples[0]++;
                            samples[1] += d >= 4.0 && d <= 8.0 ? 1 : 0;
                            range[0] = Math.min(range[0], d);
                            range[1] = Math.max(range[1], d);
                        }
                    }
                },
                () -> TestM6Colony.workerState(PORTER[0]) + " | "
                        + TestM6Colony.workerState(SENTINEL[0]));
        // At least 40 samples, at least 90% of them within 4 to 8 blocks, and no distance above
        // 12. Example: 45 of 50 in band passes, but 44 of 50 fails since 44 < 45.
        t.check("06#22 while the Porter walked, the Sentinel stayed 4 to 8 blocks from it (90% of the samples, never beyond 12)",
                () -> samples[0] >= 40 && samples[1] >= 0.9 * samples[0] && range[1] <= 12,
                () -> String.format(java.util.Locale.ROOT, "%d of %d samples in 4..8, range %.2f..%.2f",
                        samples[1], samples[0], range[0], range[1]));
        // Cancels both jobs so they stay off the board for deliver.
        t.then(x -> {
            ColonyRuntime.of(colony()).jobs.cancel(colony(), x.level, found[0].id);
            ColonyRuntime.of(colony()).jobs.cancel(colony(), x.level, guard[0].id);
        });
    }

    // DELIVER: a worker carries 4 servos from storage into a barrel, read through its item handler.
    private static void deliver(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos barrel = r.at(70, 0, 230);
        Item servo = AllanexItems.SERVO.get();
        t.then(x -> {
            // Places the barrel, stocks 4 servos into the crates, and posts a DELIVER job for
            // exactly 4 servos to the barrel.
            TestM1.place(x, barrel, Blocks.BARREL.defaultBlockState());
            stock(x, r, new ItemStack(servo, 4));
            add(x, new ColonyJob(ColonyJob.Type.DELIVER, null, barrel, null, servo, 4, 50.0,
                    0, x.level.getGameTime(), null, null, 0));
        });
        t.waitUntil("DELIVER: a worker brings 4 servos from storage into the barrel's item handler", 2_400,
                () -> {
                    // Reads the barrel through the NeoForge item capability and sums the amounts
                    // in slots holding servos. A missing handler leaves the count at 0. toStack(1)
                    // builds a one-item stack only for the item test.
                    var h = t.level.getCapability(Capabilities.Item.BLOCK, barrel, null);
                    int n = 0;
                    for (int i = 0; h != null && i < h.size(); i++) {
                        n += h.getResource(i).toStack(1).is(servo) ? h.getAmountAsInt(i) : 0;
                    }
                    // Exact match: more than 4 servos in the barrel also fails.
                    return n == 4;
                },
                x -> watch(x, r), () -> TestM6Colony.workerState(PORTER[0]));
    }
}
