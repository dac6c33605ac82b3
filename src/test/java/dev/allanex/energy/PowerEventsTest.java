/*
 * Tests two behaviours of the power blocks. The first is that spans are sent to and dropped from
 * the client-side ClientSpans store as the chunks the player watches change, including a span that
 * crosses a chunk border. The second is that a gyro heart charged to its lock level refuses a
 * survival break until drained below that level. Client spans are found by one end being near a
 * pole, and the player is moved far away, then back, to change which chunks are watched. The
 * mining is done by a fake player's gameMode.
 */
package dev.allanex.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.client.render.ClientSpans;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** The power vertical's game-event listeners. */
class PowerEventsTest {
    /**
     * Returns the first client span whose end a lies within 4 blocks of the block's centre, or
     * null when there is none.
     */
    private static ClientSpans.Span spanAt(BlockPos a) {
        for (ClientSpans.Span s : ClientSpans.all()) if (s.a.distanceTo(Vec3.atCenterOf(a)) < 4) return s;
        return null;
    }

    @Test
    void clientSpansFollowTheChunksThePlayerWatches() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        TestGame.tick(1); // the player now watches the chunks around the area
        BlockPos a = at.east(2), b = at.east(9);
        TestGame.placeBig(a, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        TestGame.placeBig(b, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(TestGame.level(), a, b, CableTier.COPPER));
        int id = spanAt(a).id;

        // Moving 2000 blocks south puts the area's chunks out of view, and one tick lets the
        // client drop the span.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 2000.5, 0f, 0f);
        TestGame.tick(1);
        assertNull(ClientSpans.get(id), "chunk no longer watched: the span is dropped on the client");
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        TestGame.tick(1);
        assertNotNull(ClientSpans.get(id), "watched again: the span is sent");
        assertEquals(CableTier.COPPER, ClientSpans.get(id).tier);
        // The span is removed so the second case starts with only its own span.
        Grid.removeSpan(TestGame.level(), a, b);

        // a span across two chunks stays drawn while its other end's chunk is still watched
        BlockPos d = at.offset(2, 0, 4), c = at.offset(17, 0, 4); // c in the next chunk east
        TestGame.placeBig(d, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        TestGame.placeBig(c, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(TestGame.level(), d, c, CableTier.COPPER));
        int across = spanAt(d).id;
        p.snapTo(at.getX() + 56.5, at.getY(), at.getZ() + 0.5, 0f, 0f); // a's chunk out of view, c's in
        TestGame.tick(1);
        assertNotNull(ClientSpans.get(across));
        p.snapTo(at.getX() + 72.5, at.getY(), at.getZ() + 0.5, 0f, 0f); // now c's chunk too
        TestGame.tick(1);
        assertNull(ClientSpans.get(across));
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        TestGame.tick(1);
        Grid.removeSpan(TestGame.level(), d, c);
    }

    @Test
    void aLockedGyroHeartCannotBeBrokenInSurvival() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        BlockPos gyro = at.offset(0, 0, 6);
        assertTrue(TestGame.placeBig(gyro, AllanexBlocks.GYRO_HEART.get(), Direction.NORTH));
        GyroHeartBlockEntity heart = (GyroHeartBlockEntity) level.getBlockEntity(gyro);
        // Filling to exactly LOCK_FE is enough to lock the heart.
        heart.buffer().fill(GyroHeartBlockEntity.LOCK_FE);
        assertTrue(heart.locked());
        FakePlayer miner = Fixture.fake("tmisc-miner");
        miner.snapTo(gyro.getX() + 0.5, gyro.getY(), gyro.getZ() - 3.5, 0f, 0f);
        // Breaking the footprint block east of the centre is refused and returns false.
        assertFalse(miner.gameMode.destroyBlock(gyro.east()), "refused while spinning");
        assertTrue(level.getBlockState(gyro).is(AllanexBlocks.GYRO_HEART.get()));
        // The refusal tells the miner to spin the heart down, using this translation key.
        assertEquals("message.allanex.gyro.spin_down", Fixture.lastKey());

        // Drains stored - (LOCK_FE - 1), leaving one FE under the lock, which unlocks the heart.
        heart.buffer().drain(heart.buffer().stored() - (GyroHeartBlockEntity.LOCK_FE - 1));
        assertFalse(heart.locked());
        assertTrue(miner.gameMode.destroyBlock(gyro.east()), "spun down below the lock it breaks");
        assertFalse(level.getBlockState(gyro).is(AllanexBlocks.GYRO_HEART.get()));
    }
}
