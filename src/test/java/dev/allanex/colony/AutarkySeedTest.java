/*
 * Runs the seed matrix from start to finish. A pattern loom first records a card of a box that
 * holds an outpost core on a cobble floor. The matrix then moves through TIER_LOW, NO_CARDS,
 * READY, MISSING_ITEMS and NO_POWER as the colony tier, card, stored bill, matter and energy are
 * supplied, and finally packs an autarky seed. Thrown east, the seed lands as an outpost of the
 * colony with an unpacked core. store fills a crate through its item capability, and findSeed
 * picks the seed out of the main inventory.
 */
package dev.allanex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

class AutarkySeedTest {
    private static void store(BlockPos crate, ItemStack stack) {
        // Inserts through the crate's item capability from its top face inside a root transaction.
        // The full count must be accepted, and the transaction is committed so the insert is kept.
        var handler = TestGame.level().getCapability(Capabilities.Item.BLOCK, crate, Direction.UP);
        try (var tx = Transaction.openRoot()) {
            assertEquals(stack.getCount(), handler.insert(ItemResource.of(stack), stack.getCount(), tx));
            tx.commit();
        }
    }

    /** A Pattern card recorded by a loom from a box holding an outpost core on a cobble floor. */
    private static ItemStack outpostCard(BlockPos loom, ServerPlayer author) {
        // Lays an 8 by 8 cobble floor at the loom's box minimum and places the core at (3, 1, 3)
        // above it. With a blank card in slot 0, record must return null, and scanning must finish
        // within 10 ticks. The card then carries a PATTERN_REF.
        ServerLevel level = TestGame.level();
        level.setBlockAndUpdate(loom, AllanexBlocks.PATTERN_LOOM.get().defaultBlockState());
        var be = (PatternLoomBlockEntity) level.getBlockEntity(loom);
        BlockPos min = be.boxMin();
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++)
            level.setBlockAndUpdate(min.offset(x, 0, z), Blocks.COBBLESTONE.defaultBlockState());
        Fixture.placeBig(min.offset(3, 1, 3), AllanexBlocks.OUTPOST_CORE.get(), Direction.NORTH);
        be.card().set(0, ItemResource.of(new ItemStack(AllanexItems.PATTERN_CARD.get())), 1);
        assertNull(be.record(author, "Camp"));
        assertTrue(TestGame.tickUntil(() -> !be.scanning(), 10));
        ItemStack card = be.cardStack();
        assertNotNull(card.get(AllanexComponents.PATTERN_REF.get()));
        return card;
    }

    @Test
    void seedMatrixPacksACardIntoAnAutarkySeedThatLandsAsAnOutpost() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        // A tier-5 colony 60 blocks west; the matrix later needs tier 6.
        Colony c = Fixture.colony(at.offset(-60, 0, 0), 5);
        // The loom sits 20 blocks west and 30 south, so its box does not overlap the matrix.
        ItemStack card = outpostCard(at.offset(-20, 0, 30), p);
        BlockPos m = at.offset(0, 0, 8);
        Fixture.placeBig(m, AllanexBlocks.SEED_MATRIX.get(), Direction.SOUTH);
        var be = (SeedMatrixBlockEntity) level.getBlockEntity(m);
        Fixture.click(ItemStack.EMPTY, m);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        TestGame.tick(1);
        assertEquals(SeedMatrixBlockEntity.Status.TIER_LOW, be.status());
        c.tier = 6;
        TestGame.tick(1);
        assertEquals(SeedMatrixBlockEntity.Status.NO_CARDS, be.status());
        p.getInventory().setItem(9, card);
        // Quick-moving slot CARDS + 1 carries the card from player slot 9 into the matrix, after
        // which the status reads READY.
        menu.clicked(SeedMatrixBlockEntity.CARDS + 1, 0, ContainerInput.QUICK_MOVE, p);
        TestGame.tick(1);
        assertEquals(SeedMatrixBlockEntity.Status.READY, be.status());
        assertTrue(menu.clickMenuButton(p, SeedMatrixBlockEntity.BUTTON_PACK));
        assertEquals(SeedMatrixBlockEntity.Status.MISSING_ITEMS, be.status(), "the bill is not in storage");

        // the bill in a colony crate, matter in a buffer: packing takes 1200 ticks and 1M FE
        BlockPos crate = at.offset(4, 0, 0);
        level.setBlockAndUpdate(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        List<ItemStack> bill = new ArrayList<>(List.of(new ItemStack(AllanexItems.AI_CORE.get()),
                new ItemStack(AllanexItems.NANITE_PASTE.get(), 16)));
        // The bill adds what the matrix asks for plus the refund of each default seed worker's
        // bill.
        for (Identifier id : SeedWorkers.DEFAULT) bill.addAll(SeedWorkers.refund(SeedWorkers.bill(level, id)));
        bill.forEach(s -> store(crate, s));
        BlockPos buffer = at.offset(-4, 0, 0);
        Fixture.placeBig(buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
        ((MatterBufferBlockEntity) level.getBlockEntity(buffer)).addFree(1_000_000);
        // The colony is sampled so that the newly stored crate items and matter count before the
        // next press of Pack.
        ColonySensors.sample(c, level);
        assertTrue(menu.clickMenuButton(p, SeedMatrixBlockEntity.BUTTON_PACK));
        TestGame.tick(1);
        assertEquals(SeedMatrixBlockEntity.Status.NO_POWER, be.status());
        assertTrue(TestGame.tickUntil(() -> {
            // 10,000 FE is added on every check, so energy never runs out; 1210 ticks leave room
            // for the 1200-tick pack.
            be.energy().fill(10_000);
            return !be.inventory().get(SeedMatrixBlockEntity.OUTPUT).isEmpty();
        }, 1210));
        assertEquals(SeedMatrixBlockEntity.FE_TOTAL, be.feUsed());
        // The inventory is cleared first so the quick-moved seed lands in one of the 36 slots that
        // findSeed scans.
        p.getInventory().clearContent();
        menu.clicked(SeedMatrixBlockEntity.OUTPUT, 0, ContainerInput.QUICK_MOVE, p);
        p.closeContainer();
        ItemStack seed = findSeed(p);
        assertNotNull(seed.get(AllanexComponents.SEED_CONTENTS.get()));

        // thrown east, it lands as an outpost of the colony
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90, -20);
        p.setItemInHand(InteractionHand.MAIN_HAND, seed);
        assertEquals(InteractionResult.SUCCESS, seed.use(level, p, InteractionHand.MAIN_HAND));
        assertTrue(seed.isEmpty());
        // If no outpost appears within 200 ticks, the failure message shows the landing's last
        // recorded failure.
        assertTrue(TestGame.tickUntil(() -> !c.outposts.isEmpty(), 200), String.valueOf(SeedLanding.lastFailure()));
        BlockPos core = c.outposts.getFirst().corePos;
        assertTrue(level.getBlockState(core).is(AllanexBlocks.OUTPOST_CORE.get()));
        assertTrue(core.getX() > at.getX() + 5, "it flew east");
        assertNotNull(((OutpostCoreBlockEntity) level.getBlockEntity(core)).seed(), "and unpacks");
    }

    /**
     * Scans the 36 main inventory slots and returns the first autarky seed, or EMPTY when there is
     * none.
     */
    private static ItemStack findSeed(ServerPlayer p) {
        for (int i = 0; i < 36; i++) {
            if (p.getInventory().getItem(i).is(AllanexItems.AUTARKY_SEED.get())) return p.getInventory().getItem(i);
        }
        return ItemStack.EMPTY;
    }
}
