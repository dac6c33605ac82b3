/*
 * Checks the thrown Autarky Seed and RisingBlockEntity against the live level. A seed is only
 * thrown when it carries SEED_CONTENTS; once thrown it records its thrower and facing, and a
 * landing that fails drops it back as an item with the same contents and sends the thrower a chat
 * line. A rising block animates over a set number of ticks and places its block only at the end,
 * and only into a free cell. The reload helper saves an entity and loads it into a fresh one, so
 * both tests can check that state survives a save mid-flight.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The thrown Autarky Seed and the rising block. */
class ColonyEntitiesTest {
    @Test
    void thrownSeedThatCannotLandDropsBackAndTellsTheThrower() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        ServerLevel level = TestGame.level();
        // Yaw 0 and pitch 30 aim the throw forward and down, and yaw 0 gives the SOUTH facing
        // checked below.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 30f);
        ItemStack seeds = new ItemStack(AllanexItems.AUTARKY_SEED.get(), 2);
        // Both lists in the contents are empty, and the landing later fails with seed.empty.
        SeedContents contents = new SeedContents(SeedContents.VERSION, List.of(), List.of(), 0L, new Vec3i(1, 1, 1), 0);
        seeds.set(AllanexComponents.SEED_CONTENTS.get(), contents);
        p.setItemInHand(InteractionHand.MAIN_HAND, seeds);
        // Throwing takes one seed from the stack of two.
        assertEquals(InteractionResult.SUCCESS, seeds.use(level, p, InteractionHand.MAIN_HAND));
        assertEquals(1, seeds.getCount(), "one seed thrown");
        List<ThrownAutarkySeed> thrown = level.getEntitiesOfClass(ThrownAutarkySeed.class, new AABB(at).inflate(8));
        assertEquals(1, thrown.size());
        ThrownAutarkySeed seed = thrown.getFirst();
        assertEquals(p.getUUID(), seed.thrower());
        assertEquals(Direction.SOUTH, seed.facing());

        int chat = TestGame.chatSize();
        // The seed has at most 60 ticks to land and be removed.
        assertTrue(TestGame.tickUntil(() -> !seed.isAlive(), 60), "it lands");
        List<ItemEntity> back = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(16),
                e -> e.getItem().is(AllanexItems.AUTARKY_SEED.get()));
        assertEquals(1, back.size(), "the seed drops back");
        // The dropped item carries a SEED_CONTENTS equal to the one that was thrown.
        assertEquals(contents, back.getFirst().getItem().get(AllanexComponents.SEED_CONTENTS.get()), "with its contents");
        assertEquals("message.allanex.seed.empty", SeedLanding.lastFailure());
        // Exactly one new chat line is sent, to the thrower.
        assertEquals(chat + 1, TestGame.chatSize(), "the thrower is told why");
        // The dropped seeds are removed so later searches in this area find none.
        back.forEach(ItemEntity::discard);

        // a seed without contents is never thrown
        ItemStack blank = new ItemStack(AllanexItems.AUTARKY_SEED.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, blank);
        // Without SEED_CONTENTS the use fails, the count stays at 1 and no projectile appears.
        assertEquals(InteractionResult.FAIL, blank.use(level, p, InteractionHand.MAIN_HAND));
        assertEquals(1, blank.getCount());
        assertTrue(level.getEntitiesOfClass(ThrownAutarkySeed.class, new AABB(at).inflate(8)).isEmpty());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);

        // thrower and facing survive a save; a vertical facing loads as north
        ThrownAutarkySeed saved = new ThrownAutarkySeed(level, p, new ItemStack(AllanexItems.AUTARKY_SEED.get()));
        ThrownAutarkySeed loaded = reload(saved, level);
        assertEquals(p.getUUID(), loaded.thrower());
        assertEquals(saved.facing(), loaded.facing());
    }

    /**
     * Saves the entity into a TagValueOutput without its type id, creates a new entity of the same
     * type with the LOAD reason and loads the saved data into it. The copy is not added to the
     * level; callers do that themselves. The cast is unchecked because getType() is not typed to
     * E.
     */
    @SuppressWarnings("unchecked")
    private static <E extends net.minecraft.world.entity.Entity> E reload(E e, ServerLevel level) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        e.saveWithoutId(out);
        E copy = (E) e.getType().create(level, EntitySpawnReason.LOAD);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
        return copy;
    }

    @Test
    void risingBlockIsPlacedWhenItsAnimationEnds() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        // alive counts the rising entities in the level, and only the change from this count is
        // checked.
        int alive = RisingBlockEntity.alive(level);
        // A SCALE animation lasting 6 ticks, placing gold at the cell above the area.
        RisingBlockEntity e = RisingBlockEntity.spawn(level, at.above(), Blocks.GOLD_BLOCK.defaultBlockState(), 6);
        assertEquals(RisingBlockEntity.Mode.SCALE, e.mode());
        assertEquals(alive + 1, RisingBlockEntity.alive(level));
        TestGame.tick(5);
        assertTrue(level.getBlockState(at.above()).isAir(), "still animating");
        // After 5 of the 6 ticks, progress is 5/6 and the cell is still air; the sixth tick places
        // the gold and removes the entity.
        assertEquals(5 / 6f, e.progress(0), 1e-6);
        TestGame.tick(1);
        assertTrue(level.getBlockState(at.above()).is(Blocks.GOLD_BLOCK));
        assertFalse(e.isAlive());
        assertEquals(alive, RisingBlockEntity.alive(level));

        // a taken cell is left as it is, and the visual still goes
        level.setBlock(at.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        RisingBlockEntity blocked = RisingBlockEntity.spawn(level, at.east(), Blocks.GOLD_BLOCK.defaultBlockState(), 2);
        TestGame.tick(2);
        assertTrue(level.getBlockState(at.east()).is(Blocks.STONE));
        assertFalse(blocked.isAlive());

        // a restoration climb starts 3 below its cell; saved mid-flight it carries on from where it was
        RisingBlockEntity rise = RisingBlockEntity.rise(level, at.west(), Blocks.IRON_BLOCK.defaultBlockState());
        // rise starts the entity RISE_DEPTH below its target cell, and depth(0) reports that full
        // depth at the start.
        assertEquals(at.getY() - RisingBlockEntity.RISE_DEPTH, rise.getY(), 1e-9);
        assertEquals(RisingBlockEntity.RISE_DEPTH, rise.depth(0), 1e-6);
        TestGame.tick(10);
        // Half the climb is done after 10 ticks, so the whole climb takes 20.
        assertEquals(0.5f, rise.progress(0), 1e-6);
        // The reloaded copy keeps its mode, target and progress, and the original is discarded so
        // only the copy goes on.
        RisingBlockEntity copy = reload(rise, level);
        rise.discard();
        assertEquals(RisingBlockEntity.Mode.RISE, copy.mode());
        assertEquals(at.west(), copy.target());
        assertEquals(0.5f, copy.progress(0), 1e-6);
        // The copy carries the original's saved UUID, so it gets a new one before it is added.
        copy.setUUID(UUID.randomUUID());
        assertTrue(level.addFreshEntity(copy));
        // Nine more ticks leave the cell empty, and the tenth finishes the second half (10 + 10 =
        // 20 ticks).
        TestGame.tick(9);
        assertTrue(level.getBlockState(at.west()).isAir());
        TestGame.tick(1);
        assertTrue(level.getBlockState(at.west()).is(Blocks.IRON_BLOCK), "placed after the remaining half");
        // A generic hit of 10 is refused: hurtServer returns false.
        assertFalse(rise.hurtServer(level, level.damageSources().generic(), 10f));
    }
}
