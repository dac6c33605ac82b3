/*
 * Builds a test site around the command source and checks, in game, rope spans that snap under
 * load, stone flywheel energy loss and rolling, windmill output factors, a treadwheel feeding
 * stamp mills, and bronze tool, armor and sling numbers. run queues steps on a SelfTest through
 * then, waitTicks, waitUntil and check, and start() plays them in that order. Each helper only
 * adds its steps, so the order of the helper calls is the order of the scenario. Lambdas share
 * state through one-element arrays that an earlier step fills and a later check reads. One
 * FakePlayer cranks, leads the cow and fires the sling.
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
import dev.allanex.energy.WindmillBlockEntity;
import dev.allanex.equipment.AllanexDamage;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** M2 self-test: rope, flywheels, windmill, treadwheel and bronze equipment. */
public final class TestM2 {
    private TestM2() {}

    /** A husk without AI or armor, kept as a damage target. */
    static Husk husk(SelfTest t, BlockPos p) {
        // Created for a command spawn; it is configured fully before addFreshEntity puts it in the
        // level.
        Husk h = EntityTypes.HUSK.create(t.level, EntitySpawnReason.COMMAND);
        // The 0.5 offsets put the husk at the centre of the block column rather than on a corner.
        h.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        // Without AI the husk stays where it was placed, in the path of the cable or wheel it is
        // meant to be hit by.
        h.setNoAi(true);
        // Persistence keeps the husk from despawning during the many ticks between spawning and
        // the health checks.
        h.setPersistenceRequired();
        // Zero base armor means health lost equals the raw hit amount, which the checks compare
        // exactly (3 per cable hit, 15+ from the wheel, 3 or 4 from the sling).
        h.getAttribute(Attributes.ARMOR).setBaseValue(0);
        t.level.addFreshEntity(h);
        return h;
    }

    public static int run(CommandSourceStack src) {
        // Every step below is queued on this SelfTest and does not run until start() is called.
        var t = SelfTest.create("m2", src);
        // Shared by ropeSnap, treadwheel and equipment, which move it and change its inventory in
        // turn.
        FakePlayer fake = FakePlayerFactory.getMinecraft(t.level);

        t.then(x -> {
            // The forceloaded box runs from origin -16 to +160 in x and -16 to +32 in z, covering
            // the roll strip up to x+152 so the rolling wheel stays in loaded chunks.
            x.command("forceload add " + (x.origin.getX() - 16) + " " + (x.origin.getZ() - 16) + " "
                + (x.origin.getX() + 160) + " " + (x.origin.getZ() + 32));
            // The second cleared region continues the roll strip (z 6 to 14) past x 60, so the
            // wheel finds open ground as far as the strip goes.
            x.clear(-2, 0, -6, 60, 14, 22);
            x.clear(61, 0, 6, 150, 8, 14);
        });
        // Leftover mobs, wheels, cable ends, dropped items and armor stands from an earlier run
        // are removed, because later checks count exact numbers, such as 2 cable ends and 1
        // flywheel item.
        t.then(x -> x.level
            .getEntitiesOfClass(
                Entity.class,
                new AABB(Vec3.atCenterOf(x.at(-40, -20, -40)), Vec3.atCenterOf(x.at(160, 30, 60))),
                e -> e instanceof Mob
                    || e instanceof RollingFlywheelEntity
                    || e instanceof SnappedCableEntity
                    || e instanceof ItemEntity
                    || e instanceof ArmorStand)
            .forEach(e -> e.discard()));

        // Sections run in this order on one site and share the fake player, so each one must leave
        // it free for the next.
        ropeSnap(t, fake);
        flywheel(t);
        windmill(t);
        treadwheel(t, fake);
        equipment(t, fake);

        // Each advancement id is looked up, and the check returns false on the first one missing
        // before it tests the damage type.
        t.check("registries: power advancements and the sling damage type are loaded", () -> {
            for (String a : List.of("power/root", "power/first_span", "power/rope_snap", "power/rolling_wheel")) {
                if (t.level.getServer().getAdvancements().get(Allanex.id(a)) == null) return false;
            }
            // lookupOrThrow fails if the damage type registry itself is absent, whereas a missing
            // sling key only makes get return empty.
            return t.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(AllanexDamage.SLING).isPresent();
        }, () -> "4 advancements, allanex:sling");
        // Released last, with the same corners as the add in the first step.
        t.then(x -> x.command("forceload remove " + (x.origin.getX() - 16) + " " + (x.origin.getZ() - 16) + " "
            + (x.origin.getX() + 160) + " " + (x.origin.getZ() + 32)));
        // The value from start() is the command's result.
        return t.start();
    }

    // 02 #3: cranking the rope until it snaps
    private static void ropeSnap(SelfTest t, FakePlayer fake) {
        // The two pulleys are 12 blocks apart on x at the same height, which gives the 12-block
        // span reported below.
        BlockPos pa = t.at(0, 4, 0), pb = t.at(12, 4, 0);
        // The three cranks sit south, north and west of pulley pa, next to the supplying end.
        var cranks = List.of(t.at(0, 4, 1), t.at(0, 4, -1), t.at(-1, 4, 0));
        // The three mills sit east, south and north of pulley pb, at the load end.
        var mills = List.of(t.at(13, 4, 0), t.at(12, 4, 1), t.at(12, 4, -1));
        // A one-element array lets the queued lambda store the husk for the later health checks.
        Husk[] h = new Husk[1];
        t.then(x -> {
            TestM1.place(x, pa, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            TestM1.place(x, pb, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            cranks.forEach(c -> TestM1.place(
                x, c, AllanexBlocks.HAND_CRANK.get().defaultBlockState()));
            // raw iron gives the mills work, so they draw power over the rope
            for (BlockPos m : mills) {
                // Each mill gets 64 raw iron so it has work and pulls power through the rope.
                TestM1.placeBig(x, m, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
                TestM1.insertItems(x, m, new ItemStack(Items.RAW_IRON, 64));
            }
            // Both ends attach on their UP face with ROPE tier; the result must be OK or the snap
            // test has no span.
            Grid.SpanResult r = Grid.addSpan(x.level, pa, Direction.UP, pb, Direction.UP, CableTier.ROPE, false);
            x.report("02#3 rope span of 12 blocks", r == Grid.SpanResult.OK, r.toString());
            // a husk near the span takes the whipping cable
            h[0] = husk(x, x.at(3, 0, 0));
        });
        // crank every 4 ticks until the span is gone
        t.waitUntil("02#3 rope snaps", 3_000, () -> TestM1.spanBetween(t, pa, pb) == null, x -> {
            // Cranking only when game time is divisible by 4 puts all three cranks on every 4th
            // tick; the wait fails if the span has not vanished within 3,000 ticks.
            if (x.level.getGameTime() % 4 == 0)
                cranks.forEach(c -> {
                    // The pattern match skips a position whose hand crank was removed.
                    if (x.level.getBlockEntity(c) instanceof HandCrankBlockEntity be) be.crank(fake);
                });
        });
        // The search box spans both pulleys widened by 8 blocks, and exactly 2 ends must be inside
        // it, one per broken end.
        t.check(
            "02#3 two snapped cable ends spawn",
            () -> t.level
                    .getEntitiesOfClass(SnappedCableEntity.class, new AABB(
                            Vec3.atCenterOf(pa), Vec3.atCenterOf(pb)).inflate(8))
                    .size() == 2,
            () -> t.level
                    .getEntitiesOfClass(SnappedCableEntity.class, new AABB(
                            Vec3.atCenterOf(pa), Vec3.atCenterOf(pb)).inflate(8))
                    .size() + " ends");
        // 02#3: the whipping end hits for 3 each time
        t.waitTicks(60);
        // Both conditions must hold: at least 3 lost and the rounded loss a multiple of 3; for
        // example 6 after two hits passes, while a single 4-point hit fails.
        t.check(
            "02#3 the whipping cable hurts the husk (3 per hit)",
            () -> h[0].getHealth() <= h[0].getMaxHealth() - 3f
                    && Math.round(h[0].getMaxHealth() - h[0].getHealth()) % 3 == 0,
            () -> "husk health " + h[0].getHealth());
        // 02#3: each end drops one rope coil
        t.waitTicks(50);
        // The coils are counted within 10 blocks of the span's midpoint (x 6), and both ends must
        // be gone, so each end has turned into exactly one coil.
        t.check(
            "02#3 after 100 ticks each end drops 1 rope coil",
            () -> TestM1.countItems(t, t.at(6, 0, 0), 10, AllanexItems.ROPE_COIL.get()) == 2
                    && t.level
                            .getEntitiesOfClass(SnappedCableEntity.class, new AABB(
                                    Vec3.atCenterOf(pa), Vec3.atCenterOf(pb)).inflate(8))
                            .isEmpty(),
            () -> TestM1.countItems(t, t.at(6, 0, 0), 10, AllanexItems.ROPE_COIL.get()) + " coils");
    }

    /**
     * Returns null when the block at p is not a flywheel block entity.
     */
    private static StoneFlywheelBlockEntity wheel(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof StoneFlywheelBlockEntity w ? w : null;
    }

    /**
     * The box reaches from x -12 to 152 and z 6 to 14, matching the hill and the second cleared
     * region the wheel rolls along.
     */
    private static AABB rollStrip(SelfTest t) {
        // the strip the rolling wheel can travel along
        return AABB.encapsulatingFullBlocks(t.at(-12, -2, 6), t.at(152, 12, 14));
    }

    /**
     * Only item entities holding a stone flywheel are returned, so other drops in the strip do not
     * change the count.
     */
    private static List<ItemEntity> wheelItems(SelfTest t) {
        return t.level.getEntitiesOfClass(ItemEntity.class, rollStrip(t), e -> e.getItem()
            .is(AllanexItems.STONE_FLYWHEEL.get()));
    }

    /**
     * Runs five stages in order on one hill: passive loss, the I/O formula, rolling when broken
     * while charged, a plain drop at 1,000 FE, and breaking when the block below is lost.
     */
    private static void flywheel(SelfTest t) {
        // the hill: a plateau for the wheel and a ramp down to flat ground
        BlockPos top = t.at(20, 6, 10), small = t.at(20, 0, 18);
        // The husk and the stored energy at the start are held in arrays so later queued checks
        // can read them.
        Husk[] h = new Husk[1];
        int[] lossCheck = new int[2];

        t.then(x -> {
            // Columns run from x 10 to 60 and z 8 to 12 around the wheel.
            for (int dx = -10; dx <= 40; dx++) {
                // Up to dx 1 the height is 6 (the plateau); after that it falls one block every
                // two columns through integer division, e.g. dx 3 gives 6 - 1 = 5, dx 7 gives 3,
                // and dx 13 reaches 0.
                int height = dx <= 1 ? 6 : Math.max(0, 6 - (dx - 1) / 2);
                for (int y = 0; y < height; y++)
                    for (int dz = 8; dz <= 12; dz++) TestM1.place(x, x.at(20 + dx, y, dz), Blocks.STONE.defaultBlockState());
            }
            x.report(
                    "W3 flywheel placed on the hill",
                    TestM1.placeBig(x, top, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH),
                    "3x3x1");
            // 40,000 FE is enough that breaking releases a rolling wheel, unlike the 1,000 FE case
            // below.
            wheel(x, top).buffer().fill(40_000);
            // At dx 7 the ramp is 3 high, so a husk at y 3 stands on the slope.
            h[0] = husk(x, x.at(27, 3, 10)); // in the path down the ramp
            // The stored value is read just after filling, and the loss check compares against it.
            lossCheck[0] = wheel(x, top).stored();
        });
        t.waitTicks(100);
        t.check(
            "flywheel self-loss 0.5 + 0.00005 E per tick",
            () -> {
                // At 40,000 FE the loss is 0.5 + 0.00005 x 40,000 = 2.5 FE per tick, about 250
                // over 100 ticks, and the 220 to 260 window allows for the shrinking buffer.
                int lost = lossCheck[0] - wheel(t, top).stored();
                return lost >= 220 && lost <= 260;
            },
            () -> "lost " + (lossCheck[0] - wheel(t, top).stored()) + " FE in 100 ticks");
        // 02#2: I/O = 40 x max(0.25, Omega)
        t.check(
            "flywheel I/O = 40 x max(0.25, omega)",
            () -> wheel(t, top).gridMaxOut() == Math.round(40 * Math.max(0.25, wheel(t, top).omega())),
            () -> "out " + wheel(t, top).gridMaxOut());

        // 02#4: breaking rolls it down
        t.then(x -> x.level.destroyBlock(top.relative(Direction.EAST), true));
        // Two ticks give the broken multiblock time to spawn the rolling entity.
        t.waitTicks(2);
        // One of the outer positions is broken, not the centre, and that must still release the
        // wheel with no flywheel item dropped near the hill top.
        t.check(
            "02#4 breaking a position releases a rolling flywheel and drops nothing",
            () -> !t.level
                    .getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(
                            Vec3.atCenterOf(top), Vec3.atCenterOf(top)).inflate(4))
                    .isEmpty()
                    && TestM1.countItems(t, top, 4, AllanexItems.STONE_FLYWHEEL.get()) == 0,
            () -> t.level
                    .getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(
                            Vec3.atCenterOf(top), Vec3.atCenterOf(top)).inflate(4))
                    .size() + " wheels");
        // the rolling wheel hits the husk on the ramp
        t.waitUntil(
            "02#4 the wheel rolls down and hits the husk for 15+",
            200,
            () -> h[0].getMaxHealth() - h[0].getHealth() >= 15 || !h[0].isAlive(),
            x -> {});
        // it wobbles and comes to rest as an item
        t.waitUntil(
            "02#4 on flat ground it wobbles and drops a stone_flywheel item",
            1_300,
            () -> t.level.getEntitiesOfClass(RollingFlywheelEntity.class, rollStrip(t)).isEmpty(),
            x -> {});
        // Exactly one item must exist, which relies on the earlier cleanup of stray items.
        t.check(
            "02#4 a stone_flywheel item lies where the wheel stopped",
            () -> wheelItems(t).size() == 1,
            () -> wheelItems(t).size() + " items");

        // 02#5: with 1,000 FE breaking drops the block as an item
        t.then(x -> {
            // The item from the rolling test is discarded so it cannot be mistaken for the drop
            // checked next.
            wheelItems(x).forEach(e -> e.discard());
            TestM1.placeBig(x, small, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
            // At 1,000 FE the break must drop the block as an item rather than release a wheel.
            wheel(x, small).buffer().fill(1_000);
            // A position above the centre is broken, again not the centre itself.
            x.level.destroyBlock(small.above(), true);
        });
        // Three ticks are enough for the drop to appear before counting within 3 blocks.
        t.waitTicks(3);
        t.check(
            "02#5 with 1,000 FE no wheel rolls and the block drops",
            () -> TestM1.countItems(t, small, 3, AllanexItems.STONE_FLYWHEEL.get()) == 1
                    && t.level
                            .getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(
                                    Vec3.atCenterOf(small), Vec3.atCenterOf(small)).inflate(4))
                            .isEmpty(),
            () -> TestM1.countItems(t, small, 3, AllanexItems.STONE_FLYWHEEL.get()) + " items");

        // the mount: the wheel needs a block below it
        BlockPos mount = t.at(28, 0, 18);
        // Sand gives the wheel something to stand on while it is placed; removing it afterwards
        // without drops leaves the wheel unsupported.
        t.then(x -> {
            TestM1.place(x, mount.below(), Blocks.SAND.defaultBlockState());
            TestM1.placeBig(x, mount, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
            x.level.removeBlock(mount.below(), false);
        });
        // Four ticks allow the neighbour update to break the wheel.
        t.waitTicks(4);
        t.check(
            "flywheel mount: losing the block below breaks the wheel",
            () -> !t.level.getBlockState(mount).is(AllanexBlocks.STONE_FLYWHEEL.get()),
            () -> t.level.getBlockState(mount).toString());
    }

    /**
     * Checks the height curve directly, the thunder multiplier after a forced weather change, the
     * output formula with 3 blocks in front, and a stop with 5.
     */
    private static void windmill(SelfTest t) {
        // This windmill is the one every check below reads from and obstructs.
        BlockPos low = t.at(4, 0, 18);
        // This check calls the static base curve directly and needs no placed windmill.
        t.check(
            "02#20 windmill base 7.2 at rotor y 70 and 32 at y 140",
            () -> Math.abs(WindmillBlockEntity.base(70) - 7.2) < 1e-6
                    && WindmillBlockEntity.base(140) == 32.0,
            () -> WindmillBlockEntity.base(70) + " / " + WindmillBlockEntity.base(140));

        // The ADVANCE_WEATHER rule is saved here and restored after the thunder check, so the test
        // leaves the world's weather rule as it found it.
        boolean[] advanceWeather = new boolean[1];
        t.then(x -> {
            TestM1.placeBig(x, low, AllanexBlocks.WINDMILL.get(), Direction.NORTH);
            advanceWeather[0] = x.level.getGameRules().get(GameRules.ADVANCE_WEATHER);
            x.level.getGameRules().set(GameRules.ADVANCE_WEATHER, true, x.level.getServer());
            // plains biome over the site, so the thunder applies there
            BlockPos a = low.offset(-4, -2, -4), b = low.offset(4, 12, 4);
            // The plains biome fills a box 4 blocks wide each way, from 2 blocks below the base up
            // to 12 above, so the thunder applies at the site.
            x.command("fillbiome " + a.getX() + " " + a.getY() + " " + a.getZ() + " " + b.getX() + " "
                + b.getY() + " " + b.getZ() + " minecraft:plains");
            x.command("weather thunder");
        });
        // 150 ticks give the weather command time to take effect.
        t.waitTicks(150);
        t.then(x -> {
            // recompute makes the windmill read the thunder now instead of waiting for its own
            // update.
            if (x.level.getBlockEntity(low) instanceof WindmillBlockEntity w) w.recompute();
        });
        // An exact comparison with 1.3 requires weather() to return that constant unchanged.
        t.check(
            "02#20 thunder multiplies the output by 1.3",
            () -> t.level.getBlockEntity(low) instanceof WindmillBlockEntity w && w.weather() == 1.3,
            () -> t.level.getBlockEntity(low) instanceof WindmillBlockEntity w
                    ? "M " + w.weather()
                    : "missing");
        // Clearing the weather and restoring the rule come after the thunder check, so later steps
        // run in normal weather.
        t.then(x -> {
            x.command("weather clear");
            x.level.getGameRules().set(GameRules.ADVANCE_WEATHER, advanceWeather[0], x.level.getServer());
        });

        t.check(
            "windmill output = min(40, round(base x W x M x obstruction))",
            () -> {
                // block three spots in front and recompute every factor
                if (!(t.level.getBlockEntity(low) instanceof WindmillBlockEntity w)) return false;
                // Stone goes on three blocks directly north of the rotor, west, centre and east,
                // which should give obstruction 3.
                for (int i = -1; i <= 1; i++)
                    TestM1.place(
                        t,
                        w.rotor().relative(Direction.NORTH).east(i),
                        Blocks.STONE.defaultBlockState());
                // recompute reads the new blocks before the output is compared.
                w.recompute();
                // The wind factor is 0.5 + wind clamped to 0.5..1.5, and 0.7 is the factor for 3
                // blocked; e.g. base 7.2, wind 0.5 and weather 1.0 give round(7.2 x 1.0 x 1.0 x
                // 0.7) = round(5.04) = 5, well under the cap of 40.
                long expect = Math.min(
                    40,
                    Math.round(WindmillBlockEntity.base(w.rotor().getY())
                        * Math.max(0.5, Math.min(1.5, 0.5 + w.wind()))
                        * w.weather()
                        * 0.7));
                return w.obstruction() == 3 && w.output() == expect;
            },
            () -> t.level.getBlockEntity(low) instanceof WindmillBlockEntity w
                    ? "out " + w.output() + ", blocked " + w.obstruction() + ", wind " + w.wind()
                    : "missing");
        // Two more stones, above and below the centre front block, raise the count to 5, and
        // output must fall to 0.
        t.check("windmill: 5 blocks in front stop it", () -> {
            if (!(t.level.getBlockEntity(low) instanceof WindmillBlockEntity w)) return false;
            TestM1.place(t, w.rotor().relative(Direction.NORTH).above(), Blocks.STONE.defaultBlockState());
            TestM1.place(t, w.rotor().relative(Direction.NORTH).below(), Blocks.STONE.defaultBlockState());
            w.recompute();
            return w.output() == 0;
        }, () -> "output 0 at 5 blocks");
    }

    private static void treadwheel(SelfTest t, FakePlayer fake) {
        // The wheel sits next to the windmill on the z 18 row.
        BlockPos tw = t.at(10, 0, 18);
        t.then(x -> {
            TestM1.placeBig(x, tw, AllanexBlocks.TREADWHEEL.get(), Direction.NORTH);
            // a cow led by the fake player
            var cow = EntityTypes.COW.create(x.level, EntitySpawnReason.COMMAND);
            // The player stands 3.5 blocks south of the wheel origin, with the cow one block
            // closer.
            fake.snapTo(tw.getX() + 0.5, tw.getY(), tw.getZ() + 3.5, 0, 0);
            // the cow stands between the wheel and the player
            cow.snapTo(tw.getX() + 0.5, tw.getY(), tw.getZ() + 2.5, 0, 0);
            x.level.addFreshEntity(cow);
            // The lead ties the cow to the fake player, so enter(fake) can take the led animal
            // from that player.
            cow.setLeashedTo(fake, true);
            // enter must return true for a block entity of the right type, or the report fails.
            x.report("treadwheel takes a led cow",
                x.level.getBlockEntity(tw) instanceof TreadwheelBlockEntity be && be.enter(fake), "lead on wheel");
        });
        // Five ticks let the wheel start producing before its output is read.
        t.waitTicks(5);
        // The check needs the output to be exactly 12 with one cow.
        t.check(
            "treadwheel: a cow gives 12 FE/t",
            () -> t.level.getBlockEntity(tw) instanceof TreadwheelBlockEntity be && be.output() == 12,
            () -> t.level.getBlockEntity(tw) instanceof TreadwheelBlockEntity be
                    ? "out " + be.output()
                    : "missing");
        // the lead stays on the wheel
        t.check(
            "treadwheel keeps the lead: no lead item drops on entry",
            () -> TestM1.countItems(t, tw, 8, Items.LEAD) == 0,
            () -> TestM1.countItems(t, tw, 8, Items.LEAD) + " lead items");

        // the grid into a stamp mill; a second mill joins later
        BlockPos pulley = t.at(10, 3, 21), mill1 = t.at(14, 0, 21), mill2 = t.at(6, 0, 21);
        // The pulley is carried on a 3-high oak fence column at y 0 to 2.
        t.then(x -> {
            // below(3 - y) for y 0, 1, 2 gives y 0, 1 and 2 under the pulley at height 3.
            for (int y = 0; y < 3; y++) TestM1.place(x, pulley.below(3 - y), Blocks.OAK_FENCE.defaultBlockState());
            TestM1.place(x, pulley, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
            TestM1.placeBig(x, mill1, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
            TestM1.placeBig(x, mill2, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
            // The network runs from the treadwheel to the pulley and from the pulley to the first
            // mill; mill2 stays unconnected for now.
            var a = Grid.addSpan(x.level, tw, pulley, CableTier.ROPE);
            var b = Grid.addSpan(x.level, pulley, mill1, CableTier.ROPE);
            x.report("treadwheel spans to a pulley and a stamp mill", a == Grid.SpanResult.OK && b == Grid.SpanResult.OK, a + ", " + b);
        });
        // Forty ticks give the network time to deliver energy before the mill is read.
        t.waitTicks(40);
        // millEnergy gives -1 when no store exists, so > 0 requires real stored energy.
        t.check("treadwheel feeds the stamp mill over rope", () -> millEnergy(t, mill1) > 0, () -> "mill energy " + millEnergy(t, mill1));
        // a span added to the running network
        t.then(x -> {
            // The second span shares the pulley with the running network, so mill2 joins it rather
            // than a new grid.
            var c = Grid.addSpan(x.level, pulley, mill2, CableTier.ROPE);
            x.report("span added to the live network", c == Grid.SpanResult.OK, c.toString());
        });
        // Another 40 ticks let the extended network reach the new mill.
        t.waitTicks(40);
        t.check(
            "the live-extended network serves the new mill",
            () -> millEnergy(t, mill2) > 0,
            () -> "new mill energy " + millEnergy(t, mill2));
    }

    /**
     * Returns -1 when the block is not a machine or has no energy store, which fails any > 0
     * check.
     */
    private static int millEnergy(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MachineBlockEntity m && m.energy() != null
                ? m.energy().stored()
                : -1;
    }

    /**
     * Covers the bronze pickaxe numbers, the armor total on a stand, and one sling shot per ammo
     * type.
     */
    private static void equipment(SelfTest t, FakePlayer fake) {
        // 07#1: the bronze pickaxe, attack and speed numbers
        t.check("07#1 bronze pickaxe mines iron and diamond ore, not obsidian; 4.0 / 1.2", () -> {
            // A fresh stack is tested with no player, so only the item's own rules and modifiers
            // count.
            var pick = new ItemStack(AllanexItems.BRONZE_PICKAXE.get());
            boolean drops = pick.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState())
                && pick.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())
                && !pick.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState());
            // The starting values 1.0 and 4.0 are the player's base attack damage and speed, so
            // the mainhand modifiers are added to them, e.g. 4.0 + (-2.8) = 1.2 for speed.
            double[] dmg = {1.0}, spd = {4.0};
            pick.forEachModifier(EquipmentSlot.MAINHAND, (attr, mod) -> {
                if (attr.equals(Attributes.ATTACK_DAMAGE)) dmg[0] += mod.amount();
                else if (attr.equals(Attributes.ATTACK_SPEED)) spd[0] += mod.amount();
            });
            // Destroy speed on stone must be exactly 6.5.
            return drops
                && Math.abs(dmg[0] - 4.0) < 1e-4
                && Math.abs(spd[0] - 1.2) < 1e-4
                && pick.getDestroySpeed(Blocks.STONE.defaultBlockState()) == 6.5f;
        }, () -> "drop rules, attack and speed");

        // 07#2: full bronze = 13 armor points
        ArmorStand[] stand = new ArmorStand[1];
        // The stand is spawned at x 30 and then wears all four bronze pieces.
        t.then(x -> {
            stand[0] = EntityTypes.ARMOR_STAND.create(x.level, EntitySpawnReason.COMMAND);
            stand[0].snapTo(Vec3.atCenterOf(x.at(30, 0, 18)));
            x.level.addFreshEntity(stand[0]);
            stand[0].setItemSlot(EquipmentSlot.HEAD, new ItemStack(AllanexItems.BRONZE_HELMET.get()));
            stand[0].setItemSlot(EquipmentSlot.CHEST, new ItemStack(AllanexItems.BRONZE_CHEST.get()));
            stand[0].setItemSlot(EquipmentSlot.LEGS, new ItemStack(AllanexItems.BRONZE_LEGS.get()));
            stand[0].setItemSlot(EquipmentSlot.FEET, new ItemStack(AllanexItems.BRONZE_BOOTS.get()));
        });
        // Two ticks let the equipment changes reach the stand's armor value.
        t.waitTicks(2);
        // The check needs the total to be exactly 13 with all four pieces worn.
        t.check(
            "07#2 full bronze gives 13 armor points",
            () -> stand[0].getArmorValue() == 13,
            () -> "armor " + stand[0].getArmorValue());

        // 07#3: sling shots: damage, ammunition and durability
        Husk[] target = new Husk[2];
        // sling and ammo are overwritten on each round, and each check reads them before the next
        // round replaces them.
        ItemStack[] sling = new ItemStack[1];
        int[] ammo = new int[1];
        // Round 0 fires cobblestone and expects 3 damage; round 1 fires a bronze nugget and
        // expects 4, at a target 6 blocks further east.
        for (int i = 0; i < 2; i++) {
            // A final copy of the index lets the queued lambdas capture it.
            int k = i;
            t.then(x -> {
                // Each round gets its own target, so damage from round 0 does not count in round
                // 1.
                target[k] = husk(x, x.at(36 + k * 6, 0, 18));
                // The player stands 5 blocks north of the husk (z 13 against z 18), at the
                // origin's height.
                fake.snapTo(
                    Vec3.atCenterOf(x.at(36 + k * 6, 0, 13)).x, x.origin.getY(),
                    Vec3.atCenterOf(x.at(36 + k * 6, 0, 13)).z, 0, 0);
                // Aiming at the centre of the husk's bounding box sets the direction the shot
                // leaves in.
                fake.lookAt(EntityAnchorArgument.Anchor.EYES, target[k].getBoundingBox().getCenter());
                // Clearing the inventory leaves only this round's ammo to be counted and used.
                fake.getInventory().clearContent();
                sling[0] = new ItemStack(AllanexItems.BRONZE_SLING.get());
                fake.setItemInHand(InteractionHand.MAIN_HAND, sling[0]);
                // Four ammo items go in, so one shot should leave 3.
                fake.getInventory().add(new ItemStack(k == 0 ? Items.COBBLESTONE : AllanexItems.BRONZE_NUGGET.get(), 4));
                fake.startUsingItem(InteractionHand.MAIN_HAND);
                // releaseUsing is called directly after startUsingItem to fire one shot without
                // waiting out the draw.
                sling[0].getItem().releaseUsing(sling[0], x.level, fake, 71980);
                // The remaining ammo is counted right after the shot, before the projectile lands.
                ammo[0] = fake.getInventory().countItem(k == 0 ? Items.COBBLESTONE : AllanexItems.BRONZE_NUGGET.get());
            });
            // Twenty ticks give the projectile time to reach the husk.
            t.waitTicks(20);
            // Damage must be within 1e-3 of the expected amount, exactly one ammo used and exactly
            // one point of durability taken from the sling.
            t.check(
                "07#3 sling " + (k == 0 ? "cobblestone 3" : "nugget 4") + " damage, 1 ammo, 1 durability",
                () -> Math.abs(target[k].getMaxHealth() - target[k].getHealth() - (k == 0 ? 3 : 4)) < 1e-3
                    && ammo[0] == 3
                    && sling[0].getDamageValue() == 1,
                () -> "husk " + target[k].getHealth() + ", ammo left " + ammo[0] + ", sling damage "
                    + sling[0].getDamageValue());
        }
    }
}
