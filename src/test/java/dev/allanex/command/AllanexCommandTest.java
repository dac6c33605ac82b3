/*
 * Drives the /allanex command tree through the server's dispatcher and checks the text sent back
 * to each caller. Most checks go through TestGame.run, while runAs builds its own command source
 * so a test can choose the permission level and whether an entity or the console is the caller.
 * The FX preview commands are checked by their replies and by the client-side effects they leave,
 * counted through BeamVisuals, GhostBlocks and ClientSpans. Range errors, unknown words and
 * too-low permission are checked by the text the dispatcher returns.
 */
package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.client.render.BeamVisuals;
import dev.allanex.client.render.ClientSpans;
import dev.allanex.client.render.GhostBlocks;
import dev.allanex.colony.NaniteClaims;
import dev.allanex.energy.CableTier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The FX preview commands and the /allanex tree's own error paths. */
class AllanexCommandTest {
    /** Runs a line from a source of the given permission level, as the given entity (null: the console). */
    private static List<String> runAs(int permission, Entity entity, String command) {
        // Every line the source is sent, reply or error, is added here in order, because the
        // lambda below is the source's output.
        List<String> out = new ArrayList<>();
        // The position comes from the test player even when entity is null, so console runs still
        // have a place in the level.
        CommandSourceStack src = new CommandSourceStack(m -> out.add(m.getString()), TestGame.player().position(),
                TestGame.level(), permission, "tester", Component.literal("tester"), TestGame.server(), entity);
        // Syntax and permission failures come back to the source as messages instead of being
        // thrown, which is why callers read them from the returned list.
        TestGame.server().getCommands().performPrefixedCommand(src, command);
        return out;
    }

    @Test
    void shakeTakesAnIntensityFromZeroToFourAndRunsFromTheConsole() {
        TestGame.area();
        assertEquals(List.of("[fx] shake intensity 1.0"), TestGame.run("allanex fx shake"));
        assertEquals(List.of("[fx] shake intensity 2.5"), TestGame.run("allanex fx shake 2.5"));
        // The range is 0 to 4 inclusive: 4.5 and -1 get the argument parser's range errors instead
        // of fx output.
        assertTrue(TestGame.run("allanex fx shake 4.5").getFirst().contains("above 4.0, found 4.5"));
        assertTrue(TestGame.run("allanex fx shake -1").getFirst().contains("below 0.0, found -1.0"));
        // Shake needs no player, so a console source with level 4 and no entity gets the same
        // reply.
        assertEquals(List.of("[fx] shake intensity 3.0"), runAs(4, null, "allanex fx shake 3"));
        // Beam, ghost and span need a player.
        for (String fx : List.of("beam", "ghost", "span 0.5"))
            assertEquals(List.of("A player is required to run this command here"), runAs(4, null, "allanex fx " + fx));
    }

    @Test
    void beamGhostAndSpanReachThePlayersClient() {
        BlockPos at = TestGame.area();   // the player faces south
        assertTrue(TestGame.player().isAlive(), "an earlier test left the test player dead: no client payload reaches it");
        int beams = BeamVisuals.count();
        assertEquals(List.of("[fx] beam 16 blocks, 60 ticks"), TestGame.run("allanex fx beam"));
        assertEquals(beams + 1, BeamVisuals.count());
        // 65 ticks passes the 60-tick lifetime the beam reported, so the count falls back to its
        // earlier value.
        TestGame.tick(65);
        assertEquals(beams, BeamVisuals.count());

        BlockPos base = at.south(3);
        // The ghost grid's base is three blocks south of the area position, the way the player
        // faces.
        assertEquals(List.of("[fx] ghost 3x3 at " + base.toShortString()), TestGame.run("allanex fx ghost"));
        assertEquals(9, GhostBlocks.count(UUID.fromString("00000000-0000-0000-0000-0000000000f0")));

        assertEquals(List.of("[fx] test span 16 blocks, heat 0.5"), TestGame.run("allanex fx span 0.5"));
        ClientSpans.Span span = ClientSpans.get(-1000);
        assertNotNull(span);
        // Starts 3 above the block two ahead and runs 16 blocks to the player's right (west), heat packed as 127/255.
        Vec3 a = Vec3.atCenterOf(at.south(2)).add(0, 3, 0);
        assertEquals(a, span.a);
        assertEquals(a.add(-16, 0, 0), span.b);
        assertEquals(CableTier.COPPER, span.tier);
        // 0.5 times 255 is 127.5, and the expected 127 shows the fraction is dropped when heat is
        // packed.
        assertEquals(127 / 255f, span.heat, 1e-6);
        assertTrue(TestGame.run("allanex fx span 1.5").getFirst().contains("above 1.0, found 1.5"));
    }

    @Test
    void treeRefusesUnknownWordsExtraArgumentsAndCallersBelowGamemaster() {
        assertTrue(TestGame.run("allanex bogus").getFirst().startsWith("Unknown argument 'bogus'"));
        assertTrue(TestGame.run("allanex").getFirst().startsWith("Incomplete command"));
        assertTrue(TestGame.run("allanex fx").getFirst().startsWith("Incomplete command"));
        assertTrue(TestGame.run("allanex fx shake 1 2").getFirst().startsWith("Unknown argument '2'"));
        assertTrue(TestGame.run("allanex nanite halt").getFirst().startsWith("Unknown argument 'halt'"));
        // Level 1 does not reach the gamemaster root: nothing runs, for any subcommand.
        List<String> low = runAs(1, TestGame.player(), "allanex fx shake");
        // Exactly one line comes back, and it is not fx output: the permission check stops the
        // command before it runs.
        assertEquals(1, low.size());
        assertFalse(low.getFirst().startsWith("[fx]"), low::toString);
        // Stop at level 1 must leave the nanite claims running, so the check also covers
        // subcommands outside fx.
        runAs(1, TestGame.player(), "allanex nanite stop");
        assertTrue(NaniteClaims.running());
        // Level 2 is enough for the same command.
        assertEquals(List.of("[fx] shake intensity 1.0"), runAs(2, TestGame.player(), "allanex fx shake"));
    }
}
