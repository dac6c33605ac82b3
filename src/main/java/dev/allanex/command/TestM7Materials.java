/*
 * Runs in-game self-tests for the M7 materials, covering five areas. It checks that the related
 * advancements, recipes and features load, and scans a force-loaded block of freshly generated
 * chunks for ore outcrops and buried vantite. It then drives a gold line from jaw crusher through
 * froth flotation plant to blast furnaces, and checks which pickaxes can mine vantite ore. run
 * only queues steps on the shared SelfTest through then, waitUntil and check, so they execute
 * later, in the order queued. The Scan object filled by the scan step and the counter array filled
 * by the gold line are read by checks and steps queued after them.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.processing.FrothFlotationPlantBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.processing.OreOutcropBlock.Ore;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

final class TestM7Materials {
	// first chunk and size (in chunks) of the worldgen scan area
	private static final int SCAN_CX = 1500;
	private static final int SCAN_CZ = 1500;
	/**
	 * 6 chunks along X by 5 along Z gives the 30 chunks the worldgen checks name.
	 */
	private static final int SCAN_W = 6;
	private static final int SCAN_D = 5;

	// indices into the counter array shared by line and smelt
	private static final int RAW = 0, BUCKET = 1, CRUSHED = 2, FED = 3, CONC = 4, SLAG = 5, COPPER = 6;

	private TestM7Materials() {
	}

	/**
	 * Mutable tally written by scan inside a queued step and read by the check lambdas queued
	 * after it, so it must be created before any of them run.
	 */
	private static final class Scan {
		int outcrops;
		final Map<Ore, Integer> byOre = new EnumMap<>(Ore.class);
		final List<String> bad = new ArrayList<>();
		/**
		 * vantite and iron count blocks, the Faces fields sum their air-facing sides, and
		 * vantiteOutside counts vantite found outside Y -64 to 0.
		 */
		int vantite, vantiteOutside, vantiteFaces, iron, ironFaces;
	}

	/**
	 * The order matters: line fills n[CONC], which smelt reads to split the concentrate, so both
	 * receive the same array created here.
	 */
	static void run(TestM7.Run r) {
		int[] n = new int[7];
		data(r);
		worldgen(r);
		line(r, n);
		smelt(r, n);
		pickaxes(r);
	}

	private static void data(TestM7.Run r) {
		SelfTest t = r.t();
		// The first missing entry is logged and makes the check fail at once, so later entries are
		// not looked at in that run.
		t.check("data: the M7 materials advancements, recipes, placed features and the outcrop_ore feature type load", () -> {
			for (String a : List.of("materials/concentrate", "materials/vantite")) {
				if (t.level.getServer().getAdvancements().get(Allanex.id(a)) == null) {
					Allanex.LOG.info("[TEST m7] missing advancement {}", a);
					return false;
				}
			}
			RecipeMap map = t.level.recipeAccess().recipeMap();
			for (String id : List.of("froth_flotation_plant", "raw_vantite_block", "vantite_block", "vantite_steel_block",
					"vantite_ingot_from_vantite_block", "crushing/vantite_from_raw", "crushing/vantite_jaw", "washing/washed_vantite",
					"separating/pure_vantite", "flotation/gold_concentrate", "flotation/vantite_concentrate",
					"electrolyzing/gold_from_concentrate", "electrolyzing/vantite_from_pure", "electrolyzing/advanced_circuit",
					"alloying/vantite_from_washed", "alloying/vantite_ingot_from_raw", "alloying/vantite_steel_ingot",
					"smelting/gold_ingot_from_concentrate", "blasting/gold_ingot_from_concentrate", "fabricating/outpost_seed")) {
				if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
					Allanex.LOG.info("[TEST m7] missing recipe {}", id);
					return false;
				}
			}
			Registry<PlacedFeature> placed = t.level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
			for (String id : List.of("tin_deposit", "zinc_deposit", "vantite_ore", "vantite_deposit", "iron_deposit",
					"copper_deposit", "gold_deposit", "magma_vent", "magma_vent_nether")) {
				if (!placed.containsKey(Allanex.id(id))) {
					Allanex.LOG.info("[TEST m7] missing placed feature {}", id);
					return false;
				}
			}
			return BuiltInRegistries.FEATURE_TYPE.containsKey(Allanex.id("outcrop_ore"));
		}, () -> "2 advancements, 20 recipes, 9 placed features, 1 feature type");
	}

	/** true when the scan area and a ring of neighbour chunks around it are generated (8x7 chunks). */
	private static boolean loaded(SelfTest t) {
		// Ranges run one chunk past each side, chunks 1499 to 1506 by 1499 to 1505 (8 by 7).
		// Scanned outcrops look up to 10 blocks sideways, and air faces on edge blocks read the
		// next chunk over. getChunkNow only reports chunks already loaded and does not generate
		// any.
		for (int cx = SCAN_CX - 1; cx <= SCAN_CX + SCAN_W; cx++) {
			for (int cz = SCAN_CZ - 1; cz <= SCAN_CZ + SCAN_D; cz++) {
				if (t.level.getChunkSource().getChunkNow(cx, cz) == null) {
					return false;
				}
			}
		}
		return true;
	}

	private static void worldgen(TestM7.Run r) {
		SelfTest t = r.t();
		// block coordinates of chunk SCAN_CX / SCAN_CZ
		int bx = 24000, bz = 24000;
		// The area spans chunk 1499 to 1506 on X and 1499 to 1505 on Z: from 23984 23984 to 24000
		// + 96 + 15 = 24111 on X and 24000 + 80 + 15 = 24095 on Z, matching the ring that loaded
		// checks.
		String area = (bx - 16) + " " + (bz - 16) + " " + (bx + 16 * SCAN_W + 15) + " " + (bz + 16 * SCAN_D + 15);
		Scan s = new Scan();

		// Force-loading makes the server generate these chunks and keep them loaded while the
		// later steps read them.
		t.then(x -> x.command("forceload add " + area));
		// Polls loaded for up to 6000 ticks before the scan runs.
		t.waitUntil("03#2 rig: the 30 scan chunks from chunk 1500 1500 and their neighbours are generated", 6000, () -> loaded(t), x -> {});
		t.then(x -> scan(x, s));
		// outcrops > 0 keeps an area with no outcrops from passing trivially.
		t.check("03#2 every ore_outcrop in 30 chunks has at least 12 matching ore blocks (8 for gold and vantite) below it", () ->
				s.outcrops > 0 && s.bad.isEmpty(), () -> s.outcrops + " outcrops " + s.byOre
						+ (s.bad.isEmpty() ? "" : ", short: " + s.bad));
		// Both counts must be positive before the ratios are compared, and && stops before any
		// division by zero. The message uses Math.max(1, ...) only so its text stays printable.
		t.check("03#3 vantite_ore lies only from Y -64 to 0 and has fewer exposed faces to air than iron ore at the same depth", () ->
				s.vantite > 0 && s.vantiteOutside == 0 && s.iron > 0
						&& (double) s.vantiteFaces / s.vantite < (double) s.ironFaces / s.iron,
				() -> s.vantite + " vantite (" + s.vantiteOutside + " outside), "
						+ String.format(Locale.ROOT, "%.3f", (double) s.vantiteFaces / Math.max(1, s.vantite)) + " air faces per block vs iron "
						+ String.format(Locale.ROOT, "%.3f", (double) s.ironFaces / Math.max(1, s.iron)) + " (" + s.iron + ")");
		// Releases the force-load once both checks have been queued after the scan.
		t.then(x -> x.command("forceload remove " + area));
	}

	/**
	 * The first pass walks every block column of the 30 chunks from min to max Y. The else-if
	 * chain files each block under one kind at most, and iron counts only between Y -64 and 0, so
	 * it compares with vantite at the same depth.
	 */
	private static void scan(SelfTest t, Scan s) {
		ServerLevel level = t.level;
		TagKey<Block> ironTag = Ore.IRON.oreTag();
		List<BlockPos> found = new ArrayList<>();
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

		for (int cx = SCAN_CX; cx < SCAN_CX + SCAN_W; cx++) {
			for (int cz = SCAN_CZ; cz < SCAN_CZ + SCAN_D; cz++) {
				LevelChunk ch = level.getChunk(cx, cz);
				for (int lx = 0; lx < 16; lx++) {
					for (int lz = 0; lz < 16; lz++) {
						for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
							p.set(cx * 16 + lx, y, cz * 16 + lz);
							BlockState st = ch.getBlockState(p);
							if (st.is(AllanexBlocks.ORE_OUTCROP.get())) {
								// p is reused for every block, so an immutable copy is stored.
								found.add(p.immutable());
							} else if (st.is(AllanexBlocks.VANTITE_ORE.get())) {
								s.vantite++;
								s.vantiteOutside += y < -64 || y > 0 ? 1 : 0;
								s.vantiteFaces += airFaces(level, p);
							} else if (y >= -64 && y <= 0 && st.is(ironTag)) {
								s.iron++;
								s.ironFaces += airFaces(level, p);
							}
						}
					}
				}
			}
		}
		// The second pass runs after the full walk and checks each outcrop against the ore below
		// it.
		for (BlockPos o : found) {
			Ore ore = level.getBlockState(o).getValue(OreOutcropBlock.ORE);
			int size = switch (ore) {
				case GOLD, VANTITE -> 12;
				case ZINC -> 18;
				default -> 20;
			};
			// Smaller deposits need fewer blocks: gold and vantite need 8, every other ore 12.
			int need = size == 12 ? 8 : 12;
			// radius is half the size rounded up: 12 gives 6, 18 gives 9, 20 gives 10. The cap of
			// 16 never applies to these sizes.
			int radius = Math.min(16, (size + 1) / 2), count = 0;
			TagKey<Block> tag = ore.oreTag();
			// The box runs from the world bottom up to one block under the outcrop, 2 * radius + 1
			// wide on each side, so 13 by 13 for gold.
			for (BlockPos q : BlockPos.betweenClosed(new BlockPos(o.getX() - radius, level.getMinY(), o.getZ() - radius),
					o.offset(radius, -1, radius))) {
				if (level.getBlockState(q).is(tag)) {
					count++;
				}
			}
			s.byOre.merge(ore, 1, Integer::sum);
			Allanex.LOG.info("[TEST m7] outcrop {} at {}: {} matching ore blocks below", ore.getSerializedName(), o.toShortString(), count);
			if (count < need) {
				s.bad.add(ore.getSerializedName() + " at " + o.toShortString() + " has " + count);
			}
		}
		// outcrops holds every outcrop found, including those added to bad.
		s.outcrops = found.size();
	}

	/**
	 * Returns 0 to 6, one for each neighbouring block that is air.
	 */
	private static int airFaces(ServerLevel level, BlockPos p) {
		int n = 0;
		for (Direction d : Direction.values()) {
			n += level.getBlockState(p.relative(d)).isAir() ? 1 : 0;
		}
		return n;
	}

	private static FrothFlotationPlantBlockEntity plantAt(SelfTest t, BlockPos p) {
		return (FrothFlotationPlantBlockEntity) t.level.getBlockEntity(p);
	}

	/**
	 * Takes at most one of the item from the block's top-face item handler in a root transaction
	 * committed at once. It returns the number moved, 0 or 1, and returns 0 when the block exposes
	 * no handler.
	 */
	private static int extract(SelfTest t, BlockPos p, Item item) {
		ResourceHandler<ItemResource> h = t.level.getCapability(Capabilities.Item.BLOCK, p, Direction.UP);
		if (h == null) {
			return 0;
		}
		try (Transaction tx = Transaction.openRoot()) {
			int moved = h.extract(ItemResource.of(item), 1, tx);
			tx.commit();
			return moved;
		}
	}

	// gold line: 64 raw gold -> jaw crusher -> 128 crushed gold -> froth flotation plant
	// -> 256 gold concentrate + slag + copper nuggets.
	private static void line(TestM7.Run r, int[] n) {
		SelfTest t = r.t();
		BlockPos jaw = r.at(4, 0, 4), plant = r.at(14, 0, 6), source = r.at(16, 0, 6);

		t.then(x -> {
			// Foundations go one block below, 2 by 2 under the jaw crusher and 3 by 3 centred
			// under the plant at 14, 6.
			TestM7.box(r, 4, -1, 4, 5, -1, 5, AllanexBlocks.FOUNDATION.get().defaultBlockState());
			TestM7.box(r, 13, -1, 5, 15, -1, 7, AllanexBlocks.FOUNDATION.get().defaultBlockState());
			boolean ok = TestM1.placeBig(x, jaw, AllanexBlocks.JAW_CRUSHER.get(), Direction.NORTH);
			ok &= TestM1.placeBig(x, plant, AllanexBlocks.FROTH_FLOTATION_PLANT.get(), Direction.NORTH);
			// insertAt returns how many items were accepted, so the report can demand all 64 and
			// the single bucket.
			n[RAW] = TestM1.insertAt(x.level, jaw, new ItemStack(Items.RAW_GOLD, 64));
			n[BUCKET] = TestM1.insertAt(x.level, plant, new ItemStack(Items.WATER_BUCKET));
			x.report("03#18 rig: jaw crusher on 4 foundations, froth flotation plant on 9 foundations, 64 raw gold, 1 water bucket",
					ok && n[RAW] == 64 && n[BUCKET] == 1, "placed " + ok + ", raw " + n[RAW] + ", bucket " + n[BUCKET]);
		});
		t.waitTicks(2);
		// Calling extract removes the empty bucket, leaving the slot free. The check fails if the
		// bucket is elsewhere or the tank holds other than 1,000 mB.
		t.check("flotation bucket slot: the water bucket fills 1,000 mB and the empty bucket comes out of the same slot", () ->
				plantAt(t, plant).waterAmount() == 1000 && extract(t, plant, Items.BUCKET) == 1, () -> plantAt(t, plant).waterAmount() + " mB");
		// The water source sits at 16, 0, 6, next to the plant's east edge at X 15.
		t.then(x -> TestM6.water(x, source));
		// Each tick the loop powers both machines, moves crushed gold from the jaw into the plant
		// and removes every output. The counters therefore hold running totals, and the wait ends
		// at 256 concentrate or after 28,000 ticks.
		t.waitUntil("03#18 the jaw crusher and the flotation plant turn 64 raw gold into 256 gold concentrate", 28000,
				() -> n[CONC] >= 256, x -> {
					TestM1.pushEnergy(x, jaw, 400);
					TestM1.pushEnergy(x, plant, 3072);
					if (x.level.getBlockEntity(jaw) instanceof MachineBlockEntity j && x.level.getBlockEntity(plant) instanceof FrothFlotationPlantBlockEntity f) {
						n[CRUSHED] += TestM6.take(j, AllanexItems.CRUSHED_GOLD.get());
						// pool is crushed gold taken from the jaw but not yet accepted by the
						// plant.
						int pool = n[CRUSHED] - n[FED];
						// top up the plant's input slot while it holds fewer than 16
						if (pool > 0 && f.inventory().get(0).getCount() < 16) {
							// FED grows by what insertAt accepted, not by what was offered.
							// Example: 20 in the pool and 10 accepted leaves 10 for a later tick.
							n[FED] += TestM1.insertAt(x.level, plant, new ItemStack(AllanexItems.CRUSHED_GOLD.get(), Math.min(16, pool)));
						}
						n[CONC] += TestM6.take(f, AllanexItems.GOLD_CONCENTRATE.get());
						n[SLAG] += TestM6.take(f, AllanexItems.SLAG.get());
						n[COPPER] += TestM6.take(f, Items.COPPER_NUGGET);
					}
				}, () -> {
					BlockEntity plantEntity = t.level.getBlockEntity(plant);
					return n[CRUSHED] + " crushed, " + n[FED] + " fed, " + n[CONC] + " concentrate, "
							+ (plantEntity instanceof FrothFlotationPlantBlockEntity f ? f.machineStatus().state() : "no plant");
				});
		// 64 raw becomes 128 crushed (2 each), then 256 concentrate (2 each). Slag and copper are
		// checked against ranges, not exact counts, and the plant's queue() must read 0.
		t.check("03#18 exactly 256 gold concentrate from 128 crushed gold, 54 to 74 slag, 34 to 56 copper nuggets", () ->
				n[CRUSHED] == 128 && n[CONC] == 256 && n[SLAG] >= 54 && n[SLAG] <= 74 && n[COPPER] >= 34 && n[COPPER] <= 56
						&& plantAt(t, plant).inventory().queue() == 0,
				() -> n[CRUSHED] + " crushed, " + n[CONC] + " concentrate, " + n[SLAG] + " slag, " + n[COPPER] + " copper nuggets");
		t.check("03#18 the plant pumped its water from the adjacent source and used 32,000 mB", () ->
				plantAt(t, plant).waterUsed() == 32000, () -> plantAt(t, plant).waterUsed() + " mB used (1,000 mB came from the bucket), "
				+ plantAt(t, plant).waterAmount() + " mB in the tank");
	}

	// smelting: the gold concentrate is split over 8 blast furnaces with 8 coal each
	private static void smelt(TestM7.Run r, int[] n) {
		SelfTest t = r.t();
		List<BlockPos> furnaces = new ArrayList<>();
		for (int k = 0; k < 8; k++) {
			furnaces.add(r.at(4 + 2 * k, 0, 20));
		}

		t.then(x -> {
			// per is the concentrate divided by the furnace count, rounded up, and left caps the
			// total. Example: 256 gives 32 to each of 8 furnaces, while 250 gives 32 to the first
			// seven and 26 to the last.
			int left = n[CONC], per = (n[CONC] + furnaces.size() - 1) / furnaces.size();
			for (BlockPos p : furnaces) {
				TestM1.place(x, p, Blocks.BLAST_FURNACE.defaultBlockState());
				int give = Math.min(per, left);
				left -= give;
				if (x.level.getBlockEntity(p) instanceof BlastFurnaceBlockEntity f) {
					// Vanilla furnace slots: 0 is input, 1 is fuel, 2 is result.
					f.setItem(0, give > 0 ? new ItemStack(AllanexItems.GOLD_CONCENTRATE.get(), give) : ItemStack.EMPTY);
					f.setItem(1, new ItemStack(Items.COAL, 8));
				}
			}
		});
		// n[CONC] > 0 keeps a run with no concentrate from passing straight away with 0 ingots.
		t.waitUntil("03#19 8 blast furnaces smelt the gold concentrate", 7000, () -> n[CONC] > 0 && ingots(t, furnaces) >= n[CONC],
				x -> {}, () -> ingots(t, furnaces) + " of " + n[CONC]);
		t.check("03#19 256 gold ingots from the 256 concentrate (4 per raw gold)", () ->
				ingots(t, furnaces) == 256 && n[CONC] == 256, () -> ingots(t, furnaces) + " gold ingots from " + n[CONC] + " concentrate");
	}

	/**
	 * Reads only the result slot and adds it only when it holds gold ingots. At 32 per furnace,
	 * each slot stays within one stack of 64.
	 */
	private static int ingots(SelfTest t, List<BlockPos> furnaces) {
		int sum = 0;
		for (BlockPos p : furnaces) {
			if (t.level.getBlockEntity(p) instanceof BlastFurnaceBlockEntity f && f.getItem(2).is(Items.GOLD_INGOT)) {
				sum += f.getItem(2).getCount();
			}
		}
		return sum;
	}

	// pickaxes: a fake player breaks vantite ore with a steel pickaxe, which must drop exactly
	// 1 raw vantite, and with a bronze pickaxe, which must drop nothing.
	private static void pickaxes(TestM7.Run r) {
		SelfTest t = r.t();
		// The fake player breaks blocks as a player would, so tool requirements decide the drops.
		FakePlayer fake = FakePlayerFactory.getMinecraft(t.level);
		// The blocks are 6 apart, so the 1.5-block count areas around them do not overlap.
		BlockPos steel = r.at(30, 0, 30), bronze = r.at(36, 0, 30);
		boolean[] result = new boolean[2];

		t.then(x -> {
			TestM1.place(x, steel, AllanexBlocks.VANTITE_ORE.get().defaultBlockState());
			TestM1.place(x, bronze, AllanexBlocks.VANTITE_ORE.get().defaultBlockState());
			// Clearing items within 3 blocks first means the later counts see only what these
			// breaks drop.
			TestM1.killItems(x, steel, 3.0);
			TestM1.killItems(x, bronze, 3.0);
			fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.STEEL_PICKAXE.get()));
			// destroyBlock returns whether the block was broken, and both must be true for the
			// check.
			result[0] = fake.gameMode.destroyBlock(steel);
			fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.BRONZE_PICKAXE.get()));
			result[1] = fake.gameMode.destroyBlock(bronze);
			// The hand is emptied so the shared fake player is not left holding a pickaxe.
			fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		});
		t.waitTicks(2);
		// The bronze side uses itemsNear, which counts items of any kind, so any drop there fails
		// the check.
		t.check("07#4 (M7 repeat) vantite ore: a steel pickaxe drops 1 raw vantite, a bronze pickaxe drops nothing", () ->
				result[0] && result[1]
						&& TestM1.countItems(t, steel, 1.5, AllanexItems.RAW_VANTITE.get()) == 1
						&& itemsNear(t, bronze) == 0,
				() -> "broken " + result[0] + "/" + result[1] + ", steel drops "
						+ TestM1.countItems(t, steel, 1.5, AllanexItems.RAW_VANTITE.get()) + " raw vantite, bronze drops "
						+ itemsNear(t, bronze) + " items");
		// Removes the dropped items after the check so they do not remain in the test area.
		t.then(x -> {
			TestM1.killItems(x, steel, 3.0);
			TestM1.killItems(x, bronze, 3.0);
		});
	}

	/**
	 * Sums stack sizes, not entities, over a 4-block cube grown by 1.5 around the block.
	 */
	private static int itemsNear(SelfTest t, BlockPos p) {
		int sum = 0;
		for (ItemEntity e : t.level.getEntitiesOfClass(ItemEntity.class, new AABB(p).inflate(1.5))) {
			sum += e.getItem().getCount();
		}
		return sum;
	}
}
