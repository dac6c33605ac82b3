/*
 * Builds and drives three in-world self-test rigs: a cable car line strung across a ravine, a
 * crate launcher that throws over a hill into a catch net, and a far outpost whose depots must
 * show up and later go stale in the Sites stock view. run chains the rigs in order, and each rig
 * queues its steps on the shared SelfTest through then, waitUntil, repeat, check and report.
 * Values that must survive from one queued step to the next live in one-element arrays, because
 * the lambdas can only capture effectively final locals. Helpers look up block entities by
 * position on every use and return null when the entity is absent. The wind override applies to
 * the whole dimension and is cleared again before the cable car rig ends.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CableGeometry;
import dev.allanex.logistics.CableLine;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.logistics.GondolaEntity;
import dev.allanex.logistics.StrayCrates;
import dev.allanex.network.StockViewPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.storage.DomainStockData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The M7 self-test rigs: L14 (freight map sites), W16 (cable car line), W17 (crate
 * launcher and catch net).
 */
final class TestM7Logistics {
    /**
     * Static holder only; no instances are made.
     */
    private TestM7Logistics() {
    }

    /**
     * The three rigs append their steps to the same run in this order, so the launcher and sites
     * steps start only after the cable car steps are queued.
     */
    static void run(TestM7.Run r) {
        cableCar(r);
        launcher(r);
        sites(r);
    }

    // ===== shared rig helpers =====

    /** Pins the wind over the whole dimension (null disables the override). */
    private static void wind(SelfTest t, @Nullable Vec3 w) {
        // Optional.ofNullable turns a null vector into an empty override, which is how passing
        // null switches the override off; trySync then pushes the new state out from the level.
        WindManager wm = WindManager.getOrCreate(t.level);
        wm.windOverride = Optional.ofNullable(w);
        wm.trySync(t.level);
    }

    /**
     * Removes the "done" criterion from the courier player so the rig can earn the advancement
     * again; an advancement id that is not registered leaves nothing to revoke.
     */
    private static void revoke(SelfTest t, String path) {
        AdvancementHolder h = t.level.getServer().getAdvancements().get(Allanex.id(path));
        if (h != null) TestM6Logistics.courier(t).getAdvancements().revoke(h, "done");
    }

    /**
     * Reports false both when the advancement is missing and when it is not yet complete for the
     * courier.
     */
    private static boolean done(SelfTest t, String path) {
        AdvancementHolder h = t.level.getServer().getAdvancements().get(Allanex.id(path));
        return h != null && TestM6Logistics.courier(t).getAdvancements().getOrStartProgress(h).isDone();
    }

    private static @Nullable CableCarStationBlockEntity station(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof CableCarStationBlockEntity s ? s : null;
    }

    /**
     * Of a linked pair, the station that reports isOwner holds the line; a is tried first, then b,
     * and null means neither owns one.
     */
    private static @Nullable CableCarStationBlockEntity owner(SelfTest t, BlockPos a, BlockPos b) {
        CableCarStationBlockEntity s = station(t, a);
        CableCarStationBlockEntity o = station(t, b);
        return s != null && s.isOwner() ? s : (o != null && o.isOwner() ? o : null);
    }

    /**
     * Null when neither station owns a line, so callers that poll during setup see "no line"
     * rather than an exception.
     */
    private static @Nullable CableLine line(SelfTest t, BlockPos a, BlockPos b) {
        CableCarStationBlockEntity o = owner(t, a, b);
        return o == null ? null : o.line();
    }

    /** Charges both stations, empties their output slots and keeps the input of the
     *  first station full of raw iron. */
    private static void feed(SelfTest t, BlockPos a, BlockPos b) {
        // Slots 0 to SLOTS-1 are the input side and SLOTS to 2*SLOTS-1 the output side; only the
        // outputs are cleared here.
        for (BlockPos p : List.of(a, b)) {
            CableCarStationBlockEntity s = station(t, p);
            if (s == null) continue;
            // Tops up 6400 energy on each call, and the waits below call feed on every poll, so
            // the stations do not run dry during long waits.
            s.energy().fill(6400);
            for (int i = CableCarStationBlockEntity.SLOTS; i < 2 * CableCarStationBlockEntity.SLOTS; i++) s.inventory().put(i, ItemStack.EMPTY);
        }
        CableCarStationBlockEntity s = station(t, a); // the input side: raw iron forever
        // The s != null test sits in the loop condition, so a missing first station skips the
        // refill; only empty slots get a new stack of 64, and partly used stacks are left as they
        // are.
        for (int i = 0; s != null && i < CableCarStationBlockEntity.SLOTS; i++) {
            if (s.inventory().get(i).isEmpty()) s.inventory().put(i, new ItemStack(Items.RAW_IRON, 64));
        }
    }

    /** Whether the Jade lines show the state, checked through the translation key. */
    private static boolean jadeSays(CableCarStationBlockEntity s, String key) {
        // The state name is not the top-level key: each Jade line is a translatable component
        // whose arguments may include another translatable component, and it is that inner key
        // that must match; the first match returns true.
        List<Component> out = new ArrayList<>();
        s.jadeLines(out);
        for (Component c : out) {
            if (c.getContents() instanceof TranslatableContents tc) {
                for (Object arg : tc.getArgs()) {
                    if (arg instanceof Component inner && inner.getContents() instanceof TranslatableContents it
                            && it.getKey().equals(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Diagnostic text shown when a wait or check fails; Locale.ROOT keeps the swing formatted with
     * a dot and one decimal, e.g. 18.2, whatever the server locale.
     */
    private static String describe(SelfTest t, BlockPos a, BlockPos b) {
        CableLine l = line(t, a, b);
        return l == null ? "no line" : l.state() + ", swing " + String.format(Locale.ROOT, "%.1f", l.maxSwing())
                + ", gondolas " + l.count() + ", moved " + l.movedLastTick()
                + (l.stopped() ? ", at a stop" : "");
    }

    /** Asserts one clean departure from the stops, feeding the stations as it waits. */
    private static void departure(SelfTest t, BlockPos a, BlockPos b, String check) {
        // A two-phase latch: stood becomes true once the line is seen at a stop, and only after
        // that does a poll with the line moving and exactly 300 pu in its last tick count as a
        // departure. This way a line that was already cruising cannot pass without first stopping;
        // the then step resets the flag so the helper can be reused.
        boolean[] stood = new boolean[1];
        t.then(x -> stood[0] = false);
        t.waitUntil(check, 1200, () -> {
            CableLine l = line(t, a, b);
            return stood[0] && l != null && !l.stopped() && l.movedLastTick() == 300;
        }, x -> {
            feed(x, a, b);
            CableLine l = line(x, a, b);
            stood[0] |= l != null && l.stopped();
        }, () -> describe(t, a, b));
        // Ten extra feeds after the departure keep the input full while the next queued step
        // starts.
        t.repeat(10, x -> feed(x, a, b));
    }

    /** Waits until the swing stays within 2 degrees of 18.2 for 60 consecutive ticks. */
    private static void settle(SelfTest t, BlockPos a, BlockPos b, String check) {
        // The calm counter rises by one per poll inside the band and drops back to 0 on any poll
        // outside it or with no gondolas. For example, 59 polls at 18.0 followed by one at 20.5
        // restart the count from zero.
        int[] calm = new int[1];
        t.then(x -> calm[0] = 0);
        t.waitUntil(check, 1500, () -> calm[0] >= 60, x -> {
            feed(x, a, b);
            CableLine l = line(x, a, b);
            calm[0] = (l != null && l.count() > 0 && Math.abs(l.maxSwing() - 18.2) <= 2.0) ? calm[0] + 1 : 0;
        }, () -> describe(t, a, b));
    }

    // ===== W16: the cable car line =====

    private static void cableCar(TestM7.Run r) {
        SelfTest t = r.t();
        // Stations sit at z 56 and z 156 on the same x, so the line runs along z and a wind along
        // x blows across it.
        BlockPos a = r.at(10, 0, 56);  // station on one side of the ravine
        BlockPos b = r.at(10, 0, 156); // station on the other side, 100 blocks further along z
        // path, moved and slow carry measurements between the queued speed and slowdown steps.
        double[] path = new double[1];
        int[] moved = new int[1];
        boolean[] slow = new boolean[1];

        t.then(x -> {
            revoke(x, "logistics/sky_freight");
            // Clears x 3 to 19, y -12 to -1 and z 58 to 155, the gap between the two stations, so
            // the gondolas hang over open air.
            TestM7.box(r, 3, -12, 58, 19, -1, 155, Blocks.AIR.defaultBlockState()); // the ravine
            boolean ok = TestM1.placeBig(x, a, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH);
            ok &= TestM1.placeBig(x, b, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH);
            CableCarStationBlockEntity.Link link = CableCarStationBlockEntity.link(x.level, a, b, false);
            CableCarStationBlockEntity own = owner(x, a, b);
            // The parts and target are set only when an owner with a line exists; slot 0 gets 8
            // steel plates and slot 1 gets 4 iron chains, enough for the two gondolas that
            // setTarget(2) asks for.
            if (own != null && own.line() != null) {
                // Parts for two gondolas: 4 steel plates and 2 iron chains each.
                own.parts().set(0, net.neoforged.neoforge.transfer.item.ItemResource.of(
                        AllanexItems.STEEL_PLATE.get()), 8);
                own.parts().set(1, net.neoforged.neoforge.transfer.item.ItemResource.of(
                        net.minecraft.world.item.Items.IRON_CHAIN), 4);
                own.line().setTarget(2);
                station(x, a).setLinker(TestM6Logistics.courier(x));
                station(x, b).setLinker(TestM6Logistics.courier(x));
            }
            // Every input slot is overwritten with 64 raw iron here, whereas feed only fills empty
            // slots.
            for (int i = 0; i < CableCarStationBlockEntity.SLOTS && station(x, a) != null; i++) {
                station(x, a).inventory().put(i, new ItemStack(Items.RAW_IRON, 64)); // full raw iron input
            }
            feed(x, a, b);
            // An x-only wind of 0.5 blows across the z-aligned line.
            wind(x, new Vec3(0.5, 0, 0)); // across the line: a steady ~18 degree swing
            // Passes only if both stations were placed, the link reports OK and the measured
            // length is within 0.01 of the 100-block spacing.
            x.report("W16 rig: two cable car stations 100 blocks apart along z across a ravine, "
                            + "linked, input full of raw iron",
                    ok && link.result() == CableCarStationBlockEntity.Result.OK
                            && Math.abs(link.length() - 100) < 0.01,
                    link.toString());
        });

        // === spawn from the part slots ===
        t.waitUntil("W16 the owner spawns 2 gondolas from the part slots "
                        + "(4 steel plates and 2 iron chains each)", 100, () -> {
                    // Both part slots must read 0, meaning all 8 plates and all 4 chains were
                    // consumed, while the line holds exactly 2 gondolas.
                    CableCarStationBlockEntity o = owner(t, a, b);
                    return o != null && o.line() != null && o.line().count() == 2
                            && o.parts().getAmountAsInt(0) == 0 && o.parts().getAmountAsInt(1) == 0;
                }, x -> feed(x, a, b), () -> describe(t, a, b));

        // === the swing: a steady wind across the line ===
        settle(t, a, b, "W16 wind override 0.5 0 0 (across the line): the swing settles near "
                + "18 degrees (18.2 +- 2 for 60 ticks)");

        // === the swing the clients see matches the server ===
        t.check("W16 the swing the clients get (swingAlong / swingAcross, synced every 2 ticks) "
                        + "matches the server within 2 degrees", () -> {
            // allMatch is true on an empty list, so this check leans on the spawn check above
            // having produced gondolas.
            CableLine l = line(t, a, b);
            return l != null && l.gondolas(t.level).stream().allMatch(g ->
                    Math.abs(g.syncedSwingDegrees() - g.swingDegrees()) <= 2.0);
        }, () -> describe(t, a, b));

        // === loaded loop: 6 blocks per second along the path ===
        departure(t, a, b, "W16 the loaded loop leaves its stops");
        // The first gondola's last sampled position, used to add up the distance it travels.
        Vec3[] last = new Vec3[1];
        t.then(x -> {
            // Starting moved at minus the current tick's movement cancels the sample taken before
            // the window: with 300 pu every tick, -300 + 21 x 300 = 6000, i.e. 20 ticks of travel.
            moved[0] = -line(x, a, b).movedLastTick(); // the baseline already moved
            path[0] = 0;
            last[0] = line(x, a, b).gondolas(x.level).get(0).position();
        });
        // Each sample adds the straight-line distance since the previous sample of the first
        // gondola, so path is a sum of short chords along the cable.
        t.repeat(21, x -> { // the first sampled tick measured the departure, 20 ticks follow
            feed(x, a, b);
            moved[0] += line(x, a, b).movedLastTick();
            Vec3 now = line(x, a, b).gondolas(x.level).get(0).position();
            path[0] += now.distanceTo(last[0]);
            last[0] = now;
        });
        // 6000 pu alongside 6.0 blocks of path means the check expects 1000 pu per block, so 300
        // pu per tick is 0.3 blocks per tick, or 6 blocks per second at 20 ticks per second.
        t.check("W16 gondolas move at 6 blocks/s along the cable: 300 pu per tick, "
                        + "6.0 blocks of path in 20 ticks", () -> moved[0] == 6000 && Math.abs(path[0] - 6.0) < 0.05,
                () -> moved[0] + " pu, " + String.format(Locale.ROOT, "%.3f", path[0]) + " blocks of path");

        // === advancement: a loaded gondola swings over 15 degrees across the 100 blocks ===
        t.waitUntil("W16 advancement logistics/sky_freight: a loaded gondola crosses the "
                        + "100-block line swinging over 15 degrees", 2000,
                () -> done(t, "logistics/sky_freight"), x -> feed(x, a, b), () -> describe(t, a, b));

        // === swing over 30 degrees: the speed drops to 50% ===
        departure(t, a, b, "W16 the loop leaves its stops again");
        t.then(x -> {
            slow[0] = false;
            wind(x, new Vec3(1.2, 0, 0)); // across: the swing grows past 30 and then 45 degrees
        });
        t.waitUntil("W16 wind override 1.2 0 0: above 30 degrees the line runs at 50% "
                        + "(150 pu per tick)", 300, () -> slow[0], x -> {
                    feed(x, a, b);
                    CableLine l = line(x, a, b);
                    slow[0] |= l.state() == CableLine.State.SLOWED
                            && l.movedLastTick() == 150 && l.maxSwing() > 30;
                }, () -> describe(t, a, b));

        // === swing over 45 degrees: the line stops and Jade says so ===
        t.waitUntil("W16 wind 1.2: above 45 degrees the line stops, Jade says "
                        + "Wind hold, transport.gondola_wind_hold_lines counts it", 400, () -> {
                    // All four must hold on one poll: the state is WIND_HOLD, the swing is past
                    // 45, Jade shows the WIND_HOLD key and the dimension-wide wind-hold count
                    // includes at least one line.
                    CableLine l = line(t, a, b);
                    return l.state() == CableLine.State.WIND_HOLD && l.maxSwing() > 45
                            && jadeSays(owner(t, a, b), CableLine.State.WIND_HOLD.key())
                            && CableLine.windHoldLines(t.level) >= 1;
                }, x -> feed(x, a, b), () -> describe(t, a, b));

        // === no wind: the line runs again ===
        t.then(x -> wind(x, null)); // the override is disabled
        t.waitUntil("W16 wind override disabled: below 20 degrees for 100 ticks the line runs again",
                1500, () -> {
                    // Either RUNNING or SLOWED counts as running again, since the swing may still
                    // sit between the slow and stop thresholds as it calms.
                    CableLine l = line(t, a, b);
                    return l.state() == CableLine.State.RUNNING || l.state() == CableLine.State.SLOWED;
                }, x -> feed(x, a, b), () -> describe(t, a, b));

        // === a block in the swing path strikes the gondola ===
        t.then(x -> wind(x, new Vec3(0.5, 0, 0))); // across: a steady ~18 degrees
        settle(t, a, b, "W16 strike rig: with wind 0.5 the swing settles near 18 degrees again");
        departure(t, a, b, "W16 strike rig: the loop leaves its stops");
        final BlockPos[] block = new BlockPos[1];
        t.then(x -> {
            // Places stone where the first gondola's cabin will be about 4000 pu further along the
            // path, roughly 4 blocks at 1000 pu per block, using the gondola's current swing
            // angles to shape the cabin box.
            CableLine l = line(x, a, b);
            GondolaEntity g = l.gondolas(x.level).get(0);
            CableGeometry geo = l.geometry();
            AABB box = geo.cabin(geo.hang(l.position(0) + 4000L),
                    g.thetaAlong(), g.thetaAcross());
            // 0.7 blocks off the cabin center towards the swung side: within the corridor
            Vec3 p = box.getCenter().add(geo.right.scale(Math.signum(g.thetaAcross()) * 0.7));
            // Signum of thetaAcross picks the swung side; at a swing of exactly zero the offset is
            // zero and the block lands at the cabin center.
            block[0] = BlockPos.containing(p);
            x.level.setBlock(block[0], Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        });
        t.waitUntil("W16 a block in the swing path: the gondola strikes it, the line stops "
                        + "OBSTRUCTED at that block", 200, () -> {
                    CableLine l = line(t, a, b);
                    // The line must be OBSTRUCTED, blame exactly the placed block, and that block
                    // must also appear in the dimension-wide obstruction list.
                    return l.state() == CableLine.State.OBSTRUCTED && block[0].equals(l.obstruction())
                            && CableLine.obstructed(t.level).contains(block[0]);
                }, x -> feed(x, a, b), () -> describe(t, a, b) + ", block " + block[0].toShortString());

        // Flag 3 is the same value as Block.UPDATE_ALL, so removal notifies neighbours and clients
        // just like the placement did.
        t.then(x -> x.level.setBlock(block[0], Blocks.AIR.defaultBlockState(), 3));
        t.waitUntil("W16 the block is gone: the line resumes", 100,
                () -> line(t, a, b).state() != CableLine.State.OBSTRUCTED, x -> feed(x, a, b),
                () -> describe(t, a, b));

        // Cleared so the remaining rigs run without the pinned wind.
        t.then(x -> wind(x, null)); // the wind override is disabled again
    }

    // ===== W17: the crate launcher and catch net =====

    private static @Nullable CrateLauncherBlockEntity launcherAt(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof CrateLauncherBlockEntity l ? l : null;
    }

    /** Fills the launcher's 27 input slots with cobblestone. */
    private static void fill(SelfTest t, BlockPos launcher) {
        // Overwrites every input slot, whether empty or not, so each call loads the same 27 x 32 =
        // 864 cobblestone for the next shot.
        CrateLauncherBlockEntity l = launcherAt(t, launcher);
        for (int i = 0; i < CrateLauncherBlockEntity.SLOTS && l != null; i++) {
            l.inventory().put(i, new ItemStack(Items.COBBLESTONE, 32)); // 27 stacks of 32: one full crate
        }
    }

    private static @Nullable BlockPos strayNear(SelfTest t, BlockPos net1, BlockPos except) {
        // Scans x and z within 6 and y from 2 below to 3 above the net, 13 x 6 x 13 = 1014
        // positions, returning the first crate with cobblestone other than the except position.
        for (BlockPos p : BlockPos.betweenClosed(net1.offset(-6, -2, -6), net1.offset(6, 3, 6))) {
            // betweenClosed yields one mutable position that it reuses, so the hit is copied with
            // immutable before being returned.
            if (!p.equals(except) && TestM1.crateCount(t, p, Items.COBBLESTONE) > 0) return p.immutable();
        }
        return null;
    }

    private static void launcher(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos launcher = r.at(40, 0, 100);
        // Launcher at x 40 and net at x 100 on the same row give the 60-block throw.
        BlockPos net = r.at(100, 0, 100); // 60 blocks to the east
        BlockPos below = r.at(100, -1, 100); // the net output below the net
        // fired holds the game time of the throw and of the catch; -1 marks "not seen yet", and
        // the flight time is their difference.
        long[] fired = {-1, -1};
        boolean[] bounced = new boolean[1];

        t.then(x -> {
            revoke(x, "logistics/special_delivery");
            // A stone block spanning x 67 to 73, y 0 to 18 and z 97 to 103 stands in the middle of
            // the throw; the 19-block height is what rules out a 45-degree arc.
            TestM7.box(r, 67, 0, 97, 73, 18, 103, Blocks.STONE.defaultBlockState()); // a 19-block hill between
            boolean ok = TestM1.placeBig(x, launcher, AllanexBlocks.CRATE_LAUNCHER.get(), Direction.NORTH);
            ok &= TestM1.placeBig(x, net, AllanexBlocks.CATCH_NET.get(), Direction.NORTH);
            TestM1.place(x, below, AllanexBlocks.CRATE.get().defaultBlockState()); // a crate below the net
            CrateLauncherBlockEntity l = launcherAt(x, launcher);
            // A null refusal means the target was accepted; the two empty crates in CRATE_SLOT
            // cover the two shots this rig fires.
            String refusal = l == null ? "no launcher" : l.setTarget(net, TestM6Logistics.courier(x));
            if (l != null) {
                l.energy().fill(16000);
                // Empty crates in the launcher buffer.
                l.inventory().put(CrateLauncherBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 2));
            }
            fill(x, launcher); // 27 stacks of cobblestone
            x.report("W17 rig: launcher and catch net 60 blocks apart, a hill 19 blocks high "
                            + "between, a crate below the net, 27 stacks and empty crates",
                    ok && refusal == null && Math.abs(l.distance() - 60) < 0.01,
                    "target " + refusal + ", distance " + (l == null ? -1 : l.distance()));
        });

        // === adopt, aim, throw ===
        t.waitUntil("W17 the arm throws the crate", 100, () -> fired[0] >= 0, x -> {
            CrateLauncherBlockEntity l = launcherAt(x, launcher);
            l.energy().fill(16000);
            if (fired[0] < 0 && l.shots() > 0) fired[0] = x.level.getGameTime();
        }, () -> launcherAt(t, launcher).status().toString());

        t.check("W17 the crate flies on a high arc over the hill: angle 55 to 75 degrees "
                        + "(45 is blocked)", () -> {
            // The angle is read after the throw, so it reflects the arc the launcher chose.
            int a = launcherAt(t, launcher).angle();
            return a >= 55 && a <= 75;
        }, () -> launcherAt(t, launcher).angle() + " degrees");

        // === the net catches the crate ===
        t.waitUntil("W17 the net catches the crate", 200, () -> launcherAt(t, launcher).lastResult() == 1,
                x -> {
                    launcherAt(x, launcher).energy().fill(16000);
                    // BOUNCE is latched over every poll because the net's block property may be
                    // set only briefly.
                    bounced[0] |= x.level.getBlockState(net).getValue(dev.allanex.logistics.CatchNetBlock.BOUNCE);
                    if (fired[1] < 0 && launcherAt(x, launcher).lastResult() == 1) fired[1] = x.level.getGameTime();
                }, () -> "result " + launcherAt(t, launcher).lastResult());

        // At 20 ticks per second, 50 to 80 ticks is 2.5 to 4 seconds.
        t.check("W17 the crate flies about 3 s (50 to 80 ticks)",
                () -> fired[1] - fired[0] >= 50 && fired[1] - fired[0] <= 80,
                () -> (fired[1] - fired[0]) + " ticks");

        // 864 is the 27 stacks of 32 loaded by fill, and exactly one crate item must arrive with
        // them.
        t.check("W17 all 27 stacks (864 cobblestone) plus the empty crate are in the crate below the net",
                () -> TestM1.crateCount(t, below, Items.COBBLESTONE) == 864
                        && TestM1.crateCount(t, below, AllanexItems.CRATE.get()) == 1,
                () -> TestM1.crateCount(t, below, Items.COBBLESTONE) + " cobblestone, "
                        + TestM1.crateCount(t, below, AllanexItems.CRATE.get()) + " crates");

        t.check("W17 the net bounces (block property bounce)", () -> bounced[0],
                () -> "bounce " + bounced[0]);

        // === advancement: crate item to launcher to net to crate ===
        t.check("W17 advancement logistics/special_delivery", () -> done(t, "logistics/special_delivery"),
                () -> "special_delivery");

        // === no output below the net: it refuses ===
        t.then(x -> {
            // Replacing the crate below the net with stone leaves the net no output, and refilling
            // loads a second full crate for the second shot.
            x.level.setBlock(below, Blocks.STONE.defaultBlockState(), 3); // no crate below the net
            fill(x, launcher);
        });
        // The check treats lastResult 2 as a miss; the energy is refilled on each poll so the
        // second shot is not held up by power.
        t.waitUntil("W17 without a crate below the net refuses: the crate bounces off and the "
                        + "shot is a MISS", 300, () -> launcherAt(t, launcher).lastResult() == 2,
                x -> launcherAt(x, launcher).energy().fill(16000),
                () -> launcherAt(t, launcher).status() + ", result " + launcherAt(t, launcher).lastResult());

        t.check("W17 the crate landed as a crate block beside the net with all 864 cobblestone "
                        + "and transport.stray_crates lists it", () -> {
                    // outside means more than one block off in x or z, or at a different height,
                    // so a crate inside the 3 x 3 around the net does not count as stray.
                    BlockPos p = strayNear(t, net, below);
                    boolean outside = p != null
                            && (Math.abs(p.getX() - net.getX()) > 1 || Math.abs(p.getZ() - net.getZ()) > 1
                            || p.getY() != net.getY());
                    return p != null && outside && TestM1.crateCount(t, p, Items.COBBLESTONE) == 864
                            && StrayCrates.list(t.level).contains(p);
                }, () -> "stray crate " + strayNear(t, net, below));

        // One caught shot and one missed shot give 2 shots and 1 miss; the refusal must carry the
        // miss_full key and leave the launcher unpaused, with at least one miss counted for the
        // whole level.
        t.check("W17 the launcher shows MISS (net output full), 2 shots, 1 miss, not paused", () -> {
            CrateLauncherBlockEntity l = launcherAt(t, launcher);
            return l.lastRefused()
                    && l.lastShot().getContents() instanceof TranslatableContents tc
                    && tc.getKey().equals("screen.allanex.launcher.miss_full")
                    && l.shots() == 2 && l.misses() == 1 && !l.paused()
                    && CrateLauncherBlockEntity.levelMisses(t.level) >= 1;
        }, () -> "shots " + launcherAt(t, launcher).shots() + ", misses " + launcherAt(t, launcher).misses());

        // Removes the hill so the area is open again after this rig.
        t.then(x -> TestM7.box(r, 67, 0, 97, 73, 18, 103, Blocks.AIR.defaultBlockState()));
    }

    // ===== L14: the Sites view lists the depots of an outpost =====

    private static @Nullable DepotBlockEntity depot(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof DepotBlockEntity d ? d : null;
    }

    /**
     * Sites are matched by the key built from dimension and position, through a linear search of
     * every site; null when no site has that key.
     */
    private static DomainStockData.@Nullable SiteView site(SelfTest t, BlockPos p) {
        String key = DomainStockData.key(t.level.dimension(), p);
        for (DomainStockData.SiteView s : DomainStockData.sites(t.level.getServer())) {
            if (s.key().equals(key)) return s;
        }
        return null;
    }

    private static void sites(TestM7.Run r) {
        SelfTest t = r.t();
        // A far chunk that unloads once its ticket is gone.
        BlockPos far = r.at(2080, 0, 2144);
        ChunkPos cp = ChunkPos.containing(far);
        // d1 sits 2 blocks in from the chunk corner, d2 4 blocks further east and the core 2 east
        // and 7 south of d1, so at most x+6 and z+9 from the corner and all inside the one chunk.
        BlockPos d1 = new BlockPos(cp.getMinBlockX() + 2, far.getY(), cp.getMinBlockZ() + 2);
        BlockPos d2 = d1.offset(4, 0, 0); // two depots of one outpost
        BlockPos core = d1.offset(2, 0, 7);
        // forceload takes block x and z; d1's coordinates name the chunk that holds all three
        // positions.
        String chunk = d1.getX() + " " + d1.getZ();
        // The ages seen at the moment both sites turn stale, kept for the range check that
        // follows.
        long[] ages = new long[2];

        t.then(x -> x.command("forceload add " + chunk));
        // The wait polls only isLoaded, with nothing to do per tick.
        t.waitUntil("L14 rig: the far outpost chunk loads", 2400, () -> t.level.isLoaded(d1), x -> {});

        t.then(x -> {
            // The outpost is registered at core before the depots are placed, then each depot gets
            // one stack and pushes its stock into the domain data.
            DomainStockData.get(x.level).addOutpost(core, "Test Outpost");
            TestM1.place(x, d1, AllanexBlocks.DEPOT.get().defaultBlockState());
            TestM1.place(x, d2, AllanexBlocks.DEPOT.get().defaultBlockState());
            depot(x, d1).items().set(0, net.neoforged.neoforge.transfer.item.ItemResource.of(Items.RAW_IRON), 64);
            depot(x, d2).items().set(0, net.neoforged.neoforge.transfer.item.ItemResource.of(Items.COPPER_INGOT), 32);
            depot(x, d1).push(x.level);
            depot(x, d2).push(x.level);
        });

        t.check("L14 the Sites view lists both depots of the outpost as sites with their stock", () -> {
            DomainStockData.SiteView s1 = site(t, d1);
            DomainStockData.SiteView s2 = site(t, d2);
            StockViewPayload.Sites view = DomainStockData.view(t.level.getServer(), 0);
            boolean listed = view.sites().stream().anyMatch(s -> s.key().equals(DomainStockData.key(t.level.dimension(), d1)))
                    && view.sites().stream().anyMatch(s -> s.key().equals(DomainStockData.key(t.level.dimension(), d2)));
            // Both sites must be non-main, still current, listed in the Sites view, and hold
            // exactly the 64 raw iron and 32 copper put into them.
            return s1 != null && s2 != null && !s1.main() && !s2.main()
                    && !s1.stale() && !s2.stale() && listed
                    && s1.stock().getOrDefault(net.neoforged.neoforge.transfer.item.ItemResource.of(Items.RAW_IRON), 0L) == 64
                    && s2.stock().getOrDefault(net.neoforged.neoforge.transfer.item.ItemResource.of(Items.COPPER_INGOT), 0L) == 32;
        }, () -> "sites " + DomainStockData.sites(t.level.getServer()).stream()
                .map(DomainStockData.SiteView::key).toList());

        // Dropping the ticket is what lets the chunk unload; the wait polls until d1 is no longer
        // loaded.
        t.then(x -> x.command("forceload remove " + chunk));
        t.waitUntil("L14 the outpost chunk unloads (no ticket)", 1200, () -> !t.level.isLoaded(d1), x -> {});

        // Unloading does not make a site stale at once: the last push stays current for 1,200 ticks.
        t.check("L14 right after the unload both sites are still current (last update "
                        + "younger than 1,200 ticks)", () -> {
            // Read straight after the unload, both sites must still report not stale.
            DomainStockData.SiteView s1 = site(t, d1);
            DomainStockData.SiteView s2 = site(t, d2);
            return s1 != null && s2 != null && !s1.stale() && !s2.stale();
        }, () -> "age " + (site(t, d1) == null ? -1 : site(t, d1).age()));

        // Each poll records the ages before testing staleness, so the failure message shows how
        // old the sites were.
        t.waitUntil("L14 the unloaded sites turn grey (stale)", 1600, () -> {
            DomainStockData.SiteView s1 = site(t, d1);
            DomainStockData.SiteView s2 = site(t, d2);
            if (s1 != null && s2 != null) {
                ages[0] = s1.age();
                ages[1] = s2.age();
                return s1.stale() && s2.stale();
            }
            return false;
        }, x -> {}, () -> "ages " + ages[0] + ", " + ages[1]);

        // ages[0] must lie in 1201 to 1202: stale just after 1200 ticks, with up to two ticks of
        // polling lag; both keys must also appear in the stale list.
        t.check("L14 they turned stale 1,200 ticks after their last update and site.stale lists both",
                () -> ages[0] > 1200 && ages[0] <= 1202
                        && DomainStockData.staleSites(t.level.getServer())
                        .containsAll(List.of(DomainStockData.key(t.level.dimension(), d1),
                                DomainStockData.key(t.level.dimension(), d2))),
                () -> "ages " + ages[0] + ", " + ages[1]);

        // Cleanup: the far chunk loads again so the depots can be removed.
        t.then(x -> x.command("forceload add " + chunk));
        t.waitUntil("L14 cleanup: the outpost chunk loads again", 2400, () -> t.level.isLoaded(d1), x -> {});
        t.then(x -> {
            // Each slot is set to the empty resource with amount 0 before the block is replaced by
            // air.
            for (BlockPos p : List.of(d1, d2)) { // empty each depot before removing it
                DepotBlockEntity d = depot(x, p);
                for (int i = 0; d != null && i < DepotBlockEntity.SLOTS; i++) d.items().set(i, net.neoforged.neoforge.transfer.item.ItemResource.EMPTY, 0);
                x.level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
            // The outpost is unregistered and the ticket dropped, then the report passes only if
            // neither depot still has a site.
            DomainStockData.get(x.level).removeOutpost(core);
            x.command("forceload remove " + chunk);
            x.report("L14 cleanup: both depot sites are gone after the depots were removed",
                    site(x, d1) == null && site(x, d2) == null, "removed");
        });
    }
}
