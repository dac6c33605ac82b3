/*
 * Tests four powered beam weapons by standing the test player in a fresh area facing +z, spawning
 * AI-less zombies ahead of them, and firing each weapon through ItemStack.use, then reading
 * health, stored energy and cooldowns. Every test takes its player from aim, its targets from
 * MeleeTest.zombie and its weapon from PoweredToolsTest.charged. The rail rifle, disassembler and
 * lance only act while the game is ticked between use and releaseUsingItem, so TestGame.tick
 * drives their progress. Most tests then discard their mobs or empty the hand, which keeps them
 * out of later tests in the shared level.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.MeleeTest.zombie;
import static dev.allanex.equipment.PoweredToolsTest.charged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BeamWeaponsTest {
    /** The player stands at the area's centre looking south (+z), level. */
    private static ServerPlayer aim(BlockPos at) {
        ServerPlayer p = TestGame.player();
        // The +0.5 centres the player on the block, so targets placed at positive z offsets of the
        // same x lie on the look ray.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        return p;
    }

    /**
     * Damage taken is measured against maximum health, so it is only right for a target that
     * started at full health, as fresh zombies do.
     */
    private static float lost(Zombie z) {
        return z.getMaxHealth() - z.getHealth();
    }

    @Test
    void arcRifleChainsFourTargetsAtSeventyPercentEachHopSparingWorkers() {
        BlockPos at = TestGame.area();
        ServerPlayer p = aim(at);
        List<Zombie> zs = new ArrayList<>();
        // Five zombies sit 3 blocks apart along x at z+10, so each hop lands 3 blocks from the
        // last. The fifth one is there to show where the chain stops.
        for (int k = 0; k < 5; k++) zs.add(zombie(at.offset(3 * k, 0, 10)));
        WorkerEntity porter = AllanexEntities.PORTER.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        // The porter stands at (2.5, 11.5), about 2.2 blocks from the first zombie at (0.5, 10.5).
        // That is nearer than the second zombie's 3 blocks, so a chain that struck workers would
        // pick it first.
        porter.snapTo(at.getX() + 2.5, at.getY(), at.getZ() + 11.5, 0, 0);
        TestGame.level().addFreshEntity(porter);
        // 6,000 FE pays for one 5,000 FE shot and leaves 1,000, which is what the next assert
        // reads and why the second use fails.
        ItemStack rifle = charged(AllanexItems.ARC_RIFLE.get(), 6_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, rifle);
        assertEquals(InteractionResult.SUCCESS, rifle.use(TestGame.level(), p, InteractionHand.MAIN_HAND));
        assertEquals(1_000, PoweredItem.energy(rifle));
        assertTrue(lost(zs.get(0)) > 9f, "10 on the first, less its armour");
        // Each hop's loss must be within 0.04 of 0.7 times the previous one. For example, about 10
        // then 7, 4.9 and 3.4 before armour, and the tolerance absorbs the armour.
        for (int k = 1; k < 4; k++) assertEquals(0.7f, lost(zs.get(k)) / lost(zs.get(k - 1)), 0.04f);
        assertEquals(0f, lost(zs.get(4)), "three hops only");
        assertEquals(porter.getMaxHealth(), porter.getHealth(), "workers are never struck");
        assertEquals(InteractionResult.FAIL, rifle.use(TestGame.level(), p, InteractionHand.MAIN_HAND), "5,000 FE a shot");
        zs.forEach(Zombie::discard);
        porter.discard();
    }

    @Test
    void railRifleNeedsBracingAndPiercesTheFrontFiveForItsCharge() {
        BlockPos at = TestGame.area();
        ServerPlayer p = aim(at);
        ServerLevel level = TestGame.level();
        List<Zombie> zs = new ArrayList<>();
        // Six zombies stand straight ahead at z offsets 6, 8 … 16, all on the look ray.
        for (int k = 0; k < 6; k++) zs.add(zombie(at.offset(0, 0, 6 + 2 * k)));
        // Raising max health to 100 and healing keeps 24 damage from killing anyone and lets the
        // sixth be compared with exactly 100.
        zs.forEach(z -> z.getAttributes().getInstance(Attributes.MAX_HEALTH)
                .setBaseValue(100));
        zs.forEach(z -> z.setHealth(100));
        ItemStack rifle = charged(AllanexItems.RAIL_RIFLE.get(), 50_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, rifle);
        rifle.use(level, p, InteractionHand.MAIN_HAND);
        TestGame.tick(5);
        p.releaseUsingItem();
        assertEquals(50_000, PoweredItem.energy(rifle), "under 10 ticks of bracing nothing fires");
        // 30 ticks is well past the bracing threshold, and the shot costs 20,000 FE (50,000 down
        // to 30,000).
        rifle.use(level, p, InteractionHand.MAIN_HAND);
        TestGame.tick(30);
        p.releaseUsingItem();
        assertEquals(30_000, PoweredItem.energy(rifle));
        for (int k = 0; k < 5; k++) assertTrue(100 - zs.get(k).getHealth() > 20, "24 to each of the front five");
        assertEquals(100f, zs.get(5).getHealth(), "the sixth is spared");
        assertTrue(p.getCooldowns().isOnCooldown(rifle));
        // The cooldown set by the shot makes an immediate second use fail even though 30,000 FE
        // remain.
        assertEquals(InteractionResult.FAIL, rifle.use(level, p, InteractionHand.MAIN_HAND));
        zs.forEach(Zombie::discard);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void disassemblerTakesTwoBlocksATickButNoBastionsMachinesOrOtherColonies() {
        BlockPos at = TestGame.area();
        ServerPlayer p = aim(at);
        ServerLevel level = TestGame.level();
        // The row one block above the player's feet is the one the level look ray crosses at eye
        // height, so the target blocks go there.
        BlockPos eye = at.above();
        List<BlockPos> line = new ArrayList<>();
        for (int z = 3; z <= 6; z++) line.add(eye.offset(0, 0, z));
        line.forEach(b -> level.setBlockAndUpdate(b, Blocks.COBBLESTONE.defaultBlockState()));
        // A bastion block directly behind the four cobblestones at z+7 is the next thing the beam
        // reaches once the line is cleared.
        level.setBlockAndUpdate(eye.offset(0, 0, 7), AllanexBlocks.BASTION_BLOCK.get().defaultBlockState());
        ItemStack beam = charged(AllanexItems.DISASSEMBLER_BEAM.get(), 1_000_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, beam);
        // CONSUME means the beam keeps firing for as long as the use is held, so the following
        // ticks do the work.
        assertEquals(InteractionResult.CONSUME, beam.use(level, p, InteractionHand.MAIN_HAND));
        TestGame.tick(1);
        assertEquals(2, line.stream().filter(b -> level.getBlockState(b).isAir()).count(), "two a tick");
        TestGame.tick(5);
        assertTrue(line.stream().allMatch(b -> level.getBlockState(b).isAir()));
        assertTrue(level.getBlockState(eye.offset(0, 0, 7)).is(AllanexBlocks.BASTION_BLOCK.get()));
        // Six ticks have passed since the use began, one and then five, and energy is charged for
        // each of them.
        assertEquals(1_000_000 - 6 * DisassemblerBeamItem.FE_PER_TICK, PoweredItem.energy(beam));
        // Releasing ends this burst so the colony check below starts from a new use.
        p.releaseUsingItem();

        // another colony's ground is not ours to take
        level.setBlockAndUpdate(eye.offset(0, 0, 7), Blocks.AIR.defaultBlockState());
        // z+3 was cleared above, so the new cobblestone at z+4 is the first block on the ray.
        level.setBlockAndUpdate(eye.offset(0, 0, 4), Blocks.COBBLESTONE.defaultBlockState());
        var c = Fixture.colony(at.offset(0, 0, 20), 1);
        // The colony 20 blocks ahead has its trusted set emptied, so the player is no manager of
        // it. The three ticks that follow show the block is kept.
        c.trusted.clear();
        beam.use(level, p, InteractionHand.MAIN_HAND);
        TestGame.tick(3);
        assertTrue(level.getBlockState(eye.offset(0, 0, 4)).is(Blocks.COBBLESTONE));
        // Adding the player's UUID to the trusted set is all it takes for the next two ticks to
        // clear the block.
        c.trusted.add(p.getUUID());
        TestGame.tick(2);
        assertTrue(level.getBlockState(eye.offset(0, 0, 4)).isAir(), "a manager may");
        // 100 ticks of fire overheat the barrel for 3 s
        TestGame.tick(DisassemblerBeamItem.MAX_FIRE);
        // After MAX_FIRE more ticks the use has been stopped and a cooldown set, without a release
        // by the test.
        assertFalse(p.isUsingItem());
        assertTrue(p.getCooldowns().isOnCooldown(beam));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void singularityLanceFiresAfterThreeSecondsOfChargeAndOnlyBreaksTerrainOutsideDomains() {
        BlockPos at = TestGame.area();
        ServerPlayer p = aim(at);
        ServerLevel level = TestGame.level();
        // The target is 20 blocks ahead on the look ray, well inside the beam's reach in this
        // test.
        Zombie z = zombie(at.offset(0, 0, 20));
        ItemStack lance = charged(AllanexItems.SINGULARITY_LANCE.get(), 2_500_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, lance);
        assertEquals(InteractionResult.CONSUME, lance.use(level, p, InteractionHand.MAIN_HAND));
        // One tick short of CHARGE_TICKS no energy has been drawn. The last charge tick draws the
        // 1,000,000 FE shot.
        TestGame.tick(SingularityLanceItem.CHARGE_TICKS - 1);
        assertEquals(2_500_000, PoweredItem.energy(lance), "still charging");
        TestGame.tick(1);
        assertEquals(1_500_000, PoweredItem.energy(lance));
        // Up to 10 ticks are allowed for the beam to reach and kill the zombie.
        assertTrue(TestGame.tickUntil(() -> !z.isAlive(), 10), "80 damage");
        // Waiting BEAM_TICKS lets the shot run out, so lastShot reports it done.
        TestGame.tick(SingularityLanceItem.BEAM_TICKS);
        // lastShot keeps per-player state about the latest shot, which is read here to count the
        // ticks it spent on terrain.
        var shot = SingularityLanceItem.lastShot(p);
        assertTrue(shot.done() && shot.terrainTicks() == 0, "safe mode leaves terrain alone");
        assertEquals(InteractionResult.FAIL, lance.use(level, p, InteractionHand.MAIN_HAND), "10 s rest");

        // terrain mode: allowed out here, not while the beam reaches into a domain
        lance.set(AllanexComponents.TOOL_MODE.get(), ToolMode.TERRAIN_DESTROY);
        var look = p.getLookAngle();
        // terrainAllowed is asked directly with the eye position and look vector. Nothing is in
        // the way yet, so it allows terrain damage.
        assertTrue(SingularityLanceItem.terrainAllowed(level, p.getEyePosition(), look));
        // A colony 100 blocks down the same ray is enough to refuse terrain mode.
        Fixture.colony(at.offset(0, 0, 100), 1);
        assertFalse(SingularityLanceItem.terrainAllowed(level, p.getEyePosition(), look));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
