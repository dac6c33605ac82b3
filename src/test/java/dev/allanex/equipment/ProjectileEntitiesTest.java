/*
 * Tests the sling shot and the grapple hook in flight, on the shared test level and player that
 * TestGame provides. The sling test spawns an unarmoured, AI-less husk in front of the player and
 * swings the sling through the same use, tick and release path a player would. It then checks the
 * damage per ammo kind, the damage source, and that the shot breaks on the husk or a wall. The
 * grapple test charges a launcher and fires it at a stone wall, then follows one line through
 * anchoring, pulling, hanging, release and the fall-damage window. Each test returns the hands and
 * facing to empty and south, so the next test starts from the same state.
 */
package dev.allanex.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The sling shot and the grapple hook in flight. */
class ProjectileEntitiesTest {
    /**
     * Builds a husk centred on the block at p. Turning off its AI keeps it from walking out of the
     * shot's path, and making it persistent stops it from despawning during the test. Setting its
     * base armour to 0 makes the health loss equal to the raw hit, so the test can compare against
     * exactly 3 or 4.
     */
    private static Husk husk(BlockPos p) {
        Husk h = EntityTypes.HUSK.create(TestGame.level(), EntitySpawnReason.COMMAND);
        h.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        h.setNoAi(true);
        h.setPersistenceRequired();
        h.getAttribute(Attributes.ARMOR).setBaseValue(0);
        TestGame.level().addFreshEntity(h);
        return h;
    }

    /**
     * Finds every sling shot within 40 blocks of the area in every direction. That is wide enough
     * to hold a shot for its whole flight in these tests.
     */
    private static List<SlingShotEntity> shots(BlockPos at) {
        return TestGame.level().getEntitiesOfClass(SlingShotEntity.class, new AABB(at).inflate(40));
    }

    /** The player faces south (+z) and swings the sling for the given ticks. */
    private static void sling(ServerPlayer p, ItemStack ammo, int ticks) {
        // The ammo goes in the off hand, which is where the sling looks for stones. The ammo is
        // set before use, because the ranged tools test shows that use fails when there is nothing
        // to throw.
        p.setItemInHand(InteractionHand.OFF_HAND, ammo);
        ItemStack sling = new ItemStack(AllanexItems.BRONZE_SLING.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, sling);
        // The order of calls is use, tick, release, stop. Holding for the given ticks sets the
        // charge, and releasing fires the shot. stopUsingItem then clears the use state, so the
        // next call can start a fresh swing.
        sling.use(p.level(), p, InteractionHand.MAIN_HAND);
        TestGame.tick(ticks);
        p.releaseUsingItem();
        p.stopUsingItem();
    }

    @Test
    void slingShotHitsWithTheSlingDamageTypeAndBreaks() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        Husk h = husk(at.south(6));
        // This reads the husk's starting health, which both hits are measured against. The second
        // husk is a new mob of the same type with the same attributes, so it shares this value.
        float full = h.getHealth();
        sling(p, new ItemStack(Items.COBBLESTONE, 4), 20);
        assertEquals(1, shots(at).size());
        SlingShotEntity shot = shots(at).getFirst();
        assertEquals(p, shot.getOwner());
        // The husk is 6 blocks south and the shot is in flight, so the husk is given up to 20
        // ticks to lose health.
        assertTrue(TestGame.tickUntil(() -> h.getHealth() < full, 20), "the stone strikes the husk");
        assertEquals(full - 3f, h.getHealth(), 0.01f, "cobblestone hits for 3");
        assertTrue(h.getLastDamageSource().is(AllanexDamage.SLING));
        assertEquals(p, h.getLastDamageSource().getEntity(), "the slinger is the cause");
        // The cause is the slinging player, but the direct entity is the shot itself. This split
        // lets kill credit and projectile handling tell the two apart.
        assertEquals(shot, h.getLastDamageSource().getDirectEntity());
        assertFalse(shot.isAlive(), "the shot breaks on impact");
        h.discard();

        // a nugget hits for 4; a shot into a wall just breaks
        Husk h2 = husk(at.south(6));
        // Twenty ticks pass between swings before the sling is used again. The ranged tools test
        // shows the sling going on cooldown after a shot.
        TestGame.tick(20);
        sling(p, new ItemStack(AllanexItems.BRONZE_NUGGET.get(), 2), 20);
        assertTrue(TestGame.tickUntil(() -> h2.getHealth() < full, 20));
        assertEquals(full - 4f, h2.getHealth(), 0.01f);
        h2.discard();
        // This builds a stone column 4 blocks tall at 5 blocks south, directly in front of where
        // the husk stood. The next shot hits stone and must be removed on impact.
        for (int y = 0; y < 4; y++) level.setBlock(at.offset(0, y, 5), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        TestGame.tick(20);
        sling(p, new ItemStack(Items.COBBLESTONE, 2), 20);
        assertEquals(1, shots(at).size());
        assertTrue(TestGame.tickUntil(() -> shots(at).isEmpty(), 20), "gone on the wall");
        // released too early (under 5 ticks): nothing flies
        TestGame.tick(20);
        // A release after only 3 ticks is under the 5-tick minimum swing, so no shot may be
        // spawned. Ammo is still put in the off hand, so the empty result comes from the short
        // swing and not from missing stones.
        sling(p, new ItemStack(Items.COBBLESTONE, 2), 3);
        assertTrue(shots(at).isEmpty());
        // This clears both hands so later tests in the same game do not find a sling or stones.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    @Test
    void grappleHookAnchorsInAWallAndIsRetractedOnRelease() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        // This builds a stone wall 5 blocks wide and 5 blocks high, 12 blocks south of the area.
        // It is wide and tall enough that the line hits stone even if the aim is slightly off.
        for (int x = -2; x <= 2; x++)
            for (int y = 0; y < 5; y++) level.setBlock(at.offset(x, y, 12), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack launcher = new ItemStack(AllanexItems.GRAPPLE_LAUNCHER.get());
        // The launcher gets 100,000 FE, enough for the shot, one pulling tick and one hanging tick
        // with plenty to spare.
        PoweredItem.setEnergy(launcher, 100_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, launcher);
        launcher.use(level, p, InteractionHand.MAIN_HAND);
        // The live hook is looked up through the launcher item by level and player, not held as a
        // return value. Release and the later range check rely on that lookup.
        GrappleHookEntity hook = GrappleLauncherItem.hook(level, p);
        assertNotNull(hook);
        assertEquals(p, hook.getOwner());
        assertFalse(hook.attached());
        // At 3 blocks a tick the hook covers the 12 blocks in about 4 ticks. A 6-tick limit leaves
        // some slack.
        assertTrue(TestGame.tickUntil(hook::attached, 6), "flies 3 blocks a tick into the wall");
        assertEquals(at.getZ() + 12, hook.getZ(), 0.01, "anchored on the wall face");
        float length = hook.length();
        // The line length is the distance between the user and the anchor at the moment of
        // attachment. With the wall 12 blocks away, that distance falls between 10 and 12.
        // attachLength must keep that same value afterwards.
        assertTrue(length > 10 && length < 12, "the line is locked at attachment: " + length);
        assertEquals(length, hook.attachLength());
        int fe = PoweredItem.energy(launcher);
        TestGame.tick(1);
        // One tick while not sneaking takes exactly PULL_COST from the launcher's stored energy.
        assertEquals(fe - GrappleLauncherItem.PULL_COST, PoweredItem.energy(launcher), "pulling costs its FE a tick");
        assertTrue(p.getDeltaMovement().z > 1.0 && Math.abs(p.getDeltaMovement().x) < 0.1, "the user is drawn to the hook");
        // Sneaking switches the line from pulling to hanging. The next tick must charge HANG_COST
        // instead, and zero the user's motion.
        p.setShiftKeyDown(true);
        TestGame.tick(1);
        assertEquals(fe - GrappleLauncherItem.PULL_COST - GrappleLauncherItem.HANG_COST, PoweredItem.energy(launcher),
                "hanging costs less");
        assertEquals(0, p.getDeltaMovement().length(), 1e-9, "and holds the user still");
        p.setShiftKeyDown(false);
        assertTrue(hook.getDeltaMovement().lengthSqr() == 0, "an anchored hook does not move");

        // Releasing the launcher must discard the hook, start the safe window against fall damage,
        // and clear the lookup. The lookup returning null is what lets a new shot be fired.
        p.releaseUsingItem();
        p.stopUsingItem();
        assertFalse(hook.isAlive(), "release retracts the line");
        assertTrue(GrappleLauncherItem.safe(p), "with a safe window against fall damage");
        assertNull(GrappleLauncherItem.hook(level, p));

        // a hook whose owner stops holding the launcher is discarded in flight; one that hits nothing
        // is discarded past its range
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180f, 0f);
        TestGame.tick(12); // the 10-tick cooldown
        p.setItemInHand(InteractionHand.MAIN_HAND, launcher);
        launcher.use(level, p, InteractionHand.MAIN_HAND);
        GrappleHookEntity far = GrappleLauncherItem.hook(level, p);
        assertNotNull(far);
        // Twenty ticks at 3 blocks a tick is 60 blocks, which is past the 48-block range. The hook
        // must be gone by then.
        assertTrue(TestGame.tickUntil(() -> !far.isAlive(), 20), "gone past 48 blocks");
        // The player must not have been pulled south beyond the start block, because the hook
        // never anchored.
        assertTrue(p.getZ() < at.getZ() + 1 + 1e-6);
        // This stops the use, empties the hand and turns the player back south. Other tests assume
        // that facing, as the sling helper's javadoc says.
        p.stopUsingItem();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
    }
}
