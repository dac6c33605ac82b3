/*
 * Checks the colony listeners against the live server. A block guard stops anyone who does not
 * manage a colony from breaking the mod's block entities inside its domain. Block breaks and
 * explosions schedule repair scans in ColonyRuntime and count border damage in the colony stats.
 * An open colony screen is resynced into ClientColony about once a second. The registry is marked
 * dirty when the server begins stopping, and the data is parsed again and the client resynced
 * after a resource reload.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.client.ClientColony;
import dev.allanex.client.ClientRecipes;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.storage.MatterValues;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

/** The colony's game-event listeners: guard, wall damage, repair scans, screen refresh, data reloads. */
class ColonyListenersTest {
    @Test
    void aNonManagerCannotBreakTheModsBlockEntitiesInsideAColony() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 2);
        // A crate inside the domain, plain stone inside it, and a crate 200 blocks east, outside
        // it.
        BlockPos crate = at.offset(3, 0, 3), stone = at.offset(5, 0, 3), outside = at.offset(200, 0, 0);
        for (BlockPos p : new BlockPos[] {crate, outside})
            level.setBlock(p, AllanexBlocks.CRATE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        FakePlayer stranger = Fixture.fake("tmisc-guard-stranger");

        // The stranger's break returns false, the crate stays, and protected is the last key
        // recorded.
        assertFalse(stranger.gameMode.destroyBlock(crate), "refused");
        assertTrue(level.getBlockState(crate).is(AllanexBlocks.CRATE.get()));
        assertEquals("message.allanex.colony.protected", Fixture.lastKey());
        assertTrue(stranger.gameMode.destroyBlock(stone), "plain blocks are not guarded");
        assertTrue(stranger.gameMode.destroyBlock(outside), "nor anything outside the domain");

        // a trusted player manages the colony and may break it
        FakePlayer friend = Fixture.fake("tmisc-guard-friend");
        // Adding the friend's UUID to trusted is all that changes before the break goes through.
        c.trusted.add(friend.getUUID());
        assertTrue(friend.gameMode.destroyBlock(crate));
        assertFalse(level.getBlockState(crate).is(AllanexBlocks.CRATE.get()));
    }

    @Test
    void explosionsCountAsWallDamageAndStrangersBreaksScheduleARepairScan() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        Colony c = Fixture.colony(at, 2);
        // a watched pattern instance east of the core
        BlockPos origin = at.offset(10, 0, -2);
        // A 4 x 3 x 4 pattern instance ten blocks east and two north of the core.
        c.instances.add(new Colony.Instance(UUID.randomUUID(), UUID.randomUUID(), origin, Rotation.NONE,
                new Vec3i(4, 3, 4), true, new long[0]));
        ColonyRuntime rt = ColonyRuntime.of(c);
        // -1 means no scan is pending, so any scheduling shows up as a change.
        rt.repairScanAt = -1;

        FakePlayer stranger = Fixture.fake("tmisc-repair-stranger");
        BlockPos wall = origin.offset(1, 0, 1), loose = at.offset(-10, 0, 0);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(loose, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(stranger.gameMode.destroyBlock(loose));
        // The loose stone lies ten blocks west, outside every instance, so breaking it leaves the
        // scan unscheduled.
        assertEquals(-1, rt.repairScanAt, "outside every instance: nothing to repair");
        long now = level.getGameTime();
        assertTrue(stranger.gameMode.destroyBlock(wall));
        // A break inside the instance box schedules the scan at the current game time plus 20
        // ticks.
        assertEquals(now + 20, rt.repairScanAt, "a rescan a second after the damage");

        // a colony member blown up counts against the nearest stretch of the border
        BlockPos member = at.offset(-12, 0, -12);
        level.setBlock(member, AllanexBlocks.CRATE.get().defaultBlockState(), Block.UPDATE_ALL);
        // S23.edge.0 is the counter for the north-west edge, and the crate at (-12, -12) from the
        // core lies toward that corner.
        long before = c.stats.getOrDefault("S23.edge.0", 0L);
        // An explosion of power 2 centred on the crate, with block breaking.
        level.explode(null, member.getX() + 0.5, member.getY() + 0.5, member.getZ() + 0.5, 2f, Level.ExplosionInteraction.BLOCK);
        assertEquals(before + 1, c.stats.getOrDefault("S23.edge.0", 0L), "north-west edge");
        // The explosion also adds an entry under S23.events in peaks.
        assertFalse(c.peaks.getOrDefault("S23.events", java.util.List.of()).isEmpty());
    }

    @Test
    void anOpenColonyScreenIsRefreshedEverySecond() {
        BlockPos at = TestGame.area();
        Colony c = Fixture.colony(at, 1);
        // MANUAL is set before the menu opens, so the first sync already reads manual.
        c.autonomy = Colony.Autonomy.MANUAL;
        ColonyMenu.open(TestGame.player(), c, ColonyMenu.Mode.CORE, at);
        assertEquals("manual", ClientColony.tab(ColonySync.OVERVIEW).getString("autonomy").orElse(""));
        c.autonomy = Colony.Autonomy.AUTONOMOUS;
        // Within 21 ticks, just over a second, the screen data is sent again with the new
        // autonomy.
        assertTrue(TestGame.tickUntil(() -> ClientColony.tab(ColonySync.OVERVIEW).getString("autonomy").orElse("").equals("autonomous"), 21));
        TestGame.player().closeContainer();
        // With the menu closed, ClientColony.version stays the same across 21 ticks because
        // nothing is sent.
        int version = ClientColony.version();
        TestGame.tick(21);
        assertEquals(version, ClientColony.version(), "no menu, no refresh");
    }

    @Test
    void aColonyChangeMadeJustBeforeTheServerStopsIsMarkedForTheFinalSave() {
        Fixture.colony(TestGame.area(), 1);
        ColonyRegistry reg = Colonies.registry();
        reg.setDirty(false);   // as the last save left it
        // The command changes the colony at once, but the registry stays clean until its next
        // 100-tick batch.
        assertEquals(List.of("[colony] autonomy manual"), TestGame.run("allanex colony autonomy manual"));
        assertFalse(reg.isDirty(), "changes are batched into the registry every 100 ticks");
        // The server starts to stop (ServerStoppingEvent comes before its final save), with no tick in between.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(TestGame.server()));
        assertTrue(reg.isDirty(), "the final save writes the colony");
    }

    @Test
    void reloadingTheDataReparsesItAndResyncsTheClient() {
        TestGame.area();
        int version = MatterValues.version();
        long iron = MatterValues.of(new ItemStack(Items.IRON_INGOT), 5);
        // The values are copied before the reload so they can be compared afterwards.
        Set<String> templates = Set.copyOf(ColonyPlans.templates().keySet());
        var recipes = ClientRecipes.map();
        assertTrue(iron > 0, "matter values loaded");
        assertFalse(templates.isEmpty(), "colony templates loaded");

        // The server data packs are loaded again from the test classpath.
        TestGame.server().reloadResources(new MultiPackResourceManager(PackType.SERVER_DATA, TestGame.class.getClassLoader()));
        assertTrue(MatterValues.version() >= version + 2, "parsed on the server and again on the client");
        assertEquals(iron, MatterValues.of(new ItemStack(Items.IRON_INGOT), 5));
        assertEquals(templates, ColonyPlans.templates().keySet());
        // assertNotSame checks that the client map object was replaced, not merely equal to the
        // old one.
        assertNotSame(recipes, ClientRecipes.map(), "the client received the recipes again");
        // The resent recipes still include entries in the allanex namespace.
        assertTrue(ClientRecipes.map().values().stream().anyMatch(h -> h.id().identifier().getNamespace().equals("allanex")));
    }
}
