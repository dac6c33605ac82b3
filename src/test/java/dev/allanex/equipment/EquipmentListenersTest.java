package dev.allanex.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

/** Equipment behaviours reached through the game events that fire them. */
class EquipmentListenersTest {
    @Test
    void anAreaModeHammerBreaksTheSquareAcrossTheClickedFace() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        BlockPos wall = at.offset(0, 2, 4);
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++) level.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wall.offset(1, 1, 0), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        FakePlayer miner = Fixture.fake("tmisc-miner2");
        ItemStack hammer = new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get());
        hammer.set(AllanexComponents.TOOL_MODE.get(), ToolMode.AREA3);
        miner.setItemInHand(InteractionHand.MAIN_HAND, hammer);

        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(miner, wall, Direction.NORTH));
        assertTrue(miner.gameMode.destroyBlock(wall));
        int broken = 0;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) if (level.getBlockState(wall.offset(x, y, 0)).isAir()) broken++;
        assertEquals(8, broken, "the 3x3 in the wall's plane, less the much harder obsidian");
        assertTrue(level.getBlockState(wall.offset(1, 1, 0)).is(Blocks.OBSIDIAN));
        assertTrue(level.getBlockState(wall.offset(2, 0, 0)).is(Blocks.STONE), "nothing past the square");

        // in single mode only the block itself goes
        hammer.set(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE);
        assertTrue(miner.gameMode.destroyBlock(wall.offset(2, 2, 0)));
        assertTrue(level.getBlockState(wall.offset(2, 1, 0)).is(Blocks.STONE));
    }

    @Test
    void leavingTheGrappleLineSparesTheFallForTwoSeconds() {
        BlockPos at = TestGame.area();
        // far from the player, whom husks would go for
        Husk spared = husk(at.offset(60, 12, 0)), hurt = husk(at.offset(63, 12, 0));
        GrappleLauncherItem.protect(spared);
        float full = spared.getHealth();
        assertTrue(TestGame.tickUntil(() -> hurt.getHealth() < full, 30), "the fall hurts the unprotected husk");
        assertEquals(64.0, spared.getY(), 1e-6, "both landed");
        assertEquals(full, spared.getHealth(), "no fall damage inside the window");
        spared.discard();
        hurt.discard();
    }

    private static Husk husk(BlockPos p) {
        Husk h = EntityTypes.HUSK.create(TestGame.level(), EntitySpawnReason.COMMAND);
        h.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(h);
        return h;
    }

    private static boolean hudShowsTether() {
        boolean[] seen = {false};
        var layer = TestGame.game().guiLayers().stream().filter(l -> l.id().equals(Allanex.id("equipment_hud"))).findFirst()
                .orElseThrow().layer();
        layer.render(new GuiGraphicsExtractor(Gui.GUI_WIDTH, Gui.GUI_HEIGHT) {
            @Override
            public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
                if (text.getContents() instanceof TranslatableContents t && t.getKey().equals("hud.allanex.tether")) seen[0] = true;
            }
        }, DeltaTracker.ZERO);
        return seen[0];
    }

    @Test
    void wearingTheFullAegisSetSendsItsStatusToTheHudUntilItComesOff() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        List<ItemStack> set = List.of(new ItemStack(AllanexItems.AEGIS_HELMET.get()), new ItemStack(AllanexItems.AEGIS_CHEST.get()),
                new ItemStack(AllanexItems.AEGIS_LEGS.get()), new ItemStack(AllanexItems.AEGIS_BOOTS.get()));
        for (int i = 0; i < 3; i++) p.setItemSlot(slots[i], set.get(i));
        TestGame.tick(AegisTether.STATUS_PERIOD);
        assertFalse(hudShowsTether(), "three pieces are no set");
        p.setItemSlot(EquipmentSlot.FEET, set.get(3));
        assertTrue(AegisRule.fullSet(p));
        assertTrue(TestGame.tickUntil(EquipmentListenersTest::hudShowsTether, AegisTether.STATUS_PERIOD + 1), "status sent");
        for (EquipmentSlot s : slots) p.setItemSlot(s, ItemStack.EMPTY);
        assertTrue(TestGame.tickUntil(() -> !hudShowsTether(), AegisTether.STATUS_PERIOD + 1), "taken off: the line goes");
    }
}
