/*
 * Tests the steam repeater, the sling and the grapple launcher through their item use paths on the
 * shared test player. The repeater test pumps pressure while sneaking, then fires while standing
 * until ammo runs out, and finally watches the tank leak while idle. The sling test covers failing
 * without ammo, using up one stone and one durability point a shot, the cooldown, and the cap on
 * swing velocity. The grapple test covers failing when under-charged, the energy cost of a shot,
 * and the timed window in which fall damage is ignored after release.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.PoweredToolsTest.charged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RangedToolsTest {
    /**
     * Repeater bolts are counted as SlingShotEntity instances within 60 blocks of the area. The
     * count is how the test observes that shots were fired.
     */
    private static int bolts(BlockPos at) {
        return TestGame.level().getEntitiesOfClass(SlingShotEntity.class, new AABB(at).inflate(60)).size();
    }

    @Test
    void steamRepeaterIsPumpedWhileSneakingThenFiresABoltEveryFiveTicksForTenPressure() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        // A pitch of -30 aims the repeater upward.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, -30);
        p.getInventory().clearContent();
        ItemStack gun = new ItemStack(AllanexItems.STEAM_REPEATER.get());
        ItemStack ammo = new ItemStack(AllanexItems.STEEL_NUGGET.get(), 3);
        p.setItemInHand(InteractionHand.OFF_HAND, ammo);
        p.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // Sneaking while using the gun pumps pressure instead of firing.
        p.setShiftKeyDown(true);
        gun.use(level, p, InteractionHand.MAIN_HAND);
        TestGame.tick(20);
        // Pressure rises 5 every second tick, so 20 ticks gives 10 × 5 = 50.
        assertEquals(50, SteamRepeaterItem.pressure(gun), "5 a pair of ticks");
        assertEquals(0, bolts(at), "pumping never fires");
        // Reaching 100 needs about 20 more ticks; the 25-tick limit leaves some slack.
        assertTrue(TestGame.tickUntil(() -> SteamRepeaterItem.pressure(gun) == 100, 25));
        p.setShiftKeyDown(false);
        // Standing up fires a bolt every 5 ticks, so 15 ticks fire 3 bolts. Each bolt costs 10
        // pressure, so 100 − 3 × 10 = 70. The 3 nuggets are all used up.
        TestGame.tick(15);
        assertEquals(3, bolts(at), "a bolt each 5 ticks");
        assertEquals(70, SteamRepeaterItem.pressure(gun));
        assertTrue(ammo.isEmpty());
        TestGame.tick(10);
        // Once the off-hand ammo is empty, further ticks must neither fire nor spend pressure.
        assertEquals(70, SteamRepeaterItem.pressure(gun), "no ammo, no shot");
        p.releaseUsingItem();
        TestGame.tick(40);
        // After release the tank leaks 1 per 20 ticks, so 40 idle ticks take 70 down to 68.
        assertEquals(68, SteamRepeaterItem.pressure(gun), "the tank leaks 1 a second when idle");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void slingNeedsAmmoSpendsOneStoneAShotAndCoolsDown() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, -20);
        p.getInventory().clearContent();
        ItemStack sling = new ItemStack(AllanexItems.BRONZE_SLING.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, sling);
        // With the off hand empty the sling returns FAIL and no use starts.
        assertEquals(InteractionResult.FAIL, sling.use(level, p, InteractionHand.MAIN_HAND), "nothing to throw");
        ItemStack stones = new ItemStack(Items.COBBLESTONE, 2);
        p.setItemInHand(InteractionHand.OFF_HAND, stones);
        assertEquals(InteractionResult.CONSUME, sling.use(level, p, InteractionHand.MAIN_HAND));
        // Holding for FULL_CHARGE ticks and then releasing throws one stone. That leaves 1 of the
        // 2, costs one durability point, and puts the sling on cooldown.
        TestGame.tick(SlingItem.FULL_CHARGE);
        p.releaseUsingItem();
        assertEquals(1, stones.getCount());
        assertEquals(1, sling.getDamageValue());
        assertTrue(p.getCooldowns().isOnCooldown(sling));
        // Velocity grows with the swing but stops at 1.8, so a 40-tick swing gives exactly the
        // cap.
        assertEquals(1.8f, SlingItem.velocity(40), 1e-6, "full swing is capped");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    @Test
    void grappleLeavesTwoSecondsWithoutFallDamageAndNeedsCharge() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // A launcher holding one FE less than SHOT_COST must refuse to fire.
        ItemStack flat = charged(AllanexItems.GRAPPLE_LAUNCHER.get(), GrappleLauncherItem.SHOT_COST - 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, flat);
        assertEquals(InteractionResult.FAIL, flat.use(level, p, InteractionHand.MAIN_HAND));
        // A stone column 8 blocks south gives the hook something to anchor on.
        for (int y = 0; y < 4; y++) level.setBlockAndUpdate(at.offset(0, y, 8), Blocks.STONE.defaultBlockState());
        ItemStack launcher = charged(AllanexItems.GRAPPLE_LAUNCHER.get(), 10_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, launcher);
        assertEquals(InteractionResult.CONSUME, launcher.use(level, p, InteractionHand.MAIN_HAND));
        // A successful shot takes exactly SHOT_COST from the stored energy.
        assertEquals(10_000 - GrappleLauncherItem.SHOT_COST, PoweredItem.energy(launcher));
        TestGame.tick(4);
        p.releaseUsingItem();
        float h = p.getHealth();
        // Calling fall damage directly for a 12-block fall right after release must cost no health
        // while the safe window is open.
        p.causeFallDamage(12.0, 1.0F, level.damageSources().fall());
        assertEquals(h, p.getHealth(), "no fall damage right after the line");
        // Waiting one tick past SAFE_TICKS closes the window, so the same fall hurts again.
        TestGame.tick(GrappleLauncherItem.SAFE_TICKS + 1);
        assertFalse(GrappleLauncherItem.safe(p));
        p.causeFallDamage(12.0, 1.0F, level.damageSources().fall());
        assertTrue(p.getHealth() < h, "after 2 s a fall hurts again");
        // This restores full health and empties the hand for the tests that follow.
        p.setHealth(p.getMaxHealth());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
