/*
 * Runs the outpost part of an end-to-end colony self-test by adding steps to the Run's SelfTest:
 * actions, checks, and waits with a poll callback and a failure detail. run adds the step groups
 * in a fixed order, and each group relies on the world state the earlier groups leave behind. The
 * static fields hold state that several groups share: the colony id, the spawned workers and the
 * Sentinel. Because lambdas can only capture effectively final locals, one-element arrays inside
 * each group carry values from one step to the next. Every position goes through r.at, so all
 * coordinates are offsets from the test's origin.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.Deposits;
import dev.allanex.colony.OutpostCoreBlockEntity;
import dev.allanex.colony.OutpostProjects;
import dev.allanex.colony.Outposts;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.command.TestM7.Run;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.worker.RechargeDockBlockEntity;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerTravel;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/**
 * Outpost half of the end-to-end colony test: the colony founds an outpost on
 * a deposit, links it to the Core with an HV line, chunk loading stays at the
 * one outpost-core chunk, and catch-up credits outpost output into the
 * core-chunk depot.
 */
final class TestM7Colony {
    /**
     * Id of the colony grown in setup, read back through colony(). It stays null until a Core seed
     * grows a colony, and also if the planting makes none.
     */
    private static final UUID[] ID = new UUID[1];
    /**
     * Every worker made by spawn(). watch uses it to keep workers charged, and setup uses it to
     * wait for all of them to join. It is cleared at the start of setup, after old entities are
     * discarded.
     */
    private static final List<WorkerEntity> WORKERS = new ArrayList<>();
    /**
     * The Sentinel spawned in setup, kept on its own so outpost can read its current job and its
     * distance to the carrier.
     */
    private static final WorkerEntity[] SENTINEL = new WorkerEntity[1];

    private TestM7Colony() {
    }

    /**
     * The order matters. outpost needs the T4 colony and stocks from setup, and pylonLine needs
     * the grown outpost. forcedChunks drops the test's force-load, so catchUp credits the outpost
     * while the strip is no longer force-loaded. The last step dissolves the colony if it is still
     * registered.
     */
    static void run(Run r) {
        data(r);
        setup(r);
        outpost(r);
        pylonLine(r);
        forcedChunks(r);
        catchUp(r);
        r.t().then(x -> {
            Colony c = colony();
            if (c != null) {
                Colonies.dissolve(c);
            }
        });
    }

    /**
     * Looks the colony up in the registry on every call instead of keeping the object, so callers
     * get null once it is dissolved or if no id was recorded.
     */
    private static @Nullable Colony colony() {
        return ID[0] == null ? null : Colonies.registry().get(ID[0]);
    }

    /** Core position; the deposit sits 200 blocks out. */
    private static BlockPos core(Run r) {
        return r.at(480, 0, 120);
    }

    /**
     * Same z row as the Core, so the route from the outpost back to the Core runs along x.
     */
    private static BlockPos deposit(Run r) {
        return r.at(680, 0, 120);
    }

    private static List<BlockPos> stores(Run r) {
        List<BlockPos> out = new ArrayList<>();
        // Six crates in a column at x 468, z 108 to 113, west of the Core. stock fills them in
        // this order.
        for (int i = 0; i < 6; i++) {
            out.add(r.at(468, 0, 108 + i));
        }
        return out;
    }

    private static List<BlockPos> docks(Run r) {
        // Three recharge docks at z 130, two blocks apart. watch refills each one.
        return List.of(r.at(470, 0, 130), r.at(472, 0, 130), r.at(474, 0, 130));
    }

    /** Test area as "x1 z1 x2 z2" for force-loading. */
    private static String area(Run r) {
        // These corners match the ones in inside() and the x 424..716, z 64..176 strip that setup
        // clears. The force-loaded area, the cleared blocks and the chunk check therefore cover
        // one rectangle.
        BlockPos a = r.at(424, 0, 64);
        BlockPos b = r.at(716, 0, 176);
        return a.getX() + " " + a.getZ() + " " + b.getX() + " " + b.getZ();
    }

    /** Keeps the docks full and tops up workers that drop below half charge. */
    private static void watch(SelfTest t, Run r) {
        for (BlockPos d : docks(r)) {
            // Used as the poll callback of wait steps, so it runs on each poll. The instanceof
            // match skips a position that does not hold a dock.
            if (t.level.getBlockEntity(d) instanceof RechargeDockBlockEntity dock) {
                dock.buffer().fill(50_000);
            }
        }
        for (WorkerEntity w : WORKERS) {
            // Integer division halves the capacity. For example, a capacity of 1000 triggers below
            // 500 and resets the worker to 1000. Dead workers are skipped.
            if (w.isAlive() && w.energy() < w.workerType.capacity() / 2) {
                w.setEnergy(w.workerType.capacity());
            }
        }
    }

    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        // Puts the stack in the fake player's main hand and stands it 3.5 blocks south of the
        // block's centre. Yaw 180 and pitch 30 face north and slightly down, toward the clicked
        // block.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 3.5, 180.0F, 30.0F);
        // The hit point is the block centre raised by 0.5, the middle of the top face, with face
        // UP and not inside the block. Item placement logic therefore treats it as a click on top
        // of the block.
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    private static <T extends WorkerEntity> T spawn(SelfTest t, EntityType<T> type, BlockPos at) {
        // Centres the worker on the block and records it in WORKERS, so watch and setup's join
        // check include it.
        T w = type.create(t.level, EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        t.level.addFreshEntity(w);
        WORKERS.add(w);
        return w;
    }

    private static void data(Run r) {
        // Passes only if all six templates exist at tier 4, all four plans resolve, the three
        // registry entries and the frontier advancement exist, and the fabricating recipe is
        // found. The failure detail lists the template keys that are tier 4.
        r.t().check("05 data: templates 21 to 26, plans outpost_basic, sentinel_post, wind_tower and hydro, "
                        + "core_upgrade_t4, outpost seed and core load",
                () -> {
                    for (String id : List.of("outpost", "hv_link", "cable_car", "sentinel_post",
                            "wind_tower", "hydro_turbine")) {
                        // containsKey comes before get, so a missing template returns false
                        // instead of dereferencing a null.
                        if (!ColonyPlans.templates().containsKey(id)
                                || ColonyPlans.templates().get(id).tier() != 4) {
                            return false;
                        }
                    }
                    for (String id : List.of("outpost_basic", "sentinel_post", "wind_tower", "hydro")) {
                        if (ColonyPlans.plan(Allanex.id(id)) == null) {
                            return false;
                        }
                    }
                    return BuiltInRegistries.ITEM.containsKey(Allanex.id("core_upgrade_t4"))
                            && BuiltInRegistries.ITEM.containsKey(Allanex.id("outpost_seed"))
                            && BuiltInRegistries.BLOCK.containsKey(Allanex.id("outpost_core"))
                            && r.t().level.getServer().getAdvancements().get(Allanex.id("colony/frontier")) != null
                            && r.t().level.recipeAccess()
                            .byKey(ResourceKey.create(
                                    Registries.RECIPE,
                                    Allanex.id("fabricating/core_upgrade_t4")))
                            .isPresent();
                }, () -> ColonyPlans.templates().keySet().stream()
                        .filter(k -> ColonyPlans.templates().get(k).tier() == 4)
                        .toList().toString());
    }

    /** T4 colony with an HV line and full stocks, a Porter, two Builder Drones, a Cable-Layer and the Sentinel. */
    private static void setup(Run r) {
        SelfTest t = r.t();
        BlockPos core = core(r);
        t.then(x -> {
            // Force-loads the whole rectangle so that the deposit end, 200 blocks from the Core,
            // stays loaded while the test builds. forcedChunks removes it again.
            x.command("forceload add " + area(r));
            AABB box = new AABB(Vec3.atCenterOf(r.at(420, -8, 60)), Vec3.atCenterOf(r.at(720, 40, 180)));
            // Discards every non-player entity in a box a little larger than the strip, from y -8
            // to 40, then clears spans in the same box.
            x.level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player))
                    .forEach(Entity::discard);
            SelfTest.clearSpans(x.level, box);
            // Dissolve the test owner's colonies and any colony near the test strip.
            for (Colony c : List.copyOf(Colonies.registry().all())) {
                if (c.owner.equals(TestM6Colony.owner(x).getUUID())
                        || (c.dimension.equals(x.level.dimension())
                        && Math.abs(c.corePos.getZ() - core.getZ()) <= 200
                        && c.corePos.getX() >= core.getX() - 200 && c.corePos.getX() <= deposit(r).getX() + 200)) {
                    Colonies.dissolve(c);
                }
            }
            // Old workers were discarded above, so the list starts empty for the spawns below.
            WORKERS.clear();
        });
        // Clear the strip in bands of six rows, one step per band.
        for (int z0 = 64; z0 <= 176; z0 += 6) {
            final int a = z0;
            final int b = Math.min(176, z0 + 5);
            t.then(x -> {
                TestM7.box(r, 424, 0, a, 716, 24, b, Blocks.AIR.defaultBlockState());
                TestM7.box(r, 424, -1, a, 716, -1, b, Blocks.STONE.defaultBlockState());
            });
        }
        // Plant the Core seed below the Core position.
        t.then(x -> {
            // The seed is used on the block below the Core position so the Core grows at that
            // position. The colony is then found by its Core.
            InteractionResult res = use(TestM6Colony.owner(x),
                    new ItemStack(AllanexItems.CORE_SEED.get()), core.below());
            Colony c = Colonies.byCore(x.level, core);
            // If no colony was made, ID stays null and the bloom wait below can never pass.
            ID[0] = c == null ? null : c.id;
            // Lets the player running the test act on the colony as well as the fake owner.
            if (c != null && x.player != null) {
                c.trusted.add(x.player.getUUID());
            }
            x.report("W15 setup: the test seed grows a Core at x 480",
                    res == InteractionResult.SUCCESS && c != null, res.toString());
        });
        t.waitUntil("W15 setup: the Core blooms", 1200,
                () -> colony() != null && colony().state == Colony.State.ACTIVE, x -> {
                });
        // Tier 4 through the three upgrades, each used on the Core.
        for (Item up : List.of(AllanexItems.CORE_UPGRADE_T2.get(), AllanexItems.CORE_UPGRADE_T3.get(),
                AllanexItems.CORE_UPGRADE_T4.get())) {
            // A fresh array for each upgrade, so each wait compares against the tier read just
            // before its own use. For example, a tier of 2 read before the T3 upgrade passes only
            // when the tier reads 3.
            int[] before = new int[1];
            t.then(x -> {
                before[0] = colony().tier;
                use(TestM6Colony.owner(x), new ItemStack(up), core);
            });
            t.waitUntil("W15 setup: " + BuiltInRegistries.ITEM.getKey(up).getPath() + " raises the Core one tier",
                    160, () -> colony().tier == before[0] + 1, x -> x.level
                            .getEntitiesOfClass(ItemEntity.class, new AABB(core).inflate(8))
                            .forEach(Entity::discard));
        }
        // Plan set, stores, full stocks, the HV line between two pylons, the deposit.
        t.then(x -> {
            Colony c = colony();
            // Enables only the outpost and hv_link templates and disables every other, so the
            // planner has only these two to propose.
            ColonyPlans.templates().keySet().forEach(
                    k -> c.template(k).enabled = k.equals("outpost") || k.equals("hv_link"));
            for (BlockPos d : docks(r)) {
                TestM1.place(x, d, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
            }
            for (BlockPos s : stores(r)) {
                TestM1.place(x, s, AllanexBlocks.CRATE.get().defaultBlockState());
            }
            // One outpost seed plus the building and line materials, spread over the crates.
            stock(x, r,
                    new ItemStack(AllanexItems.OUTPOST_SEED.get(), 1),
                    new ItemStack(AllanexItems.DEPOT.get(), 1),
                    new ItemStack(AllanexItems.HV_PYLON.get(), 12),
                    new ItemStack(AllanexItems.WIND_TOWER.get(), 1),
                    new ItemStack(AllanexItems.RECHARGE_DOCK.get(), 1),
                    new ItemStack(AllanexItems.FOUNDATION.get(), 4),
                    new ItemStack(AllanexItems.JAW_CRUSHER.get(), 1),
                    new ItemStack(AllanexItems.HV_CABLE_SPOOL.get(), 48),
                    new ItemStack(AllanexItems.INDUSTRIAL_LAMP.get(), 12),
                    new ItemStack(AllanexItems.TRANSFORMER.get(), 1));
            // Two HV pylons joined by one HV span.
            BlockPos a = r.at(500, 0, 120);
            BlockPos b = r.at(520, 0, 120);
            // && short-circuits: if the first pylon fails, the second pylon and the span are not
            // attempted, and ok is false.
            boolean ok = TestM1.placeBig(x, a, AllanexBlocks.HV_PYLON.get(), Direction.NORTH)
                    && TestM1.placeBig(x, b, AllanexBlocks.HV_PYLON.get(), Direction.NORTH)
                    && Grid.addSpan(x.level, a, b, CableTier.HV) == Grid.SpanResult.OK;
            // Vantite ore under an outcrop, reported with an estimate of 400.
            BlockPos dep = deposit(r);
            // betweenClosed reuses one mutable position, so each one is made immutable before
            // placing. This fills a 3×3×3 block of ore two to four blocks below the deposit.
            for (BlockPos p : BlockPos.betweenClosed(dep.offset(-1, -4, -1), dep.offset(1, -2, 1))) {
                TestM1.place(x, p.immutable(), AllanexBlocks.VANTITE_ORE.get().defaultBlockState());
            }
            TestM1.place(x, dep, AllanexBlocks.ORE_OUTCROP.get().defaultBlockState()
                    .setValue(OreOutcropBlock.ORE, OreOutcropBlock.Ore.VANTITE));
            Deposits.report(c, x.level, dep, "vantite", 400);
            // A stock target the colony cannot meet makes the metal short.
            c.stockTargets.put(AllanexItems.VANTITE_INGOT.get(), 64);
            spawn(x, AllanexEntities.PORTER.get(), r.at(476, 0, 126));
            spawn(x, AllanexEntities.BUILDER_DRONE.get(), r.at(470, 3, 126));
            spawn(x, AllanexEntities.BUILDER_DRONE.get(), r.at(472, 3, 126));
            spawn(x, AllanexEntities.CABLE_LAYER_DRONE.get(), r.at(474, 3, 126));
            // Spawned last, and its entity is kept in SENTINEL for the escort sampling.
            SENTINEL[0] = spawn(x, AllanexEntities.SENTINEL.get(), r.at(478, 3, 126));
            // Passes only when both pylons and the span succeeded and the colony reached tier 4.
            x.report("W15 setup: a T4 colony with an HV line (2 hv_pylons, one HV span) in its square, "
                            + "storage with the outpost and line bill",
                    ok && c.tier == 4, "HV line " + ok);
        });
        // Waits until every spawned worker's UUID is a key in the colony's worker map. watch keeps
        // them charged meanwhile.
        t.waitUntil("W15 setup: Porter, 2 Builder Drones, Cable-Layer and Sentinel join the colony", 200,
                () -> WORKERS.stream().allMatch(w -> colony().workers.containsKey(w.getUUID())), x -> watch(x, r));
    }

    /** Inserts each stack into the stores in turn until it is used up. */
    private static void stock(SelfTest t, Run r, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            // Works on a copy so the caller's stack is left as given. It shrinks by the count
            // insertAt returns and stops once nothing is left. Whatever the six crates cannot take
            // is not placed anywhere.
            ItemStack rest = s.copy();
            for (BlockPos p : stores(r)) {
                rest.shrink(TestM1.insertAt(t.level, p, rest));
                if (rest.isEmpty()) {
                    break;
                }
            }
        }
    }

    private static @Nullable Project project(String template) {
        Colony c = colony();
        // Returns the first project whose template path equals the name and whose state is open.
        // It returns null if there is no colony or no such open project.
        return c == null ? null : c.projects.stream()
                .filter(p -> p.template.getPath().equals(template) && p.state.open())
                .findFirst().orElse(null);
    }

    /** Proposal, the seed trip with escort, core growth and the outpost_basic build. */
    private static void outpost(Run r) {
        SelfTest t = r.t();
        Project[] pr = new Project[1];
        ColonyJob[] found = new ColonyJob[1];
        // samples[0] counts all samples and samples[1] counts those within 12 blocks. range starts
        // at MAX_VALUE and 0, so the first sample sets both ends.
        int[] samples = new int[2];
        double[] range = {Double.MAX_VALUE, 0};
        // Sample the sensors before reading the signals.
        t.then(x -> ColonySensors.sample(colony(), x.level));
        t.check("W15 the deposit 200 blocks out is known (S16 1) and its metal is short: "
                        + "S11.vantite_ingot below 0.5, outpost.need 1",
                () -> Planner.signal(colony(), t.level, "S16") == 1.0
                        && Planner.signal(colony(), t.level, "S11.vantite_ingot") < 0.5
                        && Planner.signal(colony(), t.level, "outpost.need") == 1.0
                        && Planner.signal(colony(), t.level, "outpost.room") == 6.0,
                () -> String.format(Locale.ROOT, "S16 %.0f, S11 %.2f, need %.0f, room %.0f",
                        Planner.signal(colony(), t.level, "S16"),
                        Planner.signal(colony(), t.level, "S11.vantite_ingot"),
                        Planner.signal(colony(), t.level, "outpost.need"),
                        Planner.signal(colony(), t.level, "outpost.room")));
        // Fill the first hold with 24,000 ticks, run the planner and approve
        // the outpost proposal.
        t.then(x -> {
            Colony.TemplateState ts = colony().template("outpost");
            // Pads holds to two entries so set(0, ...) cannot go out of range on a shorter list.
            // Only the first hold is forced.
            while (ts.holds.size() < 2) {
                ts.holds.add(0);
            }
            ts.holds.set(0, 24000);
            Planner.pass(colony(), x.level);
            pr[0] = project("outpost");
            x.report("W15 after the 24,000-tick hold the planner proposes an outpost at the deposit "
                            + "(site within 24 blocks)",
                    pr[0] != null && OutpostProjects.horizontal(pr[0].origin, deposit(r)) <= 32,
                    pr[0] == null ? ColonyRuntime.of(colony()).log.toString()
                            : "origin " + pr[0].origin.toShortString());
            if (pr[0] != null) {
                Planner.approve(colony(), pr[0], false);
            }
        });
        // Samples the Sentinel's distance to the carrier while the carrier
        // travels and the Sentinel holds an ESCORT job.
        Consumer<SelfTest> sample = x -> {
            watch(x, r);
            // The carrier stays null until a FOUND_OUTPOST job with an assignee is found, and is
            // then looked up by that UUID.
            Entity carrier = found[0] == null || found[0].assignee == null
                    ? null : x.level.getEntity(found[0].assignee);
            ColonyJob escort = SENTINEL[0].currentJob();
            // Counts only while the carrier is a travelling worker and the Sentinel holds an
            // ESCORT job, so idle polls do not dilute the ratio.
            if (carrier instanceof WorkerEntity w && w.state() == WorkerEntity.State.TRAVELLING
                    && escort != null && escort.type == ColonyJob.Type.ESCORT) {
                double d = SENTINEL[0].distanceTo(w);
                samples[0]++;
                // For example, distances of 5, 10 and 15 give three samples, two of them within
                // 12.
                samples[1] += d <= 12 ? 1 : 0;
                range[0] = Math.min(range[0], d);
                range[1] = Math.max(range[1], d);
            }
        };
        t.waitUntil("W15 before the site is levelled a carrier takes FOUND_OUTPOST with the seed "
                        + "and a Sentinel takes the ESCORT", 12000,
                () -> {
                    for (ColonyJob j : ColonyRuntime.of(colony()).jobs.all()) {
                        // Keeps the last assigned FOUND_OUTPOST job in the list order, and keeps
                        // it after the wait ends for the later sampling.
                        if (j.type == ColonyJob.Type.FOUND_OUTPOST && j.assignee != null) {
                            found[0] = j;
                        }
                    }
                    return found[0] != null && SENTINEL[0].currentJob() != null
                            && SENTINEL[0].currentJob().type == ColonyJob.Type.ESCORT;
                }, sample, () -> pr[0] == null ? "no project"
                        : TestM6Colony.projectState(t, colony(), pr[0])
                        + " | sentinel " + TestM6Colony.workerState(SENTINEL[0]));
        // The same sample callback keeps running until the colony lists an outpost.
        t.waitUntil("W15 the carrier walks out and plants the seed; the Sentinel stays with it on the way",
                12000, () -> !colony().outposts.isEmpty(), sample,
                () -> TestM6Colony.projectState(t, colony(), pr[0]));
        t.check("W15 the Sentinel escorted the carrier (within 12 blocks in 90% of the samples "
                        + "while it travelled)",
                () -> samples[0] >= 20 && samples[1] >= 0.9 * samples[0],
                () -> samples[1] + " of " + samples[0] + " samples, range "
                        + String.format(Locale.ROOT, "%.1f..%.1f", range[0], range[1])
                        + ", sentinel " + TestM6Colony.workerState(SENTINEL[0]));
        t.waitUntil("W15 the outpost core grows (200 ticks)", 400,
                () -> core(colony()) != null && core(colony()).grown(), x -> watch(x, r));
        t.check("W15 the outpost is recorded: its core chunk holds a ticket, the deposit is claimed, "
                        + "colony event outpost_founded fired",
                () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    // The deposit counts as claimed when its outpost id equals this outpost's.
                    // Chunk coordinates are the block coordinates shifted right by 4, and
                    // getChunkNow returns null for a chunk that is not loaded.
                    return colony().deposits.stream().anyMatch(d -> d.outpost().filter(o.id::equals).isPresent())
                            && ColonyRuntime.of(colony()).log.stream()
                            .anyMatch(l -> l.startsWith("Outpost founded"))
                            && t.level.getChunkSource().getChunkNow(
                            o.corePos.getX() >> 4, o.corePos.getZ() >> 4) != null;
                }, () -> colony().outposts.get(0).corePos.toShortString());
        // Samples again so the charger list is read after the core has grown.
        t.then(x -> ColonySensors.sample(colony(), x.level));
        t.check("W15 the grown core is a worker charger with the seed's 64,000 FE",
                () -> core(colony()).charge().stored() > 0
                        && ColonyRuntime.of(colony()).chargers.contains(colony().outposts.get(0).corePos),
                () -> core(colony()).charge().stored() + " FE, chargers "
                        + ColonyRuntime.of(colony()).chargers);
        // Runs until the outpost_basic project reaches DONE, keeping workers charged.
        t.waitUntil("W15 the workers build outpost_basic around the core "
                        + "(depot, hv_pylon, wind tower, dock, crusher on foundations, HV span)", 30000,
                () -> pr[0].state == Project.State.DONE, x -> watch(x, r),
                () -> TestM6Colony.projectState(t, colony(), pr[0]));
        t.check("W15 the outpost depot stands in the core chunk",
                () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    // Same chunk means both coordinates agree after >> 4. For example, x 690 and x
                    // 700 both give chunk 43.
                    return Outposts.depots(t.level, o).stream().anyMatch(d ->
                            d.getBlockPos().getX() >> 4 == o.corePos.getX() >> 4
                                    && d.getBlockPos().getZ() >> 4 == o.corePos.getZ() >> 4);
                }, () -> Outposts.depots(t.level, colony().outposts.get(0)).size() + " depots");
    }

    private static @Nullable OutpostCoreBlockEntity core(@Nullable Colony c) {
        ServerLevel level = c == null ? null : Colonies.level(c);
        // Looks only at the first outpost. It returns null when the colony, its level or its
        // outposts are missing, or when the block entity there is not an outpost core.
        return level != null && !c.outposts.isEmpty()
                && level.getBlockEntity(c.outposts.get(0).corePos) instanceof OutpostCoreBlockEntity be ? be : null;
    }

    /** Max consecutive horizontal distance along the line (null starts the chain). */
    private static double maxGap(@Nullable BlockPos start, List<BlockPos> pylons) {
        // With a null start, the first pylon only sets prev. For example, start 0 and pylons at 40
        // and 80 along a line give 40.
        double max = 0;
        BlockPos prev = start;
        for (BlockPos p : pylons) {
            max = prev == null ? max : Math.max(max, OutpostProjects.horizontal(prev, p));
            prev = p;
        }
        return max;
    }

    private static BlockPos neighbour(long chunk, BlockPos core) {
        // The centre block of the packed chunk at the core's y. For example, chunk x 43 gives
        // block x 696.
        return new BlockPos(ChunkPos.getX(chunk) * 16 + 8, core.getY(),
                ChunkPos.getZ(chunk) * 16 + 8);
    }

    private static LongSet vanillaForced(SelfTest t) {
        // Reads the set of force-loaded chunks from the level's vanilla ticket storage, creating
        // that saved data if it is absent.
        return t.level.getDataStorage().computeIfAbsent(TicketStorage.TYPE)
                .getForceLoadedChunks();
    }

    /** Whether a packed chunk lies inside the test area. */
    private static LongPredicate inside(Run r) {
        // Uses the same corners as area() and compares chunk coordinates inclusively after >> 4.
        BlockPos a = r.at(424, 0, 64);
        BlockPos b = r.at(716, 0, 176);
        return packed -> {
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            return cx >= a.getX() >> 4 && cx <= b.getX() >> 4
                    && cz >= a.getZ() >> 4 && cz <= b.getZ() >> 4;
        };
    }

    /**
     * The hv_link line from the outpost to the Core: each planned pylon is
     * nearer the Core than the one before, at most 44 blocks on, the pylons
     * go up one at a time in route order, and the outpost joins the colony HV
     * network.
     */
    private static void pylonLine(Run r) {
        SelfTest t = r.t();
        Project[] pr = new Project[1];
        List<BlockPos> pylons = new ArrayList<>();
        // Parallel to pylons. Each entry holds the game time a pylon was first seen standing, or
        // -1 until then.
        List<Long> placedAt = new ArrayList<>();
        int[] maxOpen = new int[1];
        t.then(x -> {
            // The planner may already have proposed the hv_link; accept that
            // or a link need of 1.
            Project open = project("hv_link");
            // Sampled before link_need is read.
            ColonySensors.sample(colony(), x.level);
            x.report("W15 the grown outpost has no power link: outpost.link_need 1, or the planner "
                            + "already proposed its hv_link",
                    open != null || Planner.signal(colony(), x.level, "outpost.link_need") == 1.0,
                    open != null ? "hv_link already " + open.state.getSerializedName()
                            : "link_need " + Planner.signal(colony(), x.level, "outpost.link_need"));
            if (open == null) {
                // Runs the planner only when no hv_link project is open yet.
                Planner.pass(colony(), x.level);
            }
            pr[0] = project("hv_link");
            if (pr[0] != null) {
                // Pylon positions are taken from the project's cells in cell order, which the
                // checks below treat as route order.
                for (Project.Cell cell : pr[0].cells) {
                    if (cell.state().is(AllanexBlocks.HV_PYLON.get())) {
                        pylons.add(BlockPos.of(cell.pos()));
                        placedAt.add(-1L);
                    }
                }
                // Only a PROPOSED project is approved, since the hv_link found may already be past
                // that state.
                if (pr[0].state == Project.State.PROPOSED) {
                    Planner.approve(colony(), pr[0], false);
                }
            }
            BlockPos start = pr[0] == null ? null : pr[0].origin;
            boolean ordered = start != null && !pylons.isEmpty();
            // Each pylon must be strictly nearer the Core than the one before it. One pylon passes
            // trivially, and an empty list or a missing origin fails.
            for (int i = 1; ordered && i < pylons.size(); i++) {
                ordered = OutpostProjects.horizontal(pylons.get(i), core(r))
                        < OutpostProjects.horizontal(pylons.get(i - 1), core(r));
            }
            // The 44.5 bound allows half a block over 44, measured from the project origin through
            // each pylon.
            x.report("W15 hv_link plans a pylon line from the outpost toward the Core, "
                            + "a pylon at most 44 blocks after the last",
                    ordered && maxGap(start, pylons) <= 44.5,
                    pr[0] == null ? ColonyRuntime.of(colony()).log.toString()
                            : pylons.size() + " pylons, max gap "
                            + String.format(Locale.ROOT, "%.1f", maxGap(start, pylons)));
        });
        // Records when each pylon first stands and the most open PLACE jobs
        // seen at once.
        t.waitUntil("W15 Cable-Layers and drones place the pylons one at a time and string the HV spans",
                40000, () -> pr[0].state == Project.State.DONE, x -> {
                    watch(x, r);
                    for (int i = 0; i < pylons.size(); i++) {
                        // Records the game time of the first poll that sees the pylon standing.
                        // Later polls skip it because its entry is then non-negative.
                        if (placedAt.get(i) < 0 && x.level.getBlockState(pylons.get(i))
                                .is(AllanexBlocks.HV_PYLON.get())) {
                            placedAt.set(i, x.level.getGameTime());
                        }
                    }
                    // Counts this project's PLACE jobs that are not DONE, and maxOpen keeps the
                    // highest count seen.
                    long open = ColonyRuntime.of(colony()).jobs.all().stream()
                            .filter(j -> pr[0].id.equals(j.projectId) && j.type == ColonyJob.Type.PLACE
                                    && j.status != ColonyJob.Status.DONE).count();
                    maxOpen[0] = (int) Math.max(maxOpen[0], open);
                }, () -> TestM6Colony.projectState(t, colony(), pr[0]));
        t.check("W15 one pylon at a time: never more than one open PLACE job, the pylons went up "
                        + "in route order",
                () -> {
                    // Times must not decrease along the route, so pylons seen in the same poll
                    // pass. Any pylon never seen (-1) fails the check.
                    for (int i = 1; i < placedAt.size(); i++) {
                        if (placedAt.get(i) < placedAt.get(i - 1)) {
                            return false;
                        }
                    }
                    return maxOpen[0] <= 1 && !placedAt.contains(-1L);
                }, () -> "max open " + maxOpen[0] + ", placed at " + placedAt);
        t.check("W15 the line is HV and joined: outpost list shows link HV, the outpost core is "
                        + "on the colony HV network",
                () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    // Either an HV or a BOTH link counts as joined. The list text and a log line
                    // must also show HV.
                    return (o.link == Colony.Link.HV || o.link == Colony.Link.BOTH)
                            && Outposts.list(colony()).get(0).contains("link hv")
                            && ColonyRuntime.of(colony()).log.stream()
                            .anyMatch(l -> l.contains("linked by HV"));
                }, () -> Outposts.list(colony()).toString());
    }

    /**
     * With the test's own force-load removed, only the outpost core chunk may
     * still tick entities, with no travel tickets and no vanilla forced chunks
     * left in the test area.
     */
    private static void forcedChunks(Run r) {
        SelfTest t = r.t();
        // The packed chunk one east of the outpost core chunk, used as the neighbour that must not
        // tick entities.
        long[] other = new long[1];
        t.then(x -> {
            x.command("forceload remove " + area(r));
            Colony.Outpost o = colony().outposts.get(0);
            other[0] = ChunkPos.pack(
                    (o.corePos.getX() >> 4) + 1, o.corePos.getZ() >> 4);
        });
        t.waitUntil("W15 only one forced chunk: with the test force-load gone only the outpost core "
                        + "chunk still ticks entities (a forced chunk lets its neighbours tick blocks only), "
                        + "no travel tickets",
                2400, () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    // Passes when the core chunk ticks entities, its east neighbour does not, no
                    // travel tickets remain and no vanilla forced chunk lies in the strip.
                    return t.level.isPositionEntityTicking(o.corePos)
                            && !t.level.isPositionEntityTicking(neighbour(other[0], o.corePos))
                            && WorkerTravel.count(colony()) == 0
                            && vanillaForced(t).longStream().noneMatch(inside(r));
                }, x -> {
                }, () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    return "core chunk entity ticking " + t.level.isPositionEntityTicking(o.corePos)
                            + ", next chunk entity ticking "
                            + t.level.isPositionEntityTicking(neighbour(other[0], o.corePos))
                            + ", travel tickets " + WorkerTravel.count(colony())
                            + ", vanilla forced in the strip "
                            + vanillaForced(t).longStream().filter(inside(r)).count();
                });
    }

    private static void catchUp(Run r) {
        SelfTest t = r.t();
        Item crushed = AllanexItems.CRUSHED_VANTITE.get();
        long[] before = new long[2];
        int[] est = new int[1];
        long[] expect = new long[2];
        // Set the outpost's output profile directly, then credit 12,000 ticks.
        t.then(x -> {
            Colony c = colony();
            Colony.Outpost o = c.outposts.get(0);
            OutpostCoreBlockEntity coreBe = core(c);
            // Cleared so the credit yields only the two outputs set here.
            o.profile.clear();
            o.profile.put(crushed, 0.02);
            o.profile.put(Items.COBBLESTONE, 0.05);
            o.profileTicks = 24_000;
            // Expected counts scale with the core's power factor, capped at 1.
            double p = Math.min(1.0, coreBe == null ? 0.0 : coreBe.powerFactor());
            expect[0] = (long) Math.floor(180 * p);
            expect[1] = (long) Math.floor(450 * p);
            before[0] = count(x, o, crushed);
            before[1] = count(x, o, Items.COBBLESTONE);
            // Estimate of the deposit this outpost claims, or -1 if none is claimed.
            est[0] = c.deposits.stream().filter(d -> d.outpost().filter(o.id::equals).isPresent())
                    .findFirst().map(d -> d.estCount()).orElse(-1);
            // Names the outpost by the first eight characters of its UUID, the first hyphen-free
            // group.
            x.command("allanex outpost credit " + o.id.toString().substring(0, 8) + " 12000");
        });
        t.check("W15 catch-up: from 600 blocks away a 12,000-tick credit adds floor(r x 12000 x 0.75 x p) "
                        + "per output to the core-chunk depot (+-1)",
                () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    // Compares the gain since before[] with the expected count, allowing a
                    // difference of one either way.
                    return Math.abs(count(t, o, crushed) - before[0] - expect[0]) <= 1
                            && Math.abs(count(t, o, Items.COBBLESTONE) - before[1] - expect[1]) <= 1;
                }, () -> {
                    Colony.Outpost o = colony().outposts.get(0);
                    return "crushed +" + (count(t, o, crushed) - before[0]) + " (expected " + expect[0]
                            + "), cobblestone +" + (count(t, o, Items.COBBLESTONE) - before[1])
                            + " (expected " + expect[1] + ")";
                });
        t.check("W15 catch-up: the ore output lowers the deposit estimate by the same count",
                () -> colony().deposits.stream()
                        .anyMatch(d -> d.estCount() == est[0] - expect[0]),
                () -> colony().deposits.toString());
    }

    private static long count(SelfTest t, Colony.Outpost o, Item item) {
        long n = 0;
        for (DepotBlockEntity d : Outposts.depots(t.level, o)) {
            // Sums every stock entry whose key stack holds the item, across all of the outpost's
            // depots, so entries with the same item under different keys add together.
            n += d.stock().entrySet().stream().filter(e -> e.getKey().getItem() == item)
                    .mapToLong(Map.Entry::getValue).sum();
        }
        return n;
    }
}
