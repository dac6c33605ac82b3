/*
 * Runs an in-game self-test of the colony feature. setup seeds a Core with a fake owner and
 * upgrades it to tier 2. run then tests a Hauler Crab worker: collecting debris, recharging at a
 * winding post, and recovering after being walled in. It ends with a pattern loom recording a
 * small build. Steps are queued on SelfTest through then, waitUntil and check, and their lambdas
 * share state through one-element arrays (ID, crab, base, at, ref). setup must be queued before
 * run, because every later step reads the colony through ID[0].
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyActions;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.PatternLoomBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerSensors;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The colony test band: the {@link TestM5} colony, its ID, and the
 * worker and pattern checks run against it.
 */
final class TestM5Colony {

    /**
     * One slot, so the lambda queued in setup can store the colony id and later steps can read it.
     * It stays null until that step runs, and it is set back to null if no Core was found.
     */
    private static final UUID[] ID = new UUID[1];

    private TestM5Colony() {}

    /**
     * Looks the colony up in the registry on each call instead of caching it. Returns null while
     * no id is stored, or when the registry has no colony for that id.
     */
    static @Nullable Colony colony() {
        return ID[0] == null ? null : Colonies.registry().get(ID[0]);
    }

    /**
     * A fake player with the TestM3.OWNER profile, so seeding, upgrading, recording and tab
     * actions all act as that owner.
     */
    private static FakePlayer owner(SelfTest t) {
        return FakePlayerFactory.get(t.level, new GameProfile(TestM3.OWNER, "AllanexTest"));
    }

    /**
     * The player stands half a block east and three and a half blocks south of the clicked block,
     * one block higher, with yaw 180 and pitch 30. The hit is on the top face at the block's
     * centre, because atCenterOf plus 0.5 in y lands on the upper surface.
     */
    private static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos clicked) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180f, 30f);
        return stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    /** Grows the test colony's Core and upgrades it to T2. */
    static void setup(TestM5.Run r) {
        SelfTest t = r.t();
        BlockPos core = r.at(30, 0, 90);
        t.then(x -> {
            // dissolve the test owner's colonies and any colony near the test core
            for (Colony c : List.copyOf(Colonies.registry().all())) {
                if (!c.owner.equals(TestM3.OWNER) && !(c.dimension.equals(x.level.dimension())
                        && c.corePos.distManhattan(core) < 200)) continue;
                Colonies.dissolve(c);
            }
            // The seed is used on the block under the core position, so the grown Core is expected
            // at core itself, which is where byCore looks.
            InteractionResult res = use(owner(x), new ItemStack(AllanexItems.CORE_SEED.get()), core.below());
            Colony c = Colonies.byCore(x.level, core);
            ID[0] = c == null ? null : c.id;
            // Trusts the player running the test, if there is one, so they can use the colony too.
            if (c != null && x.player != null) c.trusted.add(x.player.getUUID());
            // Passes only when useOn returned exactly SUCCESS and a colony was found at the core.
            x.report("colony: the test seed grows a Core", res == InteractionResult.SUCCESS && c != null, res.toString());
        });
        t.waitUntil("colony: the Core blooms", 300,
                () -> colony() != null && colony().state == Colony.State.ACTIVE, x -> {});
        // use the upgrade item on the placed core
        t.then(x -> use(owner(x), new ItemStack(AllanexItems.CORE_UPGRADE_T2.get()), core));
        // Once the tier reaches 2, the action discards every item entity within the core's block
        // box grown by 8 blocks on each side.
        t.waitUntil("colony: the Core upgrades to T2", 160,
                () -> colony() != null && colony().tier == 2,
                // clear dropped items around the core
                x -> x.level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(core).inflate(8)).forEach(e -> e.discard()));
    }

    /** The hauler, recharge and stuck checks, then the pattern loom. */
    static void run(TestM5.Run r) {
        WorkerEntity[] crab = new WorkerEntity[1];
        // The order matters. crab fills crab[0] and leaves the crab on duty, recharge and stuck
        // then act on that same entity, and patterns reuses the colony.
        crab(r, crab);
        recharge(r, crab);
        stuck(r, crab);
        patterns(r);
    }

    /** the powered winding post of the hauler checks. */
    private static BlockPos post(TestM5.Run r) { return r.at(40, 0, 80); }

    /**
     * Adds 4000 to the post's grid buffer when the block there is a GridMember. It does nothing
     * otherwise, for example before the post is placed. Each wait in the hauler checks is handed
     * this as its action.
     */
    private static void powerPost(TestM5.Run r) {
        BlockPos b = post(r);
        if (r.t().level.getBlockEntity(b) instanceof GridMember m) m.gridBuffer().fill(4000);
    }

    // ---- 06#8/06#9: the first worker on duty ------------------------

    /** A crate next to the post, the Hauler Crab assigned, one snapped
     *  cable and one spill on the ground. */
    private static void crab(TestM5.Run r, WorkerEntity[] crab) {
        SelfTest t = r.t();
        BlockPos crate = r.at(36, 0, 80);
        t.then(x -> {
            TestM1.place(x, post(r), AllanexBlocks.WINDING_POST.get().defaultBlockState());
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
            WorkerEntity w = AllanexEntities.HAULER_CRAB.get().create(x.level, EntitySpawnReason.COMMAND);
            BlockPos at = r.at(38, 0, 78);
            // Spawns the crab centred in cell (38, 0, 78), two blocks from the post and the crate.
            w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            x.level.addFreshEntity(w);
            crab[0] = w;
        });
        // Depends on crab[0] being set by the step above. The crab must appear in the colony's
        // workers map under its UUID.
        t.waitUntil("06#8 the Hauler Crab joins the T2 colony (sub-cap 4)", 100,
                () -> colony() != null && colony().workers.containsKey(crab[0].getUUID()),
                x -> powerPost(r));
        // A snapshot of the current counts, so the check below can compare against it. It expects
        // one more spool from the snapped cable and 12 more iron from the spill.
        int[] base = new int[2]; // spools, iron
        t.then(x -> {
            base[0] = stored(t, AllanexItems.COPPER_WIRE_SPOOL.get());
            base[1] = stored(t, Items.IRON_INGOT);
            // The broken cable end is placed three blocks up at (24, 3, 78), away from the crate,
            // so it has to be fetched.
            SnappedCableEntity end = SnappedCableEntity.create(x.level,
                    Vec3.atCenterOf(r.at(24, 3, 78)), 0, CableTier.COPPER, 16f);
            x.level.addFreshEntity(end);
            ItemEntity spill = new ItemEntity(x.level, r.at(20, 0, 82).getX() + 0.5,
                    r.at(20, 0, 82).getY() + 0.2, r.at(20, 0, 82).getZ() + 0.5,
                    new ItemStack(Items.IRON_INGOT, 12));
            // Unlimited lifetime keeps the spill from despawning during a wait of up to 2400.
            spill.setUnlimitedLifetime();
            x.level.addFreshEntity(spill);
        });
        t.waitUntil("06#8 the board opens a COLLECT_DEBRIS job for the crab", 200,
                () -> ColonyRuntime.of(colony()).jobs.all().stream().anyMatch(
                        j -> j.type == ColonyJob.Type.COLLECT_DEBRIS),
                x -> powerPost(r));
        // Uses exact equality, so more or fewer items than expected also fail the check.
        t.waitUntil("06#8 the crab collects the snapped cable and the spill and deposits them in colony storage",
                2400, () -> stored(t, AllanexItems.COPPER_WIRE_SPOOL.get()) == base[0] + 1
                        && stored(t, Items.IRON_INGOT) == base[1] + 12,
                x -> powerPost(r));
        // At least two collections are expected here: one for the cable and one for the spill.
        t.check("06#8 no debris is left, the colony counts the pickups and fires debris_collected",
                () -> WorkerSensors.debris(t.level, colony()).isEmpty()
                        && colony().stats.getOrDefault("debris_collected", 0L) >= 2L,
                () -> colony().stats.toString());
    }

    /** Below the reserve the spring winds at a post and rises to the
     *  capacity. */
    private static void recharge(TestM5.Run r, WorkerEntity[] crab) {
        SelfTest t = r.t();
        // Waits for idle first, so the energy drop lands while the crab is between jobs.
        t.waitUntil("06#9 the crab is idle", 600, () -> crab[0].isIdle(),
                x -> powerPost(r));
        // drop the energy just below the reserve
        t.then(x -> crab[0].setEnergy(crab[0].reserve() - 20));
        // action 4: winding at the post
        t.waitUntil("06#9 below the reserve the crab winds at the post", 600,
                () -> crab[0].state() == WorkerEntity.State.RECHARGING
                        && crab[0].action() == 4,
                x -> powerPost(r));
        // Uses at least, not equal, so a spring that ends above 12,000 still passes.
        t.waitUntil("06#9 the spring winds full (12,000 T)", 900,
                () -> crab[0].energy() >= 12_000, x -> powerPost(r));
    }

    /** Walled in, the crab's job fails NO_PATH; with the wall gone the
     *  crab recovers and stores the far debris. */
    private static void stuck(TestM5.Run r, WorkerEntity[] crab) {
        SelfTest t = r.t();
        // Holds only the blocks this test turned from air into cobblestone, so removal later
        // restores exactly those cells.
        List<BlockPos> wall = new ArrayList<>();
        BlockPos[] at = new BlockPos[1];
        t.waitUntil("06#9 the crab is idle again", 600, () -> crab[0].isIdle(),
                x -> powerPost(r));
        t.then(x -> {
            // debris far from the crate: a travelling job
            ItemEntity far = new ItemEntity(x.level, r.at(10, 0, 70).getX() + 0.5,
                    r.at(10, 0, 70).getY() + 0.2, r.at(10, 0, 70).getZ() + 0.5,
                    new ItemStack(Items.GOLD_INGOT, 3));
            far.setUnlimitedLifetime();
            x.level.addFreshEntity(far);
            // Clears the log so the NO_PATH wait below only sees entries from this trip.
            ColonyRuntime.of(colony()).log.clear();
            // The crab's starting cell. The next wait needs the crab travelling and at least 4
            // blocks (Manhattan) from here, so the wall goes up mid-trip.
            at[0] = crab[0].blockPosition();
        });
        t.waitUntil("06#9 the crab travels to the far debris", 600,
                () -> crab[0].state() == WorkerEntity.State.TRAVELLING
                        && crab[0].blockPosition().distManhattan(at[0]) >= 4,
                x -> powerPost(r));
        t.then(x -> {
            // a cobblestone box two blocks out around the crab's cell
            BlockPos c = crab[0].blockPosition();
            // Keeps only cells where dx or dz is ±2, which is the 16-cell rim of a 5 by 5 square.
            // For example, (2, 1) is kept and (1, 0) is skipped. With four layers from dy -1 to 2,
            // this gives at most 64 blocks.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) continue;
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos b = c.offset(dx, dy, dz);
                    // Only air is replaced, so existing terrain and the crab's floor are left as
                    // they are. Flag 3 updates neighbours and sends the change to clients.
                    if (x.level.getBlockState(b).isAir()) {
                        x.level.setBlock(b, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        wall.add(b);
                    }
                }
            }
            at[0] = c;
            // Logs the wall size, the crab's cell, its exact y and the block under it.
            Allanex.LOG.info("[TEST m5] wall of {} blocks around the crab at {} (y {}, below {})",
                    wall.size(), c.toShortString(), crab[0].getY(),
                    x.level.getBlockState(c.below()).getBlock());
        });
        // wait for the job to fail with no path
        t.waitUntil("06#9 walled in, the stuck levels run and the job fails NO_PATH", 900,
                () -> ColonyRuntime.of(colony()).log.stream()
                        .anyMatch(l -> l.contains("failed: no_path")),
                x -> powerPost(r));
        // remove the wall so the debris can be stored
        t.then(x -> {
            Allanex.LOG.info("[TEST m5] wall removed, crab at {} ({})",
                    crab[0].blockPosition().toShortString(), crab[0].stateName());
            // Sets only the recorded cells back to air. Any cobblestone that was already there
            // before stays.
            wall.forEach(b -> x.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3));
        });
        // Compares with exactly 3 and takes no baseline, so it relies on the colony storage
        // holding no gold before this step.
        t.waitUntil("06#9 with the wall gone the crab recovers and stores the far debris in colony storage",
                3000, () -> stored(t, Items.GOLD_INGOT) == 3, x -> powerPost(r));
        t.check("06#9 the crab is back to work: cargo empty, no debris left",
                () -> crab[0].cargoEmpty()
                        && WorkerSensors.debris(t.level, colony()).isEmpty(),
                () -> crab[0].stateName() + ", cargo " + crab[0].cargo
                        + ", debris " + WorkerSensors.debris(t.level, colony()).size());
    }

    /** Counts the given item across the test colony's storage blocks. */
    private static int stored(SelfTest t, Item item) {
        // Sums the amounts of every slot holding the item, across all storage positions the
        // runtime lists. It needs colony() to be non-null.
        int n = 0;
        for (BlockPos p : ColonyRuntime.of(colony()).storages) {
            // Skips positions whose block entity is missing or is not a ColonyStorage.
            if (!(t.level.getBlockEntity(p) instanceof ColonyStorage s)) continue;
            ResourceHandler<ItemResource> h = s.colonyItems();
            for (int i = 0; i < h.size(); i++)
                if (h.getResource(i).is(item)) n += h.getAmountAsInt(i);
        }
        return n;
    }

    // ---- 05 §5.1/§5.2/§5.4: the pattern of one line ----------------

    private static void patterns(TestM5.Run r) {
        SelfTest t = r.t();
        BlockPos loom = r.at(50, 0, 96);
        // Filled by the wait below once the card carries its pattern ref. The checks after it read
        // it.
        Pattern.Ref[] ref = new Pattern.Ref[1];
        t.then(x -> {
            TestM1.place(x, loom,
                    AllanexBlocks.PATTERN_LOOM.get().defaultBlockState()
                            .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            // The cast assumes TestM1.place put the loom here.
            PatternLoomBlockEntity be = (PatternLoomBlockEntity) x.level.getBlockEntity(loom);
            // press each loom button the given number of times: {button, presses}
            for (int[] press : new int[][] { {6, 3}, {8, 5}, {3, 5}, {4, 6}, {5, 5} })
                for (int k = 0; k < press[1]; k++) be.button(press[0]);
            // the line in front of the scanner: floor, splitter, chest
            for (BlockPos f : BlockPos.betweenClosed(loom.offset(-1, 0, -4), loom.offset(1, 0, -2)))
                x.level.setBlock(f, Blocks.STONE.defaultBlockState(), 3);
            // The splitter sits in the box's upper layer, above the middle of the floor. Nine
            // floor blocks, this splitter and the chest make the 11 blocks the pattern check
            // expects.
            x.level.setBlock(loom.offset(0, 1, -3),
                    AllanexBlocks.BELT_SPLITTER.get().defaultBlockState()
                            .setValue(MachineBlock.HORIZONTAL_FACING, Direction.WEST), 3);
            x.level.setBlock(loom.offset(1, 1, -2), Blocks.CHEST.defaultBlockState(), 3);
            // press the splitter's first button
            BlockEntity entity = x.level.getBlockEntity(loom.offset(0, 1, -3));
            // The pattern check later expects the saved splitter data to have filterMode true.
            if (entity instanceof FilterBlockEntity f) f.button(0);
            // insert a pattern card and record as the owner
            be.card().set(0, ItemResource.of(new ItemStack(AllanexItems.PATTERN_CARD.get())), 1);
            // record returns null on success, or a message that the report prints.
            String err = be.record(owner(x), "Test Line");
            x.report("05 5.1 the loom box is 3 x 2 x 3 in front and Record starts",
                    err == null && be.boxSize().equals(new Vec3i(3, 2, 3))
                            && be.boxMin().equals(loom.offset(-1, 0, -4)),
                    err + ", box " + be.boxMin().subtract(loom).toShortString()
                            + " size " + be.boxSize());
        });
        // once the scan finishes, the card carries the ref
        t.waitUntil("05 5.1 the scan finishes and the card gets allanex:pattern_ref", 40, () -> {
            PatternLoomBlockEntity be = (PatternLoomBlockEntity) t.level.getBlockEntity(loom);
            // Stays null until the scan has finished and written the PATTERN_REF component onto
            // the card.
            ref[0] = be.cardStack().get(AllanexComponents.PATTERN_REF.get());
            return ref[0] != null;
        }, x -> {});
        t.check("05 5.2 the Pattern file holds 11 blocks, 1 foreign block entity (placed empty), the splitter settings and a 2-bit palette", () -> {
            // Loads the saved file through the ref's id. The check also requires the ref's own
            // block count to match the file's count of 11.
            Pattern p = Pattern.load(t.level.getServer(), ref[0].id());
            return p != null && ref[0].blocks() == 11 && p.blocks() == 11
                    && p.foreign().size() == 1 && p.data().size() == 1
                    && p.data().values().iterator().next().getBooleanOr("filterMode", false)
                    && p.bits() == 2 && p.name().equals("Test Line")
                    && p.size().equals(new Vec3i(3, 2, 3));
        }, () -> {
            // Loads the file again just to build the failure message, or returns "no file" when it
            // cannot be loaded.
            Pattern p = Pattern.load(t.level.getServer(), ref[0].id());
            return p == null ? "no file" : p.blocks() + " blocks, " + p.foreign().size()
                    + " foreign, " + p.data().size() + " data, " + p.bits() + " bits";
        });
        // Protect and Library: one watched instance at the box, one library entry
        t.check("05 5.1 Protect and Library: a watched instance at the box and a library entry", () -> {
            // Recording is expected to add one library entry with the ref's id, and one watched
            // instance that starts at the box corner and covers the splitter's cell.
            Colony c = colony();
            return c.library.size() == 1 && c.library.get(0).pattern().equals(ref[0].id())
                    && c.instances.size() == 1 && c.instances.get(0).watched()
                    && c.instances.get(0).origin().equals(loom.offset(-1, 0, -4))
                    && c.instances.get(0).contains(loom.offset(0, 1, -3));
        }, () -> colony().library + " / " + colony().instances.size() + " instances");
        t.then(x -> {
            FakePlayer o = owner(x);
            Colony c = colony();
            // Remove unwatches but keeps the instance
            ColonyActions.handle(o, c.id, "pattern_remove", List.of(ref[0].id().toString()));
            // Read right after the remove, because the watch call below turns the instance's flag
            // back on.
            boolean removed = c.library.isEmpty() && !c.instances.get(0).watched();
            // watch the instance again
            ColonyActions.handle(o, c.id, "pattern_watch",
                    List.of(c.instances.get(0).id().toString(), "on"));
            // with the card in hand, Add puts it back in the library…
            o.setItemInHand(InteractionHand.MAIN_HAND,
                    ((PatternLoomBlockEntity) x.level.getBlockEntity(loom)).cardStack().copy());
            // Takes no arguments and works from the card in the owner's main hand. A copy of the
            // loom's card is used, so the loom keeps its own card. The report below also requires
            // the hand to still hold something after the add.
            ColonyActions.handle(o, c.id, "pattern_add", List.of());
            // …and "Set role" sets the entry's role
            ColonyActions.handle(o, c.id, "pattern_role",
                    List.of(ref[0].id().toString(), "line"));
            x.report("05 5.4 Patterns tab: remove unwatches, Watch, the held card adds it back, Set role",
                    removed && c.instances.get(0).watched() && c.library.size() == 1
                            && c.library.get(0).role().equals("line")
                            && !o.getMainHandItem().isEmpty(),
                    c.library.toString());
        });
    }
}
