/*
 * Drives the worker section of the M3 self-test as one queued sequence over a single Run, in which
 * one starter Porter is tracked throughout. The run method queues steps with then, waitUntil,
 * waitTicks and check; its helpers add their own steps in a fixed order. Each helper leaves the
 * world tidy for the next one: it cancels its jobs, removes its blocks and discards extra workers.
 * Mutable one-element arrays carry workers, the capsule stack and positions between the lambdas.
 * The worker cost rises from 1 to 4 and returns to 2 by the end.
 */
package dev.allanex.command;

import dev.allanex.colony.ColonyJob;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.worker.WorkerAssemblerBlockEntity;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The worker gates of the M3 self-test: 06#1, #2, #4-#7 and #28-#30, run in order with one starter Porter.
 */
final class TestM3Workers {
	private TestM3Workers() {}

	/**
	 * The winding post sits at a fixed offset (20, 0, 10) from the run origin, so every helper
	 * finds it without storing it.
	 */
	static BlockPos post(TestM3.Run r) { return r.at(20, 0, 10); }

	static void powerPost(TestM3.Run r) {
		// Tops the post's grid buffer up by 4000 only if the block there is a GridMember, so a
		// missing post is skipped silently; the waits pass this as their action so that winding
		// never runs dry.
		if (r.t.level.getBlockEntity(post(r)) instanceof dev.allanex.energy.GridMember m) m.gridBuffer().fill(4000);
	}

	private static int cost(TestM3.Run r) { return r.colony().workerCost(); }
	/**
	 * Centres the new Porter on the block by adding 0.5 to X and Z before adding it to the level;
	 * it is not bound to the colony here, and gate #29 counts on the cost rising anyway.
	 */
	private static WorkerEntity spawn(TestM3.Run r, BlockPos at) {
		WorkerEntity w = AllanexEntities.PORTER.get().create(r.t.level, EntitySpawnReason.COMMAND);
		w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
		r.t.level.addFreshEntity(w);
		return w;
	}
	private static void addJob(TestM3.Run r, ColonyJob j) { r.rt().jobs.add(j); }
	/**
	 * Matches any log line that contains the text, so stuck and neverGrief clear the log first to
	 * stop earlier failures from matching.
	 */
	private static boolean logHas(TestM3.Run r, String text) { return r.rt().log.stream().anyMatch(l -> l.contains(text)); }

	static void run(TestM3.Run r) {
		SelfTest t = r.t;
		// One-element arrays let the queued lambdas write values that later steps read, because
		// Java lambdas can only capture effectively final locals; p[0] is the starter, p[1] the
		// assembled Porter and p[2] a spawned one.
		WorkerEntity[] p = new WorkerEntity[3];
		ItemStack[] capsule = new ItemStack[1];
		Vec3[] start = new Vec3[1];

		// Gate #28's starter half: take the dropped starter capsule and release its Porter.
		t.then(ctx -> {
			TestM1.place(ctx, post(r), AllanexBlocks.WINDING_POST.get().defaultBlockState());
			var drop = ctx.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
					new AABB(r.at(24, 0, 22)).inflate(6),
					e -> e.getItem().is(AllanexItems.WORKER_CAPSULE.get()) && e.getItem().has(DataComponents.ENTITY_DATA)
			).stream().findFirst().orElse(null);
			// Copies the dropped stack before discarding its entity, so the capsule outlives the
			// item entity; with no drop it becomes EMPTY and the report fails with the result
			// text.
			capsule[0] = drop == null ? ItemStack.EMPTY : drop.getItem().copy();
			if (drop != null) drop.discard();
			InteractionResult res = r.use(capsule[0], r.at(20, -1, 16));
			var ws = r.workers();
			// The first worker listed is taken as the starter, because no other worker exists yet
			// at this point.
			p[0] = ws.isEmpty() ? null : ws.get(0);
			ctx.report("06#28 the starter capsule releases a Porter on the ground in the domain",
					res == InteractionResult.SUCCESS && p[0] != null && p[0].colony() == r.colony() && cost(r) == 1,
					res + ", " + ws.size() + " workers, cost " + cost(r));
			// Records where the Porter started so gate #1 can require more than 1.5 blocks of
			// movement away from it.
			if (p[0] != null) start[0] = p[0].position();
		});

		// Gate #1: the Porter's own tick moves it.
		t.waitUntil("06#1 the brain ticks: the Porter wanders within 200 ticks", 200,
				() -> p[0] != null && p[0].position().distanceTo(start[0]) > 1.5,
				ctx -> powerPost(r));

		// The helpers must run in this order: capsule needs p[1] from assemble, and the final step
		// reuses the capsule that the capsule helper filled.
		assemble(r, p);
		capsule(r, p, capsule);
		crank(r, p);
		runDown(r, p);
		stuck(r, p);
		neverGrief(r, p);

		// Gate #28's return half: the stored capsule puts the Porter back, same spring, same cargo.
		t.then(ctx -> {
			InteractionResult res = r.use(capsule[0], r.at(22, -1, 16));
			// p[1] was removed when it was captured, so any worker other than p[0] must be the
			// Porter released from the capsule; energy 4321 and 3 bronze ingots match the values
			// set just before capture.
			WorkerEntity back = r.workers().stream().filter(w -> w != p[0]).findFirst().orElse(null);
			ctx.report("06#28 the stored Porter returns with the same spring and cargo",
					res == InteractionResult.SUCCESS && back != null && back.energy() == 4321
							&& back.held(s -> s.is(AllanexItems.BRONZE_INGOT.get())) == 3 && cost(r) == 2,
					back == null ? res.toString() : back.energy() + " T, " + back.held(s -> s.is(AllanexItems.BRONZE_INGOT.get())) + " ingots, cost " + cost(r));
		});
	}

	private static void assemble(TestM3.Run r, WorkerEntity[] p) {
		SelfTest t = r.t;
		BlockPos a = r.at(10, 0, 22);
		t.then(ctx -> {
			TestM1.placeBig(ctx, a, AllanexBlocks.WORKER_ASSEMBLER.get(), Direction.SOUTH);
			// Parts and 40000 energy go straight into the block entity, so the test does not
			// depend on any supply chain.
			if (ctx.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be) {
				load(be);
				be.energy().fill(40000);
			}
		});
		t.waitTicks(3);
		t.check("06#2 the assembler starts with parts and power", () -> {
					return t.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be && be.status() == WorkerAssemblerBlockEntity.Status.RUNNING;
				},
				() -> {
					return t.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be
							? be.status().toString() : "missing";
				});
		// The wait allows 700 ticks for a 600-tick build, and it also requires the cost to reach
		// 2, so the new Porter must be counted by the colony and not just exist.
		t.waitUntil("06#2 after 600 ticks a Porter walks out of the front", 700,
				() -> r.workers().size() == 2 && cost(r) == 2,
				ctx -> powerPost(r));
		t.then(ctx -> {
			WorkerEntity made = r.workers().stream().filter(w -> w != p[0]).findFirst().orElse(null);
			p[1] = made;
			ctx.report("06#2 the new Porter stands south of the assembler and the parts are used",
					made != null && made.getZ() > a.getZ() + 0.5
							&& ctx.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be
							&& be.inventory().get(0).isEmpty(),
					made == null ? "none" : made.blockPosition().toShortString());
			// Gate #29: fill the cap with spawned Porters.
			p[2] = spawn(r, r.at(26, 0, 16));
			// With p[0], p[1] and these two, the cost should reach 4, which the next wait treats
			// as the T1 cap.
			spawn(r, r.at(26, 0, 18));
		});
		t.waitUntil("06#29 four Porters fill the T1 cap", 60, () -> cost(r) == 4, ctx -> {});
		t.then(ctx -> {
			if (ctx.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be) {
				load(be);
				be.energy().fill(40000);
			}
		});
		// After 100 ticks with full parts and power, the assembler must report CAP_FULL with stage
		// 0, so it never began a fifth build.
		t.waitTicks(100);
		t.check("06#29 a 5th Porter does not start: 'Worker cap full'",
				() -> {
					return t.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be && be.status() == WorkerAssemblerBlockEntity.Status.CAP_FULL
							&& be.stage() == 0 && r.workers().size() == 4;
				},
				() -> {
					return t.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be
							? be.status() + ", " + r.workers().size() + " workers" : "missing";
				});

		// Empty the assembler and clear the extra Porters.
		t.then(ctx -> {
			if (ctx.level.getBlockEntity(a) instanceof WorkerAssemblerBlockEntity be)
				for (int i = 0; i < 7; i++) be.inventory().put(i, ItemStack.EMPTY);
			for (WorkerEntity w : r.workers()) {
				if (w != p[0] && w != p[1]) {
					// Unbinds each extra Porter before discarding it, which drops the cost back to
					// 2 for the capsule gate.
					w.unbind();
					w.discard();
				}
			}
		});
	}

	/**
	 * Fills slots 0 to 3 with one walker frame, 2 mainsprings, 4 bronze gears and 4 bronze ingots;
	 * assemble calls it twice with the same set.
	 */
	private static void load(WorkerAssemblerBlockEntity be) {
		be.inventory().put(0, new ItemStack(AllanexItems.WALKER_FRAME.get()));
		be.inventory().put(1, new ItemStack(AllanexItems.MAINSPRING.get(), 2));
		be.inventory().put(2, new ItemStack(AllanexItems.BRONZE_GEAR.get(), 4));
		be.inventory().put(3, new ItemStack(AllanexItems.BRONZE_INGOT.get(), 4));
	}

	private static void capsule(TestM3.Run r, WorkerEntity[] p, ItemStack[] capsule) {
		SelfTest t = r.t;
		t.waitUntil("06#28 the second Porter is idle", 600, () -> p[1] != null && p[1].isIdle(), ctx -> powerPost(r));
		t.then(ctx -> {
			WorkerEntity w = p[1];
			w.setEnergy(4321);
			w.addCargo(new ItemStack(AllanexItems.BRONZE_INGOT.get(), 3));
			capsule[0] = new ItemStack(AllanexItems.WORKER_CAPSULE.get());
			// Sneak is held only around the interact call, so the owner's later right-clicks in
			// runDown are plain uses.
			r.owner.setShiftKeyDown(true);
			r.owner.setItemInHand(InteractionHand.MAIN_HAND, capsule[0]);
			InteractionResult res = capsule[0].interactLivingEntity(r.owner, w, InteractionHand.MAIN_HAND);
			r.owner.setShiftKeyDown(false);
			ctx.report("06#28 sneak-use captures the idle Porter and frees its cap",
					res == InteractionResult.SUCCESS && w.isRemoved()
							&& capsule[0].has(DataComponents.ENTITY_DATA) && cost(r) == 1,
					res + ", cost " + cost(r));
		});
	}

	private static void crank(TestM3.Run r, WorkerEntity[] p) {
		SelfTest t = r.t;
		BlockPos crank = r.at(26, 0, 8);
		BlockPos wheel = r.at(26, 0, 12);
		int[] e0 = new int[1];
		ColonyJob[] job = new ColonyJob[1];

		t.then(ctx -> {
			TestM1.place(ctx, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
					.setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
			TestM1.placeBig(ctx, wheel, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
			// Joins crank and flywheel with a ROPE span; the report fails unless addSpan returns
			// OK, since the output check depends on it.
			Grid.SpanResult s = Grid.addSpan(ctx.level, crank, wheel, CableTier.ROPE);
			// The CRANK job targets the crank position and is added to the runtime job list, where
			// the idle Porter can claim it.
			job[0] = new ColonyJob(ColonyJob.Type.CRANK, null, crank, null, null, 0, 50, 0, ctx.level.getGameTime(), null, null, 2400);
			addJob(r, job[0]);
			ctx.report("06#4 rig: hand crank on rope to a stone flywheel, CRANK job open",
					s == Grid.SpanResult.OK, s.toString());
		});
		// action 2: turning the crank
		t.waitUntil("06#4 the Porter turns the crank", 600, () -> p[0].action() == 2, ctx -> powerPost(r));
		t.then(ctx -> e0[0] = p[0].energy());
		t.waitTicks(100);
		t.check("06#4 the spring drains at 0.75 x 10 T per tick (+ idle)",
				() -> {
					// At 0.75 x 10 = 7.5 T per tick, 100 ticks drain 750 T; the 780 to 830 window
					// leaves room for the idle drain on top.
					int d = e0[0] - p[0].energy();
							return d >= 780 && d <= 830;
				},
				() -> (e0[0] - p[0].energy()) + " T in 100 ticks");
		t.check("06#4 output reaches the stone flywheel",
				() -> {
					return t.level.getBlockEntity(wheel) instanceof dev.allanex.energy.GridMember m && m.gridBuffer().stored() > 0;
				},
				() -> {
					return t.level.getBlockEntity(wheel) instanceof dev.allanex.energy.GridMember m
							? m.gridBuffer().stored() + " FE" : "missing";
				});

		// Gate #5: below the reserve the Porter RELEASES the job, winds at the post, then claims it again.
		t.then(ctx -> p[0].setEnergy(p[0].reserve() - 20));
		t.waitUntil("06#5 below the reserve the Porter releases the job and winds at the post", 400,
				() -> p[0].state() == WorkerEntity.State.RECHARGING && p[0].action() == 4
						&& job[0].status == ColonyJob.Status.OPEN, ctx -> powerPost(r));
		t.waitUntil("06#5 the spring winds full", 600, () -> p[0].energy() >= p[0].workerType.capacity(), ctx -> powerPost(r));
		t.waitUntil("06#5 then it claims the crank job again", 400,
				() -> job[0].status == ColonyJob.Status.ASSIGNED && p[0].currentJob() == job[0],
				ctx -> powerPost(r));
		t.then(ctx -> {
			r.rt().jobs.cancel(r.colony(), ctx.level, job[0].id);
			if (ctx.level.getBlockEntity(wheel) instanceof dev.allanex.energy.GridMember m)
				m.gridBuffer().drain(m.gridBuffer().stored());
			ctx.level.destroyBlock(crank, false);
			ctx.level.destroyBlock(wheel, false);
			ctx.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
					new AABB(wheel).inflate(8)).forEach(e -> e.discard());
		});
	}

	private static void runDown(TestM3.Run r, WorkerEntity[] p) {
		SelfTest t = r.t;
		t.waitUntil("06#6 the Porter is idle again", 400, () -> p[0].isIdle(), ctx -> powerPost(r));
		// After zero energy, two ticks give the Porter time to notice and enter FAILED with reason
		// no_energy.
		t.then(ctx -> p[0].setEnergy(0));
		t.waitTicks(2);
		t.check("06#6 at 0 T the Porter runs down and fails 'no energy'",
				() -> p[0].runDown() && p[0].state() == WorkerEntity.State.FAILED && p[0].failReason().equals("no_energy"),
				() -> p[0].stateName() + ", rundown " + p[0].runDown());
		t.then(ctx -> {
			r.owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// An empty main hand is set first so the right-click acts as the bare-hand wind that
			// should add exactly 100 T.
			InteractionResult res = p[0].interact(r.owner, InteractionHand.MAIN_HAND, p[0].position());
			ctx.report("06#6 a right-click adds 100 T and wakes it",
					res.consumesAction() && p[0].energy() == 100 && !p[0].runDown()
							&& p[0].state() != WorkerEntity.State.FAILED,
					res + ", " + p[0].energy() + " T, " + p[0].stateName());
		});
		// The tick it turns idle off the post can already take the idle drain (charged every 20 ticks).
		t.waitUntil("06#6 it winds back to full at the post", 900,
				() -> p[0].energy() >= p[0].workerType.capacity() - p[0].workerType.idleDrain() && p[0].isIdle(),
				ctx -> powerPost(r));
	}

	private static void stuck(TestM3.Run r, WorkerEntity[] p) {
		SelfTest t = r.t;
		BlockPos far = r.at(36, 1, 34);
		ColonyJob[] job = new ColonyJob[1];
		List<BlockPos> wall = new ArrayList<>();
		BlockPos[] at = new BlockPos[1];

		t.then(ctx -> {
			// The crank stands on placed stone at Y+1, so the job target has solid ground under
			// it.
			TestM1.place(ctx, far.below(), Blocks.STONE.defaultBlockState());
			TestM1.place(ctx, far, AllanexBlocks.HAND_CRANK.get().defaultBlockState());
			r.rt().log.clear();
			job[0] = new ColonyJob(ColonyJob.Type.CRANK, null, far, null, null, 0, 50, 0, ctx.level.getGameTime(), null, null, 200);
			addJob(r, job[0]);
			at[0] = p[0].blockPosition();
		});
		t.waitUntil("06#7 the Porter travels to a far job", 400,
				() -> p[0].state() == WorkerEntity.State.TRAVELLING
						&& p[0].blockPosition().distManhattan(at[0]) >= 3
						&& p[0].blockPosition().distManhattan(post(r)) >= 4,
				ctx -> powerPost(r));

		// Walled in: a two-high cobble cage around the Porter.
		t.then(ctx -> {
			BlockPos c = p[0].blockPosition();
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dz == 0) continue;
					for (int dy = 0; dy <= 1; dy++) {
						BlockPos b = c.offset(dx, dy, dz);
						// Only air cells become cobble, and each one is recorded, so taking the
						// wall down later never removes terrain that was already there.
						if (ctx.level.getBlockState(b).isAir()) {
							ctx.level.setBlock(b, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
							wall.add(b);
						}
					}
				}
			// Re-centring the Porter keeps it inside the ring of eight columns even if it had
			// drifted toward an edge.
			p[0].snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, p[0].getYRot(), 0);
			at[0] = c;
		});
		t.waitUntil("06#7 walled in, stuck levels 1 to 3 run and the job fails NO_PATH", 900,
				() -> logHas(r, "failed: no_path"), ctx -> powerPost(r));
		t.then(ctx -> wall.forEach(b -> ctx.level.setBlock(b, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)));
		// Recovery counts only once the Porter has left FAILED and moved 3 blocks from the cage
		// centre.
		t.waitUntil("06#7 with the wall gone it recovers and moves on", 1800,
				() -> p[0].state() != WorkerEntity.State.FAILED && p[0].blockPosition().distManhattan(at[0]) >= 3,
				ctx -> powerPost(r));
		t.then(ctx -> {
			r.rt().jobs.cancel(r.colony(), ctx.level, job[0].id);
			ctx.level.setBlock(far, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		});
	}

	private static void neverGrief(TestM3.Run r, WorkerEntity[] p) {
		SelfTest t = r.t;
		BlockPos crate = r.at(14, 0, 24);
		BlockPos target = r.at(16, 0, 26);

		// Waits for more than half charge so the PLACE job cannot fail for lack of energy instead
		// of the obstruction.
		t.waitUntil("06#30 the Porter is idle and wound", 1200, () -> p[0].isIdle() && p[0].charge() > 0.5f, ctx -> powerPost(r));
		t.then(ctx -> {
			TestM1.place(ctx, crate, AllanexBlocks.CRATE.get().defaultBlockState());
			TestM1.insertItems(ctx, crate, new ItemStack(Items.OAK_PLANKS, 4));
			TestM1.place(ctx, target, Blocks.STONE.defaultBlockState());   // a PLAYER block
			r.rt().log.clear();
			// The PLACE job asks for oak planks at a cell already holding stone, with planks in
			// the crate, so only the occupied target can cause the failure.
			addJob(r, new ColonyJob(ColonyJob.Type.PLACE, null, target, Blocks.OAK_PLANKS.defaultBlockState(),
					Items.OAK_PLANKS, 1, 50, 3, ctx.level.getGameTime(), null, null, 0));
		});
		t.waitUntil("06#30 a planned cell holding a player block fails TARGET_CHANGED (target_obstructed)", 1200,
				() -> logHas(r, "failed: target_obstructed"), ctx -> powerPost(r));
		t.check("06#30 the player block stays", () -> t.level.getBlockState(target).is(Blocks.STONE),
				() -> t.level.getBlockState(target).toString());
		t.then(ctx -> {
			// Cancels every job aimed at the target, not just one, so none of them survives into
			// later sections.
			for (ColonyJob j : r.rt().jobs.all()) if (j.target.equals(target)) r.rt().jobs.cancel(r.colony(), ctx.level, j.id);
			ctx.level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		});
	}
}
