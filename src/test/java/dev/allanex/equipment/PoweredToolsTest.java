/*
 * Tests the electric drill and chainsaw, and supplies the charged and dropped helpers that the
 * other equipment tests import. charged builds a new stack with its energy set through
 * PoweredItem.setEnergy, and dropped sums the counts of one item lying near a position. Blocks are
 * broken through player.gameMode.destroyBlock, so each tool's break behaviour and energy cost
 * apply as in play.
 */
package dev.allanex.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class PoweredToolsTest {
    static ItemStack charged(Item item, int fe) {
        ItemStack s = new ItemStack(item);
        PoweredItem.setEnergy(s, fe);
        return s;
    }

    /**
     * Searches the block's box grown by 3 on every side, a 7-block cube, and counts every matching
     * item entity in it, including drops from other breaks within range.
     */
    static int dropped(BlockPos at, Item item) {
        return TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3), e -> e.getItem().is(item))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void drillMinesAtHandSpeedWithoutDropsUntilChargedThenPays200FeABlock() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        // b's search box reaches back to a at x+6, but a's break drops no cobblestone, so b's
        // count is only its own.
        BlockPos a = at.offset(6, 0, 0), b = at.offset(9, 0, 0);
        level.setBlockAndUpdate(a, Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(b, Blocks.COBBLESTONE.defaultBlockState());
        ItemStack empty = charged(AllanexItems.ELECTRIC_DRILL.get(), 0);
        // A destroy speed of 1.0 is bare-hand speed, so with no charge the drill mines like an
        // empty hand.
        assertEquals(1.0F, empty.getDestroySpeed(Blocks.COBBLESTONE.defaultBlockState()));
        p.setItemInHand(InteractionHand.MAIN_HAND, empty);
        assertTrue(p.gameMode.destroyBlock(a));
        assertEquals(0, dropped(a, Items.COBBLESTONE), "an empty drill is no pickaxe");
        ItemStack drill = charged(AllanexItems.ELECTRIC_DRILL.get(), 10_000);
        assertTrue(drill.getDestroySpeed(Blocks.COBBLESTONE.defaultBlockState()) > 1.0F);
        p.setItemInHand(InteractionHand.MAIN_HAND, drill);
        assertTrue(p.gameMode.destroyBlock(b));
        assertEquals(1, dropped(b, Items.COBBLESTONE));
        // One block broken with drops costs 200 FE.
        assertEquals(10_000 - 200, PoweredItem.energy(drill));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void chainsawFellsTheConnectedTreeAt150FeALogUnlessSneakingOrRunDry() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        List<BlockPos> tree = new ArrayList<>();
        BlockPos base = at.offset(3, 0, 3);
        // A 6-log trunk with a branch of two logs joined only diagonally: (1,5,1) touches the top
        // of the trunk by a corner and (2,6,1) touches it in turn. 8 logs at 150 FE cost 1,200.
        for (int y = 0; y < 6; y++) tree.add(base.above(y));
        tree.add(base.offset(1, 5, 1));           // a diagonal branch
        tree.add(base.offset(2, 6, 1));
        tree.forEach(l -> level.setBlockAndUpdate(l, Blocks.OAK_LOG.defaultBlockState()));
        ItemStack saw = charged(AllanexItems.ELECTRIC_CHAINSAW.get(), 100_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, saw);
        assertTrue(p.gameMode.destroyBlock(base));
        // Up to 5 ticks are allowed, because the fell is not finished within the break call.
        assertTrue(TestGame.tickUntil(() -> tree.stream().allMatch(l -> level.getBlockState(l).isAir()), 5));
        assertEquals(100_000 - tree.size() * 150, PoweredItem.energy(saw));

        // sneaking cuts one log; a chainsaw short of 150 FE stops the fell
        BlockPos other = at.offset(-3, 0, 3);
        for (int y = 0; y < 4; y++) level.setBlockAndUpdate(other.above(y), Blocks.OAK_LOG.defaultBlockState());
        // While sneaking only the clicked log goes, and two ticks later the log above is still
        // there.
        p.setShiftKeyDown(true);
        assertTrue(p.gameMode.destroyBlock(other));
        p.setShiftKeyDown(false);
        TestGame.tick(2);
        assertFalse(level.getBlockState(other.above()).isAir());
        // 300 FE pays for the clicked log and one more at 150 each. So above(2) falls and above(3)
        // is left.
        PoweredItem.setEnergy(saw, 150 * 2);
        assertTrue(p.gameMode.destroyBlock(other.above()));
        TestGame.tick(3);
        assertTrue(level.getBlockState(other.above(2)).isAir(), "one more log on the last 150 FE");
        assertFalse(level.getBlockState(other.above(3)).isAir(), "then it stops");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
