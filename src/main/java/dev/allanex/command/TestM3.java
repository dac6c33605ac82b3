/*
 * Builds the M3 self-test as a queue of steps on a SelfTest: a reset that force-loads and clears a
 * platform, checks on templates, plans, advancements and recipes, the W1 genesis steps, the worker
 * stage, the W2 assisted windmill run and the W2 manual crate-cluster proposal. A shared Run holds
 * the platform base, a FakePlayer owner and the colony id. W1 sets that id, and every later step
 * reads the colony back through it. Steps run in registration order, so the reset queued first and
 * the forceload removal queued last bracket all other work. Wait steps use their per-tick
 * callbacks to keep the hand crank turning.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyClock;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyPreview;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.HandCrankBlockEntity;
import dev.allanex.network.ProjectPreviewPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerMemories;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jspecify.annotations.Nullable;

/**
 * Self-test stage M3: colony genesis from the Core Seed, the Planner's
 * windmill proposal in assisted mode through to the built and
 * commissioned windmill and its sign, and a manual-mode proposal that
 * never starts a job.
 */
public final class TestM3 {
	/**
	 * A name-based UUID from a fixed string, so every run gets the same id. The FakePlayer profile
	 * carries it, and reset uses it to dissolve colonies left by earlier runs.
	 */
	static final UUID OWNER = UUID.nameUUIDFromBytes("allanex-test-owner".getBytes(StandardCharsets.UTF_8));

	private TestM3() {}

	/** Shared fixture of the M3 tests: the colony, worker lookup, and the
	 *  emulated player acts the headless client cannot perform. */
	static final class Run {
		final SelfTest t;
		final BlockPos base;
		final FakePlayer owner;
		/**
		 * Null until W1 finds the colony at the Core, and set back to null by reset. While it is
		 * null, colony() throws.
		 */
		@Nullable UUID colonyId;

		Run(SelfTest t, BlockPos base, FakePlayer owner) {
			this.t = t;
			this.base = base;
			this.owner = owner;
		}

		/**
		 * All platform coordinates are offsets from base. For example, at(24, -1, 22) is the grass
		 * block under the Core.
		 */
		BlockPos at(int x, int y, int z) {
			return base.offset(x, y, z);
		}

		Colony colony() {
			// Looks the colony up in the registry on every call instead of holding a reference, so
			// a dissolved colony shows up as an IllegalStateException rather than stale data.
			Colony c = colonyId == null ? null : Colonies.registry().get(colonyId);
			if (c == null) {
				throw new IllegalStateException("The M3 test colony does not exist");
			}
			return c;
		}

		ColonyRuntime rt() {
			return ColonyRuntime.of(colony());
		}

		List<WorkerEntity> workers() {
			// The box runs between the block centres of at(-4,-4,-4) and at(52,16,50), which
			// covers the cleared area of x -2..50 and z -2..46 with a margin.
			return t.level.getEntitiesOfClass(WorkerEntity.class,
					new net.minecraft.world.phys.AABB(Vec3.atCenterOf(at(-4, -4, -4)), Vec3.atCenterOf(at(52, 16, 50))));
		}

		/** A real server-side item use by the FakePlayer. */
		InteractionResult use(ItemStack stack, BlockPos clicked) {
			// The context names the main hand, so the stack goes there. The player is then placed
			// half a block in, one block up and 3.5 blocks south of the clicked block, at yaw 180
			// and pitch 30. Any code that reads the user's position or facing therefore sees one
			// that matches the click.
			owner.setItemInHand(InteractionHand.MAIN_HAND, stack);
			owner.snapTo(clicked.getX() + 0.5, clicked.getY() + 1, clicked.getZ() + 3.5, 180F, 30F);
			// The hit is on the top face at the block's top centre, so a placing item targets the
			// cell above the clicked block.
			UseOnContext ctx = new UseOnContext(owner, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false));
			return stack.useOn(ctx);
		}

		void crank(BlockPos pos) {
			// Cranks only on game ticks divisible by 4, and only when a HandCrankBlockEntity is
			// present. Calling this from a per-tick callback gives one crank every fourth tick.
			if (t.level.getGameTime() % 4 == 0 && t.level.getBlockEntity(pos) instanceof HandCrankBlockEntity c) {
				c.crank(owner);
			}
		}
	}

	/**
	 * Only queues the stages; t.start() begins running them, and its result is the command's
	 * result. The base is lifted to at least y 112: an origin at y 70 gives 112, while an origin
	 * at y 110 gives 118.
	 */
	public static int run(CommandSourceStack src) {
		SelfTest t = SelfTest.create("m3", src);
		BlockPos o = t.origin;
		Run r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 112), o.getZ()),
				FakePlayerFactory.get(t.level, new GameProfile(OWNER, "AllanexTest")));
		// Reset is queued first, so every later stage sees a cleared platform and no colony.
		t.then(x -> reset(r));
		data(r);
		w1(r);
		// Registered between W1 and W2, so it runs on the colony W1 creates and before the
		// windmill run.
		TestM3Workers.run(r);
		w2(r);
		w2Manual(r);
		// This is registered after every other step, so the platform stays loaded until the end.
		t.then(x -> x.command("forceload remove " + (r.base.getX() - 8) + " " + (r.base.getZ() - 8) + " " + (r.base.getX() + 56) + " " + (r.base.getZ() + 52)));
		return t.start();
	}

	private static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
		// Both corners are included. The flags send changes to clients but skip neighbour
		// notifications and neighbour shape updates, so a large fill does not set off block
		// reactions.
		for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
			r.t.level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
	}

	private static void reset(Run r) {
		SelfTest t = r.t;
		// Keeps the platform's chunks loaded from here on, so machines and workers keep ticking
		// while no player is near.
		t.command("forceload add " + (r.base.getX() - 8) + " " + (r.base.getZ() - 8) + " " + (r.base.getX() + 56) + " " + (r.base.getZ() + 52));
		// Iterates over a copy, so dissolving can change the registry during the loop. It
		// dissolves every colony owned by OWNER, in any dimension, and every colony in this
		// dimension whose Core lies within Manhattan distance 160 of base.
		for (Colony c : List.copyOf(Colonies.registry().all())) {
			if (c.owner.equals(OWNER)
					|| c.dimension.equals(t.level.dimension()) && c.corePos.distManhattan(r.base) < 160) {
				Colonies.dissolve(c);
			}
		}
		// This box is wider than the cleared blocks, so workers and item drops near the edges are
		// removed too.
		net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(Vec3.atCenterOf(r.at(-8, -6, -8)), Vec3.atCenterOf(r.at(56, 20, 54)));
		t.level.getEntitiesOfClass(WorkerEntity.class, area).forEach(w -> w.discard());
		// Clear the platform and lay a stone floor under it
		box(r, -2, 0, -2, 50, 14, 46, Blocks.AIR.defaultBlockState());
		// The floor sits at y -1 over the same x and z range. The W1 hole and the genesis ground
		// are carved into it.
		box(r, -2, -1, -2, 50, -1, 46, Blocks.STONE.defaultBlockState());
		// A checkerboard of dirt over the domain's outer part
		for (int x = 8; x <= 40; x++) {
			for (int z = 6; z <= 38; z++) {
				// Dirt goes only where x > 28 or z > 26, and x + z is odd. For example, (29, 6)
				// gets dirt, while (29, 7) and (20, 20) do not. The loop range of 8..40 by 6..38
				// is the domain W1 checks.
				if ((x > 28 || z > 26) && (x + z) % 2 == 1) {
					t.level.setBlock(r.at(x, 0, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
			}
		}
		t.level.getEntitiesOfClass(ItemEntity.class, area).forEach(e -> e.discard());
		// Cleared so colony() fails until W1 records the new colony.
		r.colonyId = null;
		Allanex.LOG.info("[TEST m3] platform at {}", r.base.toShortString());
	}

	private static void data(Run r) {
		SelfTest t = r.t;
		// The tier-1 template keys must equal the six names exactly, but the five plan paths only
		// need to be contained in the plans. An extra plan passes, while an extra or missing
		// tier-1 template fails. parallel_span is required only as a template.
		t.check("templates: the 6 T1 colony templates and 5 structure plans load",
				() -> ColonyPlans.templates().entrySet().stream().filter(e -> e.getValue().tier() == 1)
						.map(Map.Entry::getKey).collect(java.util.stream.Collectors.toSet())
						.equals(Set.of("windmill", "treadwheel", "crate_cluster", "flywheel", "parallel_span", "winding_post"))
						&& ColonyPlans.plans().keySet().stream().map(i -> i.getPath())
								.collect(java.util.stream.Collectors.toSet())
								.containsAll(Set.of("windmill", "treadwheel", "crate_cluster", "flywheel", "winding_post")),
				() -> ColonyPlans.templates().keySet() + " / " + ColonyPlans.plans().keySet());
		t.check("plans: the windmill plan holds the windmill, a pulley and its span",
				() -> {
					ColonyPlans.Plan p = ColonyPlans.plan(Allanex.id("windmill"));
					// The windmill plan needs exactly two cells and one span, a present port and
					// the commission value "runs".
					return p != null && p.cells().size() == 2 && p.spans().size() == 1
							&& p.port().isPresent() && p.commission().equals("runs");
				},
				() -> String.valueOf(ColonyPlans.plan(Allanex.id("windmill"))));
		t.check("advancements: colony/root is a root; power/root and workers/first_porter hang under it",
				() -> {
					AdvancementHolder root = t.level.getServer().getAdvancements().get(Allanex.id("colony/root"));
					AdvancementHolder power = t.level.getServer().getAdvancements().get(Allanex.id("power/root"));
					AdvancementHolder porter = t.level.getServer().getAdvancements().get(Allanex.id("workers/first_porter"));
					// colony/root must have no parent. For the other two, orElseThrow throws when
					// a parent is absent instead of yielding false. Two more advancements only
					// have to exist.
					return root != null && root.value().parent().isEmpty()
							&& power != null && power.value().parent().orElseThrow().equals(root.id())
							&& porter != null && porter.value().parent().orElseThrow().equals(root.id())
							&& t.level.getServer().getAdvancements().get(Allanex.id("colony/it_fixed_itself")) != null
							&& t.level.getServer().getAdvancements().get(Allanex.id("workers/self_built")) != null;
				},
				() -> "colony, power and workers trees");
		t.check("recipes: core seed, board, tablet, assembler, post, frame, capsule, manual and the Porter assembly exist",
				() -> {
					var map = t.level.recipeAccess().recipeMap();
					for (String id : List.of("core_seed", "project_board", "planning_tablet", "worker_assembler",
							"winding_post", "walker_frame", "worker_capsule", "field_manual", "worker_assembly/porter")) {
						// The first recipe id missing from the recipe map ends the check with
						// false.
						if (map.byKey(ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE, Allanex.id(id))) == null) {
							return false;
						}
					}
					return true;
				},
				() -> "9 recipes");
	}

	/** W1 genesis: the seed refused in a 2-block hole, the growing Core
	 *  on grass, the bloom, the Porter capsule and the field manual at
	 *  the Core, the domain and the trusted player's advancement. */
	private static void w1(Run r) {
		SelfTest t = r.t;
		// The hole sits outside the domain the Core will claim
		BlockPos hole = r.at(44, -3, 22);
		// The ground is the stone floor block, swapped for grass inside the step. The Core is
		// expected at ground.above().
		BlockPos ground = r.at(24, -1, 22);
		t.then(x -> {
			// Fills a 5 x 3 x 5 stone block and then clears the two cells above hole. This makes a
			// one-wide shaft two blocks deep, opening at the cleared level y 0.
			box(r, 42, -3, 20, 46, -1, 24, Blocks.STONE.defaultBlockState());
			x.level.setBlock(hole.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			x.level.setBlock(hole.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			// Passes only on FAIL with the cell above the hole still air, so the refusal left
			// nothing behind.
			InteractionResult res = r.use(new ItemStack(AllanexItems.CORE_SEED.get()), hole);
			x.report("W1 fail: the seed in a 2-block hole is refused and places nothing",
					res == InteractionResult.FAIL && x.level.getBlockState(hole.above()).isAir(), res.toString());
			// Solid ground, free above: the genesis site
			x.level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
			InteractionResult ok = r.use(new ItemStack(AllanexItems.CORE_SEED.get()), ground);
			// If no Core was placed, colonyId stays null, and later predicates that test it first
			// stay false instead of throwing.
			Colony c = Colonies.byCore(x.level, ground.above());
			r.colonyId = c == null ? null : c.id;
			// Trust the test player so the colony's advancements reach it
			if (c != null && x.player != null) {
				c.trusted.add(x.player.getUUID());
			}
			x.report("W1 the seed on grass places a growing Colony Core",
					ok == InteractionResult.SUCCESS && c != null && c.state == Colony.State.GROWING
							&& x.level.getBlockState(ground.above()).is(AllanexBlocks.COLONY_CORE.get()),
					ok + ", " + (c == null ? "no colony" : String.valueOf(c.state)));
		});
		// Waits up to 300 ticks. The null test comes first, so colony() is never reached without
		// an id.
		t.waitUntil("W1 the Core blooms after 200 ticks: T1 ACTIVE", 300,
				() -> r.colonyId != null && r.colony().state == Colony.State.ACTIVE && r.colony().tier == 1, x -> {});
		t.check("W1 a Porter capsule and a field manual drop at the Core",
				() -> {
					List<ItemEntity> items = t.level.getEntitiesOfClass(ItemEntity.class,
							new net.minecraft.world.phys.AABB(ground).inflate(6));
					// The capsule must carry ENTITY_DATA. A plain capsule item does not count.
					boolean capsule = items.stream().anyMatch(e -> e.getItem().is(AllanexItems.WORKER_CAPSULE.get())
							&& e.getItem().has(DataComponents.ENTITY_DATA));
					boolean manual = items.stream().anyMatch(e -> e.getItem().is(AllanexItems.FIELD_MANUAL.get()));
					return capsule && manual;
				},
				() -> t.level.getEntitiesOfClass(ItemEntity.class,
						new net.minecraft.world.phys.AABB(ground).inflate(6)).size() + " items");
		t.check("W1 the domain is 33 x 33 around the Core",
				() -> Colonies.at(t.level, r.at(8, 0, 6)) == r.colony()
						&& Colonies.at(t.level, r.at(40, 0, 38)) == r.colony()
						&& Colonies.at(t.level, r.at(7, 0, 22)) == null
						&& Colonies.at(t.level, r.at(24, 0, 39)) == null,
				() -> "edges 8..40 x 6..38");
		t.then(x -> {
			// A seed used inside the domain is refused and places nothing
			InteractionResult res = r.use(new ItemStack(AllanexItems.CORE_SEED.get()), r.at(16, -1, 8));
			x.report("W1 fail: a seed inside the domain is refused and places nothing",
					res == InteractionResult.FAIL && x.level.getBlockState(r.at(16, 0, 8)).isAir(), res.toString());
			// Advancement checks need a real test player, and are skipped without one.
			if (x.player != null) {
				AdvancementHolder root = x.level.getServer().getAdvancements().get(Allanex.id("colony/root"));
				x.report("W1 the trusted player has colony/root",
						root != null && x.player.getAdvancements().getOrStartProgress(root).isDone(), "colony/root");
			}
		});
	}

	/** First open project of a template, or null. */
	static @Nullable Project project(Run r, String template) {
		// Returns the first open match in the colony's project list order. Projects whose state is
		// not open are passed over.
		for (Project p : r.colony().projects) {
			if (p.template.getPath().equals(template) && p.state.open()) {
				return p;
			}
		}
		return null;
	}

	private static @Nullable SignBlockEntity sign(Run r, BlockPos around) {
		// Scans a 9 x 5 x 9 box around the point and returns the first sign it meets, or null.
		for (BlockPos p : BlockPos.betweenClosed(around.offset(-4, -2, -4), around.offset(4, 2, 4))) {
			if (r.t.level.getBlockEntity(p) instanceof SignBlockEntity s) {
				return s;
			}
		}
		return null;
	}

	/** W2 assisted: the windmill run from hand-crank to sign. */
	private static void w2(Run r) {
		SelfTest t = r.t;
		BlockPos crank = r.at(12, 0, 12);
		BlockPos mill1 = r.at(16, 0, 12);
		BlockPos mill2 = r.at(12, 0, 16);
		BlockPos crate1 = r.at(18, 0, 20);
		BlockPos crate2 = r.at(19, 0, 20);
		// One-element arrays carry the project and its anchor between the queued lambdas. Those
		// lambdas can only capture effectively final locals.
		Project[] w = new Project[1];
		BlockPos[] anchor = new BlockPos[1];
		t.then(x -> {
			TestM1.place(x, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
					.setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
			TestM1.placeBig(x, mill1, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
			TestM1.placeBig(x, mill2, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
			// One rope span from the crank to each mill. The rig report passes only if both
			// results are OK.
			Grid.SpanResult a = Grid.addSpan(x.level, crank, mill1, CableTier.ROPE);
			Grid.SpanResult b = Grid.addSpan(x.level, crank, mill2, CableTier.ROPE);
			TestM1.insertItems(x, mill1, new ItemStack(Items.RAW_IRON, 64));
			TestM1.insertItems(x, mill2, new ItemStack(Items.RAW_IRON, 64));
			TestM1.place(x, crate1, AllanexBlocks.CRATE.get().defaultBlockState());
			TestM1.place(x, crate2, AllanexBlocks.CRATE.get().defaultBlockState());
			// The crates hold the windmill's bill of materials and a sign
			TestM1.insertItems(x, crate1, new ItemStack(AllanexItems.WINDMILL.get()));
			TestM1.insertItems(x, crate1, new ItemStack(AllanexItems.ROPE_PULLEY.get(), 2));
			TestM1.insertItems(x, crate1, new ItemStack(AllanexItems.ROPE_COIL.get(), 16));
			TestM1.insertItems(x, crate1, new ItemStack(Items.OAK_SIGN));
			TestM1.insertItems(x, crate2, new ItemStack(Items.DIRT, 32));
			TestM1.insertItems(x, crate2, new ItemStack(Items.OAK_FENCE, 4));
			Colony c = r.colony();
			c.autonomy = Colony.Autonomy.ASSISTED;
			// W2 starts from no jobs and no projects
			Planner.cancelAllJobs(c);
			c.projects.clear();
			x.report("W2 rig: crank and two loaded stamp mills on rope, crates with the windmill BOM and a sign",
					a == Grid.SpanResult.OK && b == Grid.SpanResult.OK, a + ", " + b);
		});
		// Keep cranking while the power deficit builds up
		t.waitUntil("W2 the power deficit holds: S03 >= 0.25 for 1200 ticks", 3000,
				() -> Planner.triggered(r.colony(), t.level, "windmill",
						ColonyPlans.templates().get("windmill")),
				x -> { r.crank(crank); TestM3Workers.powerPost(r); });
		// Log the power signals and run one planner pass
		t.then(x -> {
			Allanex.LOG.info("[TEST m3] W2 planner run with S01 {} S02 {} S03 {}",
					r.rt().signal("S01", x.level.getGameTime(), 0.0),
					r.rt().signal("S02", x.level.getGameTime(), 0.0),
					r.rt().signal("S03", x.level.getGameTime(), 0.0));
			Planner.pass(r.colony(), x.level);
		});
		// Allows up to 400 ticks for the proposal to appear, with cranking kept up.
		t.waitUntil("W2 planner run proposes a windmill", 400, () -> project(r, "windmill") != null,
				x -> { r.crank(crank); TestM3Workers.powerPost(r); });
		t.then(x -> {
			w[0] = project(r, "windmill");
			// The reason's first argument is cast to Double. The card passes when the key is
			// power_short and the value lies within 5 of 40, so anything from 35 to 45 passes.
			double arg = w[0] == null ? -1 : ((Double) w[0].reason.args().get(0)).doubleValue();
			x.report("W2 the card reads 'Power 40% short' (+-5)",
					w[0] != null && w[0].reason.key().equals("power_short") && Math.abs(arg - 40) <= 5,
					w[0] == null ? "none" : w[0].reason.key() + " " + Math.round(arg));
			// The ghost preview: cyan (0x734DCCFF) and holding the windmill
			ProjectPreviewPayload ghost = w[0] == null ? null : ColonyPreview.build(x.level, r.owner, w[0]);
			x.report("W2 the ghost preview is cyan and holds the windmill",
					ghost != null && ghost.argb() == 0x734DCCFF && ghost.entries().stream()
							.anyMatch(g -> net.minecraft.world.level.block.Block.stateById(g.stateId())
									.is(AllanexBlocks.WINDMILL.get())),
					ghost == null ? "none" : ghost.entries().size() + " ghosts");
			// A positive levelingEdits count shows that the planned site must be changed before
			// the windmill can go up.
			x.report("W2 the site needs leveling", w[0] != null && w[0].levelingEdits() > 0,
					w[0] == null ? "none" : w[0].levelingEdits() + " edits");
		});
		// Assisted mode does not approve before a day has passed
		t.waitTicks(600);
		// After 600 ticks, the assisted project must still be PROPOSED.
		t.check("W2 Assisted: no approval before one day",
				() -> w[0] != null && w[0].state == Project.State.PROPOSED,
				() -> w[0] == null ? "none" : w[0].state.toString());
		// Skip the colony clock a day ahead
		t.then(x -> ColonyClock.skip(r.colony(), 24000));
		// Requires the auto flag and any of BUILDING, COMMISSIONING or DONE. The check still
		// passes if the project moved past BUILDING within the 200 ticks.
		t.waitUntil("W2 after clock skip 24000 the project auto-approves and starts", 200,
				() -> w[0] != null && w[0].auto
						&& (w[0].state == Project.State.BUILDING || w[0].state == Project.State.COMMISSIONING
								|| w[0].state == Project.State.DONE),
				x -> { r.crank(crank); TestM3Workers.powerPost(r); });
		// Trace the project, jobs and workers every 1000 ticks; a blocked
		// project is reported and cancelled
		t.waitUntil("W2 Porters level, place, string the rope and commission the windmill", 9000,
				() -> w[0] != null && w[0].state == Project.State.DONE,
				x -> { r.crank(crank); TestM3Workers.powerPost(r);
					// Logs a trace only on game ticks divisible by 1000, so long waits stay
					// readable.
					if (x.level.getGameTime() % 1000 == 0) {
						trace(r, w[0]);
					}
					// A blocked project is reported as a failure with its block reason and then
					// marked CANCELLED.
					if (w[0] != null && w[0].state == Project.State.BLOCKED) {
						x.report("W2 project blocked", false, w[0].blockReason);
						w[0].state = Project.State.CANCELLED;
					} });
		t.then(x -> {
			// Falls back to base when no project exists, so the sign search below still has a
			// point to scan around.
			anchor[0] = w[0] == null ? r.base : BlockPos.of(w[0].anchor);
			// Every fill position is stored as a packed long and decoded with BlockPos.of. Each
			// one must now hold a non-air block.
			boolean filled = w[0] != null && java.util.Arrays.stream(w[0].fills)
					.allMatch(f -> !x.level.getBlockState(BlockPos.of(f)).isAir());
			x.report("W2 the leveled cells hold blocks", filled,
					w[0] == null ? "none" : w[0].fills.length + " fills");
			x.report("W2 the windmill stands at the site",
					x.level.getBlockState(anchor[0]).is(AllanexBlocks.WINDMILL.get()), anchor[0].toShortString());
			// For every span in the project, TestM1.spanBetween must find a strung span between
			// its two ends.
			boolean strung = w[0] != null && w[0].spans.stream()
					.allMatch(s -> TestM1.spanBetween(x, BlockPos.of(s.a()), BlockPos.of(s.b())) != null);
			x.report("W2 every planned rope span is strung", strung,
					w[0] == null ? "none" : w[0].spans.size() + " spans");
		});
		// Commissioning puts up a sign next to the windmill
		t.waitUntil("W2 a sign stands next to it: 'Power 40% short. / Fixed. / Day N'", 600,
				() -> {
					SignBlockEntity s = sign(r, anchor[0]);
					if (s == null) {
						return false;
					}
					List<Component> lines = s.getText(SignTextSlot.FRONT).getMessages(false);
					var first = lines.get(0).getContents();
					// The first front line must be the translatable key allanex.sign.power_short,
					// with a first argument that prints as "40". The second line must be
					// allanex.sign.fixed. The third line is not inspected.
					if (!(first instanceof TranslatableContents tc) || !tc.getKey().equals("allanex.sign.power_short")
							|| !String.valueOf(tc.getArgs()[0]).equals("40")) {
						return false;
					}
					var second = lines.get(1).getContents();
					return second instanceof TranslatableContents f && f.getKey().equals("allanex.sign.fixed");
				},
				x -> r.crank(crank));
		// Allows up to 2400 ticks for S03 to drop below 0.1 once the windmill runs, with cranking
		// and powerPost kept up.
		t.waitUntil("W2 S03 goes below 0.1", 2400, () -> r.rt().signal("S03", t.level.getGameTime(), 1) < 0.1,
				x -> { r.crank(crank); TestM3Workers.powerPost(r); });
		t.then(x -> {
			if (x.player != null) {
				// Each of the three advancements gets its own report, so one missing advancement
				// does not hide the others.
				for (String a : List.of("colony/first_proposal", "colony/it_fixed_itself", "workers/self_built")) {
					AdvancementHolder h = x.level.getServer().getAdvancements().get(Allanex.id(a));
					x.report("W2 the trusted player has " + a,
							h != null && x.player.getAdvancements().getOrStartProgress(h).isDone(), a);
				}
			}
		});
	}

	/** Genesis diagnostics: the project, the job table, the Porters. */
	private static void trace(Run r, @Nullable Project p) {
		// Logs one line. It holds the project's state, phase and cursor (-1 without a project),
		// and each job as type@target:status/attempts. Each worker shows state, action, energy,
		// cargo, job, position and the charger from its brain memory, or "-". The runtime's
		// charger list comes last.
		Allanex.LOG.info("[TEST m3] trace: project {} phase {} cursor {}; jobs {}; workers {}; chargers {}",
				p == null ? "none" : p.state, p == null ? -1 : p.phase, p == null ? -1 : p.cursor,
				r.rt().jobs.all().stream()
						.map(j -> j.type + "@" + j.target.toShortString() + ":" + j.status + "/" + j.attempts)
						.toList(),
				r.workers().stream()
						.map(wk -> wk.stateName() + ":" + wk.action() + ":" + wk.energy() + ":" + wk.cargo + ":" + wk.jobName() + ":" + wk.blockPosition().toShortString() + ":charger "
								+ wk.getBrain().getMemory(WorkerMemories.CHARGER_POS.get()).map(g -> g.pos().toShortString()).orElse("-"))
						.toList(),
				r.rt().chargers);
	}

	/** W2 manual: the proposal appears and stays. */
	private static void w2Manual(Run r) {
		SelfTest t = r.t;
		// A one-element array holds the proposal between queued lambdas, as in w2.
		Project[] p = new Project[1];
		// Manual autonomy, with storage held at 90% full for 3000 ticks
		t.then(x -> {
			Colony c = r.colony();
			c.autonomy = Colony.Autonomy.MANUAL;
			// Forces S09 to 0.9 until game time now + 3000, so the crate-cluster trigger sees
			// storage 90% full without any real storage being filled.
			r.rt().forced.put("S09", new ColonyRuntime.Forced(0.9, x.level.getGameTime() + 3000));
		});
		// Waits up to 1500 ticks for the crate_cluster trigger, with no per-tick action.
		t.waitUntil("W2 manual: storage 90% full holds 600 ticks", 1500,
				() -> Planner.triggered(r.colony(), t.level, "crate_cluster",
						ColonyPlans.templates().get("crate_cluster")),
				x -> {});
		// Run one planner pass right away
		t.then(x -> Planner.pass(r.colony(), x.level));
		t.waitUntil("W2 manual: a crate cluster is proposed", 400, () -> project(r, "crate_cluster") != null, x -> {});
		t.then(x -> {
			p[0] = project(r, "crate_cluster");
			// Skips the colony clock two days. In MANUAL autonomy, the proposal must not be
			// approved by that.
			ColonyClock.skip(r.colony(), 48000);
		});
		t.waitTicks(200);
		// Besides staying PROPOSED, the proposal must have no job whose projectId equals its id.
		t.check("W2 manual: after clock skip 48000 the proposal stays PROPOSED and no job exists for it",
				() -> p[0] != null && p[0].state == Project.State.PROPOSED
						&& r.rt().jobs.all().stream().noneMatch(j -> p[0].id.equals(j.projectId)),
				() -> p[0] == null ? "none" : p[0].state + ", " + r.rt().jobs.all().size() + " jobs");
		// Drops the forced S09 value once the manual checks are done.
		t.then(x -> r.rt().forced.remove("S09"));
	}
}
