/*
 * Builds a demonstration scene of ore processing, belts with filters, crate racks, a pattern loom
 * and a snapped cable in front of the command source, then keeps it running for a set number of
 * ticks. build clears and floors the area, places and stocks each block, and records a Driver.
 * register hooks the server post-tick so each Driver's drive runs once per tick until it reports
 * done, and hooks server stop to drop all Drivers. DRIVERS is the state shared between these:
 * build adds to it, the tick handler removes finished entries and the stop handler empties it.
 */
package dev.allanex.command;

import com.mojang.brigadier.Command;

import dev.allanex.Allanex;
import dev.allanex.colony.PatternLoomBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * M5 showcase scene: a sluice, a blast smelter, a plate press and a wire
 * drawer, a stepped belt feeding a splitter and a sorting chute into crates,
 * wooden racks loaded with crates, a pattern loom and a snapped cable.
 */
public final class ShowcaseM5 {
    private ShowcaseM5() {
    }

    /**
     * head is the first belt block, fed with energy and items; start anchors the relative tick
     * count so the feed cycle begins at build time; until is the absolute game time at which drive
     * reports done.
     */
    private record Driver(ServerLevel level, BlockPos head, List<BlockPos> machines,
                          BlockPos sluice, long start, long until) {
    }

    /**
     * Entries leave this list when drive returns true inside removeIf, or all at once when the
     * server stops.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event)
                -> DRIVERS.removeIf(ShowcaseM5::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    /**
     * Does its full round of energy and item feeding before checking the end time, so the last
     * tick still powers and feeds the scene.
     */
    private static boolean drive(Driver d) {
        ServerLevel level = d.level;
        // Measured from build time, so the 10-tick and 100-tick cycles line up with the scene
        // rather than with absolute game time.
        long tick = level.getGameTime() - d.start;
        // power every machine each tick
        for (BlockPos pos : d.machines) {
            // Each machine gets up to 256 per tick through push; a position that lacks an energy
            // capability is skipped.
            push(level, pos, 256);
        }
        // power the belt and, every 10 ticks, feed it iron, copper and steel plates in turn
        push(level, d.head, 60);
        if (tick % 10 == 0) {
            // The modulo keeps the value in 0 to 2, so the int cast loses nothing; for example
            // tick 0 feeds iron, 10 copper, 20 steel plates, and 30 iron again.
            ItemStack feed = switch ((int) ((tick / 10) % 3)) {
                case 0 -> new ItemStack(Items.IRON_INGOT, 4);
                case 1 -> new ItemStack(Items.COPPER_INGOT, 4);
                default -> new ItemStack(AllanexItems.STEEL_PLATE.get(), 2);
            };
            TestM1.insertAt(level, d.head, feed);
        }
        // Tick 0 also matches tick % 10 == 0, so the first run both feeds the belt and refills the
        // sluice.
        if (tick % 100 == 0) {
            // every 5 seconds: refill the sluice and clear the machines' output slots
            TestM1.insertAt(level, d.sluice, new ItemStack(AllanexItems.CRUSHED_IRON.get(), 4));
            for (BlockPos pos : d.machines) {
                if (level.getBlockEntity(pos) instanceof dev.allanex.processing.MachineBlockEntity be) {
                    // Slots from index inputs() up to size() are taken as output slots; emptying
                    // them leaves the stocked input slots untouched.
                    for (int slot = be.inventory().inputs(); slot < be.inventory().size(); slot++) {
                        be.inventory().put(slot, ItemStack.EMPTY);
                    }
                }
            }
        }
        // Uses >= so a driveTicks of zero ends the scene on its first tick.
        return level.getGameTime() >= d.until;
    }

    /**
     * Looks up the energy handler from the UP side; the insertion only takes effect because the
     * root transaction is committed before it closes, and closing without commit would roll it
     * back.
     */
    private static void push(ServerLevel level, BlockPos pos, int amount) {
        EnergyHandler storage = level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP);
        if (storage != null) {
            try (Transaction tx = Transaction.openRoot()) {
                storage.insert(amount, tx);
                tx.commit();
            }
        }
    }

    private static void set(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Flag 3 is the same as Block.UPDATE_ALL: neighbours are updated and clients are told of
        // the change.
        level.setBlock(pos, state, 3);
    }

    private static net.minecraft.world.level.block.state.BlockState facing(
            net.minecraft.world.level.block.Block block, Direction facing) {
        // Only works for blocks whose state has HORIZONTAL_FACING; setValue throws for a block
        // without it.
        return block.defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, facing);
    }

    /** Builds the scene in front of the command source and drives it for {@code driveTicks} ticks. */
    public static int build(CommandSourceStack source, int driveTicks) {
        ServerLevel level = source.getLevel();
        // The scene starts four blocks ahead in the player's facing direction, or four blocks
        // south when the source has no player.
        BlockPos base = BlockPos.containing(source.getPosition())
                .relative(source.getPlayer() != null ? source.getPlayer().getDirection() : Direction.SOUTH, 4);
        // spacious parcel: air above, stone underneath
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-20, 0, -3), base.offset(20, 12, 24))) {
            set(level, p, Blocks.AIR.defaultBlockState());
        }
        // Two stone layers at y-2 and y-1 under the same footprint as the cleared volume.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-20, -2, -3), base.offset(20, -1, 24))) {
            set(level, p, Blocks.STONE.defaultBlockState());
        }
        // The entity box reaches two blocks past the cleared area on the sides and up to y+14, and
        // spares players.
        level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                        AABB.encapsulatingFullBlocks(base.offset(-22, -2, -5), base.offset(22, 14, 30)),
                        e -> !(e instanceof net.minecraft.world.entity.player.Player))
                .forEach(net.minecraft.world.entity.Entity::discard);

        // sluice with a small water basin and a crate beside it
        BlockPos sluice = base.offset(-16, 0, 4);
        TestM1.placeBigAt(level, sluice, AllanexBlocks.SLUICE.get(), Direction.NORTH);
        // Stone walls at x-17 and x-15 and an end block at z8 enclose the water source placed at
        // x-16, z7.
        for (int dz = 6; dz <= 7; dz++) {
            set(level, base.offset(-17, 0, dz), Blocks.STONE.defaultBlockState());
            set(level, base.offset(-15, 0, dz), Blocks.STONE.defaultBlockState());
        }
        set(level, base.offset(-16, 0, 8), Blocks.STONE.defaultBlockState());
        set(level, base.offset(-16, 0, 7), Blocks.WATER.defaultBlockState());
        set(level, base.offset(-16, 0, 2), AllanexBlocks.CRATE.get().defaultBlockState());

        // blast smelter on a foundation, plate press and wire drawer, all stocked with input
        BlockPos smelter = base.offset(-11, 0, 4);
        BlockPos press = base.offset(-7, 0, 4);
        BlockPos drawer = base.offset(-6, 0, 4);
        // A two by two foundation layer directly beneath the smelter's anchor position.
        for (BlockPos foot : BlockPos.betweenClosed(smelter.offset(0, -1, 0), smelter.offset(1, -1, 1))) {
            set(level, foot, AllanexBlocks.FOUNDATION.get().defaultBlockState());
        }
        TestM1.placeBigAt(level, smelter, AllanexBlocks.BLAST_SMELTER.get(), Direction.NORTH);
        // Input is stocked once here; only the sluice is refilled by drive afterwards.
        TestM1.insertAt(level, smelter, new ItemStack(AllanexItems.WASHED_IRON.get(), 48));
        set(level, press, facing(AllanexBlocks.PLATE_PRESS.get(), Direction.NORTH));
        set(level, drawer, facing(AllanexBlocks.WIRE_DRAWER.get(), Direction.NORTH));
        TestM1.insertAt(level, press, new ItemStack(AllanexItems.STEEL_INGOT.get(), 64));
        TestM1.insertAt(level, drawer, new ItemStack(Items.COPPER_INGOT, 64));
        TestM1.insertAt(level, drawer, new ItemStack(Items.IRON_INGOT, 16));

        // stair-stepped belt with splitter + sorter + crates
        BlockPos belt0 = base.offset(-3, 0, 10);
        // Where deck is 1 the belt sits one block up and a brick block fills the space below;
        // indices 3 to 5 raise the belt at x offsets 0 to 2.
        int[] deck = {0, 0, 0, 1, 1, 1, 0, 0, 0, 0}; // steps up then back down
        for (int i = 0; i < deck.length; i++) {
            set(level, base.offset(-3 + i, deck[i], 10), facing(AllanexBlocks.BELT.get(), Direction.EAST));
            if (deck[i] == 1) {
                set(level, base.offset(-3 + i, 0, 10), Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        // Directly after the last belt, which sits at x offset 6.
        BlockPos splitter = base.offset(7, 0, 10);
        set(level, splitter, facing(AllanexBlocks.BELT_SPLITTER.get(), Direction.EAST));
        if (level.getBlockEntity(splitter) instanceof dev.allanex.logistics.FilterBlockEntity be) {
            // Slot 0 of the splitter filter is set to copper ingot before button 0 is pressed.
            be.setGhost(0, new ItemStack(Items.COPPER_INGOT));
            be.button(0);
        }
        set(level, base.offset(7, 0, 9), AllanexBlocks.CRATE.get().defaultBlockState());
        set(level, base.offset(8, 0, 10), facing(AllanexBlocks.BELT.get(), Direction.EAST));
        BlockPos sorter = base.offset(9, 0, 10);
        set(level, sorter, facing(AllanexBlocks.SORTING_CHUTE.get(), Direction.EAST));
        if (level.getBlockEntity(sorter) instanceof dev.allanex.logistics.FilterBlockEntity be2) {
            // The sorting chute's filter slot 0 is set to steel plate.
            be2.setGhost(0, new ItemStack(AllanexItems.STEEL_PLATE.get()));
        }
        set(level, base.offset(9, 0, 9), AllanexBlocks.CRATE.get().defaultBlockState());
        set(level, base.offset(10, 0, 10), AllanexBlocks.CRATE.get().defaultBlockState());

        // three wooden racks loaded with crates
        for (int dx = 2; dx <= 16; dx++) { // two-high brick wall behind the racks
            set(level, base.offset(dx, 0, 19), Blocks.STONE_BRICKS.defaultBlockState());
            set(level, base.offset(dx, 1, 19), Blocks.STONE_BRICKS.defaultBlockState());
        }
        // Only the second column is read, as the count of the second crate; a 0 falls through to a
        // full 1728 crate, so racks 0 and 2 get two full crates and rack 1 gets 1728 plus 1222.
        int[][] rackLoads = {{1728, 0}, {1728, 1222}, {1728, 1728}};
        for (int i = 0; i < 3; i++) {
            // Racks stand at x offsets 4, 9 and 14, one block in front of the brick wall at z19.
            BlockPos rack = base.offset(4 + i * 5, 0, 18);
            set(level, rack, facing(AllanexBlocks.WOOD_RACK.get(), Direction.NORTH));
            if (level.getBlockEntity(rack) instanceof dev.allanex.storage.RackBlockEntity be) {
                // The first crate always holds 1728 items: cobblestone for rack 0, iron ingots for
                // the others.
                be.insertCrate(TestM5Logistics.filledCrate(
                        i == 0 ? Items.COBBLESTONE : Items.IRON_INGOT, 1728));
                if (rackLoads[i][1] > 0) {
                    be.insertCrate(TestM5Logistics.filledCrate(Items.COBBLESTONE, rackLoads[i][1]));
                } else {
                    be.insertCrate(TestM5Logistics.filledCrate(Items.COBBLESTONE, 1728));
                }
            }
        }

        // pattern loom holding a pattern card
        BlockPos loom = base.offset(-12, 0, 16);
        set(level, loom, facing(AllanexBlocks.PATTERN_LOOM.get(), Direction.NORTH));
        // One pattern card is put into slot 0 of the loom's card storage.
        if (level.getBlockEntity(loom) instanceof PatternLoomBlockEntity loomBe) {
            loomBe.card().set(0,
                    net.neoforged.neoforge.transfer.item.ItemResource.of(
                            new ItemStack(AllanexItems.PATTERN_CARD.get())), 1);
        }

        // a snapped copper cable
        level.addFreshEntity(dev.allanex.energy.SnappedCableEntity.create(level,
                net.minecraft.world.phys.Vec3.atCenterOf(base.offset(16, 3, 4)),
                0.4, dev.allanex.energy.CableTier.COPPER, 16.0f));

        // Machines are driven in the order smelter, press, drawer; start and until both come from
        // the same current game time.
        DRIVERS.add(new Driver(level, belt0, List.of(smelter, press, drawer), sluice,
                level.getGameTime(), level.getGameTime() + driveTicks));
        source.sendSuccess(() -> Component.literal("[showcase] M5 scene built at "
                + base.toShortString() + ", driven for " + driveTicks + " ticks"), false);
        Allanex.LOG.info("[showcase] M5 scene at {}", base.toShortString());
        return Command.SINGLE_SUCCESS;
    }
}
