/*
 * Spawns the two hazard entities directly and watches them over server ticks: the whipping tail
 * left by a snapped cable, and the rolling disc that a charged stone flywheel becomes when it is
 * broken. Husks made by husk are the targets; they stay still and have no armour, so health drops
 * can be compared exactly with the expected hits. site moves the shared player 40 blocks away
 * before each test. The tail tests cover hit damage and its cooldown, lifetime, coil drops,
 * collection and the rules for each tier. The flywheel tests build terrain and check rolling,
 * strikes, wall breaking, bouncing and the item left at rest. Item entities are discarded at the
 * end so later counts start from zero.
 */
package dev.allanex.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The snapped cable's whipping tail and the rolling stone flywheel. */
class HazardEntitiesTest {
    /**
     * No AI keeps the husk where it was spawned, persistence stops it from despawning, and zero
     * base armour means damage is not reduced, so the rope's 3 shows up as exactly 3 health lost.
     */
    static Husk husk(Vec3 at) {
        Husk h = EntityTypes.HUSK.create(TestGame.level(), EntitySpawnReason.COMMAND);
        h.snapTo(at.x, at.y, at.z, 0, 0);
        h.setNoAi(true);
        h.setPersistenceRequired();
        h.getAttribute(Attributes.ARMOR).setBaseValue(0);
        TestGame.level().addFreshEntity(h);
        return h;
    }

    /** A fresh area with the player standing well away from the hazards. */
    private static BlockPos site() {
        BlockPos at = TestGame.area();
        // The player is placed 40.5 blocks north (negative z) of the area's corner.
        TestGame.player().snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 40.5, 0f, 0f);
        return at;
    }

    /**
     * Adds up stack sizes, not entity counts, for dropped items of this kind within 12 blocks of
     * at. One entity holding 2 coils counts as 2.
     */
    private static int items(BlockPos at, Item item) {
        return TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(12), e -> e.getItem().is(item))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void snappedRopeWhipsWhatItTouchesThenDropsItsCoils() {
        BlockPos at = site();
        ServerLevel level = TestGame.level();
        // the husk's middle at the anchor: whichever way the tail swings, it touches the husk
        Husk h = husk(Vec3.atBottomCenterOf(at.above(1)));
        // The anchor is read from the spawned husk's bounding box, so it matches wherever snapTo
        // actually placed the husk.
        Vec3 anchor = h.getBoundingBox().getCenter();
        // length 20: a 10-block tail hanging from the anchor, 2 coils (one per started 16 blocks)
        SnappedCableEntity tail = SnappedCableEntity.create(level, anchor, 0, CableTier.ROPE, 20f);
        level.addFreshEntity(tail);
        float full = h.getHealth();
        // The first hit lands within one tick and takes 3 health.
        TestGame.tick(1);
        assertEquals(full - 3f, h.getHealth(), 0.01f, "rope hits for its snap damage");
        // After 9 ticks in total, health is unchanged. By tick 11 the second hit has landed, which
        // fits a 10-tick wait after the first hit.
        TestGame.tick(8);
        assertEquals(full - 3f, h.getHealth(), 0.01f, "then waits 10 ticks before the next hit");
        TestGame.tick(2);
        assertEquals(full - 6f, h.getHealth(), 0.01f);
        // The husk is removed so the rest of the lifetime check has nothing left to hit.
        h.discard();

        // 11 ticks have passed already, so snapLifetime - 12 more makes snapLifetime - 1 in total.
        // The tail is still alive and has dropped no coils, and the next tick ends it.
        TestGame.tick(CableTier.ROPE.snapLifetime - 12);
        assertTrue(tail.isAlive(), "lives snapLifetime ticks");
        assertEquals(0, items(at, AllanexItems.ROPE_COIL.get()));
        TestGame.tick(1);
        assertFalse(tail.isAlive());
        // The expiring tail drops a single item entity carrying both coils, not one entity per
        // coil.
        List<ItemEntity> coils = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(12),
                e -> e.getItem().is(AllanexItems.ROPE_COIL.get()));
        assertEquals(1, coils.size());
        assertEquals(2, coils.get(0).getItem().getCount());
        // The coils land below at.y + 1, under where the tail hung.
        assertTrue(coils.get(0).getY() < at.getY() + 1, "dropped on the ground below the tail");
        coils.forEach(ItemEntity::discard);
    }

    @Test
    void tailRulesByTier() {
        BlockPos at = site();
        ServerLevel level = TestGame.level();
        Vec3 anchor = Vec3.atCenterOf(at.above(5));
        // a worker picking a tail up gets its cable once; a superconductor tail gives nothing
        SnappedCableEntity copper = SnappedCableEntity.create(level, anchor, 0, CableTier.COPPER, 16f);
        level.addFreshEntity(copper);
        // collect returns the stacks a picker receives. A 16-block copper tail gives a stack of
        // one, and collecting removes the tail.
        assertEquals(1, copper.collect(level).getFirst().getCount());
        assertFalse(copper.isAlive());
        // A second call on the removed tail returns an empty list.
        assertTrue(copper.collect(level).isEmpty(), "collected once");
        SnappedCableEntity cold = SnappedCableEntity.create(level, anchor, 0, CableTier.SUPERCONDUCTOR, 16f);
        level.addFreshEntity(cold);
        assertTrue(cold.collect(level).isEmpty());
        // A second superconductor tail is left to expire on its own, to check that timing out
        // drops no superconductor item either.
        SnappedCableEntity cold2 = SnappedCableEntity.create(level, anchor, 0, CableTier.SUPERCONDUCTOR, 16f);
        level.addFreshEntity(cold2);
        TestGame.tick(CableTier.SUPERCONDUCTOR.snapLifetime + 1);
        assertFalse(cold2.isAlive());
        assertEquals(0, items(at, Grid.cableItem(CableTier.SUPERCONDUCTOR)), "superconductor tails drop nothing");

        // HV sets what it hits alight; the tail itself takes no damage
        Husk h = husk(Vec3.atBottomCenterOf(at.above(1)));
        // An HV tail of length 10 is anchored at the husk's centre so its first swing reaches the
        // husk.
        SnappedCableEntity hv = SnappedCableEntity.create(level, h.getBoundingBox().getCenter(), 0, CableTier.HV, 10f);
        level.addFreshEntity(hv);
        float full = h.getHealth();
        TestGame.tick(1);
        assertTrue(h.getHealth() < full, "hit");
        assertTrue(h.getRemainingFireTicks() > 0, "HV ignites");
        // hurtServer returns false even for 100 damage.
        assertFalse(hv.hurtServer(level, level.damageSources().generic(), 100f));
        hv.discard();
        h.discard();

        // the swing decays toward hanging straight down
        SnappedCableEntity swing = SnappedCableEntity.create(level, anchor, 0, CableTier.INSULATED, 8f);
        level.addFreshEntity(swing);
        // After 130 ticks the tail sits at the anchor's x and 4 blocks below it, half its length
        // of 8, just as the rope of length 20 hung 10 blocks.
        TestGame.tick(130);
        assertEquals(anchor.x, swing.getX(), 0.1);
        assertEquals(anchor.y - 4, swing.getY(), 0.05);
        swing.discard();
    }

    @Test
    void chargedFlywheelBrokenRollsDownhillStrikesAndComesToRestAsItsItem() {
        BlockPos at = site();
        ServerLevel level = TestGame.level();
        // a plateau 3 high, then a ramp down eastwards
        for (int dx = -6; dx <= 14; dx++) {
            // Height is 3 for dx up to 2, then (dx - 1) / 2 in integer division lowers it by one
            // every two blocks. dx 3 and 4 give 2, dx 5 and 6 give 1, and dx 7 onward gives 0. The
            // strip is five blocks wide in z.
            int height = dx <= 1 ? 3 : Math.max(0, 3 - (dx - 1) / 2);
            for (int y = 0; y < height; y++)
                for (int dz = -2; dz <= 2; dz++) level.setBlock(at.offset(dx, y, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        BlockPos top = at.above(3);
        assertTrue(TestGame.placeBig(top, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH));
        StoneFlywheelBlockEntity wheel = (StoneFlywheelBlockEntity) level.getBlockEntity(top);
        // The wheel gets 40,000 FE, the charge that rollingDiscRules shows gives a disc a speed of
        // 0.6.
        wheel.buffer().fill(40_000);
        Husk h = husk(Vec3.atBottomCenterOf(at.offset(8, 0, 0)).add(0, 1, 0));
        float full = h.getHealth();

        // Breaking the block east of the centre frees the whole wheel. Drops are requested, yet no
        // flywheel item appears because the wheel becomes a disc entity.
        level.destroyBlock(top.east(), true);
        TestGame.tick(2);
        // The disc is searched for within 4 blocks of the wheel's former centre.
        List<RollingFlywheelEntity> rolling = level.getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(top).inflate(4));
        assertEquals(1, rolling.size(), "a charged wheel breaks loose and rolls");
        assertEquals(0, items(top, AllanexItems.STONE_FLYWHEEL.get()), "and does not drop as an item");
        RollingFlywheelEntity disc = rolling.getFirst();
        // A positive speed means movement toward positive x, the way the ramp descends.
        assertTrue(disc.speed() > 0, "rolls east, downhill");
        assertFalse(disc.hurtServer(level, level.damageSources().generic(), 100f));

        // The disc has up to 120 ticks to reach the husk at dx 8 and hurt it by at least 2.
        assertTrue(TestGame.tickUntil(() -> h.getHealth() < full, 120), "the disc strikes the husk in its path");
        assertTrue(full - h.getHealth() >= 2, "at least the minimum strike");
        h.discard();
        // The disc has up to 1300 ticks to stop and end as an entity.
        assertTrue(TestGame.tickUntil(() -> !disc.isAlive(), 1300), "it comes to rest");
        // The strip spans 80 blocks either way in x, 8 in y and 4 in z, covering the line the disc
        // rolled along.
        AABB strip = new AABB(at).inflate(80, 8, 4);
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, strip, e -> e.getItem().is(AllanexItems.STONE_FLYWHEEL.get())).size(),
                "and lies as a stone flywheel item");
        level.getEntitiesOfClass(ItemEntity.class, strip).forEach(ItemEntity::discard);
    }

    @Test
    void rollingDiscRules() {
        BlockPos at = site();
        ServerLevel level = TestGame.level();
        // energy sets the speed: 40000 FE is 0.6 blocks a tick, 10000 FE half that
        RollingFlywheelEntity fast = RollingFlywheelEntity.create(level, Vec3.atBottomCenterOf(at), Direction.NORTH, 40_000);
        RollingFlywheelEntity slow = RollingFlywheelEntity.create(level, Vec3.atBottomCenterOf(at), Direction.NORTH, 10_000);
        // Only the magnitude is compared, because the sign gives the direction along x, which the
        // west case below shows is chosen by the ground.
        assertEquals(0.6, Math.abs(fast.speed()), 1e-9);
        assertEquals(0.3, Math.abs(slow.speed()), 1e-9);
        assertEquals(10_000, slow.energy());

        // a soft wall (hardness <= 1) breaks at speed; a hard one bounces the disc back
        level.setBlock(at.offset(6, 0, 0), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        RollingFlywheelEntity east = RollingFlywheelEntity.create(level, Vec3.atBottomCenterOf(at), Direction.NORTH, 40_000);
        level.addFreshEntity(east);
        // The disc has at most 40 ticks to pass x + 7, beyond the dirt. The wait's result is not
        // checked; the assertions below are.
        TestGame.tickUntil(() -> east.getX() > at.getX() + 7, 40);
        assertTrue(level.getBlockState(at.offset(6, 0, 0)).isAir(), "dirt broken through");
        // The disc is still moving east after breaking through the dirt.
        assertTrue(east.speed() > 0);
        east.discard();
        // ground higher on the east sends the disc west, where obsidian bounces it back at 40%
        BlockPos west0 = at.offset(0, 0, 8);
        // A one-block stone rise 3 blocks east of west0 makes the disc start west. The obsidian
        // wall 6 blocks west is two blocks high.
        level.setBlock(west0.offset(3, 0, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(west0.offset(-6, 0, 0), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(west0.offset(-6, 1, 0), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        RollingFlywheelEntity west = RollingFlywheelEntity.create(level, Vec3.atBottomCenterOf(west0), Direction.NORTH, 40_000);
        assertTrue(west.speed() < 0, "starts downhill, westwards");
        level.addFreshEntity(west);
        // A bounce shows up as the speed's sign turning from negative to positive.
        assertTrue(TestGame.tickUntil(() -> west.speed() > 0, 40), "bounced");
        // 40% of a starting speed of 0.6 is 0.24, which is under this 0.3 bound.
        assertTrue(west.speed() < 0.3, "at 40% of its speed");
        assertTrue(level.getBlockState(west0.offset(-6, 0, 0)).is(Blocks.OBSIDIAN), "obsidian holds");
        west.discard();
        // Clears the dirt drop and any other items within 20 blocks of the area.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(20)).forEach(ItemEntity::discard);
    }
}
