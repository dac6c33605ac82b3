/*
 * Checks the nanite, restore and pattern diagnostic commands against one colony planted for the
 * class and raised to tier 5. State is set up partly as a player would: colony actions go out as
 * ColonyActionPayload packets, the restoration projector is opened and its Snapshot button is
 * pressed, and a Pattern is stored through Pattern.store. Each test then reads the state back
 * through command output. The pattern test writes files by hand into the world's data folder and
 * removes them in finally.
 */
package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.NaniteClaims;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.RestorationProjectorBlockEntity;
import dev.allanex.network.ColonyActionPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Nanite kill switch, restoration status and pattern files, seen through their commands in a T5 colony. */
class DiagnosticsCommandTest {
    /**
     * Shared by all three tests, which have no set order, so each builds its own blocks at its own
     * offset.
     */
    private static PlantedColony pc;

    @BeforeAll
    static void plant() {
        pc = PlantedColony.plant("tcmd-diag");
        TestGame.run("allanex colony settier 5");
    }

    /**
     * Sends the action and its string arguments for this colony through the client-to-server
     * packet path.
     */
    private static void action(String action, String... args) {
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(pc.colony().id, action, List.of(args)));
    }

    @Test
    void naniteStopPausesEveryClaimUntilResumed() {
        BlockPos hive = pc.at().offset(-6, 0, 0);
        BlockPos a = pc.at().offset(-10, 0, -10);
        BlockPos b = pc.at().offset(-7, 0, -7);
        assertTrue(TestM1.placeBigAt(TestGame.level(), hive, AllanexBlocks.NANITE_HIVE.get(), Direction.NORTH));
        TestGame.level().setBlock(a, AllanexBlocks.CLAIM_MARKER.get().defaultBlockState(), 3);
        TestGame.level().setBlock(b, AllanexBlocks.CLAIM_MARKER.get().defaultBlockState(), 3);
        // The hive and the two markers go as packed longs, followed by 0 and off.
        action("claim", String.valueOf(hive.asLong()), String.valueOf(a.asLong()), String.valueOf(b.asLong()), "0", "off");
        // The expected prefix uses the first claim's id, which the claim action above must have
        // created.
        String claim = "[nanite] tcmd-diag's Colony claim " + pc.colony().claims.getFirst().id.toString().substring(0, 8)
                + " hive " + hive.toShortString() + " ";
        try {
            List<String> status = TestGame.run("allanex nanite status");
            // The first line reports the global switch, the stopped flag, and the edits last tick
            // out of 48.
            assertTrue(status.getFirst().matches(
                    "\\[nanite\\] nanite\\.enabled true, stopped false, edits last tick \\d+\\.\\d{3} of 48"), status::toString);
            // A new claim runs at 0% on layer 1 of 1, with its cursor at y 64 and no swarms.
            assertTrue(status.contains(claim + "run 0% layer 1/1 cursor y 64 i 0 swarms 0"), status::toString);

            assertEquals(List.of("[nanite] all claims stopped"), TestGame.run("allanex nanite stop"));
            assertFalse(NaniteClaims.running());
            status = TestGame.run("allanex nanite status");
            // After stop the claim is still listed, now paused instead of running.
            assertTrue(status.getFirst().contains(", stopped true, ")
                    && status.contains(claim + "paused 0% layer 1/1 cursor y 64 i 0 swarms 0"), status::toString);
        } finally {
            // Resume is in finally so a failed check cannot leave every claim paused for other
            // tests.
            assertEquals(List.of("[nanite] claims resumed"), TestGame.run("allanex nanite resume"));
        }
        assertTrue(NaniteClaims.running());
        assertTrue(TestGame.run("allanex nanite status").stream().anyMatch(l -> l.startsWith(claim + "run ")));
        // The hive gone, its claim ends.
        TestGame.level().destroyBlock(hive, false);
        // Destroying the hive shows its claim as done at 100%.
        assertTrue(TestGame.run("allanex nanite status").stream().anyMatch(l -> l.startsWith(claim + "done 100% ")));
    }

    @Test
    void restoreStatusListsTheSnapshottedField() {
        // The empty message can only be checked while no colony in the registry has a field.
        if (Colonies.registry().all().stream().allMatch(c -> c.fields.isEmpty()))
            assertEquals(List.of("[restore] No restoration fields"), TestGame.run("allanex restore status"));
        BlockPos proj = pc.at().offset(6, 0, -4);
        assertTrue(TestM1.placeBigAt(TestGame.level(), proj, AllanexBlocks.RESTORATION_PROJECTOR.get(), Direction.SOUTH));
        RestorationProjectorBlockEntity be = (RestorationProjectorBlockEntity) TestGame.level().getBlockEntity(proj);
        // The field reported later measures 3x2x3.
        assertTrue(be.setBox(3, 2, 3, 2, 0, 0));
        TestGame.level().setBlock(proj.offset(3, 0, 1), Blocks.STONE.defaultBlockState(), 3);
        // The player opens the projector and presses Snapshot.
        ServerPlayer p = TestGame.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand use opens the projector's menu, which clickMenuButton then acts on.
        p.gameMode.useItemOn(p, TestGame.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(proj), Direction.NORTH, proj, false));
        assertTrue(p.containerMenu.clickMenuButton(p, RestorationProjectorBlockEntity.BUTTON_SNAPSHOT));
        p.closeContainer();
        // The field appears within 40 ticks, and two more ticks pass before status is read.
        assertTrue(TestGame.tickUntil(() -> !pc.colony().fields.isEmpty(), 40));
        TestGame.tick(2);
        String line = "[restore] tcmd-diag's Colony: field " + proj.toShortString() + " 3x2x3, ";
        List<String> status = TestGame.run("allanex restore status");
        // Right after the snapshot nothing is missing, queued or restored, and the store holds 0
        // of 819200 FE.
        assertTrue(status.contains(line + "missing 0, queued 0, watching, restored 0 "
                + "(0 from debris, 0 from matter, 0 without material), FE 0/819200"), status::toString);
        TestGame.level().destroyBlock(proj, false);
        // With the projector broken, its field no longer appears in the status.
        assertTrue(TestGame.run("allanex restore status").stream().noneMatch(l -> l.startsWith(line)));
    }

    @Test
    void patternListShowsTheLibraryAndGcDeletesUnreferencedFiles() throws Exception {
        Colony c = pc.colony();
        // A one-block Pattern on a card, added to the colony library from the player's hand.
        Pattern shed = new Pattern(UUID.randomUUID(), "tcmd shed", TestGame.player().getUUID(), 0L, new Vec3i(1, 1, 1),
                List.of(Blocks.AIR.defaultBlockState(), Blocks.STONE.defaultBlockState()), Pattern.pack(new int[] {1}, 1), 1,
                List.of(), List.of(), Map.of(), List.of(), List.of(), Map.of(Items.STONE, 1), 1, "storage");
        Pattern.store(TestGame.server(), shed);
        ItemStack card = new ItemStack(AllanexItems.PATTERN_CARD.get());
        card.set(AllanexComponents.PATTERN_REF.get(), Pattern.Ref.of(shed, 1));
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, card);
        // pattern_add reads the card from the player's main hand and puts its pattern in the
        // library.
        action("pattern_add");
        assertEquals(1, c.library.size());
        List<String> list = TestGame.run("allanex pattern list");
        // The final line counts library entries over every colony, so the expected total is summed
        // the same way.
        int total = Colonies.registry().all().stream().mapToInt(k -> k.library.size()).sum();
        assertTrue(list.contains("tcmd-diag's Colony: tcmd shed 1x1x1, 1 blocks, role storage"), list::toString);
        assertEquals(total + " library entries", list.getLast());

        // gc deletes pattern files no colony references, and nothing else.
        Path dir = TestGame.server().getWorldPath(LevelResource.DATA).resolve("allanex");
        Files.createDirectories(dir);
        // Three files: one named for the stored pattern, one for an id no colony holds, and one
        // whose name is not a pattern file id.
        Path kept = Files.writeString(dir.resolve(Pattern.fileId(shed.id()) + ".dat"), "x");
        Path stray = Files.writeString(dir.resolve(Pattern.fileId(UUID.randomUUID()) + ".dat"), "x");
        Path other = Files.writeString(dir.resolve("pattern_notes.dat"), "x");
        try {
            // Only the file for the unknown id counts as unused.
            assertEquals(List.of("Deleted 1 unused Pattern files"), TestGame.run("allanex pattern gc"));
            assertTrue(Files.exists(kept) && !Files.exists(stray) && Files.exists(other));
        } finally {
            Files.deleteIfExists(kept);
            Files.deleteIfExists(stray);
            Files.deleteIfExists(other);
        }
    }
}
