/*
 * Tests tool modes and mining behaviours reached through EquipmentActionPayload key presses. press
 * sends a payload through the client packet distributor and returns the chat lines that arrived
 * after it. Each press is checked both by its message and by the stack's TOOL_MODE or ENCHANT_MODE
 * component. Mining runs through player.gameMode.destroyBlock, and before it the sledgehammer test
 * posts a LeftClickBlock event whose face sets the plane of the 3×3. Energy costs are read back
 * with PoweredItem.energy.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.PoweredToolsTest.charged;
import static dev.allanex.equipment.PoweredToolsTest.dropped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Fixture;
import dev.allanex.network.EquipmentActionPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class ModalMiningTest {
    /**
     * Notes the chat length before sending, so only the lines this press produced are returned.
     */
    private static List<String> press(byte key) {
        int from = TestGame.chatSize();
        ClientPacketDistributor.sendToServer(new EquipmentActionPayload(key));
        return TestGame.chatSince(from);
    }

    @Test
    void sledgehammerInAreaModeBreaksTheThreeByThreeFacingTheClickSkippingMuchHarderBlocks() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        ItemStack hammer = new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        // On a fresh hammer one MODE press moves from single block to 3×3.
        assertEquals(List.of("Mode: 3×3"), press(EquipmentActionPayload.MODE), "the MODE key");
        assertEquals(ToolMode.AREA3, hammer.get(AllanexComponents.TOOL_MODE.get()));
        // The wall is a 3×3 in the x-y plane centred 2 up and 6 south, so a face on the z axis is
        // the one that matches it.
        BlockPos c = at.offset(0, 2, 6);
        List<BlockPos> wall = new ArrayList<>();
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) wall.add(c.offset(x, y, 0));
        wall.forEach(w -> level.setBlockAndUpdate(w, Blocks.COBBLESTONE.defaultBlockState()));
        // Obsidian takes the top corner of the wall, and a ninth cobblestone sits directly behind
        // the centre at z+1.
        level.setBlockAndUpdate(c.offset(1, 1, 0), Blocks.OBSIDIAN.defaultBlockState());
        level.setBlockAndUpdate(c.offset(0, 0, 1), Blocks.COBBLESTONE.defaultBlockState());
        // The NORTH-face click is posted before the break, so the break that follows clears the
        // wall's plane rather than going deeper.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, c, Direction.NORTH));
        assertTrue(p.gameMode.destroyBlock(c));
        // 8 of the 9 wall blocks go: every cobblestone, with the obsidian corner left.
        assertEquals(8, wall.stream().filter(w -> level.getBlockState(w).isAir()).count());
        assertTrue(level.getBlockState(c.offset(1, 1, 0)).is(Blocks.OBSIDIAN), "50 hardness is over 1.5 + 2");
        assertTrue(level.getBlockState(c.offset(0, 0, 1)).is(Blocks.COBBLESTONE), "the plane faces the click");
        assertEquals(List.of("Mode: Single block"), press(EquipmentActionPayload.MODE), "two modes cycle");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the same key only reports that there are no modes.
        assertEquals(List.of("This tool has no modes"), press(EquipmentActionPayload.MODE));
    }

    @Test
    void excavatorInVeinModeTakesTheConnectedOreAt400FeABlock() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        ItemStack ex = charged(AllanexItems.VANTITE_EXCAVATOR.get(), 100_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, ex);
        // Two presses take the excavator from its starting mode to VEIN.
        press(EquipmentActionPayload.MODE);
        press(EquipmentActionPayload.MODE);
        assertEquals(ToolMode.VEIN, ex.get(AllanexComponents.TOOL_MODE.get()));
        BlockPos o = at.offset(0, -3, 8);
        // Five ores joined face to face, except o.east(2).above().south(), which touches
        // o.east().above() only by an edge. Clearing it shows the vein search follows diagonals.
        List<BlockPos> vein = List.of(o, o.east(), o.east().above(), o.east(2).above().south(), o.below());
        vein.forEach(v -> level.setBlockAndUpdate(v, Blocks.IRON_ORE.defaultBlockState()));
        // Three blocks west, with stone at o.west() in between, this ore is not joined to the
        // vein.
        BlockPos apart = o.west(3);
        level.setBlockAndUpdate(apart, Blocks.IRON_ORE.defaultBlockState());
        assertTrue(p.gameMode.destroyBlock(o));
        assertTrue(vein.stream().allMatch(v -> level.getBlockState(v).isAir()));
        assertTrue(level.getBlockState(apart).is(Blocks.IRON_ORE));
        assertTrue(level.getBlockState(o.west()).is(Blocks.STONE), "stone is no part of the vein");
        // Five vein blocks at 400 FE each, 2,000 FE in all, including the block actually broken.
        assertEquals(100_000 - 5 * 400, PoweredItem.energy(ex));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void naniteMultitoolStripsTillsAndSendsWhatItBreaksToItsLinkedBuffer() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        ItemStack tool = charged(AllanexItems.NANITE_MULTITOOL.get(), 100_000);
        BlockPos log = at.offset(3, 0, 0), dirt = at.offset(-3, -1, 0);
        level.setBlockAndUpdate(log, Blocks.OAK_LOG.defaultBlockState());
        level.setBlockAndUpdate(dirt, Blocks.DIRT.defaultBlockState());
        // Using the charged multitool on the top face of a log strips it.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, tool, log, Direction.UP));
        assertTrue(level.getBlockState(log).is(Blocks.STRIPPED_OAK_LOG));
        p.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, tool, dirt, Direction.UP));
        assertTrue(level.getBlockState(dirt).is(Blocks.FARMLAND), "sneaking hoes");

        // sneak-use on a matter buffer links it; broken blocks then go to the cache as matter
        BlockPos buffer = at.offset(0, 0, -6);
        // The buffer is placed as a multi-block facing north. The sneak-use on it still holds,
        // since shift is released only after.
        Fixture.placeBig(buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, tool, buffer, Direction.UP));
        p.setShiftKeyDown(false);
        // The link is kept on the stack in MATTER_LINK as the buffer's position.
        assertEquals(buffer, tool.get(AllanexComponents.MATTER_LINK.get()).pos());
        BlockPos cobble = at.offset(0, 0, 6);
        level.setBlockAndUpdate(cobble, Blocks.COBBLESTONE.defaultBlockState());
        // Energy is read just before the break so the 120 FE cost can be checked alone.
        int fe = PoweredItem.energy(tool);
        assertTrue(p.gameMode.destroyBlock(cobble));
        assertEquals(0, dropped(cobble, Items.COBBLESTONE), "the drop is absorbed");
        assertEquals(1, MatterLink.cache(tool));
        assertEquals(fe - 100 - 20, PoweredItem.energy(tool), "100 FE the block, 20 the item");
        var mb = (MatterBufferBlockEntity) level.getBlockEntity(buffer);
        // free() is read before the cache drains, so its change of one can be checked once the
        // cached unit has gone home.
        long free = mb.free();
        // Up to 10 ticks are allowed for the cached unit to move to the buffer.
        assertTrue(TestGame.tickUntil(() -> MatterLink.cache(tool) == 0, 10), "the cache streams home");
        assertEquals(free + 1, mb.free());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // without charge it transforms nothing
        level.setBlockAndUpdate(log, Blocks.OAK_LOG.defaultBlockState());
        // An uncharged multitool passes the use on and the log stays unstripped.
        assertEquals(InteractionResult.PASS, Fixture.useOn(p, charged(AllanexItems.NANITE_MULTITOOL.get(), 0), log, Direction.UP));
        assertTrue(level.getBlockState(log).is(Blocks.OAK_LOG));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aegisMultitoolEnchantKeyCyclesSilkTouchFortuneAndNone() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        ItemStack tool = charged(AllanexItems.AEGIS_MULTITOOL.get(), 1_000);
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Enchantment levels are queried by registry holder, so Silk Touch and Fortune are looked
        // up from the level's enchantment registry.
        var enchantments = TestGame.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var silk = enchantments.getOrThrow(Enchantments.SILK_TOUCH);
        var fortune = enchantments.getOrThrow(Enchantments.FORTUNE);
        // The first ENCHANT press sets SILK with Silk Touch I, the second swaps it for Fortune
        // III, and the third removes both.
        press(EquipmentActionPayload.ENCHANT);
        assertEquals(EnchantMode.SILK, tool.get(AllanexComponents.ENCHANT_MODE.get()));
        assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(silk, tool));
        press(EquipmentActionPayload.ENCHANT);
        assertEquals(0, EnchantmentHelper.getItemEnchantmentLevel(silk, tool), "never both");
        assertEquals(3, EnchantmentHelper.getItemEnchantmentLevel(fortune, tool));
        press(EquipmentActionPayload.ENCHANT);
        assertEquals(0, EnchantmentHelper.getItemEnchantmentLevel(fortune, tool));
        // Three MODE presses from single arrive back at single, so the tool has four modes in its
        // cycle.
        for (int i = 0; i < 3; i++) press(EquipmentActionPayload.MODE);
        assertEquals(ToolMode.SINGLE, tool.get(AllanexComponents.TOOL_MODE.get()), "single, 3 x 3, 5 x 5 and round");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.NANITE_MULTITOOL.get()));
        // The Nanite multitool is refused with a chat line and gets no enchantment.
        assertEquals(List.of("Nothing to enchant"), press(EquipmentActionPayload.ENCHANT), "only the Aegis multitool");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
