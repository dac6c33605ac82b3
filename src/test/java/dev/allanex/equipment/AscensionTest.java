/*
 * Tests a colony grid fed by a Singularity Core, which is built once in rig and shared by every
 * test through the static fields. The Forge of Ascension swaps worn Lattice Carapace pieces for
 * Aegis pieces one at a time and hands a piece back when power fails. A bastion block resists
 * breaking and blasts only while the core is online. Aegis armour charges from the grid nearby and
 * jumps for free there. power resets the core's stored energy before each scenario, and undress
 * strips armour after each test.
 */
package dev.allanex.equipment;

import static dev.allanex.equipment.PoweredToolsTest.charged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Fixture;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Forge of Ascension, the bastion and the Aegis armour, on one colony grid held by a Singularity Core. */
class AscensionTest {
    /**
     * The slot order, head to feet, matches the order in which wear reads its pieces argument.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Set once in rig; at is the colony origin and forge the forge's block position.
     */
    private static BlockPos at, forge;
    private static Colony colony;
    private static SingularityCoreBlockEntity core;

    /** A T6 colony; an ignited core with a phase node on top, wrenched to a phase node tapping the forge. */
    @BeforeAll
    static void rig() {
        at = TestGame.area();
        ServerLevel level = TestGame.level();
        colony = Fixture.colony(at, 6);
        // The core stands twelve blocks west of the colony origin, and its phase node sits five
        // blocks above it.
        BlockPos c = at.offset(-12, 0, 0);
        Fixture.placeBig(c, AllanexBlocks.SINGULARITY_CORE.get(), Direction.NORTH);
        core = (SingularityCoreBlockEntity) level.getBlockEntity(c);
        level.setBlockAndUpdate(c.above(5), AllanexBlocks.PHASE_NODE.get().defaultBlockState());
        forge = at.offset(6, 0, 0);
        Fixture.placeBig(forge, AllanexBlocks.FORGE_OF_ASCENSION.get(), Direction.NORTH);
        // A second phase node two blocks west of and three above the forge; the wrench links it to
        // the core's node.
        BlockPos tap = forge.west(2).above(3);
        level.setBlockAndUpdate(tap, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        ServerPlayer p = TestGame.player();
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, wrench, c.above(5), Direction.UP));
        // Chat written after this point is shown in the failure message if the link fails.
        int from = TestGame.chatSize();
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, wrench, tap, Direction.UP), () -> "the wrench links phase nodes " + TestGame.chatSince(from));
        // Empties the main hand so the wrench does not stay held into the tests.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        core.ignite();
        core.ignitionBuffer().fill(SingularityCoreBlockEntity.IGNITION_FE);
        // Two ticks let the filled ignition buffer bring the core ONLINE.
        TestGame.tick(2);
        assertEquals(SingularityCoreBlockEntity.State.ONLINE, core.state());
    }

    /**
     * Sets the grid to exactly fe stored, re-igniting first because some tests stop the core; the
     * int cast holds values up to Integer.MAX_VALUE, and callers pass at most 200,000,000.
     */
    private static void power(long fe) {
        if (core.state() != SingularityCoreBlockEntity.State.ONLINE) {
            core.ignite();
            core.ignitionBuffer().fill(SingularityCoreBlockEntity.IGNITION_FE);
            TestGame.tick(2);
        }
        // Draining first keeps energy left by an earlier test from adding to fe.
        core.energy().drain(core.energy().stored());
        core.energy().fill((int) fe);
    }

    /**
     * pieces needs at least four items in SLOTS order; each is charged to fe FE before it is put
     * on.
     */
    private static void wear(ServerPlayer p, int fe, Item... pieces) {
        for (int i = 0; i < 4; i++) p.setItemSlot(SLOTS[i], charged(pieces[i], fe));
    }

    /**
     * Runs after every test so the next one starts with no armour and not sneaking.
     */
    @AfterEach
    void undress() {
        ServerPlayer p = TestGame.player();
        for (EquipmentSlot s : SLOTS) p.setItemSlot(s, ItemStack.EMPTY);
        p.setShiftKeyDown(false);
    }

    /**
     * Sneak-uses the forge with a hit on its top face, half a block above the block centre;
     * finally clears the sneak flag even if the call throws.
     */
    private static InteractionResult sneakUse(ServerPlayer p) {
        p.setShiftKeyDown(true);
        try {
            return TestGame.level().getBlockState(forge).useWithoutItem(TestGame.level(), p,
                    new BlockHitResult(Vec3.atCenterOf(forge).add(0, 0.5, 0), Direction.UP, forge, false));
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    /**
     * Returns only the chat lines added while act runs, by reading chat from the size it had
     * before.
     */
    private static List<String> said(Runnable act) {
        int from = TestGame.chatSize();
        act.run();
        return TestGame.chatSince(from);
    }

    @Test
    void forgeRefitsTheWornCarapaceIntoAegisPieceByPieceAndAbortsWhenThePowerFails() {
        ServerPlayer p = TestGame.player();
        var f = (ForgeOfAscensionBlockEntity) TestGame.level().getBlockEntity(forge);
        // The first three forge slots hold the plates, AI cores and nanite paste for the full
        // refit.
        f.inventory().put(0, new ItemStack(AllanexItems.AEGIS_PLATE.get(), 24));
        f.inventory().put(1, new ItemStack(AllanexItems.AI_CORE.get(), 4));
        f.inventory().put(2, new ItemStack(AllanexItems.NANITE_PASTE.get(), 22));
        // 10,000,000 FE is below the 50,000,000 FE the refit needs, so this level leads to the
        // refusal further down.
        power(10_000_000);
        Vec3 pad = f.pad();
        // Three blocks off the pad, so the forge refuses before it checks armour or power.
        p.snapTo(pad.x + 3, pad.y, pad.z, 0, 0);
        assertEquals(List.of("Stand on the forge's pad"), said(() -> sneakUse(p)));
        p.snapTo(pad.x, pad.y, pad.z, 0, 0);
        assertEquals(List.of("Nothing you wear can be fitted"), said(() -> sneakUse(p)));
        wear(p, 0, AllanexItems.LATTICE_CARAPACE_HELMET.get(), AllanexItems.LATTICE_CARAPACE_CHEST.get(),
                AllanexItems.LATTICE_CARAPACE_LEGS.get(), AllanexItems.LATTICE_CARAPACE_BOOTS.get());
        // With all four pieces worn, the message reports the need of 50,000,000 FE against the
        // 10,000,000 stored.
        assertEquals(List.of("The grid needs 50000000 FE stored (has 10000000 FE)"), said(() -> sneakUse(p)));
        power(200_000_000);
        assertEquals(InteractionResult.SUCCESS, sneakUse(p));
        assertEquals(ForgeOfAscensionBlockEntity.Status.FITTING, f.status());
        // locked is true for the player only while a fitting runs; it is false again once the
        // status is DONE or ABORTED.
        assertTrue(ForgeOfAscensionBlockEntity.locked(p));
        TestGame.tick(70);
        assertTrue(p.getItemBySlot(EquipmentSlot.FEET).isEmpty(), "the boots are on the forge");
        // boots put on in the emptied slot mid-stroke are moved to the inventory, not overwritten
        int exo = p.getInventory().countItem(AllanexItems.EXO_RIG_BOOTS.get());
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(AllanexItems.EXO_RIG_BOOTS.get()));
        // 70 plus 81 ticks passes the 150-tick mark at which the boots come back as Aegis.
        TestGame.tick(81);
        assertTrue(p.getItemBySlot(EquipmentSlot.FEET).is(AllanexItems.AEGIS_BOOTS.get()), "boots first, at tick 150");
        assertEquals(exo + 1, p.getInventory().countItem(AllanexItems.EXO_RIG_BOOTS.get()), "the exo-rig boots are kept");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // hands free for the next sneak-use
        assertTrue(p.getItemBySlot(EquipmentSlot.LEGS).is(AllanexItems.LATTICE_CARAPACE_LEGS.get()));
        // The other three pieces must finish within 460 more ticks.
        assertTrue(TestGame.tickUntil(() -> f.status() == ForgeOfAscensionBlockEntity.Status.DONE, 460));
        // The whole refit draws exactly the 50,000,000 FE the earlier message asked for.
        assertEquals(50_000_000L, f.drawn());
        assertTrue(AegisRule.fullSet(p));
        assertFalse(ForgeOfAscensionBlockEntity.locked(p));

        // a second fitting on a Carapace helmet: the core goes dark mid-stroke, the piece comes back
        p.setItemSlot(EquipmentSlot.HEAD, charged(AllanexItems.LATTICE_CARAPACE_HELMET.get(), 0));
        // Slots 3 to 5 restock the forge for a single helmet.
        f.inventory().put(3, new ItemStack(AllanexItems.AEGIS_PLATE.get(), 16));
        f.inventory().put(4, new ItemStack(AllanexItems.AI_CORE.get(), 1));
        f.inventory().put(5, new ItemStack(AllanexItems.NANITE_PASTE.get(), 16));
        power(200_000_000);
        assertEquals(InteractionResult.SUCCESS, sneakUse(p));
        // After 430 ticks the helmet is still on the forge, so cutting power aborts mid-stroke.
        TestGame.tick(430);
        assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "the helmet is on the forge");
        // Draining and stopping leaves the forge no power to draw, so it aborts within three
        // ticks.
        core.energy().drain(core.energy().stored());
        core.stop();
        assertEquals(List.of("Fitting aborted: not enough power"), said(() -> TestGame.tick(3)));
        assertEquals(ForgeOfAscensionBlockEntity.Status.ABORTED, f.status());
        assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).is(AllanexItems.LATTICE_CARAPACE_HELMET.get()), "handed back");
        assertFalse(ForgeOfAscensionBlockEntity.locked(p));
    }

    @Test
    void bastionIsUnbreakableAndBlastproofOnlyWhileItsColonyGridIsOnline() {
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        BlockPos b = at.offset(0, 0, 8);
        level.setBlockAndUpdate(b, AllanexBlocks.BASTION_BLOCK.get().defaultBlockState());
        var state = level.getBlockState(b);
        // One tick lets the bastion see the online grid.
        power(5_000_000);
        TestGame.tick(1);
        assertTrue(BastionBlock.powered(level, b));
        // Zero progress means the block cannot be mined by hand.
        assertEquals(0f, state.getDestroyProgress(p, level, b), "no progress in survival");
        assertEquals(BastionBlock.POWERED_RESISTANCE, state.getExplosionResistance(level, b, null));
        // A zombie two blocks east is also barred from breaking the block.
        assertFalse(state.getBlock().canEntityDestroy(state, level, b, MeleeTest.zombie(b.east(2))));
        // Once the core stops, the same block state breaks normally and takes the lower
        // resistance.
        core.stop();
        TestGame.tick(1);
        assertFalse(BastionBlock.powered(level, b), "a dark core powers nothing");
        assertTrue(state.getDestroyProgress(p, level, b) > 0f);
        assertEquals(BastionBlock.UNPOWERED_RESISTANCE, state.getExplosionResistance(level, b, null));
        // The survival break now succeeds and leaves air.
        assertTrue(p.gameMode.destroyBlock(b));
        assertTrue(level.getBlockState(b).isAir());
    }

    @Test
    void aegisArmourChargesFromTheTetheredGridAndJumpsForFree() {
        ServerPlayer p = TestGame.player();
        power(100_000_000);
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Each piece starts at 1,000 FE, so any rise shows charging.
        wear(p, 1_000, AllanexItems.AEGIS_HELMET.get(), AllanexItems.AEGIS_CHEST.get(),
                AllanexItems.AEGIS_LEGS.get(), AllanexItems.AEGIS_BOOTS.get());
        // The core may add up to BASE_OUTPUT in a tick, so staying below grid plus that bound
        // shows the charge came from the grid.
        long grid = core.stored();
        TestGame.tick(1);
        int chest = PoweredItem.energy(p.getItemBySlot(EquipmentSlot.CHEST));
        assertTrue(chest > 1_000, "charged from the tether");
        assertTrue(core.stored() < grid + SingularityCoreBlockEntity.BASE_OUTPUT, "paid by the grid");
        // jumpFromGround is called here on a grounded player.
        p.setOnGround(true);
        p.jumpFromGround();
        assertEquals(chest, PoweredItem.energy(p.getItemBySlot(EquipmentSlot.CHEST)), "tethered jumps cost nothing");
        // out of the tether's 64 blocks it charges no more and pays like a Carapace
        p.snapTo(at.getX() + 200.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Two ticks let the armour register that it is out of range before the baseline is read.
        TestGame.tick(2);
        int away = PoweredItem.energy(p.getItemBySlot(EquipmentSlot.CHEST));
        TestGame.tick(1);
        // Energy may only stay level or drop once the player is away.
        assertTrue(PoweredItem.energy(p.getItemBySlot(EquipmentSlot.CHEST)) <= away);
        p.jumpFromGround();
        // Here a jump costs energy, unlike the tethered jump.
        assertTrue(PoweredItem.energy(p.getItemBySlot(EquipmentSlot.CHEST)) < away);
        // Returns the player to the colony so later tests start inside the tether.
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
    }
}
