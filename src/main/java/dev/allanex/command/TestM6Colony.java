/*
 * Builds and drives the shared colony rig for the M6 self-test run. It grows a Core from a seed
 * and raises it to T3, places three recharge docks and four crates, and spawns three workers. It
 * then chains checks on pattern repair, owner-accepted removals, missing items, recharge and stuck
 * recovery, fuse insertion after a cable snap, pylon climbing and memory decay. setup must come
 * first, because every later step reads the colony through the id it stores in ID and the workers
 * it stores in DRONES and LINEMAN. Each method hands lambdas to the SelfTest's then, waitUntil,
 * check, repeat and waitTicks, so the work happens when the sequence reaches it, not at call time,
 * and run fixes the order of the groups. One-element arrays carry values between those lambdas,
 * since captured locals cannot be reassigned.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyClock;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.PatternLoomBlockEntity;
import dev.allanex.colony.PatternRepair;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.worker.RechargeDockBlockEntity;
import dev.allanex.worker.WorkerBrain;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerMemories;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * M6 shared rig: the Core, the docks, the crates and the workers, plus the
 * colony steps of the M6 run.
 */
final class TestM6Colony {
    /**
     * Holds the colony id between setup's step and every later lookup. It is a one-element array
     * so a lambda can assign it, and it stays null until a Core grows.
     */
    private static final UUID[] ID = new UUID[1];
    /**
     * The two Builder Drones spawned in setup, shared with the other M6 step classes through
     * drones().
     */
    private static final WorkerEntity[] DRONES = new WorkerEntity[2];
    /**
     * The single Lineman, kept in an array so the recharge and stuck steps can take it through the
     * same WorkerEntity[] parameter as the drones.
     */
    private static final WorkerEntity[] LINEMAN = new WorkerEntity[1];

    private TestM6Colony() {}

    /**
     * Looks the colony up in the registry on every call rather than holding the object, and
     * returns null before setup has stored an id.
     */
    static @Nullable Colony colony() {
        return ID[0] == null ? null : Colonies.registry().get(ID[0]);
    }

    /**
     * A fake player under the fixed test owner's profile. It is used for every owner action:
     * planting and upgrading the Core, recording at the loom and the accepted break.
     */
    static FakePlayer owner(SelfTest t) {
        return FakePlayerFactory.get(t.level,
                new GameProfile(TestM3.OWNER, "AllanexTest"));
    }

    /**
     * Places the player 3.5 blocks south of and one block above the clicked block, facing north
     * (yaw 180) and 30 degrees down. It then uses the stack on the centre of the block's top face,
     * as a right-click from that spot would. The stack also goes into the main hand so the held
     * item matches the one being used.
     */
    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180, 30);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0),
                        Direction.UP, clicked, false)));
    }

    // ---- layout ----------------------------------------------------------

    static BlockPos core(TestM6.Run r) {
        // Every rig position comes from r.at, so the whole layout is a set of offsets from the
        // run's base; the Core sits at (60, 0, 110).
        return r.at(60, 0, 110);
    }

    /**
     * Three docks two blocks apart. rechargeAndStuck sends the drone to the first and the Lineman
     * to the third.
     */
    private static List<BlockPos> docks(TestM6.Run r) {
        return List.of(r.at(54, 0, 104), r.at(56, 0, 104), r.at(58, 0, 104));
    }

    /**
     * Four crates in a row along z at x 52. List order is the order in which stock fills them.
     */
    private static List<BlockPos> stores(TestM6.Run r) {
        return List.of(r.at(52, 0, 112), r.at(52, 0, 113),
                r.at(52, 0, 114), r.at(52, 0, 115));
    }

    /** Tops up the buffer of every recharge dock. */
    static void powerDocks(SelfTest t, TestM6.Run r) {
        // Fills each dock's buffer with 50,000 FE and skips positions that hold no dock. The waits
        // call it while they poll, so the docks keep energy through long waits.
        for (BlockPos d : docks(r)) {
            if (t.level.getBlockEntity(d) instanceof RechargeDockBlockEntity dock) {
                dock.buffer().fill(50_000);
            }
        }
    }

    /**
     * Dissolves nearby colonies, grows and upgrades the Core, restricts the templates, places
     * docks and crates, and spawns the workers. Everything later depends on the ID and worker
     * arrays it fills.
     */
    static void setup(TestM6.Run r) {
        SelfTest t = r.t();
        BlockPos core = core(r);
        // colonies of the test owner or close to our Core are dissolved first
        t.then(x -> {
            // Walks a snapshot of the registry, so colonies removed by dissolve cannot disturb the
            // loop. A colony is dissolved if the test owner owns it, or if it sits in this
            // dimension within Manhattan distance 300 of our Core.
            for (Colony c : List.copyOf(Colonies.registry().all())) {
                if (c.owner.equals(TestM3.OWNER)
                        || (c.dimension.equals(x.level.dimension())
                                && c.corePos.distManhattan(core) < 300)) {
                    Colonies.dissolve(c);
                }
            }
            ItemStack seed = new ItemStack(AllanexItems.CORE_SEED.get());
            // The seed is used on the top face of the block under the Core spot, and the Core is
            // then looked up at the spot itself.
            InteractionResult res = use(owner(x), seed, core.below());
            Colony c = Colonies.byCore(x.level, core);
            // A null here leaves colony() returning null, and the report below fails with the use
            // result as its detail.
            ID[0] = c == null ? null : c.id;
            // the shared rig lets the player in like any other fixture test
            if (c != null && x.player != null) {
                c.trusted.add(x.player.getUUID());
            }
            x.report("colony: the test seed grows a Core",
                    res == InteractionResult.SUCCESS && c != null, res.toString());
        });
        // Polls for up to 300 ticks for the state to become ACTIVE. The empty action does nothing
        // between polls.
        t.waitUntil("colony: the Core blooms", 300,
                () -> colony() != null && colony().state == Colony.State.ACTIVE, x -> {
                });
        // upgrade to T2, then to T3
        t.then(x -> use(owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T2.get()),
                core));
        // Each upgrade item is used on the Core block itself, not the block below, and the tier is
        // polled for up to 160 ticks.
        t.waitUntil("colony: the Core upgrades to T2", 160,
                () -> colony().tier == 2, x -> {
                });
        t.then(x -> use(owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T3.get()),
                core));
        // core_upgrade_t3: the Core rises to T3 and the domain to half-size 32
        t.waitUntil("colony: core_upgrade_t3 raises the Core to T3 "
                + "(domain half-size 32)", 160,
                () -> colony().tier == 3
                        && ColonyTiers.domainHalf(colony().tier) == 32, x ->
                // clear the dropped items around the Core
                x.level.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(core).inflate(8))
                        .forEach(e -> e.discard()));
        // only the pattern_repair template stays enabled
        t.then(x -> {
            // Sets enabled on every template key, true only for pattern_repair and false for all
            // others, so no other project competes for the drones during the repair steps.
            ColonyPlans.templates().keySet().forEach(k -> colony()
                    .template(k).enabled = k.equals("pattern_repair"));
            // docks, storage chain (order = insertion priority) and drones
            for (BlockPos d : docks(r)) {
                TestM1.place(x, d, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
            }
            for (BlockPos s : stores(r)) {
                TestM1.place(x, s, AllanexBlocks.CRATE.get().defaultBlockState());
            }
            // The drones spawn two blocks up at x 56 and 58, north of the docks; the Lineman
            // spawns at ground level at x 62.
            for (int i = 0; i < 2; i++) {
                DRONES[i] = spawn(x, AllanexEntities.BUILDER_DRONE.get(),
                        r.at(56 + 2 * i, 2, 100));
            }
            LINEMAN[0] = spawn(x, AllanexEntities.LINEMAN.get(), r.at(62, 0, 100));
        });
        // Joining is detected by the workers' UUIDs appearing in the colony's worker map, and the
        // docks are topped up while it waits.
        t.waitUntil("colony: 2 Builder Drones and a Lineman join (T3 sub-caps 4 and 2)", 100,
                () -> colony().workers.containsKey(DRONES[0].getUUID())
                        && colony().workers.containsKey(DRONES[1].getUUID())
                        && colony().workers.containsKey(LINEMAN[0].getUUID()), x -> powerDocks(x, r));
        // the drone flies: no gravity, its flying speed and no fall damage
        t.check("06 1.1 the drone flies: no gravity, FLYING_SPEED 0.5, "
                        + "no fall damage",
                () -> DRONES[0].isNoGravity()
                        && DRONES[0].getAttributeValue(
                                net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED) == 0.5
                        && !DRONES[0].causeFallDamage(10, 1,
                                t.level.damageSources().fall()),
                () -> "gravity off " + DRONES[0].isNoGravity());
    }

    /**
     * Creates the worker with the COMMAND spawn reason, centres it in x and z on the floor of the
     * block, and adds it to the level. The caller keeps the returned entity for later checks.
     */
    private static WorkerEntity spawn(SelfTest t,
            net.minecraft.world.entity.EntityType<WorkerEntity> type, BlockPos at) {
        WorkerEntity w = type.create(t.level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        t.level.addFreshEntity(w);
        return w;
    }

    /** Fills the crates in order with copies of the stacks; what does not fit is left out. */
    static void stock(SelfTest t, TestM6.Run r, ItemStack... stacks) {
        // Each stack is copied, so the caller's stacks stay untouched. The copy shrinks by what
        // each crate accepts until it is empty. For example, 16 planks that all fit in the first
        // crate stop the loop there, while anything no crate takes is dropped.
        for (ItemStack s : stacks) {
            ItemStack rest = s.copy();
            for (BlockPos p : stores(r)) {
                rest.shrink(TestM1.insertAt(t.level, p, rest));
                if (rest.isEmpty()) {
                    break;
                }
            }
        }
    }

    /** Clears every slot of the rig's crates. */
    private static void emptyStock(SelfTest t, TestM6.Run r) {
        // Sets every slot to the empty resource with amount 0. A listed position that holds no
        // crate is skipped.
        for (BlockPos p : stores(r)) {
            if (t.level.getBlockEntity(p) instanceof CrateBlockEntity c) {
                for (int i = 0; i < c.items().size(); i++) {
                    c.items().set(i, ItemResource.EMPTY, 0);
                }
            }
        }
    }

    // ---- the menu of steps ----------------------------------------------

    static void run(TestM6.Run r) {
        // Shared by repair, which stores the watched pattern instance id, and accept, which reads
        // it, so those two must stay in this order.
        UUID[] instance = new UUID[1];
        repair(r, instance);
        accept(r, instance);
        noItems(r);
        // The drone takes the first dock and a hole east of the press line; the Lineman later
        // takes the third dock and its own hole.
        rechargeAndStuck(r, "06#12 Builder Drone", DRONES, docks(r).get(0),
                r.at(88, 0, 84));
        fuse(r);
        climb(r);
        rechargeAndStuck(r, "06#17 Lineman", LINEMAN, docks(r).get(2),
                r.at(84, 0, 90));
        TestM6Aisle.run(r);
        TestM6Line.run(r);
        // Decay runs last: it advances the colony clock by a full week, and that clock is shared
        // by every earlier step.
        decay(r);
    }

    /** Steps the loom's region buttons to the wanted offset and size, inserts a card and records. */
    static String capture(SelfTest t, BlockPos loom, BlockPos min, Vec3i size,
            String name) {
        // Expects a Pattern Loom entity at the position; the cast throws otherwise.
        PatternLoomBlockEntity be = (PatternLoomBlockEntity) t.level.getBlockEntity(loom);
        // The region is set relative to the loom. In repair, loom (73,0,96), min (70,0,90) and
        // size (7,4,3) give want = {-3, 0, -6, 7, 4, 3}.
        BlockPos rel = min.subtract(loom);
        int[] want = {rel.getX(), rel.getY(), rel.getZ(),
                size.getX(), size.getY(), size.getZ()};
        for (int axis = 0; axis < 6; axis++) {
            // Presses button axis while the value is above the target and axis + 6 while it is
            // below. The guard stops after 64 presses per axis, so a target the buttons cannot
            // reach cannot loop forever.
            for (int guard = 0; guard < 64 && be.data().get(axis) != want[axis]; guard++) {
                be.button(be.data().get(axis) > want[axis] ? axis : axis + 6);
            }
        }
        // Puts one blank pattern card in the card slot before recording. The callers treat a null
        // return from record as success and any text as the error.
        be.card().set(0, ItemResource.of(
                new ItemStack(AllanexItems.PATTERN_CARD.get())), 1);
        return be.record(owner(t), name);
    }

    /** The plank and glass cells of the press line. */
    private static List<BlockPos> lineCells(TestM6.Run r) {
        // Ten cells at z 90: planks at y 0 and glass at y 1 for x 71 to 75, matching what repair
        // places.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = 1; dx <= 5; dx++) {
            out.add(r.at(70 + dx, 0, 90));
            out.add(r.at(70 + dx, 1, 90));
        }
        return out;
    }

    // ---- 06#8-11 pattern_repair (W10) -----------------------------------

    private static void repair(TestM6.Run r, UUID[] instance) {
        SelfTest t = r.t();
        // The capture region from (70,0,90) spans 7x4x3, so it covers x 70 to 76 and z 90 to 92.
        // That takes in both poles, the press and the line, while the loom at z 96 stays outside
        // it.
        BlockPos loom = r.at(73, 0, 96);
        BlockPos poleA = r.at(70, 0, 92);
        BlockPos poleB = r.at(76, 0, 92);
        BlockPos press = r.at(71, 0, 92);
        // Filled by the wait below with the pattern reference read from the loom's card.
        Pattern.Ref[] ref = new Pattern.Ref[1];
        // 06#9: the bottom row is laid first
        long[][] placedAt = new long[2][1];
        t.then(x -> {
            // the rig: a built press line between two copper poles
            TestM4.pole(x, poleA);
            TestM4.pole(x, poleB);
            // Strings the copper span directly between the poles before capture, so the recorded
            // line includes it and the later check can expect it back.
            Grid.addSpan(x.level, poleA, poleB, CableTier.COPPER);
            TestM1.place(x, press, AllanexBlocks.PLATE_PRESS.get()
                    .defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING,
                            Direction.NORTH));
            for (int dx = 1; dx <= 5; dx++) {
                TestM1.place(x, r.at(70 + dx, 0, 90), Blocks.OAK_PLANKS.defaultBlockState());
                TestM1.place(x, r.at(70 + dx, 1, 90), Blocks.GLASS.defaultBlockState());
            }
            // the loom with the card, the region exactly over the line
            TestM1.place(x, loom, AllanexBlocks.PATTERN_LOOM.get()
                    .defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            String err = capture(x, loom, r.at(70, 0, 90), new Vec3i(7, 4, 3),
                    "Press Line");
            x.report("W10 rig: a press line between two copper poles is recorded "
                    + "at the loom", err == null, String.valueOf(err));
        });
        t.waitUntil("W10 the capture finishes: a watched instance and a library entry", 60,
                () -> {
                    // The wait ends only when the card carries a pattern reference and the colony
                    // holds a watched instance of that same pattern.
                    ref[0] = ((PatternLoomBlockEntity) t.level.getBlockEntity(loom))
                            .cardStack().get(AllanexComponents.PATTERN_REF.get());
                    return ref[0] != null && colony().instances.stream().anyMatch(in ->
                            in.pattern().equals(ref[0].id()) && in.watched());
                }, x -> {
                });
        t.then(x -> {
            // Takes the first instance of the recorded pattern; the wait above has already seen
            // one, so orElseThrow does not fire here.
            instance[0] = colony().instances.stream().filter(in ->
                    in.pattern().equals(ref[0].id())).findFirst().orElseThrow().id();
            // Stocks the materials before the blast, so the repair project can draw on them as
            // soon as it appears.
            stock(x, r, new ItemStack(Blocks.OAK_PLANKS, 16),
                    new ItemStack(Blocks.GLASS, 16),
                    new ItemStack(AllanexItems.WOODEN_POLE.get(), 2),
                    new ItemStack(AllanexItems.PLATE_PRESS.get(), 1),
                    new ItemStack(AllanexItems.COPPER_WIRE_SPOOL.get(), 4));
            // 06#8: a blast blanks the back of the line, items cleared out
            x.level.explode(null, r.at(73, 0, 91).getX() + 0.5,
                    r.at(73, 0, 91).getY() + 0.5, r.at(73, 0, 91).getZ() + 0.5,
                    3, Level.ExplosionInteraction.MOB);
            // Discards dropped items within 10 blocks, so the blocks for the repair come only from
            // the crate stock.
            x.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(r.at(73, 0, 91)).inflate(10)).forEach(e -> e.discard());
            // The blast can also hole the one-block stone floor, which is no part of the pattern.
            // A plank over a hole with no solid neighbour is never offered (Builds.supported), so
            // with all five planks' floor gone the repair waited forever; the floor is laid again.
            TestM6.box(r, 67, -1, 85, 79, -1, 97, Blocks.STONE.defaultBlockState());
        });
        // Polls for the newest repair project of this instance to be in an active state, topping
        // up the docks meanwhile.
        t.waitUntil("W10 within 40 ticks a pattern_repair project appears and starts at once", 40,
                () -> {
                    Project p = repairProject(t, instance[0]);
                    return p != null && p.state.active();
                }, x -> powerDocks(x, r));
        // Requires the repair to list at least one missing cell, and requires PatternRepair to
        // count no conflicting cells for this instance.
        t.check("W10 the blast left missing cells and no conflicts",
                () -> !repairProject(t, instance[0]).cells.isEmpty()
                        && PatternRepair.conflicts(colony(), instance[0]) == 0,
                () -> repairProject(t, instance[0]).cells.size() + " cells");
        // Waits up to 6,000 ticks for the project to reach DONE. On each poll it records, per row,
        // the latest game time at which any cell was still air.
        t.waitUntil("W10 the drones put every block back, string the span again, and the press stands", 6000,
                () -> {
                    Project p = repairProject(t, instance[0]);
                    return p != null && p.state == Project.State.DONE;
                }, x -> {
                    powerDocks(x, r);
                    for (BlockPos c : lineCells(r)) {
                        // Gives 0 for the plank row and 1 for the glass row, since the cells sit
                        // at y 0 and y 1 above the base.
                        int lvl = c.getY() - r.base().getY();
                        if (x.level.getBlockState(c).isAir()) {
                            // Keeps the last tick at which a cell of this row was seen missing,
                            // close to when that row was finished; a row never seen empty stays 0.
                            // For example, planks last missing at tick 1200 and glass at 1350 pass
                            // the check below.
                            placedAt[lvl][0] = Math.max(placedAt[lvl][0], x.level.getGameTime());
                        }
                    }
                });
        t.check("W10 the line is whole again: planks, glass, poles, press and "
                        + "the copper span",
                () -> lineCells(r).stream().noneMatch(c -> t.level.getBlockState(c).isAir())
                        && t.level.getBlockState(press).is(AllanexBlocks.PLATE_PRESS.get())
                        && TestM1.spanBetween(t, poleA, poleB) != null,
                () -> "span " + (TestM1.spanBetween(t, poleA, poleB) != null));
        // 06#9
        t.check("W10 bottom row first: the last plank went in no later than "
                        + "the last glass",
                () -> placedAt[0][0] <= placedAt[1][0],
                () -> "planks " + placedAt[0][0] + ", glass " + placedAt[1][0]);
    }

    // the newest repair project of the instance counts
    private static @Nullable Project repairProject(SelfTest t, UUID instance) {
        // Repair projects are matched by the plan id PatternRepair derives from the instance.
        // reduce((a, b) -> b) keeps the last match in list order, and null means the instance has
        // no repair project.
        Identifier plan = PatternRepair.planId(instance);
        return colony().projects.stream().filter(p -> p.plan.equals(plan))
                .reduce((a, b) -> b).orElse(null);
    }

    // ---- 06#10 accepting removed (owner break) ---------------------------

    private static void accept(TestM6.Run r, UUID[] instance) {
        SelfTest t = r.t();
        BlockPos glass = r.at(73, 1, 90);
        // Counts pattern_repair projects before the break, so the check can show that no new one
        // appeared.
        int[] before = new int[1];
        t.then(x -> {
            before[0] = (int) colony().projects.stream()
                    .filter(p -> p.template.getPath().equals("pattern_repair")).count();
            FakePlayer o = owner(x);
            // An empty hand makes this a bare-hand break by the owner's identity.
            o.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            o.gameMode.destroyBlock(glass);
            // let the repair scan run right away
            ColonyRuntime.of(colony()).repairScanAt = x.level.getGameTime() + 1;
        });
        // Gives the repair scan, moved to the next tick through repairScanAt, time to run. The
        // check then needs patternMissing for the instance to be exactly 0; the default of -1 for
        // an absent entry fails it.
        t.waitTicks(60);
        // 06#10
        t.check("W10 accept: the owner's break is an accepted removal, no "
                        + "repair job for that cell",
                () -> t.level.getBlockState(glass).isAir()
                        && colony().projects.stream()
                        .filter(p -> p.template.getPath().equals("pattern_repair"))
                        .count() == before[0]
                        && ColonyRuntime.of(colony()).patternMissing
                                .getOrDefault(instance[0], -1) == 0,
                () -> "missing " + ColonyRuntime.of(colony()).patternMissing);
    }

    // ---- 06#11 no items -> failed (Jade reason) then resume --------------

    private static void noItems(TestM6.Run r) {
        // The plank at x 72, one of the line cells.
        SelfTest t = r.t();
        BlockPos plank = r.at(72, 0, 90);
        // Latched true once any drone shows the item_missing failure.
        boolean[] failed = new boolean[1];
        t.then(x -> {
            // empty the crates but for a single plank
            emptyStock(x, r);
            // Exactly one plank stays in stock, so the repair can start and reserve it.
            stock(x, r, new ItemStack(Blocks.OAK_PLANKS, 1));
            // a stranger breaks a line plank: one more cell is missing now
            net.neoforged.neoforge.common.util.FakePlayer stranger =
                    net.neoforged.neoforge.common.util.FakePlayerFactory.get(x.level,
                            new com.mojang.authlib.GameProfile(
                            java.util.UUID.nameUUIDFromBytes("m6stranger".getBytes()), "Stranger"));
            // The stranger's UUID is built from a fixed name, so it is the same on every run and
            // differs from the owner's. Unlike the owner's break in accept, the steps below expect
            // this break to start a repair.
            stranger.gameMode.destroyBlock(plank);
            // Drops are discarded so the plank cannot come back through a picked-up item.
            x.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(plank).inflate(4)).forEach(e -> e.discard());
        });
        // once the repair is building, strip the storage so the next pull misses
        t.waitUntil("06#11 the repair of the stranger's break starts with the "
                        + "plank reserved", 200,
                () -> colony().projects.stream().anyMatch(p -> p.template.getPath()
                        .equals("pattern_repair") && p.state == Project.State.BUILDING), x -> powerDocks(x, r));
        // The crates are stripped only after the project is BUILDING, so the reservation has
        // already been made and the next pull finds nothing.
        t.then(x -> emptyStock(x, r));
        t.waitUntil("06#11 with empty storage the step fails and the drone "
                        + "shows FAILED item_missing (Jade reason)", 1200,
                () -> failed[0], x -> {
                    powerDocks(x, r);
                    // Checks both drones on each poll and ORs the result in, so a failure that
                    // either drone shows only briefly still counts.
                    for (WorkerEntity d : DRONES) {
                        failed[0] |= d.stateName().equals("failed:item_missing");
                    }
                });
        // cancel the repair and put the plank back
        t.then(x -> {
            // Cancels every open pattern_repair project and puts the plank back by hand, so later
            // steps start with a whole line and no pending repair.
            for (Project p : colony().projects) {
                if (p.template.getPath().equals("pattern_repair") && p.state.open()) {
                    Planner.cancel(colony(), p);
                }
            }
            TestM1.place(x, plank, Blocks.OAK_PLANKS.defaultBlockState());
        });
    }

    // ---- 06#12/17 recharge + stuck -> recovery ---------------------------

    /** Drives a worker through a recharge at the dock and out of a roofed hole. */
    static void rechargeAndStuck(TestM6.Run r, String label, WorkerEntity[] w,
            BlockPos dock, BlockPos hole) {
        // Used for both the drone and the Lineman. Only w[0] is driven, so the second drone in
        // DRONES is left alone.
        SelfTest t = r.t();
        // rate[0] holds the energy at the start of the window, and rate[1] the gain over it.
        int[] rate = new int[2];
        // y[0] is the height when the worker is snapped into the hole, and y[1] the highest height
        // seen since.
        double[] y = new double[2];
        // Starts only from idle, so the drained battery and the dock do not compete with a job in
        // progress.
        t.waitUntil(label + " is idle", 2400, () -> w[0].isIdle(), x -> powerDocks(x, r));
        // 06#12: set the home dock and drain the battery below the reserve
        t.then(x -> {
            // Points the charger memory at the chosen dock, then sets energy 50 below the reserve
            // so the worker heads there.
            w[0].getBrain().setMemory(WorkerMemories.CHARGER_POS.get(),
                    net.minecraft.core.GlobalPos.of(x.level.dimension(), dock));
            w[0].setEnergy(w[0].reserve() - 50);
        });
        // Requires the RECHARGING state together with action code 4; workerState supplies the
        // failure detail.
        t.waitUntil(label + " goes to the recharge dock and charges", 1200,
                () -> w[0].state() == WorkerEntity.State.RECHARGING
                        && w[0].action() == 4, x -> powerDocks(x, r),
                () -> workerState(w[0]));
        t.then(x -> {
            rate[0] = w[0].energy();
        });
        // measure over 20 ticks
        t.repeat(20, x -> powerDocks(x, r));
        // The gain over the window. Besides the 38,000 to 42,000 FE band, the check also accepts a
        // worker that reached capacity, where the gain is cut short.
        t.then(x -> rate[1] = w[0].energy() - rate[0]);
        // 19..21 dock ticks fall into the 20-tick window
        t.check(label + " charges at the config rate "
                        + "(2,000 FE/t; 19 to 21 dock ticks fall in the 20-tick window)",
                () -> (rate[1] >= 38_000 && rate[1] <= 42_000)
                        || w[0].energy() == w[0].workerType.capacity(),
                () -> rate[1] + " FE in 20 ticks");
        // 06#12 exit: full, back to idle
        t.waitUntil(label + " is full and idle again", 2400,
                () -> w[0].isIdle() && w[0].energy() >= w[0].workerType.capacity() - 2000,
                x -> powerDocks(x, r));
        // 06#17: a roofed 1x1 shaft around the worker -> stuck stages and
        // the upward attempt (proved by the rising y, then the hole is opened)
        int[] n = new int[1];
        t.then(x -> {
            // n is the worker's width rounded up to whole blocks. For example, a width of 0.6
            // gives n = 1 and a 1x1 inner shaft.
            n[0] = (int) Math.ceil(w[0].getBbWidth());
            for (int dx = -1; dx <= n[0]; dx++) {
                for (int dz = -1; dz <= n[0]; dz++) {
                    for (int dy = 0; dy <= 3; dy++) {
                        // Cells with dx and dz in 0..n-1 form the shaft and stay open below the
                        // roof. The ring from -1 to n is walled at dy 0 to 2, and dy 3 is stone
                        // over both ring and shaft. For n = 1 that is eight wall columns three
                        // high under a 3x3 roof.
                        boolean inside = dx >= 0 && dz >= 0 && dx < n[0] && dz < n[0];
                        if (!inside || dy == 3) {
                            TestM1.place(x, hole.offset(dx, dy, dz),
                                    Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
            // Centres the worker in the shaft at hole + n/2, which is +0.5 for n = 1.
            w[0].snapTo(hole.getX() + n[0] / 2.0, hole.getY(),
                    hole.getZ() + n[0] / 2.0, 0, 0);
            y[0] = w[0].getY();
            y[1] = y[0];
        });
        t.waitUntil(label + " in a roofed 1x1 hole reaches stuck level 2 "
                        + "and tries to get out upward", 400,
                () -> w[0].getBrain().getMemory(WorkerMemories.STUCK_LEVEL.get())
                        .orElse(0) >= 2 && y[1] > y[0] + 0.2, x -> {
            powerDocks(x, r);
            // Keeps asking the worker to walk 12 blocks east into the walls, so the stuck level
            // climbs. y[1] keeps the highest point reached, which shows the upward attempt.
            WorkerBrain.walkTo(w[0], hole.offset(12, 0, 0), 1);
            y[1] = Math.max(y[1], w[0].getY());
        }, () -> workerState(w[0]) + String.format(Locale.ROOT, " max rise %.2f",
                y[1] - y[0]));
        // open the hole and reset the stuck state
        t.then(x -> {
            // Clears exactly the box the shaft was built in, from (-1, 0, -1) to (n, 3, n), roof
            // included.
            for (BlockPos p : BlockPos.betweenClosed(hole.offset(-1, 0, -1),
                    hole.offset(n[0], 3, n[0]))) {
                x.level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // The stuck state is reset here and recover is called on each poll. The wait passes
            // once the STUCK_LEVEL memory is gone.
            w[0].resetStuck();
        });
        t.waitUntil(label + " recovers once the hole is open", 600,
                () -> !w[0].getBrain().hasMemoryValue(WorkerMemories.STUCK_LEVEL.get()),
                x -> {
                    powerDocks(x, r);
                    w[0].recover();
                });
    }

    // ---- 06#13/14/15 fuse_box after a cable_snap ---------------------------

    private static void fuse(TestM6.Run r) {
        SelfTest t = r.t();
        // Generator pole g and load pole l stand 16 blocks apart on x at z 120.
        BlockPos g = r.at(36, 0, 120);
        BlockPos l = r.at(52, 0, 120);
        BlockPos crank = r.at(36, 0, 121);
        boolean[] cut = new boolean[1];
        t.then(x -> {
            TestM4.pole(x, g);
            TestM4.pole(x, l);
            // a hand crank at the generator end and three storage banks at the other pole
            TestM1.place(x, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
            for (BlockPos b : List.of(r.at(53, 0, 120), r.at(52, 0, 121), r.at(52, 0, 119))) {
                TestM4.bank(x, b);
            }
            Grid.addSpan(x.level, g, l, CableTier.COPPER);
            // Removes earlier cable_snap memories, so the check below can only see the one this
            // overload records.
            colony().memories.removeIf(m -> m.type().equals("cable_snap"));
            // With ASSISTED autonomy the fuse proposal waits for approval, which comes after the
            // colony-clock skip below.
            colony().autonomy = Colony.Autonomy.ASSISTED;
            // Only fuse_box will be enabled, so no other template competes for the workers. It is
            // enabled once the line is strung again: a planner pass between the snap and the
            // restringing would find no span, and its "no site" would hold it back 6000 ticks.
            colony().templates.forEach((k, v) -> v.enabled = false);
        });
        // 06#13: pushing 512 FE/t overloads the copper span until it snaps
        t.waitUntil("W13 a copper span overloaded at 512 FE/t snaps", 400,
                () -> TestM1.spanBetween(t, g, l) == null,
                x -> TestM1.pushEnergy(x, g, 512));
        // The weight is evaluated with 168,000 as the half-life argument, so a value above 0.99
        // means the memory has barely aged.
        t.check("W13 the colony remembers cable_snap with weight 1",
                () -> colony().memories.stream().anyMatch(m -> m.type().equals("cable_snap")
                        && m.weightAt(colony().clock, 168000.0) > 0.99),
                () -> colony().memories.toString());
        // restring the line, clear the snapped cable and items, reset storage
        // and stock a fuse box and spools
        t.then(x -> {
            // Restrings the line before enabling fuse_box, then discards the snapped cable entity
            // and any drops within 24 blocks of g.
            Grid.addSpan(x.level, g, l, CableTier.COPPER);
            colony().template("fuse_box").enabled = true;
            x.level.getEntitiesOfClass(SnappedCableEntity.class,
                    new AABB(g).inflate(24)).forEach(e -> e.discard());
            x.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(g).inflate(24)).forEach(e -> e.discard());
            // The crates are emptied first, so only one fuse box and four copper spools are on
            // hand.
            emptyStock(x, r);
            stock(x, r, new ItemStack(AllanexItems.FUSE_BOX.get(), 1),
                    new ItemStack(AllanexItems.COPPER_WIRE_SPOOL.get(), 4));
        });
        // 06#14: the planner proposes a fuse_box on the source side of the span
        t.waitUntil("W13 the planner proposes a fuse_box (B 85) on the source side of the line", 1200,
                () -> fuseProject() != null, x -> powerDocks(x, r));
        // Accepts the proposal only if it cuts exactly one span and adds two, its first cell is
        // nearer g than l by squared distance, and it was raised from a memory.
        t.check("W13 the fuse goes near the generator end, with a cut of the "
                        + "old span and 2 new spans", () -> {
            Project p = fuseProject();
            BlockPos spot = BlockPos.of(p.cells.get(0).pos());
            return p.cutSpans.size() == 1 && p.spans.size() == 2
                    && spot.distSqr(g) < spot.distSqr(l) && p.fromMemory;
        }, () -> fuseProject().origin.toShortString());
        // 06#15: skip colony time so Assisted approves the proposal
        t.then(x -> {
            // Advances the colony clock by two 24,000-tick skips, 48,000 ticks in all.
            ColonyClock.skip(colony(), 24_000);
            ColonyClock.skip(colony(), 24_000);
        });
        t.waitUntil("W13 after one colony day Assisted approves it and the Lineman cuts the span", 3000,
                () -> cut[0], x -> {
                    powerDocks(x, r);
                    // Latched on any poll where the Lineman's current job is CUT_SPAN, since that
                    // job finishes before the project does.
                    cut[0] |= LINEMAN[0].currentJob() != null
                            && LINEMAN[0].currentJob().type == ColonyJob.Type.CUT_SPAN;
                });
        t.waitUntil("W13 the fuse box stands inline with 2 spans: project done, corrective from memory", 6000,
                () -> fuseProject().state == Project.State.DONE, x -> powerDocks(x, r),
                () -> projectState(t, fuseProject()));
        // Passes when the fuse box stands at the project's first cell, with spans from g to it and
        // from it to l, and no direct g-l span left.
        t.check("W13 the line now runs pole - fuse box - pole", () -> {
            BlockPos spot = BlockPos.of(fuseProject().cells.get(0).pos());
            return t.level.getBlockState(spot).is(AllanexBlocks.FUSE_BOX.get())
                    && TestM1.spanBetween(t, g, spot) != null
                    && TestM1.spanBetween(t, spot, l) != null
                    && TestM1.spanBetween(t, g, l) == null;
        }, () -> "fuse at " + BlockPos.of(fuseProject().cells.get(0).pos()).toShortString());
    }

    private static @Nullable Project fuseProject() {
        // The newest fuse_box project by list order, or null if none exists yet; the proposal wait
        // polls on that null.
        return colony().projects.stream()
                .filter(p -> p.template.getPath().equals("fuse_box"))
                .reduce((a, b) -> b).orElse(null);
    }

    // ---- 06#16 pylon: the Lineman climbs to string an insulated span -----

    private static void climb(TestM6.Run r) {
        SelfTest t = r.t();
        // The two pylons stand 18 blocks apart on x at z 132.
        BlockPos a = r.at(40, 0, 132);
        BlockPos b = r.at(58, 0, 132);
        double[] top = new double[1];
        boolean[] climbed = new boolean[1];
        t.then(x -> {
            TestM6.pylon(x, a);
            TestM6.pylon(x, b);
            stock(x, r, new ItemStack(AllanexItems.INSULATED_CABLE_SPOOL.get(), 4));
            // hand the string job to the colony directly
            int cost = CableTier.INSULATED.itemCost(Math.sqrt(a.distSqr(b)));
            // Queues a STRING_CABLE job from a to b straight into the runtime's job list instead
            // of going through a project.
            ColonyRuntime.of(colony()).jobs.add(new ColonyJob(
                    ColonyJob.Type.STRING_CABLE, null, a, null,
                    AllanexItems.INSULATED_CABLE_SPOOL.get(), cost, 50,
                    4, x.level.getGameTime(), b,
                    CableTier.INSULATED, 0));
            top[0] = 0;
        });
        t.waitUntil("06#16 the Lineman climbs the pylon, strings the insulated span, welds at the second pylon", 4000,
                () -> TestM1.spanBetween(t, a, b) != null && LINEMAN[0].onGround()
                        && LINEMAN[0].currentJob() == null, x -> {
                    powerDocks(x, r);
                    // Action code 3 is taken as proof of climbing, and the flag latches once it is
                    // seen.
                    if (LINEMAN[0].action() == 3) {
                        climbed[0] = true;
                    }
                    // top holds the highest point above the pylon base reached during the wait.
                    top[0] = Math.max(top[0], LINEMAN[0].getY() - a.getY());
                });
        t.check("06#16 it climbed to the pylon top (4 blocks) and came back down",
                () -> climbed[0] && top[0] >= 3.9
                        && LINEMAN[0].getY() - a.getY() < 0.5,
                () -> String.format(Locale.ROOT, "top %.2f, now %.2f", top[0],
                        LINEMAN[0].getY() - a.getY()));
    }

    // ---- W13: memory decay over one colony week --------------------------

    private static void decay(TestM6.Run r) {
        SelfTest t = r.t();
        BlockPos at = r.at(60, 0, 100);
        t.then(x -> {
            // Records a fresh cable_snap memory under the key decaytest, then advances the colony
            // clock by 168,000 ticks, seven 24,000-tick days. The check computes the weight with
            // the configured half-life and needs it between 0.49 and 0.51.
            ColonyMemory.event(colony(), "cable_snap", "decaytest", at);
            ColonyClock.skip(colony(), 168_000);
        });
        t.check("W13 decay: one colony week later the memory weight is 0.5 +- 0.01",
                () -> colony().memories.stream().filter(m -> m.key().equals("decaytest"))
                        .anyMatch(m -> Math.abs(m.weightAt(colony().clock,
                                AllanexConfig.MEMORY_HALF_LIFE_TICKS.get()) - 0.5) <= 0.01),
                () -> colony().memories.stream().filter(m -> m.key().equals("decaytest"))
                        .map(m -> String.valueOf(m.weightAt(colony().clock,
                                168000.0))).toList().toString());
    }

    // ---- shared observation dumps ----------------------------------------

    /** Compact state for the failure logs: project plus its jobs. */
    static String projectState(SelfTest t, @Nullable Project p) {
        // Uses the current colony; the overload below takes it explicitly.
        return projectState(t, colony(), p);
    }

    static String projectState(SelfTest t, @Nullable Colony c, @Nullable Project p) {
        // A null project or colony yields the text "no project" instead of an exception.
        if (p == null || c == null) {
            return "no project";
        }
        StringBuilder sb = new StringBuilder(p.state.getSerializedName()
                + " phase " + p.phase + " cursor " + p.cursor + ", jobs");
        // Lists every runtime job of the project with its type, target, status, attempt count,
        // assignee summary, and block reason if one is set.
        for (ColonyJob j : ColonyRuntime.of(c).jobs.all()) {
            if (p.id.equals(j.projectId)) {
                // The assignee summary needs the entity loaded in this level as a WorkerEntity; an
                // unassigned job or an unloaded assignee prints "-".
                String who = j.assignee != null
                        && t.level.getEntity(j.assignee) instanceof WorkerEntity w
                        ? w.workerType.id().getPath() + " " + w.state()
                                + " at " + w.blockPosition().toShortString()
                                + " walk " + w.getBrain()
                                        .getMemory(MemoryModuleType.WALK_TARGET)
                                        .map(wt -> wt.getTarget().currentBlockPosition().toShortString())
                                        .orElse("-")
                                + " stuck " + w.getBrain()
                                        .getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0)
                        : "-";
                sb.append(" | ").append(j.type).append(' ').append(j.target.toShortString())
                        .append(' ').append(j.status).append(" x").append(j.attempts)
                        .append(' ').append(who)
                        .append(j.blockReason.isEmpty() ? "" : " " + j.blockReason);
            }
        }
        return sb.toString();
    }

    static String workerState(WorkerEntity w) {
        // One-line worker dump for failure messages: state, action code, energy, stuck level (0
        // without the memory), ground flag, position, job type and walk target, with "-" for
        // absent values.
        ColonyJob j = w.currentJob();
        return String.format(Locale.ROOT, "%s action %d energy %d stuck %d ground %s "
                        + "at %.2f %.2f %.2f job %s walk %s",
                w.state(), w.action(), w.energy(),
                w.getBrain().getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0),
                w.onGround(), w.getX(), w.getY(), w.getZ(),
                j == null ? "-" : j.type,
                w.getBrain().getMemory(MemoryModuleType.WALK_TARGET)
                        .map(wt -> wt.getTarget().currentBlockPosition().toShortString())
                        .orElse("-"));
    }

    /**
     * Returns the shared array itself, so callers see the workers that setup stored.
     */
    static WorkerEntity[] drones() {
        return DRONES;
    }

    /** Empties the rig's crates. */
    static void clearStock(SelfTest t, TestM6.Run r) {
        // Lets the other step classes reach the private emptyStock.
        emptyStock(t, r);
    }
}
