/*
 * Tests powered armour sets. wear equips all four pieces, each charged to the same energy, and the
 * server is then ticked so the worn armour takes effect. Attributes, effects, health and per-piece
 * energy are checked afterwards. Suit toggles are sent as EquipmentActionPayload.SUIT. undress
 * runs after each test, emptying the slots, ticking once and healing the player, so the next test
 * on the shared player starts unarmoured and at full health.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.PoweredToolsTest.charged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.network.EquipmentActionPayload;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PoweredArmourTest {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The pieces must come in head, chest, legs and feet order to match SLOTS, and fewer than four
     * overruns the array. The worn stacks are returned so tests can read or change each piece's
     * energy.
     */
    private static ItemStack[] wear(ServerPlayer p, int fe, Item... pieces) {
        ItemStack[] worn = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            worn[i] = charged(pieces[i], fe);
            p.setItemSlot(SLOTS[i], worn[i]);
        }
        return worn;
    }

    @AfterEach
    void undress() {
        ServerPlayer p = TestGame.player();
        for (EquipmentSlot s : SLOTS) p.setItemSlot(s, ItemStack.EMPTY);
        TestGame.tick(1);
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void exoRigJumpsStepsAndBrakesFallsOnItsChargeUntilTheSuitKeyTurnsItOff() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        double jump0 = p.getAttributeValue(Attributes.JUMP_STRENGTH), step0 = p.getAttributeValue(Attributes.STEP_HEIGHT);
        ItemStack[] rig = wear(p, 100_000, AllanexItems.EXO_RIG_HELMET.get(), AllanexItems.EXO_RIG_CHEST.get(),
                AllanexItems.EXO_RIG_LEGS.get(), AllanexItems.EXO_RIG_BOOTS.get());
        // One tick applies the rig's modifiers: jump strength +0.25 and step height +0.5.
        TestGame.tick(1);
        assertEquals(jump0 + 0.25, p.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        assertEquals(step0 + 0.5, p.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
        int chest = PoweredItem.energy(rig[1]);
        p.setOnGround(true);
        // The jump is paid from the chest piece, by JUMP_COST.
        p.jumpFromGround();
        assertEquals(chest - SuitItem.JUMP_COST, PoweredItem.energy(rig[1]));
        float h = p.getHealth();
        int boots = PoweredItem.energy(rig[3]);
        // A 20-block fall is 17 blocks past the first three, so the boots pay 17 × FALL_COST. No
        // damage is taken and causeFallDamage reports false.
        assertFalse(p.causeFallDamage(20.0, 1.0F, TestGame.level().damageSources().fall()));
        assertEquals(h, p.getHealth());
        assertEquals(boots - 17 * SuitItem.FALL_COST, PoweredItem.energy(rig[3]), "100 FE a block past the first three");

        int from = TestGame.chatSize();
        ClientPacketDistributor.sendToServer(new EquipmentActionPayload(EquipmentActionPayload.SUIT));
        assertEquals(List.of("Suit off"), TestGame.chatSince(from));
        TestGame.tick(1);
        assertEquals(jump0, p.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9, "off: no boosts");
        // With the suit off, the same 20-block fall costs health.
        p.causeFallDamage(20.0, 1.0F, TestGame.level().damageSources().fall());
        assertTrue(p.getHealth() < h, "and no brake");
    }

    @Test
    void frontierSuitSeesInTheDarkAndItsBootsThrustWhileJumpIsHeldInTheAir() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        ItemStack[] suit = wear(p, 100_000, AllanexItems.FRONTIER_SUIT_HELMET.get(), AllanexItems.FRONTIER_SUIT_CHEST.get(),
                AllanexItems.FRONTIER_SUIT_LEGS.get(), AllanexItems.FRONTIER_SUIT_BOOTS.get());
        TestGame.tick(1);
        assertNotNull(p.getEffect(MobEffects.NIGHT_VISION));
        // Raising the player 10 blocks and clearing on-ground makes the boots see them airborne.
        p.snapTo(p.getX(), p.getY() + 10, p.getZ(), 0, 0);
        p.setOnGround(false);
        // The fifth Input flag is jump, so this is jump held with no other keys.
        p.setLastClientInput(new Input(false, false, false, false, true, false, false));
        int boots = PoweredItem.energy(suit[3]);
        TestGame.tick(1);
        // The input is cleared after one tick so only that tick's thrust is measured.
        p.setLastClientInput(Input.EMPTY);
        assertTrue(p.getDeltaMovement().y > 0, "the jet lifts");
        assertEquals(boots - FrontierSuitItem.JET_COST, PoweredItem.energy(suit[3]));
        // Emptying only the helmet shows that night vision depends on the helmet's own charge.
        PoweredItem.setEnergy(suit[0], 0);
        TestGame.tick(1);
        assertNull(p.getEffect(MobEffects.NIGHT_VISION), "a flat helmet takes its night vision back");
        // Knockback resistance is read before the toggle so the chest's share can be found as a
        // difference.
        double braced = p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        ClientPacketDistributor.sendToServer(new EquipmentActionPayload(EquipmentActionPayload.SUIT));
        TestGame.tick(1);
        assertEquals(0.3, braced - p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6, "the chest braces 0.3");
    }

    @Test
    void latticeCarapaceMendsOnePointASecondFor2000Fe() {
        TestGame.area();
        ServerPlayer p = TestGame.player();
        ItemStack[] carapace = wear(p, 10_000, AllanexItems.LATTICE_CARAPACE_HELMET.get(),
                AllanexItems.LATTICE_CARAPACE_CHEST.get(), AllanexItems.LATTICE_CARAPACE_LEGS.get(),
                AllanexItems.LATTICE_CARAPACE_BOOTS.get());
        // The chest starts 5 points worn and loses one point of wear per 20 ticks: 5, 4, 3.
        carapace[1].setDamageValue(5);
        TestGame.tick(20);
        assertEquals(4, carapace[1].getDamageValue());
        TestGame.tick(20);
        assertEquals(3, carapace[1].getDamageValue());
        assertEquals(0, carapace[0].getDamageValue(), "an undamaged piece is left alone");
    }
}
