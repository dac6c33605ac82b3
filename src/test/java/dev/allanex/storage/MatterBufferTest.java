/*
 * Drives the matter buffer, the matter value table and the domain archive through a running test
 * game. It places blocks, sends client payloads as a player would and ticks the server between
 * steps, then asserts on the block entities. The buffer and archive tests open the block's menu
 * before sending payloads, since the asserts show that payloads arriving without that menu open
 * change nothing. The reload test swaps in a data pack and restores the mod's own data in a
 * finally block, so the value table the other tests read is the normal one again.
 */
package dev.allanex.storage;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.colony;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.crate;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.network.ArchiveRequestPayload;
import dev.allanex.network.MatterBufferActionPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The matter buffer (MatterBufferMenu and its payload), matter values, and the domain archive. */
class MatterBufferTest {
    /**
     * Keys for reading the buffer's per-item counts and the archive's stock, built once from the
     * plain items.
     */
    static final ItemResource COBBLE = ItemResource.of(Items.COBBLESTONE), IRON = ItemResource.of(Items.IRON_INGOT);

    /**
     * Sends one buffer action exactly as the client would, so the server side decides whether the
     * player may act, which is why the test can check that an action is ignored once the menu is
     * closed.
     */
    static void act(BlockPos pos, int action, ItemStack item) {
        ClientPacketDistributor.sendToServer(new MatterBufferActionPayload(pos, action, item));
    }

    @Test
    void bufferStoresByMatterAndExtractsAndDissolvesThroughItsMenu() {
        // The buffer is placed as a big block by its base at c; using the block above the base
        // opens a menu whose pos is still c.
        BlockPos c = TestGame.area();
        assertTrue(TestGame.placeBig(c, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH));
        MatterBufferBlockEntity b = be(c, MatterBufferBlockEntity.class);
        var p = TestGame.player();
        p.getInventory().clearContent();
        use(c.above(), ItemStack.EMPTY);
        MatterBufferMenu menu = assertInstanceOf(MatterBufferMenu.class, p.containerMenu);
        assertEquals(c, menu.pos);
        // After one AUTO action auto-dissolve reads off, so the items moved in next are stored by
        // value instead of dissolved.
        act(c, MatterBufferActionPayload.AUTO, ItemStack.EMPTY);
        assertFalse(b.autoDissolve());

        p.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 64));
        p.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT, 10));
        p.getInventory().setItem(11, new ItemStack(Items.STICK, 5));
        // Quick-moves menu slots 0 to 2 right after filling inventory slots 9 to 11, so the test
        // relies on those menu slots being those inventory slots.
        for (int i = 0; i < 3; i++) menu.quickMoveStack(p, i);
        assertEquals(64, b.count(COBBLE));
        assertEquals(10, b.count(IRON));
        assertEquals(5, p.getInventory().getItem(11).getCount(), "no matter value, not taken");
        // Cobblestone is worth 1 and an iron ingot 36, so used matter is 64 + 360 = 424.
        assertEquals(64 + 10 * 36, b.used());

        // EXTRACT with an iron ingot as the template returns all 10 stored ingots to the player
        // and leaves the buffer's iron count at zero.
        act(c, MatterBufferActionPayload.EXTRACT, new ItemStack(Items.IRON_INGOT));
        assertEquals(0, b.count(IRON));
        assertEquals(10, p.getInventory().countItem(Items.IRON_INGOT));
        // DISSOLVE turns the 64 stored cobblestone into free matter, so free becomes 64, and used
        // drops to 0 because the iron is already out.
        act(c, MatterBufferActionPayload.DISSOLVE, new ItemStack(Items.COBBLESTONE));
        assertEquals(64, b.free());
        assertEquals(0, b.used());
        p.closeContainer();
        act(c, MatterBufferActionPayload.AUTO, ItemStack.EMPTY);
        assertFalse(b.autoDissolve(), "ignored without the buffer's menu open");

        // Auto-dissolve takes dissolvable items into free matter below the reserve, and only those.
        b.setAutoDissolve(true);
        assertEquals(5, insert(c, new ItemStack(Items.DIRT, 5)));
        assertEquals(3, insert(c, new ItemStack(Items.IRON_INGOT, 3)));
        assertEquals(0, insert(c, crate(Items.DIRT, 1)), "items holding items never");
        // After 21 ticks free is 64 + 5 = 69, the five dirt having dissolved at 1 each, while the
        // three ingots stay counted as iron.
        TestGame.tick(21);
        assertEquals(69, b.free());
        assertEquals(3, b.count(IRON));
    }

    @Test
    void matterValuesFollowTheirChainsTagsAndTheDomainTier() {
        // Values are asked for at domain tier 5 unless stated: an ingot is 36, a nugget 36 / 9 = 4
        // and a block 9 × 36 = 324.
        assertEquals(36, MatterValues.of(new ItemStack(Items.IRON_INGOT), 5));
        assertEquals(4, MatterValues.of(new ItemStack(Items.IRON_NUGGET), 5), "a ninth of an ingot");
        assertEquals(324, MatterValues.of(new ItemStack(Items.IRON_BLOCK), 5));
        // Raw iron is the ingot's 36 times a tier multiplier, 6 at tier 5 and 8 at tier 6; a raw
        // iron block is nine of those, 9 × 216 = 1944.
        assertEquals(36 * 6, MatterValues.of(new ItemStack(Items.RAW_IRON), 5), "raw ore at the T5 multiplier");
        assertEquals(36 * 8, MatterValues.of(new ItemStack(Items.RAW_IRON), 6), "and at T6");
        assertEquals(9 * 36 * 6, MatterValues.of(new ItemStack(Items.RAW_IRON_BLOCK), 5));
        assertEquals(1, MatterValues.of(new ItemStack(Items.STONE), 5), "by block tag");
        // A stick has no value and is not accepted; neither is a crate with items in it, even
        // though iron itself has a value.
        assertEquals(0, MatterValues.of(new ItemStack(Items.STICK), 5));
        assertFalse(MatterValues.accepted(new ItemStack(Items.STICK), 5));
        assertFalse(MatterValues.accepted(crate(Items.IRON_INGOT, 1), 5));
    }

    @Test
    void aDataPackWhoseRulesFormACycleIsRefusedOnReloadAndTheTableInUseStays(@TempDir Path pack) throws Exception {
        TestGame.area();
        // The pack's table derives stick from dirt and dirt from stick, a two-item cycle that has
        // no base value.
        Files.writeString(Files.createDirectories(pack.resolve("data/allanex")).resolve("matter_values.json"),
                "{\"items\":{\"minecraft:stick\":{\"of\":\"minecraft:dirt\"},\"minecraft:dirt\":{\"of\":\"minecraft:stick\"}}}");
        // The loader sees the temporary directory besides the test classpath, so the resource
        // manager built from it also reads the cycling matter_values.json.
        try (URLClassLoader withPack = new URLClassLoader(new URL[] {pack.toUri().toURL()}, TestGame.class.getClassLoader())) {
            RuntimeException refused = assertThrows(RuntimeException.class, () -> TestGame.server()
                    .reloadResources(new MultiPackResourceManager(PackType.SERVER_DATA, withPack)));
            // The refusal must mention the cycle, and the values checked next still come from the
            // table loaded before: stick stays 0 and iron 36.
            assertTrue(refused.getMessage().contains("cycle"), refused::toString);
            assertEquals(0, MatterValues.of(new ItemStack(Items.STICK), 5), "the table in use stays");
            assertEquals(36, MatterValues.of(new ItemStack(Items.IRON_INGOT), 5));
        } finally {
            // Reloading from the plain test class loader puts the normal data back whether or not
            // the asserts passed.
            TestGame.server().reloadResources(new MultiPackResourceManager(PackType.SERVER_DATA, TestGame.class.getClassLoader()));
        }
    }

    @Test
    void archiveDeliversTheDomainsStockToItsBufferOrAConduitChannel() {
        // Layout: the archive three east of the colony core, a tally board four south with the
        // source crate two east of it, and a conduit six west of the core facing west into an
        // output crate.
        BlockPos core = TestGame.area(), arch = core.east(3), board = core.south(4), crate = board.east(2);
        BlockPos rx = core.west(6), out = rx.west();
        colony(core, 5);
        place(board, AllanexBlocks.TALLY_BOARD.get().defaultBlockState());
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        insert(crate, new ItemStack(Items.IRON_INGOT, 50));
        place(arch, AllanexBlocks.DOMAIN_ARCHIVE.get().defaultBlockState());
        place(rx, AllanexBlocks.MATTER_CONDUIT.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.WEST));
        place(out, AllanexBlocks.CRATE.get().defaultBlockState());
        // A receiving conduit on channel 4 is the target that a request addressed to channel 4 is
        // delivered through.
        be(rx, MatterConduitBlockEntity.class).setMode(MatterConduitBlockEntity.Mode.RECEIVE);
        be(rx, MatterConduitBlockEntity.class).setChannel(4);
        DomainArchiveBlockEntity a = be(arch, DomainArchiveBlockEntity.class);
        TestGame.tick(2);
        // Unpowered the archive reports NO_POWER; filled to CAPACITY it turns ACTIVE, finds one
        // source and reads 50 iron from it.
        assertEquals(DomainArchiveBlockEntity.Status.NO_POWER, a.status());

        a.energy().fill(DomainArchiveBlockEntity.CAPACITY);
        TestGame.tick(2);
        assertEquals(DomainArchiveBlockEntity.Status.ACTIVE, a.status());
        assertEquals(1, a.sources(), "the crate beside the tally board");
        // stock() maps each resource to an array whose first element the test reads as the amount
        // held.
        assertEquals(50L, a.stock().get(IRON)[0]);

        // The archive's menu is opened first so the two request payloads are acted on before it is
        // closed again.
        use(arch, ItemStack.EMPTY);
        ClientPacketDistributor.sendToServer(new ArchiveRequestPayload(arch, new ItemStack(Items.IRON_INGOT), 20, DomainArchiveBlockEntity.TO_BUFFER));
        ClientPacketDistributor.sendToServer(new ArchiveRequestPayload(arch, new ItemStack(Items.IRON_INGOT), 10, 4));
        TestGame.player().closeContainer();
        TestGame.tick(3);
        // After three ticks 20 ingots are in the archive's buffer and 10 in the output crate,
        // leaving 50 − 20 − 10 = 20 in the source crate.
        assertEquals(20, a.buffer().getAmountAsInt(0));
        assertEquals(10, count(out, Items.IRON_INGOT), "through the channel-4 conduit into its crate");
        assertEquals(20, count(crate, Items.IRON_INGOT));
        assertEquals(0, insert(arch, new ItemStack(Items.DIRT)), "the buffer is the archive's alone");

        // A second archive in the same domain stays idle.
        place(arch.east(2), AllanexBlocks.DOMAIN_ARCHIVE.get().defaultBlockState());
        // The second archive is filled too, so its DUPLICATE status comes from the first archive
        // already active in this domain, not from lack of power.
        be(arch.east(2), DomainArchiveBlockEntity.class).energy().fill(DomainArchiveBlockEntity.CAPACITY);
        TestGame.tick(2);
        assertEquals(DomainArchiveBlockEntity.Status.DUPLICATE, be(arch.east(2), DomainArchiveBlockEntity.class).status());
    }
}
