/*
 * Runs an in-world self test of the nanite claim feature, from pure formula checks through a full
 * dig to DONE. run queues stages on the SelfTest carried by TestM8.Run, and each stage adds then,
 * waitUntil, repeat and check steps rather than acting directly. setup builds a hill arena with
 * ores, a buried chest and crate, bedrock, two claim markers, a hive and a matter buffer. start,
 * kill and damage then drive a claim and its swarm through assembly, travel, a global stop and a
 * kill. The static arrays are records shared between steps: watch, run on each waiting tick, keeps
 * power up and sets flags that later checks read, while setup and start capture baselines (stone
 * cells, buffer MU, saved cursor) that finish compares against.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyActions;
import dev.allanex.colony.NaniteClaim;
import dev.allanex.colony.NaniteClaims;
import dev.allanex.colony.NaniteEngine;
import dev.allanex.colony.NaniteHiveBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexTags;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;
import dev.allanex.worker.NaniteSwarmEntity;
import dev.allanex.worker.WorkerAssemblyRecipe;
import dev.allanex.worker.WorkerType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jspecify.annotations.Nullable;

/** Milestone 8: the nanite swarm from hive to DONE. */
final class TestM8Nanites {
    /**
     * No instances; every member is static and all test state lives in the static fields below.
     */
    private TestM8Nanites() {}

    /**
     * Fixed name-based UUID, so the test player that starts the claim keeps the same identity
     * across runs and its trust entry and advancements are found again.
     */
    private static final UUID NANITE_PLAYER = UUID.nameUUIDFromBytes("allanex-m8-nanite".getBytes(StandardCharsets.UTF_8));
    /**
     * A second fixed UUID, for the player in the refusal check; setup never adds it to the
     * colony's trusted list.
     */
    private static final UUID STRANGER = UUID.nameUUIDFromBytes("allanex-m8-stranger".getBytes(StandardCharsets.UTF_8));
    /**
     * Dig depth passed when the claim starts; with ref_y 0 the box floor lands at y -7, where the
     * bedrock sits.
     */
    private static final int DEPTH = 7;
    /**
     * Cached across runs; player(SelfTest) rebuilds it once its level is no longer the test level.
     */
    private static @Nullable ServerPlayer player;
    /**
     * Buffer baseline taken in start before the claim: index 0 is used MU, index 1 is free MU.
     */
    private static final long[] BUFFER_START = new long[2];
    /**
     * Index 0 holds the number of stone cells inside the claim shape before digging; finish uses
     * it as the lower bound for free MU.
     */
    private static final int[] COUNTS = new int[2];
    /** 0 cursor rose, 1 swarm travelled, 2 travel not straight, 3 edits during stop. */
    private static final boolean[] FLAGS = new boolean[4];
    /**
     * Cursor layer seen on the previous watch tick; starting at Integer.MAX_VALUE means the first
     * reading can never count as a rise.
     */
    private static final int[] LAST_Y = {Integer.MAX_VALUE};
    /** Cursor and units saved when the stop command runs. */
    private static final long[] SAVED = new long[3];
    /**
     * Index 1 is the last TRAVEL distance seen; Double.MAX_VALUE lets the first reading pass the
     * growth test.
     */
    private static final double[] SWARM_DIST = {-1, Double.MAX_VALUE};
    /**
     * Holds only the first position the swarm is seen at; once it has one entry, later ticks leave
     * it alone.
     */
    private static final List<Vec3> SPAWN = new ArrayList<>();

    /**
     * Stages must run in this order: setup builds the arena that start claims, kill and damage
     * need the running claim and swarm, and finish judges the whole dig. formulas touches no arena
     * state.
     */
    static void run(TestM8.Run r) {
        formulas(r);
        setup(r);
        start(r);
        kill(r);
        damage(r);
        finish(r);
    }

    /**
     * All arena positions are offsets from the run origin through r.at, so the arena moves with
     * the run.
     */
    private static BlockPos hive(TestM8.Run r) {
        return r.at(380, 0, 10);
    }

    private static BlockPos buffer(TestM8.Run r) {
        return r.at(386, 0, 10);
    }

    /**
     * The two markers span x 362..373 and z 6..17, the 12 x 12 footprint of the claim box.
     */
    private static BlockPos markerA(TestM8.Run r) {
        return r.at(362, 0, 6);
    }

    private static BlockPos markerB(TestM8.Run r) {
        return r.at(373, 0, 17);
    }

    /**
     * Buried at y -3 inside the claim box, so the dig has to keep it and its items.
     */
    private static BlockPos chest(TestM8.Run r) {
        return r.at(367, -3, 11);
    }

    /**
     * Buried at y -1 inside the claim box, just under the dirt layer.
     */
    private static BlockPos crate(TestM8.Run r) {
        return r.at(369, -1, 13);
    }

    /**
     * Both at y -7, the floor of the claim box.
     */
    private static List<BlockPos> bedrock(TestM8.Run r) {
        return List.of(r.at(367, -7, 11), r.at(368, -7, 12));
    }

    /** 5 iron ores. */
    private static List<BlockPos> irons(TestM8.Run r) {
        // Four sit at the corners of the y 2 hill layer; the fifth is buried at y -2.
        return List.of(
                r.at(365, 2, 9), r.at(370, 2, 9), r.at(365, 2, 14), r.at(370, 2, 14), r.at(364, -2, 8));
    }

    /**
     * The corners of the y 3 hill layer.
     */
    private static List<BlockPos> coals(TestM8.Run r) {
        return List.of(r.at(366, 3, 10), r.at(369, 3, 13));
    }

    /**
     * Builds the expected claim geometry: box corners from the markers down to y -7, ref_y at the
     * origin's ground level, terraces on. setup counts stone in it and pitReport judges every cell
     * against it.
     */
    private static NaniteClaim shape(TestM8.Run r) {
        return NaniteClaim.create(hive(r), r.at(362, -7, 6), r.at(373, 4, 17),
                r.at(0, 0, 0).getY(), true, 0L);
    }

    private static ServerPlayer player(SelfTest t) {
        if (player == null || player.level() != t.level) {
            // Built directly without a connection, so it can hold advancements while unconnected;
            // it is the player that starts the claim.
            player = new ServerPlayer(t.level.getServer(), t.level,
                    new GameProfile(NANITE_PLAYER, "AllanexNanite"), ClientInformation.createDefault());
        }
        return player;
    }

    /**
     * Null when the block entity at the hive position is missing or of another type, as before the
     * big block is placed.
     */
    private static @Nullable NaniteHiveBlockEntity hiveBe(TestM8.Run r) {
        return r.t().level.getBlockEntity(hive(r)) instanceof NaniteHiveBlockEntity h ? h : null;
    }

    private static @Nullable MatterBufferBlockEntity bufferBe(TestM8.Run r) {
        return r.t().level.getBlockEntity(buffer(r)) instanceof MatterBufferBlockEntity b ? b : null;
    }

    /**
     * The latest claim the colony holds for this hive; null when there is no colony or no claim
     * yet.
     */
    private static @Nullable NaniteClaim claim(TestM8.Run r) {
        Colony c = TestM8.colony();
        return c == null ? null : NaniteClaims.lastClaim(c, hive(r));
    }

    private static @Nullable NaniteSwarmEntity swarm(TestM8.Run r) {
        NaniteClaim cl = claim(r);
        // Only the first swarm UUID is looked at; null when the claim has none or that entity is
        // not a loaded swarm.
        if (cl == null || cl.swarms.isEmpty()) return null;
        return r.t().level.getEntity(cl.swarms.get(0)) instanceof NaniteSwarmEntity s ? s : null;
    }

    private static boolean done(SelfTest t, String path) {
        AdvancementHolder h = t.level.getServer().getAdvancements().get(Allanex.id(path));
        // False when the advancement is not loaded; otherwise reads its progress on the test
        // player.
        return h != null && player(t).getAdvancements().getOrStartProgress(h).isDone();
    }

    /** Keeps the hive and the buffer powered and watches the cursor and the travel. */
    private static void watch(SelfTest t, TestM8.Run r) {
        // Tops up 8000 FE to the hive and 8000 FE to the buffer on each watched tick, so the wait
        // is not held up by power.
        TestM1.pushEnergyAt(t.level, hive(r), 8000);
        TestM1.pushEnergyAt(t.level, buffer(r), 8000);
        NaniteClaim cl = claim(r);
        // The rise test applies only while the claim is not DONE, so only the dig itself is
        // judged.
        if (cl != null && cl.state != NaniteClaim.State.DONE) {
            FLAGS[0] |= cl.cursorY > LAST_Y[0]; // the top layer never rises
            LAST_Y[0] = cl.cursorY;
        }
        NaniteSwarmEntity s = swarm(r);
        // The distance is sampled only in TRAVEL. The target is one block below the bottom centre
        // of cell index 0 on the top layer, max.getY().
        if (s != null && s.phase() == NaniteSwarmEntity.Phase.TRAVEL && cl != null) {
            double d = s.position().distanceTo(Vec3.atBottomCenterOf(cl.cell(cl.max.getY(), 0))
                    .add(0, -1, 0));
            FLAGS[1] = true;
            // The 1e-6 slack keeps rounding noise from flagging a distance that stayed level; any
            // real growth sets the flag, which stays set until start clears FLAGS.
            FLAGS[2] |= d > SWARM_DIST[1] + 1e-6; // straight approach
            SWARM_DIST[1] = d;
        }
    }

    /**
     * Pure checks against registries, loaded data and static helpers; no arena block is touched.
     */
    private static void formulas(TestM8.Run r) {
        SelfTest t = r.t();
        t.check("W18 data: nanite_hive, claim_marker, nanite_swarm, the hive menu, the swarm recipe "
                + "(4 nanite_paste, 200 ticks, 100 FE/t, hive), advancements colony/clean_pit and workers/claim_done", () -> {
            // Looked up by key through the level's recipe access; the check fails if the recipe is
            // missing or is not a WorkerAssemblyRecipe.
            Optional<RecipeHolder<?>> recipe = t.level.recipeAccess().byKey(
                    ResourceKey.create(Registries.RECIPE, Allanex.id("worker_assembly/nanite_swarm")));
            // Expects the hive machine, no frame, 200 ticks, 100 FE per tick, min tier 5, and one
            // part of 4 items that accepts nanite paste.
            boolean recipeOk = recipe.isPresent() && recipe.get().value() instanceof WorkerAssemblyRecipe w
                    && w.forMachine(NaniteHiveBlockEntity.ID) && w.frame().isEmpty()
                    && w.time() == 200 && w.fePerTick() == 100 && w.minTier() == 5
                    && w.parts().size() == 1 && w.parts().get(0).count() == 4
                    && w.parts().get(0).ingredient().test(new ItemStack(AllanexItems.NANITE_PASTE.get()));
            return recipeOk
                    && BuiltInRegistries.BLOCK.containsKey(Allanex.id("nanite_hive"))
                    && BuiltInRegistries.BLOCK.containsKey(Allanex.id("claim_marker"))
                    && BuiltInRegistries.ITEM.containsKey(Allanex.id("nanite_hive"))
                    && BuiltInRegistries.ITEM.containsKey(Allanex.id("claim_marker"))
                    && BuiltInRegistries.ENTITY_TYPE.containsKey(Allanex.id("nanite_swarm"))
                    && BuiltInRegistries.MENU.containsKey(Allanex.id("nanite_hive"))
                    && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Allanex.id("nanite_hive"))
                    && t.level.getServer().getAdvancements().get(Allanex.id("colony/clean_pit")) != null
                    && t.level.getServer().getAdvancements().get(Allanex.id("workers/claim_done")) != null;
        }, () -> "recipe worker_assembly/nanite_swarm");
        // Worked: 48 / 5 = 9 remainder 3, so the first three entries get 10 and the last two 9;
        // zero claims gives an empty array.
        t.check("W18 budget split: 48 over 5 claims gives 10, 10, 10, 9, 9 (remainder to the oldest); "
                + "1 claim gets 48", () -> Arrays.equals(NaniteClaims.shares(48, 5), new int[] {10, 10, 10, 9, 9})
                && Arrays.equals(NaniteClaims.shares(48, 1), new int[] {48})
                && NaniteClaims.shares(48, 0).length == 0,
                () -> Arrays.toString(NaniteClaims.shares(48, 5)));
        // Worked: 200 + 50 x 1.5 = 275, 200 + 50 x 3 = 350, and 200 + 50 x 50 = 2700, which is cut
        // to the 2000 cap.
        t.check("W18 FE per edit min(2000, 200 + 50 x destroyTime): stone 275, iron ore 350, obsidian 2000 "
                + "(cap)", () -> NaniteEngine.feCost(1.5f) == 275
                && NaniteEngine.feCost(3f) == 350 && NaniteEngine.feCost(50f) == 2000,
                () -> NaniteEngine.feCost(1.5f) + ", " + NaniteEngine.feCost(3f) + ", " + NaniteEngine.feCost(50f));
        t.check("W18 terraces: 12 wide box, ref_y 0: y -1 full 12, y -2 inset 1 (10), y -7 inset 3 (6), "
                + "y -9 stops at 4; a 6 wide box stops at 4 from y -2; serpentine rows along x",
                () -> {
                    // A 12 x 12 footprint from x and z 0 to 11, top y 4, ref_y 0.
                    NaniteClaim big = NaniteClaim.create(BlockPos.ZERO, new BlockPos(0, -9, 0),
                            new BlockPos(11, 4, 11), 0, true, 0);
                    // A 6 x 6 footprint with its top at y 0.
                    NaniteClaim small = NaniteClaim.create(BlockPos.ZERO, new BlockPos(0, -9, 0),
                            new BlockPos(5, 0, 5), 0, true, 0);
                    // The same box as big, with terraces off.
                    NaniteClaim flat = NaniteClaim.create(BlockPos.ZERO, new BlockPos(0, -9, 0),
                            new BlockPos(11, 4, 11), 0, false, 0);
                    // Inset per side is floor((0 - y) / 2). At y -1 it is 0, giving 144. At y -2
                    // it is 1, giving 10 x 10 = 100. At y -7 it is 3, giving 36. At y -9 it is 4,
                    // giving 4 x 4 = 16, the smallest width kept.
                    return big.area(-1) == 144 && big.area(-2) == 100 && big.area(-7) == 36
                            && big.area(-9) == 16
                            && big.area(2) == 144 // above ref_y inset is 0
                            && small.area(-2) == 16 && small.area(-1) == 36
                            && flat.area(-9) == 144 // terraces off
                            && big.cell(-1, 12).equals(new BlockPos(11, -1, 1)) // second row runs backward
                            && big.index(big.cell(-5, 23)) == 23;
                }, () -> "inset rule floor((ref_y - y) / 2)");
        t.check("06 swarm caps: cost 2, sub-cap T5 2, T6 3; tag nanite_immune holds reinforced deepslate",
                () -> WorkerType.NANITE_SWARM.capCost() == 2 && WorkerType.NANITE_SWARM.subCap(5) == 2
                        && WorkerType.NANITE_SWARM.subCap(6) == 3
                        && Blocks.REINFORCED_DEEPSLATE.defaultBlockState().is(AllanexTags.NANITE_IMMUNE),
                () -> "nanite_swarm worker type");
    }

    /**
     * Fills the closed box, both corners included. The flags send client updates without the
     * neighbour updates of Block.UPDATE_ALL, so large fills do not trigger a cascade of neighbour
     * updates.
     */
    private static void box(SelfTest t, BlockPos a, BlockPos b, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) t.level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    private static void setup(TestM8.Run r) {
        SelfTest t = r.t();
        // Cleanup region spanning block centres from x 356, y -12, z 0 to x 394, y 14, z 24 in
        // origin offsets, wider than every fill below.
        AABB area = new AABB(Vec3.atCenterOf(r.at(356, -12, 0)), Vec3.atCenterOf(r.at(394, 14, 24)));
        t.then(x -> {
            BlockPos lo = r.at(356, 0, 0);
            BlockPos hi = r.at(394, 0, 24);
            // Force-loads the chunks over the arena's x and z span so the hive, buffer and swarm
            // keep ticking; release removes the same range.
            x.command("forceload add " + lo.getX() + " " + lo.getZ() + " " + hi.getX() + " " + hi.getZ());
            NaniteClaims.resume(); // lift any global stop
            Colony c = TestM8.colony();
            // Drops earlier claims whose hive centre lies in the arena, so the claim list for this
            // hive starts empty.
            if (c != null) c.claims.removeIf(cl -> area.contains(Vec3.atCenterOf(cl.hivePos)));
            // Every non-player entity in the area is discarded, old swarms and item drops
            // included.
            x.level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof Player))
                    .forEach(Entity::discard);
            SelfTest.clearSpans(x.level, area);
        });
        // Clear the air above ground and fill stone below.
        t.then(x -> {
            // Air fills x 358..392, z 2..22 from y 0 to 12; stone fills the same footprint from y
            // -10 to -1, three layers below the box floor.
            box(x, r.at(358, 0, 2), r.at(392, 12, 22), Blocks.AIR.defaultBlockState());
            box(x, r.at(358, -10, 2), r.at(392, -1, 22), Blocks.STONE.defaultBlockState());
        });
        t.then(x -> {
            // The hill shrinks by one block per side going up: dirt 10 x 10 at y 0, stone 8 x 8, 6
            // x 6 and 4 x 4, then a 2 x 2 dirt cap at y 4, which sets the claim's top.
            box(x, r.at(363, 0, 7), r.at(372, 0, 16), Blocks.DIRT.defaultBlockState());
            box(x, r.at(364, 1, 8), r.at(371, 1, 15), Blocks.STONE.defaultBlockState());
            box(x, r.at(365, 2, 9), r.at(370, 2, 14), Blocks.STONE.defaultBlockState());
            box(x, r.at(366, 3, 10), r.at(369, 3, 13), Blocks.STONE.defaultBlockState());
            box(x, r.at(367, 4, 11), r.at(368, 4, 12), Blocks.DIRT.defaultBlockState());
            // Ores, bedrock, chest and crate are set after the stone, so they replace it.
            irons(r).forEach(p -> x.level.setBlock(p, Blocks.IRON_ORE.defaultBlockState(), Block.UPDATE_ALL));
            coals(r).forEach(p -> x.level.setBlock(p, Blocks.COAL_ORE.defaultBlockState(), Block.UPDATE_ALL));
            bedrock(r).forEach(p -> x.level.setBlock(p, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL));
            x.level.setBlock(chest(r), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            if (x.level.getBlockEntity(chest(r)) instanceof Container ct) {
                // 32 cobblestone in slot 0; finish expects the same stack after the dig.
                ct.setItem(0, new ItemStack(Items.COBBLESTONE, 32));
            }
            x.level.setBlock(crate(r), AllanexBlocks.CRATE.get().defaultBlockState(), Block.UPDATE_ALL);
            // 16 iron ingots; finish expects the crate to still report 16.
            TestM1.insertAt(x.level, crate(r), new ItemStack(Items.IRON_INGOT, 16));
            x.level.setBlock(markerA(r), AllanexBlocks.CLAIM_MARKER.get().defaultBlockState(),
                    Block.UPDATE_ALL);
            x.level.setBlock(markerB(r), AllanexBlocks.CLAIM_MARKER.get().defaultBlockState(),
                    Block.UPDATE_ALL);
        });
        t.then(x -> {
            // Both placements must succeed for the setup report to pass.
            boolean placed = TestM1.placeBigAt(x.level, hive(r), AllanexBlocks.NANITE_HIVE.get(), Direction.NORTH)
                    && TestM1.placeBigAt(x.level, buffer(r), AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
            // insertAt returns how many items were taken; the report needs all 4.
            int paste = TestM1.insertAt(x.level, hive(r), new ItemStack(AllanexItems.NANITE_PASTE.get(), 4));
            MatterBufferBlockEntity mb = bufferBe(r);
            // Auto-dissolve is switched off before start records the buffer baseline.
            if (mb != null) mb.setAutoDissolve(false);
            Colony c = TestM8.colony();
            ServerPlayer p = player(x);
            // Checked first so reruns do not add the UUID twice; this trust is what lets the test
            // player start the claim while the stranger is refused.
            if (c != null && !c.trusted.contains(p.getUUID())) c.trusted.add(p.getUUID());
            for (String a : List.of("colony/clean_pit", "workers/claim_done")) {
                AdvancementHolder h = x.level.getServer().getAdvancements().get(Allanex.id(a));
                // Revoking the done criterion lets a rerun see both advancements granted anew by
                // this claim.
                if (h != null) p.getAdvancements().revoke(h, "done");
            }
            NaniteClaim geo = shape(r);
            int stone = 0;
            // Counts only cells inside the terraced shape that are plain stone now; ores, dirt,
            // chest, crate and bedrock are left out.
            for (BlockPos q : BlockPos.betweenClosed(geo.min, geo.max)) {
                if (geo.inShape(q) && x.level.getBlockState(q).is(Blocks.STONE)) stone++;
            }
            COUNTS[0] = stone;
            x.report("W18 setup: hill, buried chest and crate, 5 iron and 2 coal ore, bedrock, 2 markers, "
                            + "hive with 4 nanite_paste, matter buffer, T5 colony",
                    placed && paste == 4 && c != null && c.tier == 5,
                    "placed " + placed + ", paste " + paste + ", stone cells " + stone + ", tier "
                            + (c == null ? "none" : c.tier));
        });
        // Waits up to 200 ticks for the hive to join the colony and for linkedBuffer to return
        // this very buffer entity, with power kept up meanwhile.
        t.waitUntil("W18 setup: the hive is in the colony domain and links the formed matter buffer", 200,
                () -> {
                    NaniteHiveBlockEntity h = hiveBe(r);
                    Colony c = TestM8.colony();
                    return h != null && c != null && c.id.equals(h.colonyId())
                            && NaniteEngine.linkedBuffer(t.level, c, hive(r)) == bufferBe(r)
                            && bufferBe(r) != null;
                }, x -> watch(x, r));
        // The pair must hold both markers in either order, hence the set compare, and its yMax
        // must be y 4, the top of the dirt cap.
        t.waitUntil("W18 the hive lists the marker pair (box 12 x 12, top y 4) within its 20-tick list refresh",
                40, () -> {
                    NaniteHiveBlockEntity h = hiveBe(r);
                    return h != null && h.pairs().stream().anyMatch(p ->
                            Set.of(p.a(), p.b()).equals(Set.of(markerA(r), markerB(r)))
                                    && p.yMax() == r.at(0, 4, 0).getY());
                },
                x -> watch(x, r),
                () -> hiveBe(r) == null ? "no hive"
                        : hiveBe(r).pairs() + ", refusal " + NaniteClaims.refusal(t.level,
                        TestM8.colony(), hive(r), markerA(r), markerB(r), r.at(0, 4, 0).getY(), 0)
                        + ", markers found " + t.level.getPoiManager().getInSquare(
                                h -> h.is(NaniteClaims.MARKER_POI.key()), hive(r), 64, PoiManager.Occupancy.ANY)
                        .count() + ", hive top " + NaniteClaims.yMax(t.level, markerA(r), markerB(r))
                        + " refusal there " + NaniteClaims.refusal(t.level, TestM8.colony(), hive(r),
                        markerA(r), markerB(r), NaniteClaims.yMax(t.level, markerA(r), markerB(r)), 0));
    }

    /**
     * Drops the arena force-load that setup added, with the same corners. TestM8 queues it after
     * the colony section too, because the arena lies inside the colony zone.
     */
    static void release(TestM8.Run r) {
        r.t().then(x -> {
            BlockPos lo = r.at(356, 0, 0);
            BlockPos hi = r.at(394, 0, 24);
            x.command("forceload remove " + lo.getX() + " " + lo.getZ() + " " + hi.getX() + " " + hi.getZ());
        });
    }

    private static void start(TestM8.Run r) {
        SelfTest t = r.t();
        // A player who is neither owner nor trusted starts nothing (05 section 1.4).
        t.then(x -> {
            // Baselines before any edit; a missing buffer records 0, and the finish checks then
            // fail on the null buffer.
            MatterBufferBlockEntity b = bufferBe(r);
            BUFFER_START[0] = b == null ? 0 : b.used();
            BUFFER_START[1] = b == null ? 0 : b.free();
            // Clears the recorded per-tick edit maximum, so finish measures this claim alone.
            NaniteEngine.resetMax();
            // Clears every watch record so a rerun starts fresh.
            LAST_Y[0] = Integer.MAX_VALUE;
            Arrays.fill(FLAGS, false);
            SWARM_DIST[1] = Double.MAX_VALUE;
            SPAWN.clear();
            Colony c = TestM8.colony();
            // The claim action from a fake player with the stranger UUID. Its arguments are the
            // hive and marker positions as longs, the depth, and terraces on.
            ColonyActions.handle(FakePlayerFactory.get(x.level,
                            new GameProfile(STRANGER, "AllanexStranger")), c.id, "claim",
                    List.of(Long.toString(hive(r).asLong()), Long.toString(markerA(r).asLong()),
                            Long.toString(markerB(r).asLong()), Integer.toString(DEPTH), "on"));
            // Passes only if no claim exists for the hive afterwards.
            x.report("W18 colony_action claim from a player who is neither owner nor trusted starts nothing "
                    + "(05 section 1.4)", claim(r) == null,
                    claim(r) == null ? "refused" : "claim started");

            // A null result means accepted; otherwise it is the refusal text shown in the report.
            String why = NaniteClaims.start(x.level, c, hive(r), markerA(r), markerB(r),
                    DEPTH, true, player(x)); // terraces on
            NaniteClaim cl = claim(r);
            x.report("W18 the trusted player selects the pair and starts: box x 362..373, y -7..4, z 6..17, "
                            + "ref_y 0, terraces on",
                    why == null && cl != null && cl.min.equals(r.at(362, -7, 6))
                            && cl.max.equals(r.at(373, 4, 17))
                            && cl.refY == r.at(0, 0, 0).getY() && cl.terrace
                            && cl.state == NaniteClaim.State.RUN,
                    cl == null ? "refused: " + why : cl.min.toShortString() + " to " + cl.max.toShortString());
        });
        // 06#26: the hive assembles a swarm from 4 nanite_paste and releases it above the hive.
        t.waitUntil("06#26 the hive assembles a swarm from 4 nanite_paste (200 ticks at 100 FE/t) and "
                + "releases it", 600, () -> swarm(r) != null, x -> {
            // 600 ticks leaves room around the 200 tick assembly; each tick also records the first
            // position the swarm is seen at.
            watch(x, r);
            NaniteSwarmEntity s = swarm(r);
            if (s != null && SPAWN.isEmpty()) SPAWN.add(s.position());
        });
        t.check("06#26 the swarm starts above the hive, the paste is used, the colony registry counts it "
                        + "(cost 2)", () -> {
                    NaniteSwarmEntity s = swarm(r);
                    NaniteHiveBlockEntity h = hiveBe(r);
                    Colony.WorkerEntry e = s == null ? null : TestM8.colony().workers.get(s.getUUID());
                    // The first seen position must lie within 1.5 blocks of the hive's release
                    // point, hive slot 0 must be empty of paste, and the colony worker entry must
                    // cost 2.
                    return s != null && h != null && !SPAWN.isEmpty()
                            && SPAWN.get(0).distanceTo(h.releasePoint()) <= 1.5
                            && h.inventory().get(0).isEmpty()
                            && e != null && e.cost() == 2 && e.type().getPath().equals("nanite_swarm");
                }, () -> SPAWN.isEmpty() ? "no spawn" : "spawned " + SPAWN.get(0));
        // 06#26: TRAVEL straight with distance shrinking, then DISASSEMBLE.
        t.waitUntil("06#26 the swarm travels from the hive to the box (TRAVEL, distance shrinking) and "
                        + "starts DISASSEMBLE", 600,
                () -> swarm(r) != null && swarm(r).phase() == NaniteSwarmEntity.Phase.DISASSEMBLE,
                x -> watch(x, r));
        // Needs both: TRAVEL seen at least once, and no tick where the distance grew.
        t.check("06#26 it travelled on a straight approach: TRAVEL seen, the distance to the box never grew",
                () -> FLAGS[1] && !FLAGS[2],
                () -> "travel seen " + FLAGS[1] + ", grew " + FLAGS[2]);
        // W18: top layer first.
        t.waitUntil("06#26 the first edit", 400,
                () -> NaniteClaims.stats(claim(r).id).firstEditY != Integer.MIN_VALUE, x -> watch(x, r));
        // y 4 is the top of the dirt cap and of the box.
        t.check("06#26 W18 the swarm takes the claim apart top layer first (first edit at y 4)",
                () -> NaniteClaims.stats(claim(r).id).firstEditY == r.at(0, 4, 0).getY(),
                () -> "first edit y " + NaniteClaims.stats(claim(r).id).firstEditY);
    }

    private static void kill(TestM8.Run r) {
        SelfTest t = r.t();
        // Kill criterion: stop halts every edit and the progress.
        t.waitUntil("W18 kill: the claim runs down to layer y 1", 4000,
                () -> claim(r).cursorY <= r.at(0, 1, 0).getY(),
                x -> watch(x, r), () -> NaniteClaims.status().toString());
        t.then(x -> {
            NaniteClaim cl = claim(r);
            // Stop and the snapshot share one step, so any unit counted afterwards is an edit made
            // after stop.
            x.command("allanex nanite stop");
            SAVED[0] = cl.cursorY;
            SAVED[1] = cl.cursorI;
            SAVED[2] = NaniteClaims.stats(cl.id).units;
        });
        // For 40 ticks any change of units from the snapshot sets FLAGS[3]; watch keeps power up,
        // so a pause cannot come from a lack of energy.
        t.repeat(40, x -> {
            watch(x, r);
            FLAGS[3] |= NaniteClaims.stats(claim(r).id).units != SAVED[2];
        });
        t.check("W18 kill: /allanex nanite stop stops every edit from that tick on (40 ticks, no edit "
                        + "unit, cursor unchanged, state PAUSED)", () -> {
                    NaniteClaim cl = claim(r);
                    // halted reports the global stop, and shown gives the displayed state, which
                    // must read PAUSED.
                    return NaniteClaims.halted() && !FLAGS[3]
                            && cl.cursorY == SAVED[0] && cl.cursorI == SAVED[1]
                            && NaniteClaims.shown(cl) == NaniteClaim.State.PAUSED;
                }, () -> "units changed " + FLAGS[3] + ", cursor " + claim(r).cursorY + "/"
                        + claim(r).cursorI + " saved " + SAVED[0] + "/" + SAVED[1]);
        t.then(x -> {
            x.command("allanex nanite resume");
            NaniteClaim cl = claim(r);
            x.report("W18 kill: resume keeps the cursor where stop left it",
                    !NaniteClaims.halted() && cl.cursorY == SAVED[0] && cl.cursorI == SAVED[1],
                    cl.cursorY + "/" + cl.cursorI);
        });
        // Units must rise above the snapshot within 200 ticks.
        t.waitUntil("W18 kill: after resume the claim edits again from that cursor", 200,
                () -> NaniteClaims.stats(claim(r).id).units > SAVED[2], x -> watch(x, r));
    }

    private static void damage(TestM8.Run r) {
        SelfTest t = r.t();
        // One-element arrays carry values from the step that hurts the swarm to the later checks.
        Vec3[] at = new Vec3[1];
        int[] paste = new int[1];
        long[] units = new long[1];
        boolean[] ok = new boolean[2];
        // 06#27: fall damage does nothing, player hits take integrity 40 to 0, then it dissolves
        // and drops 2 nanite_paste.
        t.waitUntil("06#27 the claim reaches y -1 with an empty swarm buffer", 4000,
                () -> claim(r).cursorY <= r.at(0, -1, 0).getY()
                && swarm(r) != null && swarm(r).heldCount() == 0, x -> watch(x, r));
        t.then(x -> {
            NaniteSwarmEntity s = swarm(r);
            at[0] = s.position();
            // Fall damage is ignored.
            ok[0] = !s.hurtServer(x.level, x.level.damageSources().fall(), 10f)
                    && s.integrity() == 40;
            // Paste already lying within 6 blocks is counted first, so only the new drop adds to
            // the total.
            paste[0] = TestM1.countItems(x, BlockPos.containing(at[0]), 6, AllanexItems.NANITE_PASTE.get());
            // Worked: 40 - 25 = 15 with the swarm still alive; the second 25 hit uses up the
            // remaining 15 and it dissolves.
            s.hurtServer(x.level, x.level.damageSources().playerAttack(player(x)), 25f);
            ok[1] = s.integrity() == 15 && s.isAlive();
            s.hurtServer(x.level, x.level.damageSources().playerAttack(player(x)), 25f);
            // Units right after the kill; the later wait checks compare against this value.
            units[0] = NaniteClaims.stats(claim(r).id).units;
        });
        t.check("06#27 fall damage does nothing; player hits take integrity 40 to 15 to 0 and the swarm "
                        + "dissolves", () -> ok[0] && ok[1] && swarm(r) == null,
                () -> "fall ignored " + ok[0] + ", 15 left " + ok[1]);
        // Exactly two more paste than the baseline must lie within 6 blocks of the death spot.
        t.check("06#27 it drops 2 nanite_paste at its position",
                () -> TestM1.countItems(t, BlockPos.containing(at[0]), 6,
                        AllanexItems.NANITE_PASTE.get()) == paste[0] + 2,
                () -> TestM1.countItems(t, BlockPos.containing(at[0]), 6, AllanexItems.NANITE_PASTE.get())
                        + " paste near " + at[0]);
        // The claim releases the dead swarm and waits for a new one.
        t.check("06#27 the claim releases it: no swarm on the claim, none in the colony registry, "
                        + "the claim is not done", () -> claim(r).swarms.isEmpty()
                        && TestM8.colony().workerCount(WorkerType.NANITE_SWARM.id()) == 0
                        && claim(r).state != NaniteClaim.State.DONE,
                () -> NaniteClaims.status().toString());
        t.repeat(60, x -> watch(x, r));
        // The check reads bit 1 of the hive flags as the needs-paste signal, and units must not
        // move from the snapshot.
        t.check("06#27 the claim waits for a new swarm: no edits, the hive shows that it needs paste", () ->
                NaniteClaims.stats(claim(r).id).units == units[0] && (hiveBe(r).flags() & 1) != 0,
                () -> "flags " + hiveBe(r).flags());
        t.then(x -> {
            // Remove the dropped paste and put 4 new in the hive.
            x.level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(BlockPos.containing(at[0])).inflate(6),
                            e -> e.getItem().is(AllanexItems.NANITE_PASTE.get()))
                    .forEach(Entity::discard);
            TestM1.insertAt(x.level, hive(r), new ItemStack(AllanexItems.NANITE_PASTE.get(), 4));
        });
        // 1200 ticks covers a new assembly plus travel to the box; any unit above the snapshot
        // passes.
        t.waitUntil("06#27 with 4 new nanite_paste the hive assembles a new swarm and the claim goes on",
                1200, () -> NaniteClaims.stats(claim(r).id).units > units[0], x -> watch(x, r));
    }

    /**
     * Lists up to 6 wrong cells: claim cells must be empty (except the kept chest, crate and bedrock),
     * cells of the box outside the shape must still be stone.
     */
    private static String pitReport(TestM8.Run r) {
        NaniteClaim geo = shape(r);
        List<String> bad = new ArrayList<>();
        for (BlockPos q : BlockPos.betweenClosed(geo.min, geo.max)) {
            BlockState s = r.t().level.getBlockState(q);
            boolean kept = q.equals(chest(r)) || q.equals(crate(r)) || bedrock(r).contains(q);
            // Outside the shape a cell must still be stone, which covers the terrace steps left by
            // the insets and the ground around the pit.
            boolean ok = geo.inShape(q) ? s.isAir() || kept : s.is(Blocks.STONE);
            // The scan goes on past 6 faults but stops adding; an empty result means every cell
            // matched.
            if (!ok && bad.size() < 6) {
                bad.add(q.toShortString() + " " + BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath());
            }
        }
        return String.join(", ", bad);
    }

    private static void finish(TestM8.Run r) {
        SelfTest t = r.t();
        // 9000 ticks for the rest of the dig, with watch recording on each tick.
        t.waitUntil("W18 the claim finishes (DONE)", 9000,
                () -> claim(r).state == NaniteClaim.State.DONE,
                x -> watch(x, r), () -> NaniteClaims.status().toString());
        // The swarm is done when the claim lists no swarm and hive slot 0 holds exactly 2 paste.
        t.waitUntil("W18 the swarm delivers its items, flies home and dissolves into 2 nanite_paste in the "
                + "hive", 1200,
                () -> claim(r).swarms.isEmpty() && hiveBe(r).inventory().get(0).getCount() == 2,
                x -> watch(x, r));

        t.check("W18 layers went top down (the cursor layer never rose)", () -> !FLAGS[0], () -> "rose " + FLAGS[0]);
        // maxEditsPerTick is a double; above 0 shows edits were recorded after resetMax, and it
        // must not exceed the 48 budget.
        t.check("W18 never more than 48 edits in a server tick",
                () -> NaniteEngine.maxEditsPerTick() > 0 && NaniteEngine.maxEditsPerTick() <= 48,
                () -> String.format(Locale.ROOT, "max %.3f", NaniteEngine.maxEditsPerTick()));
        t.check("W18 terraced pit: every claim cell is empty (inset floor((0 - y) / 2) per side below "
                        + "y 0, down to 4 x 4), the terrace steps and the ground outside stay stone",
                () -> pitReport(r).isEmpty(), () -> pitReport(r));
        t.check("W18 bedrock stays", () -> bedrock(r).stream()
                .allMatch(p -> t.level.getBlockState(p).is(Blocks.BEDROCK)), () -> "bedrock");
        t.check("W18 the chest and the Allanex crate stay with their items", () -> {
            return t.level.getBlockEntity(chest(r)) instanceof Container ct
                    && ct.getItem(0).is(Items.COBBLESTONE) && ct.getItem(0).getCount() == 32
                    && TestM1.crateCount(t, crate(r), Items.IRON_INGOT) == 16;
        }, () -> "crate " + TestM1.crateCount(t, crate(r), Items.IRON_INGOT));
        t.check("W18 the kept chest (and the crate) got the bubble payload",
                () -> NaniteClaims.stats(claim(r).id).bubbled.containsAll(List.of(chest(r), crate(r))),
                () -> NaniteClaims.stats(claim(r).id).bubbled.toString());
        t.check("W18 ore streams flew to the buffer",
                () -> NaniteClaims.stats(claim(r).id).streams >= 1,
                () -> NaniteClaims.stats(claim(r).id).streams + " streams");
        // Exact: used MU must grow by 5 times the value of one raw iron at the colony's tier,
        // measured from the start baseline.
        t.check("W18 the 5 iron ores arrive as raw iron items in the buffer (used MU + 5 x raw_iron)",
                () -> bufferBe(r) != null && bufferBe(r).used() - BUFFER_START[0]
                        == 5L * MatterValues.of(new ItemStack(Items.RAW_IRON), TestM8.colony().tier),
                () -> bufferBe(r) == null ? "no buffer" : "used +"
                        + (bufferBe(r).used() - BUFFER_START[0]) + ", raw_iron "
                        + MatterValues.of(new ItemStack(Items.RAW_IRON), TestM8.colony().tier));
        // A lower bound: each counted stone cell must add at least one cobblestone's worth of free
        // MU, so other mined blocks may raise it further; cob > 0 stops a zero value from passing
        // trivially.
        t.check("W18 stone becomes free MU (free MU + at least stone cells x cobblestone)", () -> {
            MatterBufferBlockEntity b = bufferBe(r);
            long cob = MatterValues.of(new ItemStack(Items.COBBLESTONE), TestM8.colony().tier);
            return b != null && cob > 0 && b.free() - BUFFER_START[1] >= COUNTS[0] * cob;
        }, () -> bufferBe(r) == null ? "no buffer"
                : "free +" + (bufferBe(r).free() - BUFFER_START[1]) + ", stone cells " + COUNTS[0]);
        // done reads the cached test player, the one passed to NaniteClaims.start.
        t.check("W18 advancements colony/clean_pit and workers/claim_done on the (unconnected) player who "
                        + "started the claim", () -> done(t, "colony/clean_pit")
                        && done(t, "workers/claim_done"),
                () -> "clean_pit " + done(t, "colony/clean_pit") + ", claim_done "
                        + done(t, "workers/claim_done"));
    }
}
