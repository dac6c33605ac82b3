/*
 * Drives one scripted in-world test of the colony features through a SelfTest queue: run clears an
 * area, founds a colony with the seed item, waits for it to become active, and then queues the
 * upgrade, handler, by-hand and site steps in that order. The steps share the colony only through
 * the one-slot id array, and each later step reads it back through colony(id), so every step after
 * founding needs that colony to exist. The queued then, waitUntil, check and waitTicks calls run
 * in the order they were added, so a rig built in one step is still there when a later step reads
 * it. byHand runs after handlers and calls the same pressure_valve handler, at a time when the
 * boiler rig and boiler_burst event that handlers leaves are still in place.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyCoreBlockEntity;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyTemplate;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.colony.ProjectFactory;
import dev.allanex.colony.SiteSearch;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.CrateBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** M4 colony tests: the colony is founded and upgraded, the failure-memory signals are read, the
    anti-failure handlers detect on the live geometry, deposited materials finish a project by hand,
    and the two site rules pick their sites. */
final class TestM4Colony {
    /**
     * Holds only static steps, so it is never instantiated.
     */
    private TestM4Colony() {}

    /** Uses {@code stack} from {@code p}'s main hand on the top face of the clicked block. */
    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        // The stack is put in the main hand because the UseOnContext below reads the held item
        // from that hand.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Places the player three blocks south of the block's centre, one block up, with yaw 180
        // so it faces north toward the block and pitch 30 so it looks down onto it.
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180f, 30f);
        // The hit point is the top face centre, the block centre raised by 0.5, with face UP and
        // inside false, which is a plain click on top of the block.
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    static void run(TestM4.Run r) {
        SelfTest t = r.t();
        // Using TestM3.OWNER makes the founded colony count as the test owner's, so the
        // clean-slate step of a later run dissolves it.
        FakePlayer owner = FakePlayerFactory.get(t.level, new GameProfile(TestM3.OWNER, "AllanexTest"));
        // A name-based UUID built from fixed bytes gives the stranger the same id on every run.
        FakePlayer stranger = FakePlayerFactory.get(t.level, new GameProfile(
                UUID.nameUUIDFromBytes("allanex-test-stranger".getBytes(StandardCharsets.UTF_8)),
                "AllanexStranger"));
        // The core sits 26 blocks inside each side of the cleared box (x 4..56, z 64..116), so the
        // T2 half-width of 24 still fits: 30 - 24 = 6 and 90 + 24 = 114 both stay inside.
        BlockPos core = r.at(30, 0, 90);
        // A one-element array lets the lambdas queued below store the colony id that is found
        // later.
        UUID[] id = {null};

        t.then(x -> {
            // Clean slate: dissolve the test owner's colonies and any colony near the core.
            for (Colony c : List.copyOf(Colonies.registry().all())) {
                // Dissolves every colony of the test owner anywhere, and any other owner's colony
                // in this dimension whose core is less than 200 blocks away by Manhattan distance.
                if (c.owner.equals(TestM3.OWNER)
                        || (c.dimension.equals(x.level.dimension()) && c.corePos.distManhattan(core) < 200)) {
                    Colonies.dissolve(c);
                }
            }
            // Clears a 53 x 17 x 53 box to air, sending changes to clients without the neighbour
            // updates that UPDATE_ALL would also trigger.
            for (BlockPos q : BlockPos.betweenClosed(r.at(4, 0, 64), r.at(56, 16, 116))) {
                x.level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Lays a stone floor one block below the cleared box, so the seed is used on solid
            // ground and the later water channel has something to be cut into.
            for (BlockPos q : BlockPos.betweenClosed(r.at(4, -1, 64), r.at(56, -1, 116))) {
                x.level.setBlock(q, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Found the colony by using the seed item.
            InteractionResult res = use(owner, new ItemStack(AllanexItems.CORE_SEED.get()), core.below());
            // The seed was used on the block under the core, so the colony is looked up at core
            // itself; c is null if founding failed.
            Colony c = Colonies.byCore(x.level, core);
            id[0] = c == null ? null : c.id;
            // The player running the test is trusted so they can act on the colony; x.player can
            // be null, for example when no player started the run.
            if (c != null && x.player != null) {
                c.trusted.add(x.player.getUUID());
            }
            // Passes only when the use succeeded and a colony exists at the core; the detail shows
            // the interaction result.
            x.report("T2 colony: the test seed grows a Core",
                    res == InteractionResult.SUCCESS && c != null, res.toString());
        });
        // Waits up to 300 ticks; while id is still null, colony(id) stays null, so a failed
        // founding runs into the timeout.
        t.waitUntil("T2 colony: the Core blooms at T1", 300,
                () -> colony(id) != null && colony(id).state == Colony.State.ACTIVE, x -> {});

        // The order matters: the upgrade to T2 widens the domain that the later rigs at offsets of
        // up to 16 blocks and the crate depend on.
        upgrade(r, owner, stranger, core, id);
        handlers(r, core, id);
        byHand(r, core, id);
        sites(r, core, id);
    }

    /** A project whose materials lie in a crate is approved, reserves them and starts building; the
        blocks a player places then finish it. */
    private static void byHand(TestM4.Run r, BlockPos core, UUID[] id) {
        SelfTest t = r.t();
        // At offset (4, -12) the crate lies well inside the 24-block T2 domain, so the colony can
        // draw on its storage.
        BlockPos crate = core.offset(4, 0, -12);
        Project[] pr = new Project[1];
        t.then(x -> {
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
            if (x.level.getBlockEntity(crate) instanceof CrateBlockEntity cb) {
                // Slot 0 gets exactly 2 valves, the count that the pressure_valve handler gives
                // for the boiler in handlers.
                cb.items().set(0, ItemResource.of(
                        new ItemStack(AllanexItems.PRESSURE_VALVE.get())), 2);
            }
            Colony c = colony(id);
            pr[0] = ProjectFactory.fromHandler(c, x.level, "pressure_valve", tpl("pressure_valve"));
            // The project must be proposed before it is approved.
            Planner.propose(c, pr[0]);
            Planner.approve(c, pr[0], false);
        });
        // Gives the planner up to 600 ticks to reserve the crate's valves and move the project to
        // BUILDING.
        t.waitUntil("T2 by hand: the approved valve project reserves its 2 valves from storage and starts building",
                600, () -> pr[0] != null && pr[0].state == Project.State.BUILDING, x -> {});
        // Each cell position is a packed long; BlockPos.of unpacks it, and the cell's own state is
        // placed there, standing in for a player's building.
        t.then(x -> pr[0].cells.forEach(cl -> TestM1.place(x, BlockPos.of(cl.pos()), cl.state())));
        // Completion must come only from the placed blocks, as the report text notes there is no
        // T2 worker to build them.
        t.waitUntil("T2 by hand: the valves a player places finish the project (no T2 worker yet)",
                200, () -> pr[0].state == Project.State.DONE, x -> {});
    }

    /** The colony with the stored id, or null once it is gone. */
    private static @Nullable Colony colony(UUID[] id) {
        // Reads the registry again on every call, so a dissolved colony shows as null instead of a
        // stale object.
        return id[0] == null ? null : Colonies.registry().get(id[0]);
    }

    /** The paid upgrade: a stranger is refused with the item kept, the owner's use is consumed by the
        100-tick countdown, the colony becomes T2 and grows to 49x49, and a second upgrade is refused. */
    private static void upgrade(TestM4.Run r, FakePlayer owner, FakePlayer stranger, BlockPos core, UUID[] id) {
        SelfTest t = r.t();
        ItemStack[] stack = {null};
        t.then(x -> {
            ItemStack s = new ItemStack(AllanexItems.CORE_UPGRADE_T2.get());
            // The stranger clicks the core block itself, whereas founding clicked the block below
            // it.
            InteractionResult res = use(stranger, s, core);
            x.report("core_upgrade_t2: a player without rights is refused and keeps the item",
                    res == InteractionResult.FAIL && s.getCount() == 1, res.toString());
            stack[0] = new ItemStack(AllanexItems.CORE_UPGRADE_T2.get());
            InteractionResult ok = use(owner, stack[0], core);
            boolean upgrading = x.level.getBlockEntity(core) instanceof ColonyCoreBlockEntity be
                    && be.upgrading();
            // The tier must still be 1 at this point, since the change only happens when the
            // countdown ends.
            x.report("core_upgrade_t2: the owner's use is consumed and starts the 100-tick upgrade",
                    ok == InteractionResult.SUCCESS && stack[0].isEmpty() && upgrading
                            && colony(id).tier == 1,
                    ok + ", upgrading " + upgrading);
        });
        // Allows 140 ticks: the 100-tick countdown plus 40 ticks of slack.
        t.waitUntil("core_upgrade_t2: after 100 ticks the colony is T2", 140,
                () -> colony(id) != null && colony(id).tier == 2, x -> {});
        // With h = 24 the domain spans 2 * 24 + 1 = 49 blocks; the corner (h, h) must map to this
        // colony and (h + 1, 0) just outside it to none.
        t.check("core_upgrade_t2: the domain grows to 49 x 49 and a second upgrade is refused", () -> {
            int h = ColonyTiers.domainHalf(2);
            InteractionResult again = use(owner, new ItemStack(AllanexItems.CORE_UPGRADE_T2.get()), core);
            return h == 24
                    && Colonies.at(t.level, core.offset(h, 0, h)) == colony(id)
                    && Colonies.at(t.level, core.offset(h + 1, 0, 0)) == null
                    && again == InteractionResult.FAIL;
        }, () -> "half " + ColonyTiers.domainHalf(2));
    }

    private static ColonyTemplate tpl(String id) {
        return ColonyPlans.templates().get(id);
    }

    /** Signals mirror the failure memory, and the arrester, valve and span-upgrade handlers detect on
        the live geometry (a surged line, a burst boiler, a hot span). */
    private static void handlers(TestM4.Run r, BlockPos core, UUID[] id) {
        SelfTest t = r.t();
        BlockPos a = core.offset(-16, 0, -16);
        BlockPos b = core.offset(-6, 0, -16);
        BlockPos boiler = core.offset(10, 0, -16);
        BlockPos crank = core.offset(-16, 0, 10);
        // The pulley stands two blocks up on a two-fence base at p.below(2) and p.below(), unlike
        // pulley 2 at ground level.
        BlockPos p = core.offset(-8, 2, 10);             // pulley 1: fence base under it
        BlockPos q = core.offset(0, 0, 10);              // pulley 2
        t.then(x -> {
            Colony c = colony(id);
            // Both signals must read 0 before any event is recorded, so the later values can only
            // come from this step's event.
            boolean before = Planner.signal(c, x.level, "mem.lightning_surge") == 0.0
                    && Planner.signal(c, x.level, "recent.boiler_high") == 0.0;
            // One boiler_high event should raise recent.boiler_high to exactly 1.0 and
            // mem.boiler_high to at least 0.99, which leaves room for a small decay.
            ColonyMemory.event(c, "boiler_high", "test", boiler);
            x.report("signals: mem.<type> and recent.<type> read the failure memory",
                    before && Planner.signal(c, x.level, "recent.boiler_high") == 1.0
                            && Planner.signal(c, x.level, "mem.boiler_high") >= 0.99,
                    "boiler_high " + Planner.signal(c, x.level, "mem.boiler_high"));
            TestM4.pole(x, a);
            TestM4.pole(x, b);
            // The copper span joins the two poles 10 blocks apart, forming the network the
            // arrester handler looks for.
            Grid.addSpan(x.level, a, b, CableTier.COPPER);
            TestM1.placeBig(x, boiler, AllanexBlocks.BOILER.get(), Direction.NORTH);
            TestM1.place(x, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState());
            TestM1.place(x, p.below(2), Blocks.OAK_FENCE.defaultBlockState());
            TestM1.place(x, p.below(), Blocks.OAK_FENCE.defaultBlockState());
            TestM1.place(x, p, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            TestM1.place(x, q, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            // Rope spans run from the crank to pulley 1 and from pulley 1 to pulley 2; both must
            // return OK for the span_upgrade rig to exist.
            Grid.SpanResult s1 = Grid.addSpan(x.level, crank, p, CableTier.ROPE);
            Grid.SpanResult s2 = Grid.addSpan(x.level, p, q, CableTier.ROPE);
            x.report("handler rigs: a copper pole pair, a boiler, and a crank, pulley on fences and pulley on rope",
                    s1 == Grid.SpanResult.OK && s2 == Grid.SpanResult.OK,
                    s1 + ", " + s2);
        });
        // Give the grid a few ticks before the handlers read it.
        t.waitTicks(5);
        t.then(x -> {
            Colony c = colony(id);
            // The surge is recorded at a.east(), next to a pole rather than on it, yet arresters
            // are expected above both poles of that network.
            ColonyMemory.event(c, "lightning_surge", "test", a.east());
            Project pr = ProjectFactory.fromHandler(c, x.level, "lightning_arrester", tpl("lightning_arrester"));
            // Requires exactly 2 cells, each an arrester 3 blocks above either pole a or pole b.
            boolean ok = pr != null && pr.cells.size() == 2
                    && pr.cells.stream().allMatch(cl -> cl.state().is(AllanexBlocks.LIGHTNING_ARRESTER.get())
                    && (BlockPos.of(cl.pos()).equals(a.above(3)) || BlockPos.of(cl.pos()).equals(b.above(3))));
            x.report("handler arrester: an arrester above the top of both poles of the surged network",
                    ok, pr == null ? "none" : pr.cells.size() + " cells");
            ColonyMemory.event(c, "boiler_burst", "test", boiler);
            Project v = ProjectFactory.fromHandler(c, x.level, "pressure_valve", tpl("pressure_valve"));
            // Requires exactly 2 valve cells, each 3 blocks above the boiler's base position.
            boolean vok = v != null && v.cells.size() == 2
                    && v.cells.stream().allMatch(cl -> cl.state().is(AllanexBlocks.PRESSURE_VALVE.get())
                    && BlockPos.of(cl.pos()).getY() == boiler.getY() + 3);
            x.report("handler valve: after a burst memory 2 valves on the boiler top",
                    vok, v == null ? "none" : v.cells.size() + " cells");
            Span hot = TestM1.spanBetween(x, p, q);
            // hotSpans is cleared before adding the p-q span, so that span is the only hot one the
            // handler sees.
            ColonyRuntime.of(c).hotSpans.clear();
            ColonyRuntime.of(c).hotSpans.add(hot.id);
            Project up = ProjectFactory.fromHandler(c, x.level, "span_upgrade", tpl("span_upgrade"));
            // Expects 2 wooden poles, 2 copper spans (the crank-p and p-q rope spans), and 4 cuts.
            boolean uok = up != null && up.cells.size() == 2
                    && up.cells.stream().allMatch(cl -> cl.state().is(AllanexBlocks.WOODEN_POLE.get()))
                    // the pulley on fences gets its pole at the foot of the fence base
                    && up.cells.stream().anyMatch(cl -> BlockPos.of(cl.pos()).equals(p.below(2)))
                    && up.cells.stream().anyMatch(cl -> BlockPos.of(cl.pos()).equals(q))
                    && up.spans.size() == 2
                    && up.spans.stream().allMatch(s -> s.tier() == CableTier.COPPER)
                    && up.cuts.length == 4;
            x.report("handler span_upgrade: both pulleys become wooden poles (on the fence base)"
                            + " and both rope spans become copper",
                    uok, up == null ? "none"
                            : up.cells.size() + " poles, " + up.spans.size() + " spans, "
                          + up.cuts.length + " cuts");
        });
    }

    /** The waterwheel's site rule seeks flowing water, and the lightning mast's rule takes the top of
        the highest column. */
    private static void sites(TestM4.Run r, BlockPos core, UUID[] id) {
        SelfTest t = r.t();
        int z = core.getZ() + 16;
        // The source sits 12 blocks west of the core, one block down in the stone floor, so the
        // channel is carved into that floor.
        BlockPos source = new BlockPos(core.getX() - 12, core.getY() - 1, z);
        BlockPos pillar = core.offset(16, 0, 16);
        t.then(x -> {
            // A stone-floored channel with a water source at its head, and a 6-high stone pillar.
            for (int dx = 0; dx <= 8; dx++) {
                // For dx 0..8 this lays stone underneath and removes the floor stone, making a
                // trench 9 blocks long and 1 deep running east.
                BlockPos p = source.offset(dx, 0, 0);
                x.level.setBlock(p.below(), Blocks.STONE.defaultBlockState(),
                        Block.UPDATE_ALL);
                x.level.setBlock(p, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
            }
            // The water source is placed at the west end of the trench, so the water flows east
            // along it.
            x.level.setBlock(source, Blocks.WATER.defaultBlockState(),
                    Block.UPDATE_ALL);
            // Six stone blocks from pillar.y to pillar.y + 5 make this the highest column near the
            // core.
            for (int y = 0; y < 6; y++) {
                x.level.setBlock(pillar.above(y), Blocks.STONE.defaultBlockState(),
                        Block.UPDATE_ALL);
            }
        });
        // Gives the water 60 ticks to spread along the channel before the waterwheel rule reads
        // it.
        t.waitTicks(60);
        t.then(x -> {
            Colony c = colony(id);
            SiteSearch.Result w = search(c, x, "waterwheel");
            // Checks a full rule score of 1.0, an origin on the channel's z, and a floor at the
            // channel's level.
            x.report("SR_FLOW_WATER: the waterwheel site lies over the flowing channel with 3 flowing cells"
                            + " under the rim",
                    w != null && w.ruleScore() == 1.0
                            && w.origin().getZ() == z && w.floor() == source.getY(),
                    w == null ? "no site" : w.origin().toShortString() + " rule " + w.ruleScore());
            SiteSearch.Result m = search(c, x, "lightning_mast");
            // The floor must be pillar.y + 5, the top stone block, and the origin must be directly
            // above the pillar.
            x.report("SR_PEAK: the lightning mast site is the top of the highest column",
                    m != null && m.floor() == pillar.getY() + 5
                            && m.origin().getX() == pillar.getX() && m.origin().getZ() == pillar.getZ(),
                    m == null ? "no site" : m.origin().toShortString() + " floor " + m.floor());
        });
    }

    /** Runs a site search for at most 64 steps and returns its best site, or null. */
    private static SiteSearch.@Nullable Result search(Colony c, SelfTest x, String template) {
        // Drop pending proposals so they do not take part in the search.
        c.projects.removeIf(p -> p.state == Project.State.PROPOSED);
        // Both the template and its plan are looked up by the template id; orElseThrow throws if
        // the template has no plan.
        ColonyTemplate tpl = tpl(template);
        SiteSearch s = SiteSearch.start(c, x.level, template, tpl,
                ColonyPlans.plan(tpl.plan().orElseThrow()));
        // A null start means there was no search to run, and this returns null.
        if (s == null) return null;
        // Runs at most 64 steps with a budget of 256 each, stopping early once the search reports
        // done.
        for (int i = 0; i < 64 && !s.done(); i++) s.step(c, x.level, 256);
        return s.best();
    }
}
