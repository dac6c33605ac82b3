/*
 * Sends each kind of mod payload through the in-process network and checks that the handler ran.
 * Client-to-server payloads go through ClientPacketDistributor.sendToServer and their effect is
 * read from server state such as item components, colony fields or the depot name.
 * Server-to-client payloads go through PacketDistributor.sendToPlayer and are read from
 * client-side stores (ClientColony, ClientSpans, BeamVisuals, the client level's block entity).
 * Every assertion reads the result straight after the send, so the test relies on each packet
 * being handled before that call returns. Oversized argument lists or strings are expected to
 * throw while being written to the wire.
 */
package dev.allanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.client.ClientColony;
import dev.allanex.client.render.BeamVisuals;
import dev.allanex.client.render.ClientSpans;
import dev.allanex.client.screen.MultimeterScreen;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyMenu;
import dev.allanex.colony.Fixture;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.ToolMode;
import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.worker.WorkerEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Each payload group travels through its stream codec (the in-process wire) and reaches its handler. */
class AllanexNetworkTest {
    private static void send(byte action) {
        // Wraps one action byte as the held player would send it, so the handler resolves the
        // player and their items on the server side.
        ClientPacketDistributor.sendToServer(new EquipmentActionPayload(action));
    }

    @Test
    void equipmentActionCyclesModeTogglesSuitAndCyclesEnchant() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        ItemStack hammer = new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        send(EquipmentActionPayload.MODE);
        // The hammer starts with no TOOL_MODE component; the first press gives AREA3 and the
        // second comes back to SINGLE.
        assertEquals(ToolMode.AREA3, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()));
        send(EquipmentActionPayload.MODE);
        assertEquals(ToolMode.SINGLE, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()), "wraps to the first mode");
        send((byte) 7);
        // Action 7 leaves the mode unchanged, and apply with -1 returns null, so an unknown action
        // yields neither a change nor a message.
        assertEquals(ToolMode.SINGLE, p.getMainHandItem().get(AllanexComponents.TOOL_MODE.get()), "unknown action: nothing");
        assertNull(EquipmentActionPayload.apply(p, (byte) -1));

        // a plain item is not modal: left untouched
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        // apply is called directly to read the message the handler returns; on a stick it returns
        // the mode.none key and adds no TOOL_MODE component.
        assertEquals("message.allanex.mode.none", key(EquipmentActionPayload.apply(p, EquipmentActionPayload.MODE)));
        assertFalse(p.getMainHandItem().has(AllanexComponents.TOOL_MODE.get()));

        // suit: none worn, then a worn rig switches off, then on again
        assertEquals("message.allanex.suit.none", key(EquipmentActionPayload.apply(p, EquipmentActionPayload.SUIT)));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AllanexItems.EXO_RIG_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AllanexItems.EXO_RIG_LEGS.get()));
        // With both chest and legs worn, one SUIT press writes SUIT_ENABLED = false on each piece;
        // the direct apply that follows turns them back on and returns suit.on.
        send(EquipmentActionPayload.SUIT);
        assertEquals(Boolean.FALSE, p.getItemBySlot(EquipmentSlot.CHEST).get(AllanexComponents.SUIT_ENABLED.get()));
        assertEquals(Boolean.FALSE, p.getItemBySlot(EquipmentSlot.LEGS).get(AllanexComponents.SUIT_ENABLED.get()));
        assertEquals("message.allanex.suit.on", key(EquipmentActionPayload.apply(p, EquipmentActionPayload.SUIT)));
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);

        // enchant: only the Aegis multitool cycles
        assertEquals("message.allanex.enchant.none", key(EquipmentActionPayload.apply(p, EquipmentActionPayload.ENCHANT)));
        // The stick still in hand gave enchant.none; on the multitool one ENCHANT press moves the
        // stored mode from NONE to NONE.next().
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.AEGIS_MULTITOOL.get()));
        send(EquipmentActionPayload.ENCHANT);
        assertEquals(EnchantMode.NONE.next(), p.getMainHandItem().get(AllanexComponents.ENCHANT_MODE.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static String key(net.minecraft.network.chat.Component c) {
        // Returns the translation key for translatable text and the literal string otherwise, so
        // assertions compare keys without loading any language.
        return c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t ? t.getKey() : c.getString();
    }

    @Test
    void colonyActionChangesTheColonyAndTheOpenScreenIsResynced() {
        BlockPos at = TestGame.area();
        ServerPlayer p = TestGame.player();
        Colony c = Fixture.colony(at, 2);
        // Starting from MANUAL makes the later switch to ASSISTED observable.
        c.autonomy = Colony.Autonomy.MANUAL;
        ColonyMenu.open(p, c, ColonyMenu.Mode.CORE, at);
        assertEquals(c.id, ClientColony.colony(), "opening the menu syncs the colony to the client");
        // The version is captured after the opening sync, so any later increase can only come from
        // the action handler pushing fresh state.
        int version = ClientColony.version();

        // The action name and its string arguments travel together; the server sets ASSISTED, and
        // the client's first tab shows "assisted" under the "autonomy" key.
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "autonomy", List.of("assisted")));
        assertEquals(Colony.Autonomy.ASSISTED, c.autonomy);
        assertTrue(ClientColony.version() > version, "the handler pushes fresh state to the open screen");
        assertEquals("assisted", ClientColony.tab(0).getString("autonomy").orElse(""));

        // trusted is not owner: renaming is refused, with the no-rights line
        int chat = TestGame.chatSize();
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "rename", List.of("Mine")));
        assertEquals("Test colony", c.name);
        // The refused rename leaves the default name and adds exactly one chat line for the
        // player.
        assertEquals(chat + 1, TestGame.chatSize());

        // a worker of another colony is not recalled to this one's core
        Colony other = Fixture.colony(at.east(48), 2);
        // The porter is spawned about 40 blocks east of this colony and bound to the other one.
        // The recall from this colony must leave its home at three blocks south of the other
        // colony's core.
        WorkerEntity w = AllanexEntities.PORTER.get().create(TestGame.level(), EntitySpawnReason.COMMAND);
        w.snapTo(at.getX() + 40.5, at.getY(), at.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(w);
        w.bind(other);
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "recall", List.of(w.getUUID().toString())));
        assertEquals(other.corePos.south(3), w.home());
        // Discarding the worker keeps it from wandering into later tests that share the level.
        w.discard();

        // a stranger (not trusted) changes nothing
        c.trusted.remove(p.getUUID());
        // Once the player is off the trusted list, the autonomy request is ignored and ASSISTED
        // stays in place.
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "autonomy", List.of("autonomous")));
        assertEquals(Colony.Autonomy.ASSISTED, c.autonomy);
        // unknown colony: ignored
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(UUID.randomUUID(), "autonomy", List.of("manual")));
        // more than 8 arguments do not fit the wire
        assertThrows(RuntimeException.class, () -> ClientPacketDistributor.sendToServer(
                new ColonyActionPayload(c.id, "stock", List.of("1", "2", "3", "4", "5", "6", "7", "8", "9"))));
        // Closing the menu ends the colony screen session so later tests start with the inventory
        // menu.
        p.closeContainer();
    }

    @Test
    void depotNameIsSetOnlyWithItsMenuOpen() {
        // The depot sits one block above the area origin, so the position used for name packets is
        // at, not the area itself.
        BlockPos at = TestGame.area().above();
        ServerPlayer p = TestGame.player();
        TestGame.level().setBlock(at, AllanexBlocks.DEPOT.get().defaultBlockState(), Block.UPDATE_ALL);
        DepotBlockEntity depot = (DepotBlockEntity) TestGame.level().getBlockEntity(at);

        ClientPacketDistributor.sendToServer(new DepotNamePayload(at, "Closed"));
        // The name packet arrives while only the inventory menu is open, so the name stays empty.
        assertEquals("", depot.siteName(), "no menu open: ignored");

        // Clicking the depot with an empty hand opens its menu, which the next line checks by
        // comparing against the player's inventory menu.
        Fixture.click(ItemStack.EMPTY, at);
        assertNotEquals(p.inventoryMenu, p.containerMenu, "the depot's menu opened");
        ClientPacketDistributor.sendToServer(new DepotNamePayload(at.above(), "Elsewhere"));
        assertEquals("", depot.siteName(), "a name for another position is ignored");
        // Surrounding spaces are trimmed: "  North yard " is stored as "North yard".
        ClientPacketDistributor.sendToServer(new DepotNamePayload(at, "  North yard "));
        assertEquals("North yard", depot.siteName());
        assertThrows(RuntimeException.class, () -> ClientPacketDistributor.sendToServer(
                new DepotNamePayload(at, "x".repeat(33))), "over 32 characters does not fit the wire");
        // The 33-character name failed during encoding, so the stored name is still the last
        // accepted one.
        assertEquals("North yard", depot.siteName());
        p.closeContainer();
    }

    @Test
    void spanListFollowsSpansLaidAndRemoved() {
        BlockPos at = TestGame.area();
        BlockPos a = at.east(2), b = at.east(10);
        assertTrue(TestGame.placeBig(a, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH));
        assertTrue(TestGame.placeBig(b, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH));
        // Counting first means spans left by other tests do not affect the +1 and -1 checks.
        int before = ClientSpans.size();
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(TestGame.level(), a, b, CableTier.COPPER));
        assertEquals(before + 1, ClientSpans.size());
        // The span's ends are near the pole centres rather than exactly on them, so it is found by
        // distance.
        ClientSpans.Span span = spanNear(a);
        assertNotNull(span);
        assertEquals(CableTier.COPPER, span.tier);
        // The supplier prints the client-side endpoint only if the check fails.
        assertTrue(span.b.distanceTo(Vec3.atCenterOf(b)) < 4, span.b::toString);

        assertTrue(Grid.removeSpan(TestGame.level(), a, b));
        assertEquals(before, ClientSpans.size());
        // Removal drops the span from the client list entirely, so lookup by its old id returns
        // null.
        assertNull(ClientSpans.get(span.id));
    }

    private static ClientSpans.Span spanNear(BlockPos a) {
        // Returns the first client span whose a end lies within 4 blocks of the centre of a, or
        // null when none does.
        for (ClientSpans.Span s : ClientSpans.all()) if (s.a.distanceTo(Vec3.atCenterOf(a)) < 4) return s;
        return null;
    }

    @Test
    void multimeterReadingOpensItsScreenOnTheClient() {
        BlockPos at = TestGame.area();
        BlockPos a = at.east(2), b = at.east(8);
        TestGame.placeBig(a, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        TestGame.placeBig(b, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        Grid.addSpan(TestGame.level(), a, b, CableTier.COPPER);
        // Clearing the screen first prevents a stale screen from another test satisfying or
        // spoiling the null check.
        Minecraft.getInstance().gui.setScreen(null);

        // at.east(5) lies between the two poles at east(2) and east(8), where there is no node, so
        // no reading and no screen.
        Fixture.useOn(TestGame.player(), new ItemStack(AllanexItems.MULTIMETER.get()), at.east(5), Direction.UP);
        assertNull(Minecraft.getInstance().gui.screen(), "no node: no reading");
        // Used on pole a, a grid node, the multimeter reading reaches the client and opens
        // MultimeterScreen.
        Fixture.useOn(TestGame.player(), new ItemStack(AllanexItems.MULTIMETER.get()), a, Direction.UP);
        assertInstanceOf(MultimeterScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);
        // Emptying the hand keeps the multimeter out of later tests.
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void beamVisualIsDrawnForItsTicksThenDropped() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        // Arguments are the player's entity id, the start, an end 16 blocks along +Z, a life of 5
        // ticks, a colour, the beam kind and a width-like float.
        int before = BeamVisuals.count();
        PacketDistributor.sendToPlayer(p, new BeamVisualPayload(p.getId(), p.position(), p.position().add(0, 0, 16),
                5, 0xFF40C0FF, BeamVisualPayload.KIND_LANCE, 0.2f));
        assertEquals(before + 1, BeamVisuals.count());
        TestGame.tick(5);
        // The beam stays for five ticks and is gone on the sixth.
        assertEquals(before + 1, BeamVisuals.count(), "drawn for its 5 ticks");
        TestGame.tick(1);
        assertEquals(before, BeamVisuals.count(), "then dropped");
        // rail, stream and restore beams are particle trails, not ribbons
        PacketDistributor.sendToPlayer(p, new BeamVisualPayload(p.getId(), p.position(), p.position().add(0, 0, 16),
                5, 0xFF40C0FF, BeamVisualPayload.KIND_RAIL, 0.2f));
        // A KIND_RAIL payload still reaches the client but adds no entry to BeamVisuals.
        assertEquals(before, BeamVisuals.count());
    }

    @Test
    void transitDeltaOpsApplyInOrderToTheOwnersSegment() {
        BlockPos at = TestGame.area().above();
        TestGame.level().setBlock(at, AllanexBlocks.CHUTE.get().defaultBlockState(), Block.UPDATE_ALL);
        // the handler works on the client's copy of the chute
        ChuteBlockEntity chute = (ChuteBlockEntity) Minecraft.getInstance().level.getBlockEntity(at);
        ServerPlayer p = TestGame.player();
        // The server game time is passed as the delta's time.
        long now = TestGame.level().getGameTime();
        // The entry count is recorded first so the add and remove checks are relative to whatever
        // the chute already holds.
        int size = chute.segment().entries.size();
        PacketDistributor.sendToPlayer(p, new TransitDeltaPayload(at, now, List.of(
                new TransitDeltaPayload.Op(TransitDeltaPayload.ADD, 9001, new ItemStack(Items.COBBLESTONE), 3),
                new TransitDeltaPayload.Op(TransitDeltaPayload.BLOCK, 0, ItemStack.EMPTY, 0))));
        // After ADD then BLOCK, the client segment is blocked and holds one more entry, id 9001,
        // holding cobblestone.
        assertTrue(chute.segment().blocked);
        assertEquals(size + 1, chute.segment().entries.size());
        assertTrue(chute.segment().entries.stream().anyMatch(e -> e.id == 9001 && e.stack.is(Items.COBBLESTONE)));
        // a later op overrides an earlier one; any other kind clears the flag
        PacketDistributor.sendToPlayer(p, new TransitDeltaPayload(at, now, List.of(
                new TransitDeltaPayload.Op(TransitDeltaPayload.REMOVE, 9001, ItemStack.EMPTY, 0),
                new TransitDeltaPayload.Op(TransitDeltaPayload.BLOCK, 0, ItemStack.EMPTY, 0),
                new TransitDeltaPayload.Op((byte) 9, 0, ItemStack.EMPTY, 0))));
        // The ops apply in order: REMOVE takes out entry 9001, BLOCK sets the flag, and the
        // unknown kind 9 that comes last clears it again.
        assertFalse(chute.segment().blocked);
        assertEquals(size, chute.segment().entries.size());
        // a position that is no transit owner: the whole delta is dropped
        PacketDistributor.sendToPlayer(p, new TransitDeltaPayload(at.above(), now, List.of(
                new TransitDeltaPayload.Op(TransitDeltaPayload.BLOCK, 0, ItemStack.EMPTY, 0))));
        // BLOCK would have set the flag if applied, but at.above() holds no transit owner, so the
        // delta never reached a segment and the flag stays false.
        assertFalse(chute.segment().blocked);
    }
}
