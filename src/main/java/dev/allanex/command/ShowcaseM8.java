package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.PlasmaGeneratorBlockEntity;
import dev.allanex.energy.SuperconductingCoilBlockEntity;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.processing.LatticeGeodeShellBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.RackBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * M8 showcase scene: a bed of lattice geode shells with clusters on the charged ones, the
 * lattice alloy and lattice blocks, a plasma separator with stocked ore, two cryo nodes joined
 * by a superconductor span, a plasma generator and a superconducting coil, a stocked matter
 * buffer, a mag-rail between two named stations, a lattice rack of filled crates, a nanite
 * hive, two claim markers, the replicator foundry and a walker in the field. The separator,
 * coil, generator and stations are driven by a server tick listener for the requested number
 * of ticks.
 */
public final class ShowcaseM8 {
    private ShowcaseM8() {}

    /**
     * One scene being driven: the level, the positions the driver keeps stocked, and the build
     * tick and end tick in game time.
     */
    private record Driver(
            ServerLevel level,
            BlockPos separator,
            BlockPos coil,
            BlockPos generator,
            BlockPos west,
            BlockPos east,
            long start,
            long until) {}

    /**
     * Every build adds one entry, so several scenes can be driven side by side. An entry is
     * dropped once its end tick has been reached.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();

    public static void register() {
        // drive returns true when its run is over, and removeIf then drops that entry. This must
        // be registered only once, or each scene would be driven more than once per tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> DRIVERS.removeIf(ShowcaseM8::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    /**
     * Each block entity is checked before use, so a missing machine only skips its own step.
     */
    private static boolean drive(Driver d) {
        ServerLevel l = d.level;
        // Ticks since the build. The steps below fire on multiples of it (200 ticks is 10 s, 60
        // ticks is 3 s).
        long age = l.getGameTime() - d.start;

        // Separator: energy every tick, raw iron every 10 s; coil buffer topped up.
        TestM1.pushEnergyAt(l, d.separator, 16_384);
        if (age % 200 == 0)
            TestM1.insertAt(l, d.separator, new ItemStack(Items.RAW_IRON, 8));
        // Filling by room() brings the buffer exactly to full, whatever it held before.
        if (l.getBlockEntity(d.coil) instanceof SuperconductingCoilBlockEntity coil)
            coil.buffer().fill(coil.buffer().room());

        // Press the generator's first menu button once, a second in.
        if (age == 20 && l.getBlockEntity(d.generator) instanceof PlasmaGeneratorBlockEntity gen)
            gen.menuButton(FakePlayerFactory.getMinecraft(l), 0);

        // Rail run: both stations powered; every 3 s the west one gets 27 stacks of cobblestone
        // and 8 crates, and the east one has its slots from 28 on emptied.
        for (var s : List.of(d.west, d.east))
            if (l.getBlockEntity(s) instanceof MagRailStationBlockEntity st) {
                // Filled to capacity every tick.
                st.energy().fill(st.energy().room());
                // The west station is restocked at ages 0, 60, 120 and so on: slots 0 to 26 get
                // cargo and slot 27 gets crates.
                if (s.equals(d.west) && age % 60 == 0) {
                    for (int i = 0; i < MagRailStationBlockEntity.SLOTS; i++)
                        st.inventory().put(i, new ItemStack(Items.COBBLESTONE, 64));
                    st.inventory().put(MagRailStationBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 8));
                }
                // The east station is emptied half a cycle later, at ages 30, 90 and so on. Slots
                // 0 to 27 are left alone.
                if (s.equals(d.east) && age % 60 == 30)
                    for (int i = MagRailStationBlockEntity.OUT; i < st.inventory().size(); i++)
                        st.inventory().put(i, ItemStack.EMPTY);
            }
        // The end is measured in absolute game time, not age. With ticks at zero or below, the
        // scene is driven exactly once.
        return l.getGameTime() >= d.until;
    }

    private static void set(ServerLevel l, BlockPos p, BlockState s) {
        l.setBlock(p, s, 3);
    }

    public static int build(CommandSourceStack src, int ticks) {
        ServerLevel l = src.getLevel();
        BlockPos o = BlockPos.containing(src.getPosition())
                .relative(src.getPlayer() != null ? src.getPlayer().getDirection() : Direction.SOUTH, 4);

        // Clears a 49 by 17 by 40 volume (x -24..24, y 0..16, z -3..36). The next loop lays two
        // layers of stone below it.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, 0, -3), o.offset(24, 16, 36)))
            set(l, p, Blocks.AIR.defaultBlockState());
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, -2, -3), o.offset(24, -1, 36)))
            set(l, p, Blocks.STONE.defaultBlockState());
        // The entity box reaches 2 blocks past the cleared area on each side and up to y 18.
        // Players are skipped so the caller is never removed.
        AABB box = AABB.encapsulatingFullBlocks(o.offset(-26, -2, -5), o.offset(26, 18, 38));
        l.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player)).forEach(Entity::discard);
        SelfTest.clearSpans(l, box);

        // --- Lattice garden: a 6x4 bed of geode shells, clusters on the charged ones -----------
        for (int x = -21; x <= -16; x++)
            for (int z = 2; z <= 5; z++) {
                // Java's % can be negative here, but only the zero test matters. This marks 8 of
                // the 24 shells, e.g. x -21, z 3 gives -18.
                boolean charged = (x + z) % 3 == 0;
                set(l, o.offset(x, 0, z), AllanexBlocks.LATTICE_GEODE_SHELL.get().defaultBlockState()
                        .setValue(LatticeGeodeShellBlock.CHARGED, charged));
                // Each charged shell gets a cluster facing up on top of it.
                if (charged) set(l, o.offset(x, 1, z),
                        AllanexBlocks.LATTICE_CLUSTER.get().defaultBlockState()
                                .setValue(BlockStateProperties.FACING, Direction.UP));
            }
        // calcite and blackstone rows beside the bed
        for (int x = -21; x <= -16; x++) {
            set(l, o.offset(x, 0, 6), Blocks.CALCITE.defaultBlockState());
            set(l, o.offset(x, 0, 7), Blocks.BLACKSTONE.defaultBlockState());
        }
        // the lattice alloy block and the lattice block side by side
        set(l, o.offset(-13, 0, 3), AllanexBlocks.LATTICE_ALLOY_BLOCK.get().defaultBlockState());
        set(l, o.offset(-12, 0, 3), AllanexBlocks.LATTICE_BLOCK.get().defaultBlockState());

        // --- Separator, cryo nodes joined by a superconductor span, plasma generator -----------
        BlockPos separator = o.offset(-7, 0, 3);
        // A 2 by 2 foundation one layer down, from the separator to one block further in +x and
        // +z.
        for (BlockPos p : BlockPos.betweenClosed(separator.below(), separator.offset(1, -1, 1)))
            set(l, p, AllanexBlocks.FOUNDATION.get().defaultBlockState());
        TestM1.placeBigAt(l, separator, AllanexBlocks.PLASMA_SEPARATOR.get(), Direction.NORTH);
        TestM1.insertAt(l, separator, new ItemStack(Items.RAW_IRON, 16));
        // The nodes stand 18 blocks apart on x at z 13. Each gets 4 coolant cells.
        BlockPos nodeA = o.offset(-14, 0, 13), nodeB = o.offset(4, 0, 13);
        TestM1.placeBigAt(l, nodeA, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH);
        TestM1.placeBigAt(l, nodeB, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH);
        TestM1.insertAt(l, nodeA, new ItemStack(AllanexItems.COOLANT_CELL.get(), 4));
        TestM1.insertAt(l, nodeB, new ItemStack(AllanexItems.COOLANT_CELL.get(), 4));
        // The span result is not checked; it only goes into the report.
        Grid.SpanResult span = Grid.addSpan(l, nodeA, nodeB, CableTier.SUPERCONDUCTOR);
        BlockPos generator = o.offset(-17, 0, 13);
        TestM1.placeBigAt(l, generator, AllanexBlocks.PLASMA_GENERATOR.get(), Direction.NORTH);
        TestM1.insertAt(l, generator, new ItemStack(AllanexItems.LATTICE_FUEL_CELL.get(), 8));
        // The superconducting coil, stocked with coolant cells
        BlockPos coil = o.offset(5, 0, 13);
        // The coil sits one block east of node B.
        TestM1.placeBigAt(l, coil, AllanexBlocks.SUPERCONDUCTING_COIL.get(), Direction.NORTH);
        TestM1.insertAt(l, coil, new ItemStack(AllanexItems.COOLANT_CELL.get(), 4));

        // --- Matter buffer: auto-dissolve off, a few stacks stored ------------------------------
        BlockPos buffer = o.offset(10, 0, 3);
        TestM1.placeBigAt(l, buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
        // Stocking is skipped if the buffer's block entity is missing.
        if (l.getBlockEntity(buffer) instanceof MatterBufferBlockEntity mb) {
            mb.setAutoDissolve(false);                              // keep what's stored
            mb.insertItems(new ItemStack(Items.RAW_IRON, 64), false);
            mb.insertItems(new ItemStack(AllanexItems.LATTICE_SHARD.get(), 16), false);
            mb.insertItems(new ItemStack(Items.DIAMOND, 8), false);
            mb.addFree(65_536L);
        }

        // --- Mag-rail run (z 24) ---------------------------------------------------------
        BlockPos west = o.offset(-20, 0, 24), east = o.offset(20, 0, 24);
        set(l, west, AllanexBlocks.MAG_RAIL_STATION.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.WEST));
        set(l, east, AllanexBlocks.MAG_RAIL_STATION.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
        // The rail fills the 39 blocks between the stations at x -20 and 20. The stations are set
        // directly and face outward.
        for (int x = -19; x <= 19; x++)
            set(l, o.offset(x, 0, 24), AllanexBlocks.MAG_RAIL.get().defaultBlockState()
                    .setValue(BlockStateProperties.RAIL_SHAPE, RailShape.EAST_WEST));
        // each station gets its own name and the other one's
        if (l.getBlockEntity(west) instanceof MagRailStationBlockEntity ws
                && l.getBlockEntity(east) instanceof MagRailStationBlockEntity es) {
            // Each station is given its own name first and the other one's second, with a fake
            // player as the actor.
            ws.setSettings("West", "East", FakePlayerFactory
                    .getMinecraft(l));
            es.setSettings("East", "West", FakePlayerFactory
                    .getMinecraft(l));
        }

        // --- Lattice rack with four full crates ---------------------------------------------
        BlockPos rack = o.offset(16, 0, 12);
        set(l, rack, AllanexBlocks.LATTICE_RACK.get().defaultBlockState());
        // Crates go into rack slots 0 to 3. Even slots hold iron blocks and odd slots hold lattice
        // shards, 27 stacks of 64 each.
        if (l.getBlockEntity(rack) instanceof RackBlockEntity r)
            for (int i = 0; i < 4; i++) {
                var stacks = new ArrayList<ItemStack>();
                for (int s = 0; s < RackBlockEntity.CRATE_SLOTS; s++)
                    stacks.add(new ItemStack(i % 2 == 0 ? Items.IRON_BLOCK
                            : AllanexItems.LATTICE_SHARD.get(), 64));
                var crate = new ItemStack(AllanexItems.CRATE.get());
                // The contents are stored on the crate item itself as its container component.
                crate.set(DataComponents.CONTAINER,
                        ItemContainerContents.fromItems(stacks));
                r.setCrate(i, crate);
            }

        // --- Hive + claim markers -------------------------------------------------------------
        BlockPos hive = o.offset(-8, 0, 30);
        TestM1.placeBigAt(l, hive, AllanexBlocks.NANITE_HIVE.get(), Direction.NORTH);
        set(l, o.offset(-14, 0, 33), AllanexBlocks.CLAIM_MARKER.get().defaultBlockState());
        set(l, o.offset(-3, 0, 35), AllanexBlocks.CLAIM_MARKER.get().defaultBlockState());

        // --- Replicator foundry + a walker in the field ----------------------------------------
        BlockPos foundry = o.offset(8, 0, 31);
        TestM1.placeBigAt(l, foundry, AllanexBlocks.REPLICATOR_FOUNDRY.get(), Direction.NORTH);
        var walker = AllanexEntities.REPLICATOR_WALKER.get().create(l,
                EntitySpawnReason.COMMAND);
        // create can return null; then no walker is spawned.
        if (walker != null) {
            // The walker is centred on the block 14 east and 28 south of the origin, with yaw 200
            // and pitch 0.
            walker.snapTo(o.getX() + 14.5, o.getY(), o.getZ() + 28.5, 200f, 0f);
            l.addFreshEntity(walker);
        }

        // The driver is added even if parts of the scene failed to place.
        DRIVERS.add(new Driver(l, separator, coil, generator, west, east,
                l.getGameTime(), l.getGameTime() + ticks));
        // Only the span result is reported; the other placements are not checked here.
        String state = "SC span " + span;
        src.sendSuccess(() -> Component.literal("[showcase] M8 scene built at "
                + o.toShortString() + ", driven for " + ticks + " ticks; " + state), false);
        Allanex.LOG.info("[showcase] M8 scene at {}: {}", o.toShortString(), state);
        return 1;
    }
}
