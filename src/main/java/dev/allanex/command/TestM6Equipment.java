/*
 * Tests five powered tools one after another: the drill, the chainsaw, the shock baton, the exo
 * rig and the arc rifle. Each test gives a stack a set amount of energy through charged, uses it
 * through the level's FakePlayer and takes the energy used as the drop in PoweredItem.energy. It
 * then reports or checks both the effect and that cost. Each step places what it needs and removes
 * the item entities and zombies it spawns. The fake player is fetched again in each step, so a
 * step sets its held item, position or sneak state itself, and the chainsaw turns sneaking off
 * again when it is done.
 */
package dev.allanex.command;

import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Equipment power and effects: the drill, the chainsaw, the shock baton, the exo rig and the arc
 * rifle, each checked for its effect and for the energy every action uses; the drill and the baton
 * are also checked without charge.
 *
 * <p>The tools are tested at x = 4..50 along z = 46; the rifle targets stand 10 blocks further.
 */
final class TestM6Equipment {
    private TestM6Equipment() {}

    /**
     * Each method only queues steps, so the tests run in this order. The chainsaw is the only one
     * with waits between its steps.
     */
    static void run(TestM6.Run r) {
        drill(r);
        chainsaw(r);
        baton(r);
        rig(r);
        rifle(r);
    }

    /**
     * Returns a new stack of the item with its stored energy set to fe. A value of 0 gives an
     * uncharged tool.
     */
    private static ItemStack charged(net.minecraft.world.item.Item item, int fe) {
        ItemStack s = new ItemStack(item);
        dev.allanex.equipment.PoweredItem.setEnergy(s, fe);
        return s;
    }

    // === 07#7 drill: 200 FE per block, drops only when charged ===============

    private static void drill(TestM6.Run r) {
        SelfTest t = r.t();
        BlockPos stone = r.at(4, 0, 46);
        t.then(x -> {
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            ItemStack empty = charged(AllanexItems.ELECTRIC_DRILL.get(), 0);
            // An empty drill must mine stone at speed 1.0 and must not count as the correct tool,
            // so breaking stone with it would give no drop.
            boolean slow = empty.getDestroySpeed(Blocks.STONE.defaultBlockState()) == 1.0F
                    && !empty.isCorrectToolForDrops(Blocks.STONE.defaultBlockState());
            ItemStack full = charged(AllanexItems.ELECTRIC_DRILL.get(), 400_000);
            // The inventory is cleared first so the charged drill is the only item the fake player
            // holds.
            fake.getInventory().clearContent();
            fake.setItemInHand(InteractionHand.MAIN_HAND, full);
            TestM1.place(x, stone, Blocks.STONE.defaultBlockState());
            // The block is broken through the player's game mode, so the normal break path runs,
            // with drops and the tool's energy use. The test expects exactly 200 FE used and one
            // cobblestone dropped within 2 blocks.
            boolean broke = fake.gameMode.destroyBlock(stone);
            ItemStack held = fake.getMainHandItem();
            int used = 400_000 - dev.allanex.equipment.PoweredItem.energy(held);
            int drops = TestM1.countItems(x, stone, 2.0, Items.COBBLESTONE);
            x.report("07#7 empty drill: speed 1.0, no drops; charged: breaks stone with a drop for 200 FE",
                    slow && broke && used == 200 && drops == 1,
                    "slow " + slow + ", broke " + broke + ", used " + used + ", drops " + drops);
            // Dropped items are removed so they do not change counts in later steps.
            TestM1.killItems(x, stone, 4.0);
        });
    }

    // === 07#8 chainsaw: 150 FE per log, one with Shift =======================

    private static void chainsaw(TestM6.Run r) {
        SelfTest t = r.t();
        BlockPos base = r.at(12, 0, 46);
        BlockPos small = r.at(20, 0, 46);
        List<BlockPos> logs = new ArrayList<>();
        // e[0] holds the energy used to fell the whole tree and e[1] the energy used for the
        // single log cut while sneaking.
        int[] e = new int[2]; // [whole tree, sneak log]
        t.then(x -> {
            // 2x2 trunk, 16 high, plus four 4-log branches: 80 logs
            for (int y = 0; y < 16; y++) {
                for (int dx = 0; dx < 2; dx++) {
                    for (int dz = 0; dz < 2; dz++) {
                        logs.add(base.offset(dx, y, dz));
                    }
                }
            }
            // Four branches of four logs each make 16 more logs, 80 in all. Each branch begins
            // next to a trunk column, at height 14 for the west and east branches and at height 15
            // for the north and south ones.
            for (int k = 1; k <= 4; k++) {
                logs.add(base.offset(-k, 14, 0));
                logs.add(base.offset(1 + k, 14, 1));
                logs.add(base.offset(0, 15, -k));
                logs.add(base.offset(1, 15, 1 + k));
            }
            logs.forEach(p -> TestM1.place(x, p, Blocks.SPRUCE_LOG.defaultBlockState()));
            // second, small tree for the sneak test
            TestM1.place(x, small, Blocks.SPRUCE_LOG.defaultBlockState());
            TestM1.place(x, small.above(), Blocks.SPRUCE_LOG.defaultBlockState());
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            fake.setItemInHand(InteractionHand.MAIN_HAND,
                    charged(AllanexItems.ELECTRIC_CHAINSAW.get(), 400_000));
            // Sneaking is turned off so breaking one trunk log fells the whole tree.
            fake.setShiftKeyDown(false);
            fake.gameMode.destroyBlock(base);
        });
        // The felling is polled until every log position is air, for at most 40.
        t.waitUntil("07#8 the chainsaw fells the whole 80-log spruce", 40,
                () -> logs.stream().allMatch(p -> t.level.getBlockState(p).isAir()), x -> {});
        t.then(x -> {
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            // The energy used since the full charge is the cost of the whole tree: 80 logs × 150
            // FE = 12,000 FE.
            e[0] = 400_000 - dev.allanex.equipment.PoweredItem.energy(fake.getMainHandItem());
            // While sneaking, breaking the lower log of the small tree must remove only that log
            // and leave the log above it standing.
            fake.setShiftKeyDown(true);
            int before = dev.allanex.equipment.PoweredItem.energy(fake.getMainHandItem());
            fake.gameMode.destroyBlock(small);
            e[1] = before - dev.allanex.equipment.PoweredItem.energy(fake.getMainHandItem());
            // Sneaking is reset so later steps that fetch the fake player do not inherit it.
            fake.setShiftKeyDown(false);
        });
        t.waitTicks(5);
        t.check("07#8 150 FE per log (80 logs, 12,000 FE); sneaking cuts only one log (150 FE)",
                () -> e[0] == logs.size() * 150 && e[1] == 150
                        && t.level.getBlockState(small).isAir()
                        && !t.level.getBlockState(small.above()).isAir(),
                () -> e[0] + " FE for " + logs.size() + " logs, sneak " + e[1]);
        // Items are removed within 24 blocks, and the log left standing by the sneak test is
        // cleared.
        t.then(x -> {
            TestM1.killItems(x, base, 24.0);
            TestM1.place(x, small.above(), Blocks.AIR.defaultBlockState());
        });
    }

    // === 07#9 baton: 4 damage + Slowness II, 1,000 FE a hit ==================

    private static Zombie zombie(SelfTest t, BlockPos at) {
        // Spawns an adult zombie with no AI, centred on the block and turned to yaw 180, so it
        // stays where it is placed while it is hit.
        Zombie z = EntityTypes.ZOMBIE.create(t.level, EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.setBaby(false);
        z.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
        t.level.addFreshEntity(z);
        return z;
    }

    private static void baton(TestM6.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            fake.snapTo(r.at(30, 0, 46).getX() + 0.5, r.at(30, 0, 46).getY(),
                    r.at(30, 0, 46).getZ() + 0.5, 0, 0);
            // Zombie a stands one block south of the fake player, and zombie b stands three blocks
            // further east.
            Zombie a = zombie(x, r.at(30, 0, 47));
            Zombie b = zombie(x, r.at(33, 0, 47));
            // The charged baton hits a and an empty baton hits b. The gap da − db leaves only the
            // shock damage, which is expected between 3.5 and 4.01 because armour 2 lowers the 4
            // points a little.
            ItemStack live = charged(AllanexItems.SHOCK_BATON.get(), 200_000);
            fake.setItemInHand(InteractionHand.MAIN_HAND, live);
            float ha = a.getHealth();
            fake.attack(a);
            float da = ha - a.getHealth();
            int used = 200_000 - dev.allanex.equipment.PoweredItem.energy(fake.getMainHandItem());
            MobEffectInstance slow = a.getEffect(MobEffects.SLOWNESS);
            fake.setItemInHand(InteractionHand.MAIN_HAND,
                    charged(AllanexItems.SHOCK_BATON.get(), 0));
            float hb = b.getHealth();
            fake.attack(b);
            float db = hb - b.getHealth();
            // Amplifier 1 is Slowness II, and 40 ticks is 2 s. Zombie b, hit with the empty baton,
            // must have no slowness.
            x.report("07#9 a charged hit adds 4 shock damage (armor 2), Slowness II for 2 s and uses 1,000 FE",
                    da - db >= 3.5f && da - db <= 4.01f
                            && used == 1_000
                            && slow != null && slow.getAmplifier() == 1
                            && slow.getDuration() <= 40
                            && b.getEffect(MobEffects.SLOWNESS) == null,
                    String.format(Locale.ROOT, "charged %.2f, empty %.2f, used %d, slowness %s", da, db, used, slow));
            a.discard();
            b.discard();
        });
    }

    // === 07#10 exo-rig: jump boost, step-up, cancelled fall damage ===========

    private static void rig(TestM6.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            fake.snapTo(r.at(40, 0, 46).getX() + 0.5, r.at(40, 0, 46).getY(), r.at(40, 0, 46).getZ() + 0.5, 0, 0);
            // Jump strength and step height are read before the rig is put on, so the check can
            // compare the increase: +0.25 jump and +0.5 step, with step height at least 1.0
            // afterwards.
            double jump0 = fake.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH);
            double step0 = fake.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            ItemStack[] pieces = {
                    charged(AllanexItems.EXO_RIG_HELMET.get(), 500_000),
                    charged(AllanexItems.EXO_RIG_CHEST.get(), 500_000),
                    charged(AllanexItems.EXO_RIG_LEGS.get(), 500_000),
                    charged(AllanexItems.EXO_RIG_BOOTS.get(), 500_000)};
            for (int i = 0; i < 4; i++) fake.setItemSlot(slots[i], pieces[i]);
            // Each equipped piece is ticked once in its slot before the attributes are read again.
            for (int i = 0; i < 4; i++) fake.getItemBySlot(slots[i]).inventoryTick(x.level, fake, slots[i]);
            double jump1 = fake.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH);
            double step1 = fake.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
            // Jump from the ground: 100 FE.
            int chest0 = dev.allanex.equipment.PoweredItem.energy(fake.getItemBySlot(EquipmentSlot.CHEST));
            // The player is marked on the ground so the jump starts from the ground. The test
            // expects an upward speed above 0.6 and a cost of 100 FE taken from the chest piece.
            fake.setOnGround(true);
            fake.jumpFromGround();
            double vy = fake.getDeltaMovement().y;
            int jumpCost = chest0 - dev.allanex.equipment.PoweredItem.energy(fake.getItemBySlot(EquipmentSlot.CHEST));
            // 20-block fall: 1,700 FE, no damage.
            int boots0 = dev.allanex.equipment.PoweredItem.energy(fake.getItemBySlot(EquipmentSlot.FEET));
            // A 20-block fall must return no damage and take 1,700 FE from the boots.
            boolean hurt = fake.causeFallDamage(20.0, 1.0F, x.level.damageSources().fall());
            int fallCost = boots0 - dev.allanex.equipment.PoweredItem.energy(fake.getItemBySlot(EquipmentSlot.FEET));
            x.report("07#10 exo rig: jump +0.25 for 100 FE, step-up 1.1 blocks, a 20-block fall does no damage for 1,700 FE",
                    Math.abs(jump1 - jump0 - 0.25) < 1.0e-6
                            && Math.abs(step1 - step0 - 0.5) < 1.0e-6 && step1 >= 1.0
                            && vy > 0.6
                            && jumpCost == 100 && !hurt && fallCost == 1_700,
                    String.format(Locale.ROOT, "jump %.2f->%.2f (vy %.2f, %d FE), step %.2f->%.2f, fall hurt %s for %d FE",
                            jump0, jump1, vy, jumpCost, step0, step1, hurt, fallCost));
            // All four pieces are taken off, and each removed stack is ticked once more with its
            // former slot now empty. This leaves the fake player without the rig for the rifle
            // test.
            for (EquipmentSlot s : slots) fake.setItemSlot(s, ItemStack.EMPTY);
            for (int i = 0; i < 4; i++) pieces[i].inventoryTick(x.level, fake, slots[i]);
        });
    }

    // === 07#11 rifle: chain over 4 targets, 5,000 FE a shot ==================

    private static void rifle(TestM6.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            FakePlayer fake = FakePlayerFactory.getMinecraft(x.level);
            BlockPos from = r.at(50, 0, 46);
            // With yaw 0 the fake player faces south. The five zombies stand 10 blocks south at x
            // offsets 0, 3, 6, 9 and 12.
            fake.snapTo(from.getX() + 0.5, from.getY(), from.getZ() + 0.5, 0, 0);
            List<Zombie> zs = new ArrayList<>();
            for (int k = 0; k < 5; k++) zs.add(zombie(x, from.offset(3 * k, 0, 10)));
            float[] before = new float[5];
            for (int k = 0; k < 5; k++) before[k] = zs.get(k).getHealth();
            ItemStack rifle = charged(AllanexItems.ARC_RIFLE.get(), 1_000_000);
            fake.setItemInHand(InteractionHand.MAIN_HAND, rifle);
            // The rifle is fired by calling the item's use method directly, and the damage is read
            // in the same step.
            rifle.getItem().use(x.level, fake, InteractionHand.MAIN_HAND);
            float[] d = new float[5];
            for (int k = 0; k < 5; k++) d[k] = before[k] - zs.get(k).getHealth();
            int used = 1_000_000 - dev.allanex.equipment.PoweredItem.energy(fake.getMainHandItem());
            // The first target must take 9 to 10 damage and the fifth none. Each of the next three
            // must take 0.66 to 0.74 of the damage before it. For example 10 → 7 → 4.9 → 3.43
            // gives a ratio of 0.7 at each step.
            boolean chain = d[0] >= 9f && d[0] <= 10f && d[4] == 0f;
            for (int k = 1; k < 4; k++) chain &= d[k] / d[k - 1] >= 0.66f && d[k] / d[k - 1] <= 0.74f;
            x.report("07#11 the arc hits 4 of 5 zombies at 10, 7, 4.9, 3.4 (armor 2) and uses 5,000 FE",
                    chain && used == 5_000, java.util.Arrays.toString(d) + ", " + used + " FE");
            zs.forEach(z -> z.discard());
            // Zombies and any dropped items within 32 blocks of the firing point are removed.
            x.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(from).inflate(32.0)).forEach(i -> i.discard());
        });
    }
}
