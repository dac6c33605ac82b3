/*
 * Tests melee weapons by having the test player strike AI-less zombies with player.attack and
 * measuring the health each blow removes. A powered or boosted blow is compared with a plain one
 * on another fresh zombie, so base damage and most armour cancel out. zombie is shared with
 * BeamWeaponsTest, and energy is set with PoweredToolsTest.charged and read back with
 * PoweredItem.energy. Right-click abilities go through ItemStack.use and are checked against the
 * player's cooldowns.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.PoweredToolsTest.charged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MeleeTest {
    /**
     * Package-private and static so other tests can import it. With AI off the zombie stays where
     * it is put, and yaw 180 turns it to face north, back toward a player south-facing at the area
     * centre.
     */
    static Zombie zombie(BlockPos at) {
        Zombie z = EntityTypes.ZOMBIE.create(TestGame.level(), EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
        TestGame.level().addFreshEntity(z);
        return z;
    }

    /** The damage one blow of the held stack does to a fresh zombie. */
    private static float blow(ServerPlayer p, ItemStack weapon, Zombie z) {
        // The weapon goes into the main hand before attacking, because attack takes its damage
        // from the held item.
        p.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        float h = z.getHealth();
        p.attack(z);
        return h - z.getHealth();
    }

    @Test
    void shockBatonAddsShockAndSlownessForAThousandFeAHitAndIsAStickWhenFlat() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        // Both targets are 2 blocks south, 3 apart along x, so each is within reach but a separate
        // target.
        Zombie a = zombie(at.south(2)), b = zombie(at.south(2).east(3));
        ItemStack live = charged(AllanexItems.SHOCK_BATON.get(), 200_000);
        float shocked = blow(p, live, a);
        // A baton with 0 FE strikes as a plain stick. Subtracting its blow from the charged one
        // isolates the shock damage.
        float plain = blow(p, charged(AllanexItems.SHOCK_BATON.get(), 0), b);
        assertEquals(4f, shocked - plain, 0.5f, "4 shock damage less a little armour");
        assertEquals(200_000 - ShockBatonItem.HIT_COST, PoweredItem.energy(live));
        MobEffectInstance slow = a.getEffect(MobEffects.SLOWNESS);
        assertNotNull(slow);
        // Amplifier 1 is Slowness II.
        assertEquals(1, slow.getAmplifier());
        assertNull(b.getEffect(MobEffects.SLOWNESS));
        a.discard();
        b.discard();
    }

    @Test
    void dashBladeGivesItsBonusToTheFirstHitInsideTheWindowThenCoolsDown() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        // Facing +z puts the zombies at south(2) in front of the player.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        ItemStack blade = new ItemStack(AllanexItems.VANTITE_BLADE.get());
        Zombie a = zombie(at.south(2)), b = zombie(at.south(2).east(3)), c = zombie(at.south(2).west(3));
        // The plain blow is measured before any dash, as the baseline for the bonus checks.
        float plain = blow(p, blade, c);
        int worn = blade.getDamageValue();
        assertEquals(InteractionResult.SUCCESS, blade.use(TestGame.level(), p, InteractionHand.MAIN_HAND));
        assertEquals(worn + DashBladeItem.DURABILITY_COST, blade.getDamageValue());
        assertTrue(p.getCooldowns().isOnCooldown(blade));
        assertEquals(InteractionResult.FAIL, blade.use(TestGame.level(), p, InteractionHand.MAIN_HAND), "4 s cooldown");
        // The first hit after the dash carries BONUS and the second does not, so the bonus is
        // spent on one hit.
        assertEquals(plain + DashBladeItem.BONUS, blow(p, blade, a), 0.2f, "4 more, less a little armour");
        assertEquals(plain, blow(p, blade, b), 0.01f, "only the first hit");
        // Waiting COOLDOWN lets the dash be used again, and HIT_WINDOW + 1 more ticks let its
        // window lapse unused.
        TestGame.tick(DashBladeItem.COOLDOWN);
        assertEquals(InteractionResult.SUCCESS, blade.use(TestGame.level(), p, InteractionHand.MAIN_HAND));
        TestGame.tick(DashBladeItem.HIT_WINDOW + 1);
        // c took the baseline blow earlier, so it is healed to make this blow's loss comparable.
        c.setHealth(c.getMaxHealth());
        assertEquals(plain, blow(p, blade, c), 0.01f, "the window closed");
        a.discard();
        b.discard();
        c.discard();
    }

    @Test
    void latticeAndAegisBladesPierceArmourWhileChargedAndTheAegisBladeSweeps() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        Zombie a = zombie(at.south(2)), b = zombie(at.south(2).east(3));
        // Armour 20 makes ordinary blows much weaker, so a pierced blow stands out by more than 1
        // point.
        a.getAttribute(Attributes.ARMOR).setBaseValue(20);
        b.getAttribute(Attributes.ARMOR).setBaseValue(20);
        ItemStack lattice = charged(AllanexItems.LATTICE_BLADE.get(), 1_000);
        float pierced = blow(p, lattice, a);
        // HIT_COST - 1 FE is one short of a powered hit, so this blade strikes as if flat.
        float blunt = blow(p, charged(AllanexItems.LATTICE_BLADE.get(), LatticeBladeItem.HIT_COST - 1), b);
        assertTrue(pierced > blunt + 1, pierced + " vs " + blunt);
        assertEquals(1_000 - LatticeBladeItem.HIT_COST, PoweredItem.energy(lattice));
        a.discard();
        b.discard();

        // the sweep: every enemy within 6 blocks takes 20, for 50,000 FE and a 5 s cooldown
        Zombie near1 = zombie(at.east(3)), near2 = zombie(at.west(4)), far = zombie(at.north(8));
        // 60,000 FE covers one 50,000 FE sweep and leaves the 10,000 asserted below, too little
        // for another sweep as well as being on cooldown.
        ItemStack aegis = charged(AllanexItems.AEGIS_BLADE.get(), 60_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, aegis);
        assertEquals(InteractionResult.SUCCESS, aegis.use(TestGame.level(), p, InteractionHand.MAIN_HAND));
        assertTrue(near1.getHealth() < near1.getMaxHealth() && near2.getHealth() < near2.getMaxHealth());
        // far is 8 blocks north, outside the 6-block sweep.
        assertEquals(far.getMaxHealth(), far.getHealth());
        assertEquals(10_000, PoweredItem.energy(aegis));
        assertEquals(InteractionResult.FAIL, aegis.use(TestGame.level(), p, InteractionHand.MAIN_HAND));
        assertTrue(p.getCooldowns().isOnCooldown(aegis));
        near1.discard();
        near2.discard();
        far.discard();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
