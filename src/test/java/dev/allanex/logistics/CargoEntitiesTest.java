/*
 * Tests two cargo carriers that turn into a crate block or loose items when they come down: a
 * gondola that has lost its line, and a falling crate. Each case spawns or places the cargo near a
 * fresh TestGame.area() in the live server level. It then ticks until the entity is gone and
 * searches the area for the crate block or the ItemEntity drops left behind. The count helper
 * totals dropped items by type, and drops are discarded after each check so later counts in the
 * same area start from nothing.
 */
package dev.allanex.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.FallingCrateEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** The cable-car gondola and the falling crate. */
class CargoEntitiesTest {
    /**
     * Sums stack sizes of one item across the given entities, so 4 plates dropped as one stack of
     * 4 or as two stacks of 2 both give 4; other items are ignored and an empty list gives 0.
     */
    private static int count(List<ItemEntity> items, net.minecraft.world.item.Item item) {
        return items.stream().filter(e -> e.getItem().is(item)).mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void gondolaWhoseLineIsGoneFallsAndLandsItsCargoAsACrate() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        // owned by a station that is not there
        GondolaEntity g = GondolaEntity.spawn(level, at.north(3), Vec3.atBottomCenterOf(at.above(12)), 0f);
        // Slots 0 and 5 leave a gap on purpose, so the crate check can tell that slot positions
        // are kept rather than packed together.
        g.cargo().set(0, ItemResource.of(Items.COAL), 20);
        g.cargo().set(5, ItemResource.of(Items.IRON_INGOT), 3);
        // usedSlots counts occupied slots, not items: 20 coal plus 3 iron ingots gives 2.
        assertEquals(2, g.usedSlots());
        // A hit of 100 must return false, so the only way this gondola leaves the world is the
        // fall tested next.
        assertFalse(g.hurtServer(level, level.damageSources().generic(), 100f), "damage never harms it");

        // Up to 101 ticks for the missing line to be noticed and the gondola to start falling; the
        // assertion fails if falling() never turns true within that budget.
        assertTrue(TestGame.tickUntil(g::falling, 101), "the line is checked and found gone");
        assertTrue(TestGame.tickUntil(() -> !g.isAlive(), 80), "falls and lands");
        CrateBlockEntity crate = null;
        // The landing cell depends on where the fall ends, so every cell in a 7 by 5 by 7 box,
        // from one below to three above the area, is scanned; the last crate found is kept.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-3, -1, -3), at.offset(3, 3, 3)))
            if (level.getBlockEntity(p) instanceof CrateBlockEntity c) crate = c;
        assertTrue(crate != null, "a crate block where it landed");
        assertEquals(20, crate.slot(0).getCount());
        assertTrue(crate.slot(0).is(Items.COAL));
        assertTrue(crate.slot(5).is(Items.IRON_INGOT), "slot positions carry into the crate");
        // The gondola's own parts drop within 6 blocks of the area: 4 steel plates and 2 iron
        // chains.
        List<ItemEntity> parts = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(6));
        assertEquals(4, count(parts, AllanexItems.STEEL_PLATE.get()));
        assertEquals(2, count(parts, Items.IRON_CHAIN));
        // Cleared so these drops do not linger in the shared area for the case below.
        parts.forEach(ItemEntity::discard);

        // an empty gondola leaves only its parts
        GondolaEntity empty = GondolaEntity.spawn(level, at.north(3), Vec3.atBottomCenterOf(at.offset(8, 6, 0)), 0f);
        // Here the fall is started by calling detach() directly, not by the line check above.
        empty.detach();
        assertTrue(TestGame.tickUntil(() -> !empty.isAlive(), 60));
        // Checked at the bottom of its drop column, 8 blocks east at the area's height, where a
        // crate would have landed had it carried cargo.
        assertFalse(level.getBlockState(at.offset(8, 0, 0)).is(AllanexBlocks.CRATE.get()));
        // A wider 12-block sweep because this gondola fell 8 blocks east of the area.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(12)).forEach(ItemEntity::discard);
    }

    /**
     * Builds a crate item whose CONTAINER component holds the given stacks in order, the form that
     * collapse and land take and that collect hands back.
     */
    private static ItemStack crateOf(ItemStack... contents) {
        ItemStack crate = new ItemStack(AllanexItems.CRATE.get());
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(contents)));
        return crate;
    }

    @Test
    void fallingCrateLandsInTheNearestFreeRestingCell() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        // Spawns a falling crate 8 blocks above the area with zero velocity, so it drops straight
        // down toward at.
        FallingCrateEntity.collapse(level, Vec3.atBottomCenterOf(at.above(8)), Vec3.ZERO,
                crateOf(new ItemStack(Items.RAW_COPPER, 7)));
        // A squared distance under 200 means within about 14 blocks of the area's centre, wide
        // enough to include a crate 8 blocks up.
        List<FallingCrateEntity> falling = level.getEntities(AllanexEntities.FALLING_CRATE.get(),
                e -> e.distanceToSqr(Vec3.atCenterOf(at)) < 200);
        assertEquals(1, falling.size());
        FallingCrateEntity e = falling.getFirst();
        // A crate spawned through collapse reports Mode.COLLAPSE.
        assertEquals(FallingCrateEntity.Mode.COLLAPSE, e.mode());
        assertTrue(TestGame.tickUntil(() -> !e.isAlive(), 80));
        assertTrue(level.getBlockState(at).is(AllanexBlocks.CRATE.get()), "lands on the ground under it");
        assertTrue(((CrateBlockEntity) level.getBlockEntity(at)).slot(0).is(Items.RAW_COPPER));

        // the landing cell is taken: a neighbour resting on solid ground is chosen
        BlockPos p = FallingCrateEntity.land(level, at, crateOf(new ItemStack(Items.DIAMOND)), Vec3.atCenterOf(at));
        // With at taken by the first crate, the result must be one of the four horizontal
        // neighbours: same y and Manhattan distance 1 rule out the cells above and below.
        assertTrue(p != null && !p.equals(at) && p.getY() == at.getY() && p.distManhattan(at) == 1, String.valueOf(p));
        assertTrue(((CrateBlockEntity) level.getBlockEntity(p)).slot(0).is(Items.DIAMOND));

        // nothing free within 3 blocks: contents and shell spill as items
        BlockPos boxed = at.offset(12, 4, 0);
        // A solid 7 by 7 by 7 stone cube, boxed included, so no cell within 3 blocks on any axis
        // is free.
        for (BlockPos q : BlockPos.betweenClosed(boxed.offset(-3, -3, -3), boxed.offset(3, 3, 3)))
            level.setBlock(q, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A null result means no crate block was placed; the 2 redstone and the crate item are
        // dropped at boxed instead.
        assertEquals(null, FallingCrateEntity.land(level, boxed, crateOf(new ItemStack(Items.REDSTONE, 2)), Vec3.atCenterOf(boxed)));
        List<ItemEntity> spilled = level.getEntitiesOfClass(ItemEntity.class, new AABB(boxed).inflate(2));
        assertEquals(2, count(spilled, Items.REDSTONE));
        assertEquals(1, count(spilled, AllanexItems.CRATE.get()));
        // The dropped crate must carry no CONTAINER component, so the contents exist only as the
        // loose redstone and are not duplicated inside the shell.
        assertFalse(spilled.stream().filter(i -> i.getItem().is(AllanexItems.CRATE.get()))
                .anyMatch(i -> i.getItem().has(DataComponents.CONTAINER)), "an empty shell");
        spilled.forEach(ItemEntity::discard);

        // a worker collecting a crate in flight gets the crate with its contents
        FallingCrateEntity.collapse(level, Vec3.atBottomCenterOf(at.offset(-6, 20, 0)), Vec3.ZERO,
                crateOf(new ItemStack(Items.GOLD_INGOT, 4)));
        // Picks the crate just spawned by looking within 2 blocks of its spawn point, 20 blocks
        // up, before it has fallen far.
        FallingCrateEntity flying = level.getEntities(AllanexEntities.FALLING_CRATE.get(),
                c -> c.distanceToSqr(Vec3.atCenterOf(at.offset(-6, 20, 0))) < 4).getFirst();
        // collect removes the entity and returns the crate item, whose container still holds the 4
        // gold ingots.
        List<ItemStack> got = flying.collect(level);
        assertFalse(flying.isAlive());
        assertEquals(4, got.getFirst().get(DataComponents.CONTAINER).nonEmptyItemCopyStream().findFirst().orElseThrow().getCount());
    }
}
