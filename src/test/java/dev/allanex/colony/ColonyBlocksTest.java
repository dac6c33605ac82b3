/*
 * Tests three colony blocks in a live level. Domain beacons claim an area and drain power, and
 * placements are refused by rights, by beacon count and by tier. The pattern loom sizes its box
 * with menu buttons, records it through a ColonyActionPayload and files the result in the colony.
 * Outpost seeds are placed by distance and tier rules, then grow, charge a worker, run an upkeep
 * window and flush their virtual buffer. said captures the chat lines an action produces.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.network.ColonyActionPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DepotBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

class ColonyBlocksTest {
    /**
     * Notes the chat size before the action and returns only the lines added while it ran.
     */
    private static List<String> said(Runnable act) {
        int from = TestGame.chatSize();
        act.run();
        return TestGame.chatSince(from);
    }

    @Test
    void domainBeaconClaimsItsSquareWhilePoweredWithinTheTierRules() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        // A tier-3 colony, the lowest tier that accepts a beacon.
        Colony c = Fixture.colony(at, 3);
        BlockPos b = at.offset(30, 0, 0);
        ItemStack beacons = new ItemStack(AllanexItems.DOMAIN_BEACON.get(), 4);
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, beacons, b.below(), Direction.UP));
        assertTrue(level.getBlockState(b).is(AllanexBlocks.DOMAIN_BEACON.get()));
        // A new beacon is recorded as inactive until it has power.
        assertEquals(List.of(new Colony.Beacon(b, false)), c.beacons);
        BlockPos beyond = at.offset(44, 0, 0);
        // The beacon is 30 blocks east and this point is 44, 14 blocks from it, which is inside
        // the 16 blocks either side of a 33-wide square.
        assertSame(c, Colonies.at(level, beyond), "the beacon's 33-wide square is claimed");
        assertFalse(Colonies.insideActive(c, beyond), "but not active while dark");
        var be = (DomainBeaconBlockEntity) level.getBlockEntity(b);
        // 6,400 FE is what the beacon uses in 200 ticks at 32 FE a tick.
        be.gridBuffer().fill(6_400);
        TestGame.tick(1);
        assertTrue(be.active() && c.beacons.getFirst().active());
        assertTrue(Colonies.insideActive(c, beyond));
        assertTrue(TestGame.tickUntil(() -> !c.beacons.getFirst().active(), 205), "32 FE a tick: 200 ticks of reserve");

        // a stranger, a third beacon and a tier-2 colony are refused and the block drops back
        Fixture.useOn(Fixture.fake("tcolony-beacon-stranger"), new ItemStack(AllanexItems.DOMAIN_BEACON.get()),
                at.offset(-30, -1, 0), Direction.UP);
        assertEquals("message.allanex.beacon.no_rights", Fixture.lastKey());
        assertTrue(level.getBlockState(at.offset(-30, 0, 0)).isAir());
        // The second beacon is accepted; the third, placed next, is refused with a chat message.
        Fixture.useOn(p, beacons, at.offset(0, -1, 30), Direction.UP);
        assertTrue(said(() -> Fixture.useOn(p, beacons, at.offset(0, -1, -30), Direction.UP))
                .contains("This colony has all the domain beacons its tier allows"));
        // A tier-3 colony keeps two beacons.
        assertEquals(2, c.beacons.size());
        c.tier = 2;
        assertTrue(said(() -> Fixture.useOn(p, new ItemStack(AllanexItems.DOMAIN_BEACON.get()), at.offset(-30, -1, 0),
                Direction.UP)).contains("A domain beacon needs a colony of tier 3 or higher around it"));
        c.tier = 3;
        level.destroyBlock(b, false);
        // Breaking one of the two beacons leaves a single record.
        assertEquals(1, c.beacons.size(), "a broken beacon leaves the records");
    }

    @Test
    void patternLoomRecordsItsBoxOntoTheCardAndFilesIt() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        Colony c = Fixture.colony(at, 2);
        BlockPos loom = at.offset(0, 0, 6);
        ItemStack item = new ItemStack(AllanexItems.PATTERN_LOOM.get());
        // The player stands 3.5 blocks south of the loom site, facing north toward it, before
        // placing the loom.
        p.snapTo(loom.getX() + 0.5, loom.getY(), loom.getZ() + 3.5, 180, 0);
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, item, loom.below(), Direction.UP));
        Fixture.click(ItemStack.EMPTY, loom);
        PatternLoomMenu menu = assertInstanceOf(PatternLoomMenu.class, p.containerMenu);
        assertEquals(c.id, menu.colonyId);
        // value(8) holds the largest allowed side.
        assertEquals(16, menu.value(8), "a tier-2 colony records up to 16 a side");
        // shrink the box to 4 x 2 x 4 with the buttons
        for (int i = 0; i < 4; i++) {
            assertTrue(menu.clickMenuButton(p, 3));
            assertTrue(menu.clickMenuButton(p, 5));
        }
        // Seven presses of button 4 take the height down to 1; the eighth is refused. Button 10
        // then leaves the height at 2.
        for (int i = 0; i < 7; i++) assertTrue(menu.clickMenuButton(p, 4));
        assertFalse(menu.clickMenuButton(p, 4), "a size stays at least 1");
        assertTrue(menu.clickMenuButton(p, 10));
        assertEquals(List.of(4, 2, 4), List.of(menu.value(3), menu.value(4), menu.value(5)));
        // A player without rights cannot change the box.
        assertFalse(menu.clickMenuButton(Fixture.fake("tcolony-loom-stranger"), 3), "strangers move nothing");
        var be = (PatternLoomBlockEntity) level.getBlockEntity(loom);
        BlockPos min = be.boxMin();
        level.setBlockAndUpdate(min, Blocks.STONE.defaultBlockState());
        // Stone at the box minimum and planks at (3, 1, 3) are the two blocks the recording later
        // reports.
        level.setBlockAndUpdate(min.offset(3, 1, 3), Blocks.OAK_PLANKS.defaultBlockState());

        List<String> refused = said(() -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "pattern_record",
                List.of("" + loom.getX(), "" + loom.getY(), "" + loom.getZ(), "Two"))));
        assertTrue(refused.contains("Put a pattern card in the loom"), refused::toString);
        p.getInventory().setItem(9, new ItemStack(AllanexItems.PATTERN_CARD.get()));
        // Quick-moving menu slot 1 carries the card from player slot 9 into the loom.
        menu.clicked(1, 0, ContainerInput.QUICK_MOVE, p);
        assertTrue(be.cardStack().is(AllanexItems.PATTERN_CARD.get()));
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(c.id, "pattern_record",
                List.of("" + loom.getX(), "" + loom.getY(), "" + loom.getZ(), "Two")));
        assertTrue(be.scanning());
        // While it records, the box buttons are refused.
        assertFalse(menu.clickMenuButton(p, 3), "the box is locked while it records");
        List<String> done = said(() -> TestGame.tickUntil(() -> !be.scanning(), 20));
        assertTrue(done.contains("Pattern Two recorded: 2 blocks"), done::toString);
        Pattern.Ref ref = be.cardStack().get(AllanexComponents.PATTERN_REF.get());
        assertNotNull(ref);
        // The reference keeps the box size 4, 2, 4 and the count of 2 recorded blocks.
        assertEquals(List.of(4, 2, 4, 2), List.of(ref.sx(), ref.sy(), ref.sz(), ref.blocks()));
        assertNotNull(Pattern.load(TestGame.server(), ref.id()));
        assertEquals(ref.id(), c.library.getFirst().pattern(), "Library is on: filed in the colony");
        assertEquals(ref.id(), c.instances.getFirst().pattern(), "Protect is on: the box is watched");
        p.closeContainer();
    }

    @Test
    void outpostSeedPlantsACoreForATier4ColonyThatGrowsAndPaysUpkeep() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        Colony c = Fixture.colony(at, 3);
        ItemStack seed = new ItemStack(AllanexItems.OUTPOST_SEED.get());
        // The seed is linked to the colony by its id.
        seed.set(AllanexComponents.COLONY_LINK.get(), c.id);
        BlockPos site = at.offset(100, 0, 0);
        assertTrue(said(() -> assertEquals(InteractionResult.FAIL, Fixture.useOn(p, seed, site.below(), Direction.UP)))
                .stream().anyMatch(l -> l.contains("4")), "tier 4 first");
        c.tier = 4;
        // Forty blocks east of the colony is closer than the 64 blocks the rules require.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, seed, at.offset(40, -1, 0), Direction.UP), "64 blocks apart at least");
        assertEquals(InteractionResult.FAIL, Fixture.useOn(Fixture.fake("tcolony-outpost-stranger"), seed, site.below(),
                Direction.UP));
        // The stranger's placement fails because the seed's colony is not theirs.
        assertEquals("message.allanex.outpost.no_colony", Fixture.lastKey());
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, seed, site.below(), Direction.UP));
        assertTrue(seed.isEmpty());
        assertTrue(level.getBlockState(site).is(AllanexBlocks.OUTPOST_CORE.get()));
        assertEquals(1, c.outposts.size());
        // Twenty-four blocks from the core lies inside the 24 blocks either side of a 49-wide
        // square.
        assertSame(c, Colonies.at(level, site.offset(24, 0, 0)), "the outpost claims its 49-wide square");
        var core = (OutpostCoreBlockEntity) level.getBlockEntity(site);
        // A new core holds SEED_ENERGY, and the worker drains it further below.
        assertEquals(OutpostCoreBlockEntity.SEED_ENERGY, core.charge().stored());
        // The core must finish growing within 201 ticks.
        assertTrue(TestGame.tickUntil(core::grown, 201));
        Fixture.click(ItemStack.EMPTY, site);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        assertEquals(List.of(1, 6, 100), List.of(menu.value(0), menu.value(1), menu.value(4)));
        p.closeContainer();
        // a low electric worker docks north of the core and charges from its reserve
        var w = AllanexEntities.LINEMAN.get().create(level, EntitySpawnReason.COMMAND);
        // The lineman stands north of the core, where it docks.
        w.snapTo(site.getX() + 4.5, site.getY(), site.getZ() - 3.5, 0, 0);
        level.addFreshEntity(w);
        w.bind(c);
        // With only 300 energy, the worker goes to dock and charge.
        w.setEnergy(300);
        assertTrue(TestGame.tickUntil(() -> w.energy() > 1_000, 400), "docked: " + w.stateName());
        assertTrue(core.charge().stored() < OutpostCoreBlockEntity.SEED_ENERGY);
        w.unbind();
        w.discard();
        // items credited earlier wait in the virtual buffer; the sample at the window's end moves them to a
        // depot, and they don't count as produced
        Colony.Outpost o = c.outposts.getFirst();
        BlockPos depot = site.offset(4, 0, 4);
        level.setBlockAndUpdate(depot, AllanexBlocks.DEPOT.get().defaultBlockState());
        // The cobblestone sits in the virtual buffer before the window starts.
        o.virtualBuffer.put(Items.COBBLESTONE, 64);
        // an unpowered window of 1200 ticks drops the power factor to 0
        TestGame.tick(1200);
        assertEquals(0.0, core.powerFactor());
        assertEquals(Outposts.SAMPLE_TICKS, o.profileTicks, "sampled while loaded");
        // All 64 cobblestone reach the depot once the sample at the window's end flushes the
        // buffer.
        assertEquals(64, ((DepotBlockEntity) level.getBlockEntity(depot)).stock().get(ItemResource.of(Items.COBBLESTONE)));
        assertEquals(0.0, o.profile.getOrDefault(Items.COBBLESTONE, 0.0), "flushed, not produced");
        level.destroyBlock(site, false);
        assertTrue(c.outposts.isEmpty(), "breaking the core removes the outpost");
    }
}
