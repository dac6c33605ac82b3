package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Restoration;
import dev.allanex.colony.RestorationProjectorBlockEntity;
import dev.allanex.colony.Snapshot;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBank;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// §05b (W25): TNT blows holes into a wall inside the restoration projector's box. The lost blocks must
// come back edge first, at most 8 a tick, from debris items and matter, containers empty, paying FE per
// block. Afterwards a block the owner breaks is accepted into the snapshot and not restored.
final class TestM9Restoration {

    // The wall's extent, room local.
    private static final int WALL_X0 = 140;
    private static final int WALL_X1 = 154;
    private static final int WALL_Z0 = 150;
    private static final int WALL_Z1 = 152;
    private static final List<Item> DEBRIS = List.of(Blocks.WOOL.white().asItem(), Items.CHEST,
            AllanexItems.BELT_SPLITTER.get());

    private TestM9Restoration() {
    }

    private static @Nullable RestorationProjectorBlockEntity projector(TestM9.Run r) {
        return r.t().level.getBlockEntity(r.at(147, 0, 140)) instanceof RestorationProjectorBlockEntity p
                ? p : null;
    }

    /** The number of debris items (wool, chest, splitter) lying around the center. */
    private static int debris(SelfTest t, BlockPos center) {
        int n = 0;
        // Debris is counted within a radius of 32 blocks of the center.
        for (Item item : DEBRIS) n += TestM1.countItems(t, center, 32.0, item);
        return n;
    }

    /** The snapshot cells holding a placeable, non-secondary block whose position in the world differs
     *  and is now air, replaceable, fluid or fire. */
    private static List<Integer> lost(SelfTest t, Snapshot s) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < s.volume(); i++) {
            BlockState want = s.state(i);
            BlockState have = t.level.getBlockState(s.pos(i));
            // Cells that are null, air, have no item form or are secondary are skipped. They never
            // count as lost.
            if (want == null || want.isAir() || want.getBlock().asItem() == Items.AIR
                    || Restoration.secondary(want))
                continue;
            if (have.equals(want)) continue;
            // A cell that now holds some other solid block is not counted. Only air, replaceable
            // blocks, fluid or fire count as a hole.
            if (have.isAir() || have.canBeReplaced() || !have.getFluidState().isEmpty()
                    || have.is(BlockTags.FIRE))
                out.add(i);
        }
        return out;
    }

    /**
     * This is false when the advancement is not registered. The check skips it when there is no
     * player.
     */
    private static boolean done(SelfTest t, String id) {
        AdvancementHolder adv = t.level.getServer().getAdvancements().get(Allanex.id(id));
        return adv != null && t.player.getAdvancements().getOrStartProgress(adv).isDone();
    }

    static void run(TestM9.Run r) {
        SelfTest t = r.t();
        BlockPos wallCenter = r.at(147, 3, 151);

        // One element arrays and lists hold values across the scheduled steps, since the lambdas
        // can only capture effectively final locals.
        boolean[] absorb = new boolean[1];
        // The slots are compared in the check below: FE, MU and restored blocks are noted when the TNT
        // is primed, debris items and debris restores after the blast.
        long[] before = new long[5];   // FE, MU, debris items, restored blocks, debris restores
        List<Integer> damaged = new ArrayList<>();
        String[] setup = {""};

        // The absorb setting is saved here and put back by the last step.
        t.then(x -> {
            absorb[0] = AllanexConfig.ABSORB_ENABLED.get();
            // Absorption stays off during the test and is restored at the end.
            AllanexConfig.ABSORB_ENABLED.set(false);
            TestM9.box(r, 130, 0, 135, 165, 14, 160, Blocks.AIR.defaultBlockState());
            // The wall: wool with a glass layer at y 3.
            TestM9.box(r, WALL_X0, 0, WALL_Z0, WALL_X1, 6, WALL_Z1, Blocks.WOOL.white().defaultBlockState());
            // This runs after the wool box and overwrites its y 3 layer. Swapping the two calls
            // would lose the glass.
            TestM9.box(r, WALL_X0, 3, WALL_Z0, WALL_X1, 3, WALL_Z1, Blocks.GLASS.defaultBlockState());
            // A chest and a belt splitter inside the wall, then the projector.
            TestM1.place(x, r.at(147, 1, 151), Blocks.CHEST.defaultBlockState());
            TestM1.place(x, r.at(145, 1, 151), AllanexBlocks.BELT_SPLITTER.get().defaultBlockState());
            boolean placed = TestM1.placeBig(x, r.at(147, 0, 140),
                    AllanexBlocks.RESTORATION_PROJECTOR.get(), Direction.NORTH);

            setup[0] = "projector placed " + placed;
        });

        // Fill the chest, set the splitter's right side, set the projector box, fill its energy and
        // give the colony matter.
        t.waitTicks(2);
        t.then(x -> {
            BlockEntity chestEntity = x.level.getBlockEntity(r.at(147, 1, 151));
            // The chest gets diamonds so that restoring it with contents would fail the check.
            if (chestEntity instanceof ChestBlockEntity chest) chest.setItem(0, new ItemStack(Items.DIAMOND, 5));
            BlockEntity splitterEntity = x.level.getBlockEntity(r.at(145, 1, 151));
            if (splitterEntity instanceof FilterBlockEntity f) f.setRightSide(true);

            RestorationProjectorBlockEntity p = projector(r);
            if (p != null) {
                boolean box = p.setBox(21, 12, 11, -10, -1, 5);
                // The store is topped up by exactly its free room, so it starts full.
                p.energy().fill(p.energy().room());
                setup[0] += ", box set " + box;
            }
            TestM9.freeMatter(x, 100_000L);
        });

        t.waitTicks(5);
        t.then(x -> {
            RestorationProjectorBlockEntity p = projector(r);
            // The snapshot is null when the projector is missing or has no snapshot id yet.
            Snapshot s = p == null || p.snapshotId() == null ? null
                    : Snapshot.load(x.level.getServer(), p.snapshotId());
            setup[0] += ", snapshot " + (s == null ? "missing"
                    : s.size.getX() + "x" + s.size.getY() + "x" + s.size.getZ());

            // The projector may scan and launch restores in the ticks between the blast and the record
            // below, so the counters its restores move are noted now, before it can act.
            if (p != null) {
                before[0] = p.energy().stored();
                before[3] = p.restoredCounts()[0];
            }
            before[1] = MatterBank.available(x.level, TestM9.colony());
            // Clear the items around, then prime three TNT inside the wall with a one tick fuse.
            TestM1.killItems(x, wallCenter, 40);
            for (int dx : new int[]{-4, 0, 4}) {
                BlockPos at = r.at(147 + dx, 2, 151);
                // The wool cell is cleared first so the TNT sits inside the wall. That cell is
                // then lost as well, since the snapshot still holds wool there.
                x.level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                PrimedTnt tnt = new PrimedTnt(x.level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, null);
                // The fuse is one tick, so all three blow well within the 4 tick wait below.
                tnt.setFuse(1);
                x.level.addFreshEntity(tnt);
            }
        });

        // After the blast: note the damaged cells (a block launched since the blast still rises, so its
        // cell counts), the debris items and, at the same moment, the debris restores.
        t.waitTicks(4);
        t.then(x -> {
            RestorationProjectorBlockEntity p = projector(r);
            Snapshot s = p == null || p.snapshotId() == null ? null
                    : Snapshot.load(x.level.getServer(), p.snapshotId());
            if (p == null || s == null) return;
            damaged.addAll(lost(x, s));
            before[2] = debris(x, wallCenter);
            before[4] = p.restoredCounts()[1];
        });

        // Give the projector time to restore everything.
        t.waitTicks(400);
        t.check("05b W25: TNT at the wall (absorb off): debris items fly back on arcs, the blocks return edge first at most 8 per tick, missing reaches 0, containers come back empty, 512 FE per cell, colony/undo_crater",
                () -> {
                    RestorationProjectorBlockEntity p = projector(r);
                    Snapshot s = p == null || p.snapshotId() == null ? null
                            : Snapshot.load(t.level.getServer(), p.snapshotId());
                    if (p == null || s == null) return false;

                    long[] n = p.restoredCounts();
                    // Only restores since the blast count, so earlier restores do not inflate the
                    // number.
                    long restored = n[0] - before[3];
                    // These are the debris items gone from the ground since the record. They must
                    // equal the restores paid from debris since then.
                    long items = before[2] - debris(t, wallCenter);
                    long fe = before[0] - p.energy().stored();
                    long mu = before[1] - MatterBank.available(t.level, TestM9.colony());
                    boolean edge = edgeFirst(s, p.restoreOrder());

                    // The chest comes back empty, the splitter keeps its right side.
                    BlockEntity chestEntity = t.level.getBlockEntity(r.at(147, 1, 151));
                    boolean chestEmpty = chestEntity instanceof ChestBlockEntity c && c.isEmpty();
                    BlockEntity splitterEntity = t.level.getBlockEntity(r.at(145, 1, 151));
                    // The check takes data slot 1 equal to 1 as the splitter having kept its right
                    // side.
                    boolean splitter = splitterEntity instanceof FilterBlockEntity f && f.data().get(1) == 1;

                    // At least 64 damaged cells are required, so a weak blast cannot pass with a
                    // trivial restore. The FE used must equal exactly the restored count times the
                    // configured cost, so any other FE use in the 400 ticks fails the check.
                    return damaged.size() >= 64
                            && lost(t, s).isEmpty() && p.missing() == 0
                            && restored == damaged.size()
                            && p.restoreOrder().length == damaged.size() && edge
                            && p.maxPerTick() >= 1 && p.maxPerTick() <= 8
                            && n[1] > 0 && items == n[1] - before[4] && n[2] > 0 && mu > 0
                            && fe == restored
                            * AllanexConfig.RESTORATION_FE_PER_BLOCK.get()
                            && chestEmpty && splitter
                            && (t.player == null || done(t, "colony/undo_crater"));
                }, () -> {
                    RestorationProjectorBlockEntity p = projector(r);
                    Snapshot s = p == null || p.snapshotId() == null ? null
                            : Snapshot.load(t.level.getServer(), p.snapshotId());
                    if (p == null || s == null) return setup[0];
                    long[] n = p.restoredCounts();
                    return setup[0]
                            + "; damaged " + damaged.size()
                            + ", still missing " + lost(t, s).size()
                            + ", missing count " + p.missing()
                            + ", restored " + (n[0] - before[3])
                            + " (debris " + n[1] + ", matter " + n[2] + ", no material " + n[3] + ")"
                            + ", debris items used " + (before[2] - debris(t, wallCenter))
                            + " for " + (n[1] - before[4]) + " debris restores since the record"
                            + ", order " + p.restoreOrder().length
                            + " edge first " + edgeFirst(s, p.restoreOrder())
                            + ", max per tick " + p.maxPerTick()
                            + ", FE used " + (before[0] - p.energy().stored())
                            + ", MU used " + (before[1] - MatterBank.available(t.level, TestM9.colony()))
                            + ", event cells " + p.eventCells()
                            + ", chest empty " + (t.level.getBlockEntity(r.at(147, 1, 151))
                            instanceof ChestBlockEntity c && c.isEmpty())
                            + ", splitter right " + (t.level.getBlockEntity(r.at(145, 1, 151))
                            instanceof FilterBlockEntity f && f.data().get(1) == 1)
                            + ", undo_crater " + (t.player == null ? "no player" : done(t, "colony/undo_crater"));
                });

        // The owner breaks a wall block: its snapshot cell must turn to air and nothing be restored.
        BlockPos broken = r.at(WALL_X0, 6, WALL_Z0);
        long[] accepted = new long[2];
        t.then(x -> {
            RestorationProjectorBlockEntity p = projector(r);
            // -1 marks a missing projector. The check fails on that anyway, because it requires p
            // != null.
            accepted[0] = p == null ? -1 : p.restoredCounts()[0];
            // The block is broken through the owner's game mode, so it counts as an owner break
            // and not a loss.
            TestM6Colony.owner(x).gameMode.destroyBlock(broken);
        });
        t.waitTicks(2);
        t.then(x -> {
            RestorationProjectorBlockEntity p = projector(r);
            Snapshot s = p == null || p.snapshotId() == null ? null
                    : Snapshot.load(x.level.getServer(), p.snapshotId());
            // A position outside the snapshot (index < 0) gives null, so accepted[1] stays 0.
            BlockState cell = s == null || s.index(broken) < 0 ? null : s.state(s.index(broken));
            accepted[1] = cell != null && cell.isAir() ? 1 : 0;
        });
        t.waitTicks(220);
        t.check("05b W25 accept: the owner breaks a wall block: the snapshot cell becomes air and the next scans restore nothing",
                () -> {
                    RestorationProjectorBlockEntity p = projector(r);
                    return p != null
                            && accepted[1] == 1
                            && t.level.getBlockState(broken).isAir()
                            && p.restoredCounts()[0] == accepted[0] && p.missing() == 0;
                }, () -> {
                    RestorationProjectorBlockEntity p = projector(r);
                    return "snapshot cell air " + (accepted[1] == 1)
                            + ", world " + t.level.getBlockState(broken)
                            + ", restored before " + accepted[0]
                            + " after " + (p == null ? -1 : p.restoredCounts()[0])
                            + ", missing " + (p == null ? -1 : p.missing());
                });

        t.then(x -> AllanexConfig.ABSORB_ENABLED.set(absorb[0]));
    }

    /** Whether the cells in order never get farther from their common center, so the outermost come
     *  first. */
    private static boolean edgeFirst(Snapshot s, int[] order) {
        // An empty order fails, so a projector that restored nothing cannot count as edge first.
        if (order.length == 0) return false;
        double cx = 0, cy = 0, cz = 0;
        for (int i : order) {
            Vec3 v = Vec3.atCenterOf(s.pos(i));
            cx += v.x; cy += v.y; cz += v.z;
        }
        // The center is the mean of the restored cells, not the wall's center. Only the shape of
        // what was actually lost matters.
        Vec3 c = new Vec3(cx / order.length, cy / order.length, cz / order.length);
        // It starts at MAX_VALUE so the first cell always passes.
        double last = Double.MAX_VALUE;
        for (int i : order) {
            double d = Vec3.atCenterOf(s.pos(i)).distanceToSqr(c);
            // Later cells may be at most 1e-6 farther out than the cell before, so rounding in the
            // squared distances does not fail the check. Cells at equal distance may come in any
            // order.
            if (d > last + 1e-6) return false;
            last = d;
        }
        return true;
    }
}
