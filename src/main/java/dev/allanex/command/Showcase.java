/*
 * Two command handlers build demonstration scenes four blocks in front of the caller. Each first
 * clears a box of blocks and entities, then places machines through the registries and TestM1
 * helpers, and links them with rope spans through Grid.addSpan. Only m1 leaves ongoing work: it
 * appends a Driver to the static DRIVERS list, and the post-tick listener installed by register
 * runs each entry every tick until its end time. m2 finishes all of its work inside the call.
 * register has to run once for queued m1 scenes to be driven.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.HandCrankBlockEntity;
import dev.allanex.energy.RollingFlywheelEntity;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.energy.StoneFlywheelBlockEntity;
import dev.allanex.energy.TreadwheelBlockEntity;
import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.processing.QuernBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.TallyBoardBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Builds demonstration scenes of the milestone machine chains in the world. M1 places a crank
 * driving a stamp mill over a rope chain, a quern, a crucible, filled crates, a tally board and a
 * chute, then keeps cranking and feeding for a given number of ticks; M2 places a treadwheel with
 * a leashed cow, a windmill and a stone flywheel joined by rope spans through a pulley, an armor
 * stand in bronze gear, two snapped cables and a rolling flywheel.
 */
public final class Showcase {
    /**
     * One running M1 scene: the level, the positions to power each tick (crank and quern), the
     * chute to feed, and the absolute game time at which driving stops.
     */
    private record Driver(ServerLevel level, List<BlockPos> drive, BlockPos chute, long until) {}

    /**
     * Written by m1 and by the two listeners installed in register; the tick listener removes an
     * entry once drive returns true.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();

    private Showcase() {}

    public static void register() {
        // removeIf calls drive on each entry and drops those past their deadline, so a scene stops
        // by itself after driveTicks.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> DRIVERS.removeIf(Showcase::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    /**
     * Does one tick of a scene and returns true once the deadline is reached. Cranks are turned by
     * a fake player and querns are flagged as worker-driven. A position whose block entity is gone
     * is skipped, so a broken scene idles until its deadline instead of failing.
     */
    private static boolean drive(Driver d) {
        long t = d.level.getGameTime();
        for (BlockPos p : d.drive) {
            if (d.level.getBlockEntity(p) instanceof HandCrankBlockEntity crank) {
                // Cranks turn on every fourth game tick, for example at times 100, 104 and 108 but
                // not 101 to 103.
                if (t % 4 == 0) {
                    crank.crank(FakePlayerFactory.getMinecraft(d.level));
                }
            } else if (d.level.getBlockEntity(p) instanceof QuernBlockEntity quern) {
                // Set on every tick rather than once, for as long as the driver runs.
                quern.setWorkerDriving(true);
            }
        }
        // Every 20 ticks the chute receives 4 cobblestone. If the chute was removed, nothing is
        // fed.
        if (t % 20 == 0 && d.level.getBlockEntity(d.chute) instanceof ChuteBlockEntity ch) {
            ch.accept(new ItemStack(Items.COBBLESTONE, 4));
        }
        // Compared against absolute game time, so with driveTicks 0 the entry still does one pass
        // of work before it is dropped on the next tick.
        return t >= d.until;
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // UPDATE_ALL notifies neighbours and clients, so adjacent blocks and players see placed
        // machines and cleared air at once.
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Returns 1 as the command result; driveTicks sets how long the tick listener keeps cranking
     * and feeding after the build.
     */
    public static int m1(CommandSourceStack src, int driveTicks) {
        ServerLevel l = src.getLevel();
        // Origin is four blocks along the player's facing, or south when the source is not a
        // player. Every scene offset is relative to it.
        BlockPos o = BlockPos.containing(src.getPosition()).relative(
                src.getPlayer() != null ? src.getPlayer().getDirection() : Direction.SOUTH, 4);
        // Clears a 17 by 7 by 9 box (x -7..9, y 0..6, z -2..6) so blocks from an earlier run don't
        // collide with the new scene.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-7, 0, -2), o.offset(9, 6, 6))) {
            set(l, p, Blocks.AIR.defaultBlockState());
        }
        // Item entities in a slightly larger box are discarded, removing drops left by the
        // clearing or by a previous scene.
        l.getEntitiesOfClass(ItemEntity.class, AABB.encapsulatingFullBlocks(
                o.offset(-9, -1, -4), o.offset(11, 8, 8))).forEach(Entity::discard);

        // Rope line along x: the crank at -6, pulleys raised two blocks on fences at -4 and 4, and
        // the stamp mill at 6.
        BlockPos crank = o.offset(-6, 0, 0);
        BlockPos p1 = o.offset(-4, 2, 0);
        BlockPos p2 = o.offset(4, 2, 0);
        BlockPos mill = o.offset(6, 0, 0);
        set(l, crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
        set(l, p1, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        set(l, p2, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        set(l, o.offset(-4, 1, 0), Blocks.OAK_FENCE.defaultBlockState());
        set(l, o.offset(-4, 0, 0), Blocks.OAK_FENCE.defaultBlockState());
        set(l, o.offset(4, 1, 0), Blocks.OAK_FENCE.defaultBlockState());
        set(l, o.offset(4, 0, 0), Blocks.OAK_FENCE.defaultBlockState());
        TestM1.placeBigAt(l, mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
        // Three spans chain the crank up through both pulleys and down into the mill's west face.
        Grid.addSpan(l, crank, Direction.UP, p1, Direction.UP, CableTier.ROPE, false);
        Grid.addSpan(l, p1, Direction.UP, p2, Direction.UP, CableTier.ROPE, false);
        Grid.addSpan(l, p2, Direction.UP, mill, Direction.WEST, CableTier.ROPE, false);
        // Gives the mill 32 raw iron to work on.
        TestM1.insertAt(l, mill, new ItemStack(Items.RAW_IRON, 32));

        BlockPos quern = o.offset(-2, 0, 3);
        set(l, quern, AllanexBlocks.QUERN.get().defaultBlockState());
        // The quern is filled here and later powered by the driver, not by a rope.
        if (l.getBlockEntity(quern) instanceof QuernBlockEntity q) {
            q.insert(new ItemStack(AllanexItems.RAW_TIN.get(), 32));
        }
        // The crucible sits on a campfire one block below.
        BlockPos crucible = o.offset(0, 1, 3);
        set(l, o.offset(0, 0, 3), Blocks.CAMPFIRE.defaultBlockState());
        set(l, crucible, AllanexBlocks.CRUCIBLE.get().defaultBlockState());
        // Copper and tin go in at 30 to 10, a 3 to 1 ratio.
        TestM1.insertAt(l, crucible, new ItemStack(Items.COPPER_INGOT, 30));
        TestM1.insertAt(l, crucible, new ItemStack(AllanexItems.TIN_INGOT.get(), 10));

        // Row i of fill holds the stacks for crate i.
        BlockPos[] crates = {o.offset(3, 0, 3), o.offset(4, 0, 3), o.offset(5, 0, 3)};
        ItemStack[][] fill = {
                {new ItemStack(Items.IRON_INGOT, 64), new ItemStack(Items.IRON_INGOT, 64),
                        new ItemStack(Items.COAL, 64), new ItemStack(Items.COAL, 30)},
                {new ItemStack(AllanexItems.TIN_INGOT.get(), 64), new ItemStack(Items.COPPER_INGOT, 64),
                        new ItemStack(Items.COPPER_INGOT, 64)},
                {new ItemStack(AllanexItems.BRONZE_INGOT.get(), 64), new ItemStack(Items.REDSTONE, 40),
                        new ItemStack(Items.OAK_LOG, 64)}};
        for (int i = 0; i < crates.length; i++) {
            set(l, crates[i], AllanexBlocks.CRATE.get().defaultBlockState());
            if (l.getBlockEntity(crates[i]) instanceof CrateBlockEntity c) {
                for (int k = 0; k < fill[i].length; k++) {
                    for (int sp = 0; sp < 4; sp++) {
                        // Stack k goes to slots k, k+7, k+14 and k+21, skipping any slot past
                        // SLOTS and any where sp+k+i is a multiple of 3. For example, crate 0 with
                        // k 0 writes slots 7 and 14 and skips slots 0 and 21.
                        int s = sp * 7 + k;
                        if (s < CrateBlockEntity.SLOTS && (sp + k + i) % 3 != 0) {
                            // Writes slot contents directly with the stack's resource and count
                            // instead of inserting.
                            c.items().set(s, ItemResource.of(fill[i][k]), fill[i][k].getCount());
                        }
                    }
                }
            }
        }
        // The tally board stands on planks beside the crates. The crates are already filled when
        // refresh runs.
        BlockPos tally = o.offset(4, 1, 4);
        set(l, o.offset(4, 0, 4), Blocks.SPRUCE_PLANKS.defaultBlockState());
        set(l, tally, AllanexBlocks.TALLY_BOARD.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
        if (l.getBlockEntity(tally) instanceof TallyBoardBlockEntity tb) {
            tb.refresh();
        }

        // The chute faces east on top of a crate, with a second crate to its east at x 8. The
        // driver feeds this chute.
        BlockPos chuteTop = o.offset(7, 1, 3);
        set(l, o.offset(7, 0, 3), AllanexBlocks.CRATE.get().defaultBlockState());
        set(l, chuteTop, AllanexBlocks.CHUTE.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
        set(l, o.offset(8, 0, 3), AllanexBlocks.CRATE.get().defaultBlockState());
        // Queued last, after every block exists, with deadline now plus driveTicks.
        DRIVERS.add(new Driver(l, List.of(crank, quern), chuteTop, l.getGameTime() + driveTicks));
        src.sendSuccess(() -> Component.literal("[showcase] M1 scene built at " + o.toShortString()
                + ", driven for " + driveTicks + " ticks"), false);
        return 1;
    }

    /**
     * Builds the M2 scene once and returns 1; no driver is queued.
     */
    public static int m2(CommandSourceStack src) {
        ServerLevel l = src.getLevel();
        BlockPos o = BlockPos.containing(src.getPosition()).relative(
                src.getPlayer() != null ? src.getPlayer().getDirection() : Direction.SOUTH, 4);
        // Clears a 29 by 9 by 17 box (x -16..12, y 0..8, z -2..14).
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-16, 0, -2), o.offset(12, 8, 14))) {
            set(l, p, Blocks.AIR.defaultBlockState());
        }
        // Discards every non-player entity in the padded box, including cows, stands and cable
        // entities from earlier runs, while keeping players.
        l.getEntitiesOfClass(Entity.class, AABB.encapsulatingFullBlocks(
                o.offset(-18, -1, -4), o.offset(14, 10, 16)),
                e -> !(e instanceof Player)).forEach(Entity::discard);
        // This one fake player both holds the cow's leash and is sent into the treadwheel.
        FakePlayer fake = FakePlayerFactory.getMinecraft(l);

        BlockPos tw = o.offset(-6, 0, 3);
        BlockPos pulley = o.offset(0, 3, 3);
        BlockPos mill = o.offset(0, 0, 7);
        BlockPos fly = o.offset(6, 0, 3);
        TestM1.placeBigAt(l, tw, AllanexBlocks.TREADWHEEL.get(), Direction.NORTH);
        TestM1.placeBigAt(l, mill, AllanexBlocks.WINDMILL.get(), Direction.NORTH);
        TestM1.placeBigAt(l, fly, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
        // Fences fill the three blocks under the pulley, which sits at height 3.
        for (int y = 0; y < 3; y++) {
            set(l, pulley.below(3 - y), Blocks.OAK_FENCE.defaultBlockState());
        }
        set(l, pulley, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        List<String> spans = new ArrayList<>();
        for (BlockPos[] link : new BlockPos[][] {{tw, pulley}, {pulley, fly}, {pulley, mill}}) {
            // Spans run from the treadwheel to the pulley, then from the pulley to the flywheel
            // and to the windmill, making the pulley the hub. Each result is turned into a string
            // for the report.
            spans.add(Grid.addSpan(l, link[0], link[1], CableTier.ROPE).toString());
        }
        if (l.getBlockEntity(fly) instanceof StoneFlywheelBlockEntity flywheel) {
            // Pre-fills the flywheel buffer with 24000 so it starts charged.
            flywheel.buffer().fill(24_000);
        }

        Mob cow = EntityTypes.COW.create(l, EntitySpawnReason.COMMAND);
        // The fake player stands 3.5 blocks north of the treadwheel and the cow one block closer,
        // both centred on its x.
        fake.snapTo(tw.getX() + 0.5, tw.getY(), tw.getZ() - 3.5, 0, 0);
        cow.snapTo(tw.getX() + 0.5, tw.getY(), tw.getZ() - 2.5, 0, 0);
        l.addFreshEntity(cow);
        // The leash is attached after the cow is in the level.
        cow.setLeashedTo(fake, true);
        // false when the treadwheel block entity is missing or enter refuses the fake player. The
        // value only feeds the report.
        boolean walking = l.getBlockEntity(tw) instanceof TreadwheelBlockEntity wheel && wheel.enter(fake);

        var stand = EntityTypes.ARMOR_STAND.create(l, EntitySpawnReason.COMMAND);
        // Centred on block x-3 with yaw 180.
        stand.snapTo(o.getX() - 2.5, o.getY(), o.getZ() + 0.5, 180, 0);
        stand.setShowArms(true);
        // Added to the level first, then equipped.
        l.addFreshEntity(stand);
        stand.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(AllanexItems.BRONZE_HELMET.get()));
        stand.setItemSlot(EquipmentSlot.CHEST,
                new ItemStack(AllanexItems.BRONZE_CHEST.get()));
        stand.setItemSlot(EquipmentSlot.LEGS,
                new ItemStack(AllanexItems.BRONZE_LEGS.get()));
        stand.setItemSlot(EquipmentSlot.FEET,
                new ItemStack(AllanexItems.BRONZE_BOOTS.get()));
        stand.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(AllanexItems.BRONZE_PICKAXE.get()));
        stand.setItemSlot(EquipmentSlot.OFFHAND,
                new ItemStack(AllanexItems.BRONZE_SLING.get()));

        // Two pulleys on fence posts stand nine blocks apart along z at height 3.
        BlockPos snapA = o.offset(9, 3, 0);
        BlockPos snapB = o.offset(9, 3, 9);
        for (BlockPos p : new BlockPos[] {snapA, snapB}) {
            for (int y = 0; y < 3; y++) {
                set(l, p.below(3 - y), Blocks.OAK_FENCE.defaultBlockState());
            }
            set(l, p, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        }
        // atan2(dz, dx) with dx 0 and dz 9 gives pi/2. The cable at snapB uses the opposite
        // heading.
        double yaw = Math.atan2(snapB.getZ() - snapA.getZ(), snapB.getX() - snapA.getX());
        l.addFreshEntity(SnappedCableEntity.create(l, Vec3.atCenterOf(snapA), yaw, CableTier.ROPE, 9.0f));
        l.addFreshEntity(SnappedCableEntity.create(l, Vec3.atCenterOf(snapB), yaw + Math.PI,
                CableTier.ROPE, 9.0f));

        // The rolling flywheel starts in the far corner of the cleared box, facing north.
        l.addFreshEntity(RollingFlywheelEntity.create(l,
                Vec3.atBottomCenterOf(o.offset(-14, 0, 12)), Direction.NORTH, 6000));

        src.sendSuccess(() -> Component.literal("[showcase] M2 scene built at " + o.toShortString()
                + ", spans " + spans + ", walker " + walking), false);
        // Also logged so the span list and walker result show in the server log.
        Allanex.LOG.info("[showcase] M2 scene at {}: spans {}, walker {}", o, spans, walking);
        return 1;
    }
}
