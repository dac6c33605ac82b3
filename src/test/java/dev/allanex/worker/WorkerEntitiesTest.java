/*
 * Follows colony workers and the nanite swarm in a running test game. Covered are a Porter adopted
 * by a colony and working a crank job, a levelling project opening its cut and then its fill, and
 * worker protection, run-down, death and the adoption cap. The last tests cover drone flight and
 * the swarm's energy, return and integrity. Workers are spawned unbound and then adopted by the
 * colony they stand in or bound directly. Jobs, projects, spawned entities and counted drops are
 * cancelled, cleared or discarded at the end of the tests.
 */
package dev.allanex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.Allanex;
import dev.allanex.TestGame;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.Fixture;
import dev.allanex.colony.Planner;
import dev.allanex.colony.Project;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** Colony workers (walkers and drones) and the nanite swarm. */
class WorkerEntitiesTest {
    /**
     * Spawns the worker centred on the block without binding it, so any colony link comes from
     * adoption or from an explicit bind.
     */
    static WorkerEntity spawn(EntityType<WorkerEntity> type, BlockPos at) {
        WorkerEntity w = type.create(TestGame.level(), EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(w);
        return w;
    }

    @Test
    void porterInADomainJoinsTheColonyTakesTheCrankJobAndTurnsIt() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 1);
        // Crank two blocks south of the column four east, facing north, with a flywheel four
        // blocks further south, joined by a rope span that must be accepted.
        BlockPos crank = at.offset(4, 0, 2), wheel = at.offset(4, 0, 6);
        level.setBlock(crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH), Block.UPDATE_ALL);
        assertTrue(TestGame.placeBig(wheel, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH));
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level, crank, wheel, CableTier.ROPE));
        // The Porter starts one block east and one north of the colony's position, inside the
        // domain, and is adopted within 21 ticks.
        WorkerEntity porter = spawn(AllanexEntities.PORTER.get(), at.offset(1, 0, -1));
        assertTrue(TestGame.tickUntil(() -> porter.colony() == c, 21), "adopted by the colony it stands in");

        // A CRANK job on the crank, stamped with the current game time, is added straight to the
        // colony's runtime job list.
        ColonyJob job = new ColonyJob(ColonyJob.Type.CRANK, null, crank, null, null, 0, 50, 0, level.getGameTime(),
                null, null, 2400);
        ColonyRuntime.of(c).jobs.add(job);
        assertTrue(TestGame.tickUntil(() -> porter.currentJob() == job, 200), "the Porter takes the open job");
        // The test reads action 2 as turning the crank.
        assertTrue(TestGame.tickUntil(() -> porter.action() == 2, 300), "and turns the crank");
        int energy = porter.energy();
        // Over 40 ticks of cranking the Porter's energy falls and the flywheel's buffer fills
        // through the rope.
        TestGame.tick(40);
        assertTrue(porter.energy() < energy, "cranking runs the spring down");
        assertTrue(((GridMember) level.getBlockEntity(wheel)).gridBuffer().stored() > 0, "the power reaches the flywheel");
        // The job is cancelled through the job list with colony and level before the Porter is
        // discarded.
        ColonyRuntime.of(c).jobs.cancel(c, level, job.id);
        porter.discard();
    }

    @Test
    void anApprovedLevellingProjectOpensItsFillsOnceItsCutsAreDone() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 1);
        // The cut is a stone block; the fill is an air block one east and one lower.
        BlockPos cut = at.offset(5, 0, 5), fill = at.offset(6, -1, 5);
        level.setBlock(cut, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(fill, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // An approved windmill project anchored at the cut, given its cut and fill positions
        // directly as packed longs.
        Project p = new Project(UUID.randomUUID(), Allanex.id("windmill"), Allanex.id("windmill"), cut, Rotation.NONE,
                Project.State.APPROVED, new Project.Reason("test", List.of()), 0, 0, false, 0, 50, 0, Map.of(), 0, 0);
        p.cuts = new long[] {cut.asLong()};
        p.fills = new long[] {fill.asLong()};
        c.projects.add(p);
        // True when a job of the given type belongs to this project and is not DONE.
        Predicate<ColonyJob.Type> open = t -> ColonyRuntime.of(c).jobs.all().stream()
                .anyMatch(j -> j.type == t && p.id.equals(j.projectId) && j.status != ColonyJob.Status.DONE);
        assertTrue(TestGame.tickUntil(() -> open.test(ColonyJob.Type.LEVEL_CUT), 21), "it starts by levelling: the cut first");
        // The player breaking the cut block completes the levelling cut, after which the fill job
        // opens within 41 ticks.
        assertTrue(TestGame.player().gameMode.destroyBlock(cut), "the player digs it out");
        assertTrue(TestGame.tickUntil(() -> open.test(ColonyJob.Type.LEVEL_FILL), 41), "then the fill; phase " + p.phase);
        // All jobs are cancelled and the project removed so its jobs do not run on in later tests.
        Planner.cancelAllJobs(c);
        c.projects.clear();
    }

    @Test
    void workerProtectionRundownAndDeath() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        // Tier 2 colony with the Porter bound to it directly rather than adopted.
        Colony c = Fixture.colony(at, 2);
        WorkerEntity w = spawn(AllanexEntities.PORTER.get(), at.east(2));
        w.bind(c);
        assertSame(c, w.colony());
        float full = w.getHealth();

        // a stranger cannot hurt a colony's worker; a member can
        FakePlayer stranger = Fixture.fake("tmisc-stranger");
        assertFalse(w.hurtServer(level, level.damageSources().playerAttack(stranger), 4f));
        assertEquals(full, w.getHealth());
        assertTrue(w.hurtServer(level, level.damageSources().playerAttack(TestGame.player()), 4f));
        assertTrue(w.getHealth() < full, "a member may");

        // an empty spring runs it down; a right-click with an empty hand winds 100 T and wakes it
        w.setEnergy(0);
        TestGame.tick(2);
        assertTrue(w.runDown());
        assertEquals(WorkerEntity.State.FAILED, w.state());
        assertEquals("no_energy", w.failReason());
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand use consumes the action, sets energy to 100 and clears both the run-down
        // flag and FAILED.
        assertTrue(w.interact(TestGame.player(), InteractionHand.MAIN_HAND, w.position()).consumesAction());
        assertEquals(100, w.energy());
        assertFalse(w.runDown());
        assertTrue(w.state() != WorkerEntity.State.FAILED);

        // on death it leaves the colony and drops what it carried
        w.cargo.add(new ItemStack(Items.COPPER_INGOT, 5));
        w.hurtServer(level, level.damageSources().generic(), 1000f);
        TestGame.tick(25);
        assertFalse(c.workers.containsKey(w.getUUID()), "a dying worker is not adopted again");
        assertEquals(5, level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6), e -> e.getItem().is(Items.COPPER_INGOT))
                .stream().mapToInt(e -> e.getItem().getCount()).sum());
        // The drops are discarded so no later count in this area picks them up.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6)).forEach(ItemEntity::discard);

        // a domain whose worker cap is reached adopts no more
        Colony full1 = Fixture.colony(at.offset(0, 0, 100), 1);
        List<WorkerEntity> crowd = new java.util.ArrayList<>();
        for (int i = 0; i < 12; i++) crowd.add(spawn(AllanexEntities.PORTER.get(), at.offset(i - 6, 0, 96)));
        TestGame.tick(21);
        long bound = crowd.stream().filter(x -> x.colony() == full1).count();
        // Some but not all twelve must be adopted, and the colony's worker cost must stay within
        // the tier 1 cap.
        assertTrue(bound > 0 && bound < crowd.size(), bound + " of 12 adopted");
        assertTrue(full1.workerCost() <= dev.allanex.colony.ColonyTiers.workerCap(1));
        crowd.forEach(WorkerEntity::discard);
    }

    @Test
    void droneWorkersFlyWithoutGravityOrFallDamage() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        // The drone spawns six blocks up.
        WorkerEntity drone = spawn(AllanexEntities.BUILDER_DRONE.get(), at.above(6));
        assertTrue(drone instanceof DroneWorkerEntity);
        // Setting gravity on is overridden: isNoGravity still reads true.
        drone.setNoGravity(false);
        assertTrue(drone.isNoGravity(), "drones never fall, whatever is set");
        // held at its spot, so an idle wander down doesn't count as a fall
        for (int i = 0; i < 20; i++) {
            WorkerBrain.walkTo(drone, at.above(6), 0);
            TestGame.tick(1);
        }
        assertTrue(drone.getY() > at.getY() + 4, "still aloft: " + drone.getY());
        // A 20-block fall deals it no damage.
        assertFalse(drone.causeFallDamage(20, 1f, level.damageSources().fall()));
        // A Porter spawned at the same height has gravity and lands within 40 ticks.
        WorkerEntity walker = spawn(AllanexEntities.PORTER.get(), at.offset(3, 6, 0));
        assertFalse(walker.isNoGravity());
        assertTrue(TestGame.tickUntil(walker::onGround, 40), "a walker falls");
        drone.discard();
        walker.discard();
    }

    @Test
    void naniteSwarmWithoutAClaimGoesHomeAndDissolvesToPaste() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        BlockPos hive = at.offset(0, 0, 4);
        // The swarm starts two blocks up, with its hive four blocks south.
        NaniteSwarmEntity s = NaniteSwarmEntity.create(level, Vec3.atCenterOf(at.above(2)), hive, UUID.randomUUID(), UUID.randomUUID());
        level.addFreshEntity(s);
        assertEquals(NaniteSwarmEntity.Phase.RELEASE, s.phase());
        // energy: taken up to the brim, drained 50 a second
        assertEquals(NaniteSwarmEntity.CAPACITY, s.charge(NaniteSwarmEntity.CAPACITY + 500));
        assertEquals(0, s.charge(-5));
        // Without a claim it switches to RETURN within 25 ticks, having lost at least 50 energy.
        assertTrue(TestGame.tickUntil(() -> s.phase() == NaniteSwarmEntity.Phase.RETURN, 25), "no claim: it turns home");
        assertTrue(s.energy() <= NaniteSwarmEntity.CAPACITY - 50);
        // Within 60 ticks it dies at home and leaves exactly DISSOLVE_PASTE paste within 4 blocks
        // of the hive.
        assertTrue(TestGame.tickUntil(() -> !s.isAlive(), 60), "dissolves at home");
        List<ItemEntity> paste = level.getEntitiesOfClass(ItemEntity.class, new AABB(hive).inflate(4),
                e -> e.getItem().is(AllanexItems.NANITE_PASTE.get()));
        assertEquals(NaniteSwarmEntity.DISSOLVE_PASTE, paste.stream().mapToInt(e -> e.getItem().getCount()).sum());
        paste.forEach(ItemEntity::discard);

        // only players and mobs wear its integrity down; at zero it dissolves where it is
        NaniteSwarmEntity hit = NaniteSwarmEntity.create(level, Vec3.atCenterOf(at.offset(8, 2, 0)), hive, UUID.randomUUID(), UUID.randomUUID());
        level.addFreshEntity(hit);
        // Generic damage returns false and leaves integrity at MAX_INTEGRITY.
        assertFalse(hit.hurtServer(level, level.damageSources().generic(), 10f));
        assertEquals(NaniteSwarmEntity.MAX_INTEGRITY, hit.integrity());
        // A player hit of 15 lowers integrity by 15, and a further 30 brings it to zero, so it
        // dies and drops its paste within 3 blocks of where it was.
        assertTrue(hit.hurtServer(level, level.damageSources().playerAttack(TestGame.player()), 15f));
        assertEquals(NaniteSwarmEntity.MAX_INTEGRITY - 15f, hit.integrity());
        hit.hurtServer(level, level.damageSources().playerAttack(TestGame.player()), 30f);
        assertFalse(hit.isAlive());
        assertEquals(NaniteSwarmEntity.DISSOLVE_PASTE, level.getEntitiesOfClass(ItemEntity.class, new AABB(at.offset(8, 2, 0)).inflate(3),
                e -> e.getItem().is(AllanexItems.NANITE_PASTE.get())).stream().mapToInt(e -> e.getItem().getCount()).sum());
        // Every item entity within 12 blocks is discarded after the counts.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(12)).forEach(ItemEntity::discard);
    }
}
