/*
 * Runs self-checks for the matter economy and the mag rail. It covers registry and tag data,
 * matter values and the 2x2x2 matter buffer (intake, dissolve, capacity clamps, auto-dissolve),
 * the lattice rack's load, and a 261-cell rail line between stations Alpha and Bravo. run
 * registers the four parts in order. rail builds and force-loads the line once, then trip,
 * spacing, lock and breakRail reuse the same two stations. Each of those parts empties the output
 * it will read and refills Alpha's input first, so delivered can demand exact counts. Steps share
 * values through one-element arrays, because lambdas cannot assign captured locals.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.logistics.MagRailBlock;
import dev.allanex.logistics.MagRailLine;
import dev.allanex.logistics.MagRailSled;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.FallingCrateEntity;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;
import dev.allanex.storage.RackBlock;
import dev.allanex.storage.RackBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * M8 logistics checks: the matter economy (values, buffer, dissolve, rack) and the
 * mag rail (sled physics, spacing, direction lock, rail breaks).
 */
final class TestM8Logistics {
    /**
     * Only static steps live here, so the class has no instances.
     */
    private TestM8Logistics() {}

    // Rail line at x 150: stations Alpha (z 4) and Bravo (z 264), a rail gap at z 180, 259 rails between.
    private static final int LX = 150, LZ0 = 4, LZ1 = 264, GAP_Z = 180, RAILS = 259;

    /**
     * fill cycles these three items over the input slots with i % 3. The 576 per item that
     * delivered expects is nine stacks of 64, which matches 27 input slots split three ways.
     */
    private static final List<Item> CARGO = List.of(
            Items.RAW_IRON, Items.COBBLESTONE, Items.OAK_PLANKS
    );

    /**
     * Each part adds its steps to the same run. rail comes last because it force-loads and
     * rebuilds terrain, then removes the forceload at its end.
     */
    static void run(TestM8.Run r) {
        data(r);
        matter(r);
        rack(r);
        rail(r);
    }

    /**
     * Matter value in MU of a one-item stack at the given tier, read straight from
     * MatterValues.of.
     */
    private static long mu(Item item, int tier) {
        return MatterValues.of(new ItemStack(item), tier);
    }

    /**
     * Gives null when the position holds no matter buffer. Many checks below dereference the
     * result without testing it.
     */
    private static @Nullable MatterBufferBlockEntity buffer(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MatterBufferBlockEntity b ? b : null;
    }

    private static @Nullable MagRailStationBlockEntity station(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MagRailStationBlockEntity s ? s : null;
    }

    /**
     * Revokes the "done" criterion on the courier player so float_on can be earned again. It does
     * nothing if the advancement id is not loaded.
     */
    private static void revoke(SelfTest t, String path) {
        var h = t.level.getServer().getAdvancements().get(Allanex.id(path));
        if (h != null) TestM6Logistics.courier(t).getAdvancements().revoke(h, "done");
    }

    /**
     * True only when the advancement exists and the courier's progress for it is complete.
     */
    private static boolean done(SelfTest t, String path) {
        var h = t.level.getServer().getAdvancements().get(Allanex.id(path));
        return h != null
                && TestM6Logistics.courier(t).getAdvancements().getOrStartProgress(h).isDone();
    }

    /**
     * Fills the closed cuboid between two run-relative corners. The flags leave out
     * UPDATE_NEIGHBORS, so placing stone and air sends the change to clients without neighbor
     * block updates, and UPDATE_KNOWN_SHAPE skips neighbor shape recalculation.
     */
    private static void box(TestM8.Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1)))
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    // --- Part 1: data ---

    private static void data(TestM8.Run r) {
        SelfTest t = r.t();
        t.check("data: matter_buffer, mag_rail, mag_rail_station and lattice_rack register "
                        + "(blocks, items, block entities, menus, recipes, advancements float_on and "
                        + "matter_of_fact) and the matter tags load", () -> {
                    // Each of the four ids must exist as a block, as an item and as a recipe with
                    // the same id. The first missing one is logged before the check gives up.
                    for (String id : List.of("matter_buffer", "mag_rail", "mag_rail_station", "lattice_rack"))
                        if (!BuiltInRegistries.BLOCK.containsKey(Allanex.id(id))
                                || !BuiltInRegistries.ITEM.containsKey(Allanex.id(id))
                                || t.level.recipeAccess().recipeMap().byKey(ResourceKey.create(
                                Registries.RECIPE, Allanex.id(id))) == null) {
                            Allanex.LOG.info("[TEST m8] missing block, item or recipe {}", id);
                            return false;
                        }
                    // mag_rail has no block entity, so only three ids are looked up here.
                    for (String id : List.of("matter_buffer", "mag_rail_station", "lattice_rack"))
                        if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Allanex.id(id)))
                            return false;
                    // Tags are checked through sample members: cobblestone and slag must be
                    // dissolvable, the worker capsule blacklisted, and stone's block state must
                    // carry the BULK block tag.
                    return BuiltInRegistries.MENU.containsKey(Allanex.id("matter_buffer"))
                            && BuiltInRegistries.MENU.containsKey(Allanex.id("mag_rail_station"))
                            && t.level.getServer().getAdvancements().get(Allanex.id("logistics/float_on")) != null
                            && t.level.getServer().getAdvancements().get(Allanex.id("logistics/matter_of_fact")) != null
                            && new ItemStack(Items.COBBLESTONE).is(MatterValues.DISSOLVABLE)
                            && new ItemStack(AllanexItems.SLAG.get()).is(MatterValues.DISSOLVABLE)
                            && new ItemStack(AllanexItems.WORKER_CAPSULE.get())
                            .is(MatterValues.BLACKLIST)
                            && Blocks.STONE.defaultBlockState().is(MatterValues.BULK);
                },
                () -> "4 blocks and items, 3 block entity types, 2 menus, 4 recipes, 2 advancements, "
                        + "3 tags");
    }

    // --- Part 2: matter economy ---

    private static void matter(TestM8.Run r) {
        SelfTest t = r.t();
        // All matter-buffer steps use this one run-relative position, the corner passed to
        // placeBig.
        var buf = r.at(200, 0, 20);
        var cobble = ItemResource.of(Items.COBBLESTONE);
        // Values carried between steps: the insert count (-1 when no item handler is found), MU
        // gained by dissolve, and free MU before auto-dissolve.
        int[] inserted = new int[1];
        long[] gained = new long[1], free0 = new long[1];

        // Raw iron's 216 and 288 are 6 × 36 and 8 × 36, so the tier changes the multiplier per raw
        // item. Copper ore is three raw copper: 486 / 3 = 162 and 648 / 3 = 216 follow the same 6
        // to 8 step.
        t.check("matter values: raw_iron 216 MU at T5 (x6) and 288 at T6 (x8); copper_ore 486 at "
                        + "T5 and 648 at T6 (3 raw copper)", () -> mu(Items.RAW_IRON, 5) == 216
                && mu(Items.RAW_IRON, 6) == 288
                && mu(Items.COPPER_ORE, 5) == 486 && mu(Items.COPPER_ORE, 6) == 648,
                () -> "raw_iron " + mu(Items.RAW_IRON, 5) + "/" + mu(Items.RAW_IRON, 6)
                        + ", copper_ore " + mu(Items.COPPER_ORE, 5) + "/" + mu(Items.COPPER_ORE, 6));
        // At T5 the sums pin the ingredients. Bronze 27 gives 4 × 27 = 108 for 3 copper plus 1
        // tin. Steel 54 = 36 iron + 2 × 9 coal. Vantite steel 324 leaves 270 for vantite. Alloy
        // 1,188 leaves 864 for the crystal, so each shard is 216.
        t.check("matter values: alloy sums of 03 s6 (3 x 27 + 27 = 4 x 27; 36 + 2 x 9 = 54; "
                        + "270 + 54 = 324; 864 + 324 = 1,188) and 4 shards = 1 crystal", () -> {
                    long bronze = mu(AllanexItems.BRONZE_INGOT.get(), 5);
                    long steel = mu(AllanexItems.STEEL_INGOT.get(), 5);
                    long vSteel = mu(AllanexItems.VANTITE_STEEL_INGOT.get(), 5);
                    long crystal = mu(AllanexItems.LATTICE_CRYSTAL.get(), 5);
                    long alloy = mu(AllanexItems.LATTICE_ALLOY_INGOT.get(), 5);
                    return 3 * mu(Items.COPPER_INGOT, 5) + mu(AllanexItems.TIN_INGOT.get(), 5) == 4 * bronze
                            && bronze == 27
                            && mu(Items.IRON_INGOT, 5) + 2 * mu(Items.COAL, 5) == steel && steel == 54
                            && mu(AllanexItems.VANTITE_INGOT.get(), 5) + steel == vSteel && vSteel == 324
                            && crystal + vSteel == alloy && alloy == 1188
                            && 4 * mu(AllanexItems.LATTICE_SHARD.get(), 5) == crystal;
                },
                () -> "bronze " + mu(AllanexItems.BRONZE_INGOT.get(), 5)
                        + ", steel " + mu(AllanexItems.STEEL_INGOT.get(), 5)
                        + ", vantite steel " + mu(AllanexItems.VANTITE_STEEL_INGOT.get(), 5)
                        + ", lattice alloy " + mu(AllanexItems.LATTICE_ALLOY_INGOT.get(), 5));
        // Fixed anchor values at tier 5. Stone is valued through its block tag, and iron block 324
        // equals nine iron ingots at 36.
        t.check("matter values: stone 1 (block tag), cobblestone 1, end stone 2, oak log 4, "
                        + "obsidian 16, coal 9, diamond 512, iron nugget 4, iron block 324, raw iron "
                        + "block 1,944 at T5, netherite 4,096, washed iron 36, slag 2", () ->
                        mu(Items.STONE, 5) == 1 && mu(Items.COBBLESTONE, 5) == 1
                                && mu(Items.END_STONE, 5) == 2 && mu(Items.OAK_LOG, 5) == 4
                                && mu(Items.OBSIDIAN, 5) == 16 && mu(Items.COAL, 5) == 9
                                && mu(Items.DIAMOND, 5) == 512 && mu(Items.IRON_NUGGET, 5) == 4
                                && mu(Items.IRON_BLOCK, 5) == 324 && mu(Items.RAW_IRON_BLOCK, 5) == 1944
                                && mu(Items.NETHERITE_INGOT, 5) == 4096
                                && mu(AllanexItems.WASHED_IRON.get(), 5) == 36
                                && mu(AllanexItems.SLAG.get(), 5) == 2,
                () -> "stone " + mu(Items.STONE, 5) + ", log " + mu(Items.OAK_LOG, 5)
                        + ", raw iron block " + mu(Items.RAW_IRON_BLOCK, 5));

        // Auto-dissolve is switched off at once so the cobblestone inserted next stays as stored
        // items until the dissolve step runs. The capacity of 1,048,576 is 2^20 MU.
        t.then(x -> {
            // 2x2x2 rig, then switch auto-dissolve off for the intake phase.
            boolean ok = TestM1.placeBig(x, buf, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
            var b = buffer(x, buf);
            if (b != null) b.setAutoDissolve(false);
            x.report("L15 rig: a 2x2x2 matter buffer stands, auto-dissolve off, capacity "
                    + "1,048,576 MU", ok && b != null && b.capacity() == 1_048_576L, "placed " + ok);
        });
        // Two ticks pass after placement before the buffer is read.
        t.waitTicks(2);
        // The filled crate carries 64 cobblestone in its container component and is still refused,
        // so a container is judged as a whole and not by its contents. These inserts pass true,
        // and nothing they accept may stick: the next check expects exactly 640 stored.
        t.check("matter rejects: a filled crate, a core seed (#allanex:matter_blacklist) and a "
                        + "stick (no value); cobblestone is accepted", () -> {
                    var filled = new ItemStack(AllanexItems.CRATE.get());
                    filled.set(DataComponents.CONTAINER,
                            ItemContainerContents.fromItems(List.of(new ItemStack(Items.COBBLESTONE, 64))));
                    var seed = new ItemStack(AllanexItems.CORE_SEED.get());
                    var b = buffer(t, buf);
                    return b != null
                            && !MatterValues.accepted(filled, 5) && b.insertItems(filled, true) == 0
                            && seed.is(MatterValues.BLACKLIST) && !MatterValues.accepted(seed, 5)
                            && b.insertItems(seed, true) == 0
                            && !MatterValues.accepted(new ItemStack(Items.STICK), 5)
                            && MatterValues.accepted(new ItemStack(Items.COBBLESTONE), 5)
                            && b.insertItems(new ItemStack(Items.COBBLESTONE, 64), true) == 64;
                }, () -> "rejects");

        // Items enter through the capability of the block above the corner, the upper layer of the
        // 2x2x2 rig, from the UP side. That shows every part of the rig exposes the same storage.
        t.then(x -> {
            var h = x.level.getCapability(Capabilities.Item.BLOCK, buf.above(), Direction.UP);
            if (h == null) {
                inserted[0] = -1;
                return;
            }
            // The transfer transaction is committed before the try block closes. An uncommitted
            // root transaction is rolled back on close, and the 640 would not be stored.
            try (var tx = Transaction.openRoot()) {
                inserted[0] = h.insert(cobble, 640, tx);
                tx.commit();
            }
        });
        // Cobblestone is 1 MU each, so 640 items use 640 MU. Free stays 0 because nothing has been
        // dissolved yet.
        t.check("L15 640 cobblestone go in through the item handler of an upper position: 640 "
                        + "stored, used 640 MU, free 0", () -> {
                    var b = buffer(t, buf);
                    return inserted[0] == 640
                            && b.count(cobble) == 640L && b.used() == 640L && b.free() == 0L;
                }, () -> "inserted " + inserted[0] + ", used " + buffer(t, buf).used());
        // dissolve returns the MU freed from every stored unit of the resource.
        t.then(x -> gained[0] = buffer(x, buf).dissolve(cobble));
        // Dissolving moves matter from used to free, so the sum stays at 640: used 640 and free 0
        // become used 0 and free 640.
        t.check("L15 dissolve: free MU +640, no stored cobblestone, used + free stays 640 "
                        + "(capacity 1,048,576)", () -> {
                    var b = buffer(t, buf);
                    return gained[0] == 640L && b.free() == 640L && b.count(cobble) == 0L
                            && b.used() == 0L && b.used() + b.free() == 640L;
                }, () -> "gained " + gained[0] + ", free " + buffer(t, buf).free()
                        + ", used " + buffer(t, buf).used());

        // Trace: 1,048,576 capacity - 0 used - 640 free = 1,047,936 accepted of the 2,000,000
        // offered, so free reaches capacity and even one cobblestone is refused. takeFree is all
        // or nothing. The refused 2,000,000 takes nothing, which is why taking exactly 1,047,936
        // afterwards leaves 640.
        t.check("capacity: addFree takes only capacity - used - free (1,047,936 of 2,000,000), a "
                        + "full buffer refuses items, takeFree refuses more than free", () -> {
                    var b = buffer(t, buf);
                    long acc = b.addFree(2_000_000L);
                    boolean full = b.free() == 1_048_576L
                            && b.insertItems(new ItemStack(Items.COBBLESTONE), true) == 0;
                    boolean take = !b.takeFree(2_000_000L) && b.takeFree(1_047_936L)
                            && b.free() == 640L;
                    return acc == 1_047_936L && full && take;
                }, () -> "free " + buffer(t, buf).free());
        // The search radius is 16 blocks, so a point 10 blocks away finds the buffer and one 40
        // blocks away does not.
        t.check("MatterBank.nearest finds the buffer from 10 blocks and none within 16 blocks "
                        + "of a point 40 blocks away", () -> MatterBank.nearest(t.level,
                        buf.offset(10, 0, 0), 16) == buffer(t, buf)
                        && MatterBank.nearest(t.level, buf.offset(-40, 0, 0), 16) == null,
                () -> "nearest " + MatterBank.nearest(t.level, buf.offset(10, 0, 0), 16));

        // These inserts pass false and store for real. free0 is read before auto-dissolve is
        // enabled, so the wait below can expect exactly free0 + 64.
        t.then(x -> {
            var b = buffer(x, buf);
            b.insertItems(new ItemStack(Items.IRON_INGOT, 10), false);
            b.insertItems(new ItemStack(Items.DIRT, 64), false); // #dissolvable: exactly 64 MU
            free0[0] = b.free();
            // With only 640 free MU the buffer is far below the 65,536 reserve, so auto-dissolve
            // should start on its own. The iron ingots should remain, since this step only
            // dissolves #allanex:dissolvable.
            b.setAutoDissolve(true); // below matterReserve: dissolve on its own
        });
        // Up to 40 ticks are allowed. Dirt is dissolvable at 1 MU each and the iron ingots are
        // not, so success means 64 more free MU, no dirt left and all 10 ingots still stored.
        t.waitUntil("auto-dissolve: below matterReserve (65,536 free MU) the buffer dissolves "
                + "#allanex:dissolvable within 20 ticks: 64 dirt become 64 free MU, the 10 iron "
                + "ingots stay", 40, () -> {
            var b = buffer(t, buf);
            return b.count(ItemResource.of(Items.DIRT)) == 0L && b.free() == free0[0] + 64L
                    && b.count(ItemResource.of(Items.IRON_INGOT)) == 10L;
        }, x -> {
        }, () -> "dirt " + buffer(t, buf).count(ItemResource.of(Items.DIRT))
                + ", free " + buffer(t, buf).free());

        // Only the count of lines and the translation key of the first line are checked. The
        // second line's content is not inspected.
        t.check("Jade: the buffer shows matter used / capacity and free MU", () -> {
            var out = new ArrayList<Component>();
            buffer(t, buf).jadeLines(out);
            return out.size() == 2
                    && out.get(0).getContents() instanceof TranslatableContents tc
                    && tc.getKey().equals("jade.allanex.matter_buffer.used");
        }, () -> "lines");
    }

    // --- Part 3: lattice rack ---

    private static void rack(TestM8.Run r) {
        SelfTest t = r.t();
        // The rack stands 20 blocks east of the matter buffer on the same row.
        BlockPos p = r.at(220, 0, 20);
        // Each of the four crate positions receives a crate whose CRATE_SLOTS slots each hold 64
        // iron blocks, so all four crates are equally full.
        t.then(x -> {
            TestM1.place(x, p, AllanexBlocks.LATTICE_RACK.get().defaultBlockState());
            if (x.level.getBlockEntity(p) instanceof RackBlockEntity rack)
                for (int i = 0; i < 4; i++) {
                    var blocks = new ArrayList<ItemStack>();
                    for (int s = 0; s < RackBlockEntity.CRATE_SLOTS; s++)
                        blocks.add(new ItemStack(Items.IRON_BLOCK, 64));
                    var crate = new ItemStack(AllanexItems.CRATE.get());
                    crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(blocks));
                    rack.setCrate(i, crate);
                }
        });
        // The salvage stack comes from the block, not the block entity, so both instanceof tests
        // must pass before the values are compared.
        t.check("lattice_rack: 4 crate positions, rating 65,536 units, salvage 2 lattice_shard",
                () -> {
                    if (!(t.level.getBlockEntity(p) instanceof RackBlockEntity rack)) return false;
                    Block block = t.level.getBlockState(p).getBlock();
                    if (!(block instanceof RackBlock rb)) return false;
                    var salvage = rb.salvage();
                    return rack.positionCount() == 4 && rack.rating() == 65536
                            && salvage.is(AllanexItems.LATTICE_SHARD.get()) && salvage.getCount() == 2;
                }, () -> "rack " + t.level.getBlockState(p));
        // Load 62,240 against rating 65,536 is a ratio of 0.9497. × 100 that is 94.97, and
        // Math.round gives 95. Load is compared as an exact double, so any rounding inside load()
        // breaks the check.
        t.check("lattice_rack: 4 crates of iron blocks load 62,240 units = 95% (stage 0)", () -> {
                    return t.level.getBlockEntity(p) instanceof RackBlockEntity rack
                            && rack.load() == 62_240.0 && Math.round(rack.ratio() * 100) == 95L
                            && rack.stage() == 0 && rack.crateCount() == 4;
                },
                () -> {
                    return t.level.getBlockEntity(p) instanceof RackBlockEntity rack ? rack.load()
                            + " units, " + Math.round(rack.ratio() * 100) + "%" : "no rack";
                });
    }

    // --- Part 4: magrail ---

    private static void fill(SelfTest t, BlockPos p) {
        // Overwrites every input slot with a fresh 64-stack, whatever was there before. Without a
        // station at p the loop does not run.
        var s = station(t, p);
        for (int i = 0; s != null && i < MagRailStationBlockEntity.SLOTS; i++)
            s.inventory().put(i, new ItemStack(CARGO.get(i % 3), 64));
    }

    /**
     * Sums the given item across the output slots, which start at OUT and span SLOTS positions.
     */
    private static int outCount(SelfTest t, BlockPos p, Item item) {
        var s = station(t, p);
        int n = 0;
        for (int i = MagRailStationBlockEntity.OUT; s != null && i < MagRailStationBlockEntity.OUT + MagRailStationBlockEntity.SLOTS; i++)
            n += s.inventory().get(i).is(item) ? s.inventory().get(i).getCount() : 0;
        return n;
    }

    /**
     * Needs exact counts, so leftovers from an earlier delivery in the same output make this
     * false. That is why clearOut runs before each new run.
     */
    private static boolean delivered(SelfTest t, BlockPos p) {
        return outCount(t, p, Items.RAW_IRON) == 576 && outCount(t, p, Items.COBBLESTONE) == 576
                && outCount(t, p, Items.OAK_PLANKS) == 576;
    }

    /**
     * Empties the output slots so the next delivery is counted from zero.
     */
    private static void clearOut(SelfTest t, BlockPos p) {
        var s = station(t, p);
        for (int i = MagRailStationBlockEntity.OUT; s != null && i < MagRailStationBlockEntity.OUT + MagRailStationBlockEntity.SLOTS; i++)
            s.inventory().put(i, ItemStack.EMPTY);
    }

    /**
     * Returns the first living sled with a rail route whose cell 0 is the given station. Passing
     * the earlier sled as except tells a second launch from the first.
     */
    private static @Nullable FallingCrateEntity sledFrom(SelfTest t, BlockPos start, @Nullable FallingCrateEntity except) {
        for (var e : t.level.getEntities(AllanexEntities.FALLING_CRATE.get(),
                e -> e.rail() != null && e.isAlive()))
            if (e != except && e.rail().cell(0).equals(start)) return e;
        return null;
    }

    /**
     * Progress text for failure messages: position and route length in pu, speed and arrival, or
     * the mode once the sled has left the rail.
     */
    private static String sledInfo(@Nullable FallingCrateEntity e) {
        if (e == null) return "no sled";
        var ro = e.rail();
        return ro == null ? "mode " + e.mode() + (e.isAlive() ? "" : " (gone)")
                : String.format(Locale.ROOT, "at %d pu of %d, speed %d, arrived %s", ro.pos(),
                ro.lengthPu(), ro.speed(), ro.arrived());
    }

    /**
     * The scan box runs from 4 blocks behind the gap to 16 past it along z, the direction the sled
     * travels from Alpha. The result packs x, y, z at indices 0 to 2 and the raw iron, cobblestone
     * and oak plank counts at 3 to 5. immutable is taken because betweenClosed hands out one
     * reused mutable position.
     */
    private static int @Nullable [] crateNear(SelfTest t, BlockPos gap) {
        for (BlockPos p : BlockPos.betweenClosed(gap.offset(-4, -1, -4), gap.offset(4, 3, 16)))
            if (t.level.getBlockEntity(p) instanceof CrateBlockEntity) {
                BlockPos q = p.immutable();
                return new int[]{q.getX(), q.getY(), q.getZ(),
                        TestM1.crateCount(t, q, Items.RAW_IRON),
                        TestM1.crateCount(t, q, Items.COBBLESTONE),
                        TestM1.crateCount(t, q, Items.OAK_PLANKS)};
            }
        return null;
    }

    private static void rail(TestM8.Run r) {
        SelfTest t = r.t();
        // a and b are the two station cells, and gap is the rail that breakRail removes.
        BlockPos a = r.at(LX, 0, LZ0), b = r.at(LX, 0, LZ1), gap = r.at(LX, 0, GAP_Z);
        // Chunk forceload so the long rig stays ticked.
        String strip = a.getX() - 4 + " " + (a.getZ() - 4) + " " + (b.getX() + 4) + " " + (b.getZ() + 8);
        t.then(x -> x.command("forceload add " + strip));
        // Loading can take a while, so up to 2400 ticks are allowed until both Bravo and the gap
        // cell report loaded.
        t.waitUntil("mag rail rig: the line strip (x 146 to 154, z 0 to 272) is loaded", 2400,
                () -> t.level.isLoaded(b) && t.level.isLoaded(gap), x -> {
                });
        // Stone floor under the line (y -1) and air above it, in 40-block slices.
        for (int z0 = 0; z0 <= LZ1 + 8; z0 += 40) {
            // lo and hi are fresh locals per pass so each step lambda keeps its own slice. z0 runs
            // 0, 40, ..., 240, and the last slice is clamped to 240..272, giving seven steps.
            int lo = z0, hi = Math.min(LZ1 + 8, z0 + 39);
            t.then(x -> {
                // Stone at y -1 and air for y 0 to 4 across the 9-block width clear the path above
                // the line.
                box(r, LX - 4, -1, lo, LX + 4, -1, hi, Blocks.STONE.defaultBlockState());
                box(r, LX - 4, 0, lo, LX + 4, 4, hi, Blocks.AIR.defaultBlockState());
            });
        }
        t.then(x -> {
            revoke(x, "logistics/float_on"); // so the delivery below awards it again
            // Both stations use the same north-facing state.
            BlockState st = AllanexBlocks.MAG_RAIL_STATION.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH);
            TestM1.place(x, a, st);
            TestM1.place(x, b, st);
            // Rails fill z 5 to 263, which is 263 - 5 = 258 + 1 = 259 rails, equal to RAILS.
            for (int z = LZ0 + 1; z < LZ1; z++)
                TestM1.place(x, r.at(LX, 0, z), AllanexBlocks.MAG_RAIL.get().defaultBlockState());
            var sa = station(x, a);
            var sb = station(x, b);
            // Each station gets 16,000 FE and 8 empty crates. trip expects those exact starting
            // numbers.
            for (var s : List.of(sa, sb)) {
                s.energy().fill(16_000);
                s.inventory().put(MagRailStationBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 8));
            }
            // Alpha is named Alpha with destination Bravo, and Bravo is given an empty
            // destination. The courier is passed to both, and float_on is later checked on that
            // courier.
            sa.setSettings("Alpha", "Bravo", TestM6Logistics.courier(x));
            sb.setSettings("Bravo", "", TestM6Logistics.courier(x));
            // The line is traced from Alpha. It must hold 259 + 2 = 261 cells, reach Bravo, and
            // not be a loop, over the cap or partial.
            MagRailLine line = MagRailLine.of(x.level, a);
            boolean straight = true;
            for (int z = LZ0 + 1; z < LZ1; z++) // every rail must lie straight north-south
                straight &= x.level.getBlockState(r.at(LX, 0, z)).getValue(MagRailBlock.SHAPE)
                        == RailShape.NORTH_SOUTH;
            x.report("mag rail rig: stations Alpha (z " + LZ0 + ") and Bravo (z " + LZ1 + ") with "
                            + RAILS + " straight rails between form one line (" + (RAILS + 2)
                            + " cells, 2 stations, no cap)",
                    line != null && line.rails == RAILS && line.stations().size() == 2
                            && line.size() == RAILS + 2 && line.indexOf(b) >= 0
                            && !line.loop && !line.overCap && !line.partial && straight,
                    line == null ? "no line" : line.rails + " rails, " + line.stations().size()
                            + " stations");
        });

        // The order matters. Each part waits for its sleds to finish and leaves known outputs, and
        // breakRail restores the rail, so the forceload can be removed afterwards.
        trip(r, a, b);
        spacing(r, a, b);
        lock(r, a, b);
        breakRail(r, a, gap);

        t.then(x -> x.command("forceload remove " + strip));
    }

    /** Float on plus the whole sled physics: accel 50 pu/tick^2, top 1,000, brake <=20 blocks. */
    private static void trip(TestM8.Run r, BlockPos a, BlockPos b) {
        SelfTest t = r.t();
        // Values carried between steps: the sled, Alpha's energy right after launch, and one
        // {start pos, moved} pair per tick while the sled runs.
        var sled = new FallingCrateEntity[1];
        int[] energy = new int[1];
        var moves = new ArrayList<long[]>(); // {start pos, moved}

        t.then(x -> fill(x, a));
        // Energy is sampled in the same tick the sled is first found, so the 14,000 reading is
        // taken right after the launch.
        t.waitUntil("float on: Alpha sends at once with a full input and destination Bravo; the "
                + "crate starts as a sled in mode RAIL", 20, () -> sled[0] != null, x -> {
            if (sled[0] == null) {
                sled[0] = sledFrom(x, a, null);
                energy[0] = station(x, a).energy().stored();
            }
        }, () -> "status " + station(t, a).status());
        // 16,000 - 14,000 = 2,000 FE per launch. The sled takes one of the 8 empty crates, and
        // slot 0 being empty is taken as the whole input having been loaded.
        t.check("float on: one launch costs exactly 2,000 FE (16,000 to 14,000), takes one empty "
                        + "crate (8 to 7) and empties the input", () -> {
                    var s = station(t, a);
                    return energy[0] == 14_000
                            && sled[0].mode() == FallingCrateEntity.Mode.RAIL
                            && s.inventory().get(MagRailStationBlockEntity.CRATE_SLOT).getCount() == 7
                            && s.inventory().get(0).isEmpty();
                }, () -> "energy " + energy[0]);
        // last() is the index of the final cell. With 261 cells that index is 260, one more than
        // the 259 rails.
        t.check("float on: the route has 261 cells (260 blocks) over 259 rails", () ->
                        sled[0].rail() != null && sled[0].rail().last() == RAILS + 1
                                && sled[0].rail().rails() == RAILS,
                () -> sledInfo(sled[0]));
        // Up to 700 ticks. Each tick pos - moved gives where the current move started, so moves
        // records the start and length of each move.
        t.waitUntil("float on: the sled runs the 260 blocks and unloads at Bravo", 700,
                () -> !sled[0].isAlive(), x -> {
                    var ro = sled[0].rail();
                    if (ro != null && sled[0].isAlive())
                        moves.add(new long[]{ro.pos() - ro.moved(), ro.moved()});
                }, () -> sledInfo(sled[0]));
        // Zero-length moves are skipped, so launch ticks without motion do not shift the sequence.
        // 50, 100, 150 means speed grows by 50 pu each tick.
        t.check("float on: acceleration 50 pu/tick^2 (first moves 50, 100, 150 pu)", () -> {
                    var pos = moves.stream().filter(m -> m[1] > 0).map(m -> m[1]).limit(3).toList();
                    return pos.equals(List.of(50L, 100L, 150L));
                }, () -> moves.stream().filter(m -> m[1] > 0).map(m -> m[1]).limit(5).toList().toString());
        // total = 260 × 1,000 = 260,000 pu. Reaching 1,000 takes 50 × (1 + ... + 20) = 10,500 pu.
        // From there until more than 21,000 pu remain, every move must be exactly 1,000. About
        // 229,500 pu of cruising leaves well over the required 200 full-speed moves.
        t.check("float on: top speed 1,000 pu/tick (1 block per tick), never faster, held from "
                        + "the end of the acceleration to the last 20 blocks", () -> {
                    long total = (RAILS + 1) * 1000L, top = 0;
                    boolean cruise = true;
                    for (long[] m : moves) {
                        top = Math.max(top, m[1]);
                        if (m[0] >= 10_500 && total - m[0] > 21_000) cruise &= m[1] == 1000;
                    }
                    return top == 1000 && cruise
                            && moves.stream().filter(m -> m[1] == 1000).count() >= 200;
                }, () -> "moves " + moves.size());
        // limit falls linearly with the remaining distance: 20,000 pu left allows 1,000, 10,000
        // allows 550, and 0 allows 100. The final move is excluded because it can stop short, and
        // at least 10 moves must fall inside the last 20 blocks.
        t.check("float on: braking in the last 20 blocks, linear to 100 pu/tick (no move below "
                        + "100 before the final step)", () -> {
                    long total = (RAILS + 1) * 1000L;
                    var late = moves.stream().filter(m -> total - m[0] <= 20_000 && m[1] > 0).toList();
                    if (late.size() < 10) return false;
                    for (int i = 0; i < late.size() - 1; i++) {
                        long rem = total - late.get(i)[0];
                        long limit = 100 + 900 * rem / 20_000;
                        if (late.get(i)[1] < 100 || late.get(i)[1] > limit) return false;
                    }
                    return true;
                }, () -> "braking moves");
        // Bravo's crate slot goes from 8 to 9 because the delivering sled's crate is returned
        // there after unloading.
        t.check("float on: Bravo's output holds the 27 stacks with exact counts (576 raw iron, "
                        + "576 cobblestone, 576 oak planks), the crate is in its crate slot (8 to 9)",
                () -> delivered(t, b) && station(t, b).inventory().get(MagRailStationBlockEntity.CRATE_SLOT).getCount() == 9,
                () -> outCount(t, b, Items.RAW_IRON) + " raw iron, " + outCount(t, b, Items.COBBLESTONE)
                        + " cobblestone, " + outCount(t, b, Items.OAK_PLANKS) + " planks");
        // float_on was revoked during the rig setup, so it must be earned again by this delivery.
        t.check("float on: advancement logistics/float_on (a sled delivered over 259 >= 256 "
                        + "rails) on the unconnected courier who set up Alpha", () -> done(t, "logistics/float_on"),
                () -> "float_on");
    }

    private static void spacing(TestM8.Run r, BlockPos a, BlockPos b) {
        SelfTest t = r.t();
        var s1 = new FallingCrateEntity[1];
        var s2 = new FallingCrateEntity[1];
        // The second sled starts at pos 0, so the first sled's pos at that moment is the gap in
        // pu.
        long[] startGap = {-1}; // the first sled's pos at the moment the second leaves
        // minGap is kept in blocks, while locked counts ticks in which Alpha reports LOCKED.
        double[] minGap = {Double.MAX_VALUE};
        int[] locked = new int[1];
        boolean[] waited = new boolean[1];

        // Bravo's output still holds trip's delivery. It is cleared so the first sled here can
        // unload and fill it again.
        t.then(x -> {
            clearOut(x, b);
            fill(x, a);
        });
        // Refilling Alpha in the tick the first sled appears gives Alpha a second load to send
        // while the first sled is still close.
        t.waitUntil("spacing: the first sled leaves Alpha; Alpha gets a second full input at once",
                20, () -> s1[0] != null, x -> {
                    s1[0] = sledFrom(x, a, null);
                    if (s1[0] != null) fill(x, a);
                }, () -> "status " + station(t, a).status());
        // sledFrom skips s1, so only a new launch from Alpha ends the wait.
        t.waitUntil("spacing: Alpha holds the second sled (LOCKED) until the first is 8 blocks "
                + "ahead, then sends it", 60, () -> s2[0] != null, x -> {
            locked[0] += station(x, a).status() == MagRailStationBlockEntity.Status.LOCKED ? 1 : 0;
            var n = sledFrom(x, a, s1[0]);
            if (n != null) {
                s2[0] = n;
                startGap[0] = s1[0].rail().pos();
            }
        }, () -> "first " + sledInfo(s1[0]));
        // From rest a sled covers 50 × n(n+1)/2 pu in n ticks: 7,650 after 17 ticks and 8,550
        // after 18. Alpha therefore stays LOCKED about 18 ticks, and the second sled starts with
        // the gap between 8,000 and 9,000.
        t.check("spacing: LOCKED for 15+ ticks, the first sled was 8.0 to 9.0 blocks ahead when "
                        + "the second started", () -> locked[0] >= 15
                && startGap[0] >= 8000 && startGap[0] < 9000, () -> "locked " + locked[0]
                + ", gap " + startGap[0] + " pu");
        // The first sled fills Bravo's output, so the second one arrives and stays above Bravo.
        // The wait ends when it reports arrived, not when it dies.
        t.waitUntil("spacing: both sleds run to Bravo; the second, finding the output full, "
                + "waits above Bravo", 700, () -> !s1[0].isAlive() && s2[0].rail() != null
                && s2[0].rail().arrived(), x -> {
            if (s1[0].isAlive() && s1[0].rail() != null && s2[0].rail() != null)
                minGap[0] = Math.min(minGap[0], (s1[0].rail().pos() - s2[0].rail().pos()) / 1000.0);
            waited[0] |= MagRailLine.sledsWaiting(x.level) >= 1;
        }, () -> "first " + sledInfo(s1[0]) + ", second " + sledInfo(s2[0]));
        // 7.999999999 allows for the division by 1000.0. delivered(b) counts the first sled's
        // cargo, which fills the output and blocks the second.
        t.check("spacing: the two sleds never came closer than 8 blocks (closest 8.0 to 9.0) "
                        + "and the waiting sled counts in transport.rail_sleds_waiting",
                () -> minGap[0] >= 7.999999999 && minGap[0] < 9.0 && waited[0]
                        && MagRailLine.sledsWaiting(t.level) >= 1 && delivered(t, b),
                () -> String.format(Locale.ROOT, "closest %.3f blocks, waiting %d", minGap[0],
                        MagRailLine.sledsWaiting(t.level)));
        // Emptying Bravo's output should let the waiting sled unload within 40 ticks, and
        // delivered then counts its cargo.
        t.then(x -> clearOut(x, b));
        t.waitUntil("spacing: with the output emptied the waiting sled unloads its 27 stacks", 40,
                () -> !s2[0].isAlive() && delivered(t, b), x -> {
                }, () -> sledInfo(s2[0]));
    }

    /**
     * Sends a sled from Alpha and gives Bravo a load while it runs, so Bravo must hold its launch
     * until the opposing sled is gone.
     */
    private static void lock(TestM8.Run r, BlockPos a, BlockPos b) {
        SelfTest t = r.t();
        var s3 = new FallingCrateEntity[1];
        var s4 = new FallingCrateEntity[1];
        int[] locked = new int[1];
        boolean[] headOn = new boolean[1], waiting = new boolean[1];
        // Both outputs are cleared: Bravo receives Alpha's sled first, then Alpha receives
        // Bravo's.
        t.then(x -> {
            clearOut(x, a);
            clearOut(x, b);
            fill(x, a);
        });
        // Bravo is filled only after Alpha's sled has left, so a conflicting send from Bravo is
        // pending for the whole trip.
        t.waitUntil("direction lock: Alpha sends a sled toward Bravo", 20, () -> s3[0] != null,
                x -> {
                    s3[0] = sledFrom(x, a, null);
                    if (s3[0] != null) fill(x, b);
                }, () -> "status " + station(t, a).status());
        // headOn records any sled starting at Bravo while Alpha's sled is still alive, and locked
        // counts Bravo's LOCKED ticks.
        t.waitUntil("direction lock: Bravo (full input, destination Next = Alpha) waits while "
                + "the Alpha sled runs the other way", 700, () -> !s3[0].isAlive(), x -> {
            locked[0] += station(x, b).status() == MagRailStationBlockEntity.Status.LOCKED ? 1 : 0;
            headOn[0] |= s3[0].isAlive() && sledFrom(x, b, null) != null;
            waiting[0] |= MagRailLine.sledsWaiting(x.level) >= 1;
        }, () -> sledInfo(s3[0]));
        // The run to Bravo takes well over 200 ticks, about 20 to accelerate plus about 230
        // cruising plus braking. A Bravo held for the whole run therefore exceeds 200 LOCKED
        // ticks.
        t.check("direction lock: no sled left Bravo while the Alpha sled moved; Bravo was LOCKED "
                        + "200+ ticks; transport.rail_sleds_waiting counted it",
                () -> !headOn[0] && locked[0] >= 200 && waiting[0] && delivered(t, b),
                () -> "locked " + locked[0] + ", head-on " + headOn[0]);
        // Once the Alpha sled is gone, Bravo has 40 ticks to launch.
        t.waitUntil("direction lock: with the line clear Bravo sends toward Alpha", 40,
                () -> s4[0] != null, x -> s4[0] = sledFrom(x, b, null),
                () -> "status " + station(t, b).status());
        // Alpha's output was emptied at the start of this part, so the exact counts come from the
        // Bravo sled alone.
        t.waitUntil("direction lock: the Bravo sled delivers its 27 stacks into Alpha's output",
                700, () -> !s4[0].isAlive() && delivered(t, a), x -> {
                }, () -> sledInfo(s4[0]));
    }

    /** Rail break (final part): gap at z 180, sled falls as a collapse. */
    private static void breakRail(TestM8.Run r, BlockPos a, BlockPos gap) {
        SelfTest t = r.t();
        // found holds crateNear's six-value result once a crate is located.
        var s5 = new FallingCrateEntity[1];
        int[] breaks = new int[1];
        int[][] found = new int[1][];
        // Alpha's output still holds the lock part's delivery and is cleared, though this sled is
        // not expected to arrive.
        t.then(x -> {
            clearOut(x, a);
            fill(x, a);
        });
        t.waitUntil("rail break: Alpha sends a sled", 20, () -> s5[0] != null,
                x -> s5[0] = sledFrom(x, a, null), () -> "status " + station(t, a).status());
        // 96,000 pu is 96 blocks from Alpha at z 4, so the sled is at z 100. The gap at z 180 is
        // still 80 blocks ahead when the rail goes.
        t.waitUntil("rail break: the sled passes z 100 (96 blocks from Alpha)", 300,
                () -> s5[0].rail() != null && s5[0].rail().pos() >= 96_000, x -> {
                }, () -> sledInfo(s5[0]));
        // The break counter is read before the rail is removed, so the later check can demand
        // exactly one more. UPDATE_ALL notifies neighbors of the removal.
        t.then(x -> {
            breaks[0] = MagRailSled.breaks(x.level);
            x.level.setBlock(gap, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
        // Either outcome ends the wait, since the sled can fall and land within the same window.
        t.waitUntil("rail break: at the removed rail (z 180) the sled switches to mode COLLAPSE "
                + "and falls", 200, () -> s5[0].mode() == FallingCrateEntity.Mode.COLLAPSE
                || !s5[0].isAlive(), x -> {
        }, () -> sledInfo(s5[0]));
        // A landed crate near the gap must hold all three full loads, proving nothing was lost in
        // the fall.
        t.waitUntil("rail break: it lands as a crate block near the gap with all 27 stacks "
                + "(576 raw iron, 576 cobblestone, 576 oak planks); transport.rail_breaks counts "
                + "it", 200, () -> {
            found[0] = crateNear(t, gap);
            return found[0] != null && found[0][3] == 576 && found[0][4] == 576
                    && found[0][5] == 576 && MagRailSled.breaks(t.level) == breaks[0] + 1;
        }, x -> {
        }, () -> found[0] == null ? "no crate, " + sledInfo(s5[0])
                : "crate at " + found[0][0] + " " + found[0][1] + " " + found[0][2]);
        // Cleanup so the line is whole again. The crate is picked up before its block is set to
        // air, then the rail is placed back in the gap.
        t.then(x -> {
            if (found[0] != null) { // clear away the landed crate
                BlockPos c = new BlockPos(found[0][0], found[0][1], found[0][2]);
                if (x.level.getBlockEntity(c) instanceof CrateBlockEntity crate) crate.pickUp();
                x.level.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            TestM1.place(x, gap, AllanexBlocks.MAG_RAIL.get().defaultBlockState());
            // The line is traced again from Alpha, and the replaced rail must take the north-south
            // shape to join it.
            var line = MagRailLine.of(x.level, a);
            x.report("rail break: the rail is back and the line is whole again (" + RAILS
                            + " rails, 2 stations)",
                    line != null && line.rails == RAILS && line.stations().size() == 2
                            && x.level.getBlockState(gap).getValue(MagRailBlock.SHAPE)
                            == RailShape.NORTH_SOUTH,
                    line == null ? "no line" : line.rails + " rails");
        });
    }
}
