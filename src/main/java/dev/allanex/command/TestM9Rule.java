/*
 * Drives server-side self-test scenarios for the Aegis armor, Nanite Reform, Bastion blocks, a
 * wither held in a Bastion cage, and the Forge of Ascension fitting and its abort. run registers
 * five scenario groups on the SelfTest from a TestM9.Run. Each group adds then, waitTicks, repeat,
 * waitUntil and check steps in order, and each check reads what the steps before it wrote. The
 * steps share static state: the NUM scratch array, NOTES, the PLAYERS cache, and the current
 * zombie, wither and phase link. A TestM9 colony must already exist, and forge must come before
 * abort, which reuses its forge and link.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.energy.DomainPowerIndex;
import dev.allanex.energy.Grid;
import dev.allanex.energy.PhaseLinks;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.equipment.AegisRule;
import dev.allanex.equipment.AegisTether;
import dev.allanex.equipment.BastionBlock;
import dev.allanex.equipment.ForgeOfAscensionBlockEntity;
import dev.allanex.registry.AllanexAttachments;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBank;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jspecify.annotations.Nullable;

final class TestM9Rule {
    /**
     * Offsets relative to the run's origin, turned into world positions by at(r, ...); SPOT is
     * inside a domain node's tether range and FAR is outside every range.
     */
    private static final BlockPos SPOT = new BlockPos(260, 0, 120);
    private static final BlockPos FAR = new BlockPos(20, 0, 170);
    private static final BlockPos REFORM = new BlockPos(256, 0, 135);
    private static final BlockPos WALL = new BlockPos(275, 0, 115);
    private static final BlockPos LONE = new BlockPos(285, 0, 115);
    private static final BlockPos CAGE = new BlockPos(282, 0, 150);
    private static final BlockPos FORGE = new BlockPos(246, 0, 165);
    private static final BlockPos TAP = new BlockPos(244, 0, 165);
    /**
     * Location of the singularity core whose explosion counter and last FE gain the Bastion and
     * wither checks read.
     */
    private static final BlockPos CORE = new BlockPos(130, 0, 30);
    /**
     * Armor slots in the order feet, legs, chest, head; aegis(), suit() and the forge-fitting loop
     * index item arrays against this order.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    /**
     * Cache of test players by name, so the same Wearer and its deaths count carry over from step
     * to step and from scenario to scenario.
     */
    private static final Map<String, Wearer> PLAYERS = new LinkedHashMap<>();
    /**
     * Scratch values that each then-step writes and the next check reads; slot meanings change per
     * check. Only the first Aegis step zeroes it all, and later steps overwrite just the slots
     * they use. Floats are stored as milli-units, so 10.0 health becomes 10_000.
     */
    private static final long[] NUM = new long[8];
    /**
     * Placement and link results from the forge setup, printed in the 07#34 failure message; forge
     * clears it before adding new entries.
     */
    private static final List<String> NOTES = new ArrayList<>();
    /**
     * The current attacker; zombie() discards the previous one before it spawns a new one, and
     * lethal and the forge repeat hit with it.
     */
    private static @Nullable Zombie zombie;
    private static @Nullable WitherBoss wither;
    /**
     * The phase node that PhaseLinks accepted during the forge setup, or null if none linked;
     * abort removes this span to cut the forge's power.
     */
    private static @Nullable BlockPos link;

    private TestM9Rule() {}

    // A test player that can be hurt; a death only sets dead and counts
    // it in deaths, so the same player can be restored and reused.
    static final class Wearer extends FakePlayer {
        /**
         * Last equipment seen in each slot, used as the baseline that collectEquipmentChanges
         * compares against.
         */
        private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
        /**
         * Counts deaths that went through die without a canceled death event; restore never resets
         * it.
         */
        int deaths;

        Wearer(ServerLevel level, GameProfile profile) {
            super(level, profile);
            // Clears the permanent invulnerability flag so hurtServer and kill can lower health
            // and reach die.
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        @Override
        public void die(DamageSource source) {
            // A canceled death event leaves both deaths and dead unchanged.
            if (CommonHooks.onLivingDeath(this, source)) return;
            deaths++;
            dead = true;
        }

        // A FakePlayer does not tick, so equipment changes are collected
        // here by hand.
        void wear() {
            // Fills every slot with EMPTY before the first comparison, so the change check always
            // has a full baseline; putIfAbsent keeps any stacks already recorded.
            EquipmentSlot.VALUES.forEach(s -> worn.putIfAbsent(s, ItemStack.EMPTY));
            // Returns null when no slot differs from worn.
            Map<EquipmentSlot, ItemStack> changed = collectEquipmentChanges(worn);
            // Stores copies, so a later change to the live stack still differs from the recorded
            // one.
            if (changed != null) changed.forEach((s, st) -> worn.put(s, st.copy()));
        }

        /**
         * Revives the player and resets it for the next scenario: death flag, hurt cooldown,
         * effects such as invisibility, fire, full health and zero velocity. It leaves deaths and
         * REFORM_READY_AT alone, so callers reset the reform timer themselves.
         */
        void restore() {
            dead = false;
            damageCooldownTime = 0;
            removeAllEffects();
            clearFire();
            setHealth(getMaxHealth());
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Runs the scenario groups in a fixed order; forge calls abort at its end, so the abort
     * scenario runs last.
     */
    static void run(TestM9.Run r) {
        aegis(r);
        reform(r);
        bastion(r);
        wither(r);
        forge(r);
    }

    /**
     * Returns the cached Wearer for the name, or builds a new one when none is cached or the
     * cached one is on another level. The UUID comes from the name, so "Wearer" always gets the
     * same UUID and the profile name "AllanexM9Wearer".
     */
    private static Wearer player(SelfTest t, String name) {
        Wearer w = PLAYERS.get(name);
        if (w == null || w.level() != t.level) {
            w = new Wearer(t.level, new GameProfile(
                    UUID.nameUUIDFromBytes(
                            ("allanex-m9-" + name).getBytes(StandardCharsets.UTF_8)),
                    "AllanexM9" + name));
            PLAYERS.put(name, w);
        }
        return w;
    }

    /**
     * Maps a run-relative offset to a world position through the run.
     */
    private static BlockPos at(TestM9.Run r, BlockPos rel) {
        return r.at(rel.getX(), rel.getY(), rel.getZ());
    }

    private static void stand(Wearer p, BlockPos pos) {
        // Centres the player on the block, facing yaw 90, with zero velocity, so a knockback
        // reading taken later starts from zero.
        p.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 90f, 0f);
        p.setOnGround(true);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Aegis pieces in ARMOR order (boots, legs, chest, helmet); each call builds a new array.
     */
    private static Item[] aegis() {
        return new Item[] {
                AllanexItems.AEGIS_BOOTS.get(), AllanexItems.AEGIS_LEGS.get(),
                AllanexItems.AEGIS_CHEST.get(), AllanexItems.AEGIS_HELMET.get()};
    }

    /**
     * Dresses the player in full Aegis when aegis is true, otherwise in full lattice carapace,
     * then records the change with wear().
     */
    private static void suit(Wearer p, boolean aegis) {
        Item[] items = aegis ? aegis() : new Item[] {
                AllanexItems.LATTICE_CARAPACE_BOOTS.get(), AllanexItems.LATTICE_CARAPACE_LEGS.get(),
                AllanexItems.LATTICE_CARAPACE_CHEST.get(), AllanexItems.LATTICE_CARAPACE_HELMET.get()};
        for (int i = 0; i < 4; i++) p.setItemSlot(ARMOR[i], new ItemStack(items[i]));
        p.wear();
    }

    private static Colony colony() {
        Colony c = TestM9.colony();
        // Fails loudly here instead of passing a null colony into the power and matter lookups.
        if (c == null) throw new IllegalStateException(
                "M9 test colony is not set up; TestM9Rule needs TestM9Colony.setup first");
        return c;
    }

    /**
     * FE stored in the test colony's grid.
     */
    private static long grid(SelfTest t) {
        return DomainPowerIndex.gridStored(t.level, colony());
    }

    private static void drain(SelfTest t) {
        // Pays the full amount grid reports, for the scenarios that need the grid empty.
        DomainPowerIndex.pay(t.level, colony(), grid(t));
    }

    private static long matter(SelfTest t) {
        // Matter units the colony's MatterBank reports as available.
        return MatterBank.available(t.level, colony());
    }

    private static Zombie zombie(SelfTest t, BlockPos pos) {
        // Only one test zombie exists at a time; the old one is removed first.
        if (zombie != null) zombie.discard();
        Zombie z = EntityTypes.ZOMBIE.create(t.level, EntitySpawnReason.COMMAND);
        // With no AI the zombie stays put, and its hits come only from doHurtTarget calls in the
        // steps.
        z.setNoAi(true);
        z.setPersistenceRequired();
        // A helmet keeps a zombie from burning in daylight during the long waits.
        z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        z.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, -90f, 0f);
        t.level.addFreshEntity(z);
        zombie = z;
        return z;
    }

    private static void lethal(SelfTest t, Wearer p) {
        Zombie z = zombie;
        // Zeroes the hurt cooldown so the 1000-point mob attack is not ignored as a repeat hit
        // right after an earlier one.
        p.damageCooldownTime = 0;
        p.hurtServer(t.level, t.level.damageSources().mobAttack(z), 1000f);
    }

    private static byte state(Wearer p) {
        // AegisRule's HUD state byte; the checks read 3 as green, 2 as amber and 1 as red.
        return AegisRule.status(p).state();
    }

    private static boolean done(ServerPlayer p, SelfTest t, String id) {
        AdvancementHolder h = t.level.getServer().getAdvancements().get(Allanex.id(id));
        // False when the advancement id is not registered, as well as when it is not complete.
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    private static void aegis(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // Normal difficulty fixes how much damage the zombie's melee hit deals.
            x.command("difficulty normal");
            TestM9Power.refill(x);
            Wearer p = player(x, "Wearer");
            p.restore();
            suit(p, true);
            stand(p, at(r, SPOT));
            zombie(x, at(r, SPOT).east(2));
            // Clears every slot before the ten-hit run accumulates into slots 0 to 3.
            Arrays.fill(NUM, 0);
            NUM[2] = 1; // green at every hit so far
        });
        // Ten hits 12 ticks apart, each measured on its own.
        for (int hit = 0; hit < 10; hit++) {
            t.waitTicks(12);
            t.then(x -> {
                Wearer p = player(x, "Wearer");
                long before = grid(x);
                float health = p.getHealth();
                // Clear the velocity so any knockback from this hit shows.
                p.setDeltaMovement(Vec3.ZERO);
                // Without this reset, hits after the first could land inside the hurt cooldown and
                // show no damage, whether or not Aegis stopped them.
                p.damageCooldownTime = 0;
                zombie.doHurtTarget(x.level, p);
                // Sums FE drawn per hit; ten hits at 150,000 FE each (3 x 50,000) must total
                // 1,500,000.
                NUM[0] += before - grid(x);
                // Health lost in milli-units, summed over all hits.
                NUM[1] += Math.round((health - p.getHealth()) * 1000f);
                // Largest speed squared after any hit, times 1e6; any knockback with a squared
                // speed of 5e-7 or more makes this nonzero.
                NUM[3] = Math.max(NUM[3], Math.round(p.getDeltaMovement().lengthSqr() * 1e6));
                // Stays 1 only if every single hit left the state at green.
                NUM[2] &= state(p) == 3 ? 1 : 0;
            });
        }
        t.check("07#24 Aegis tether: 10 zombie hits within 64 blocks of a domain node: no damage, no knockback, grid down 10 x 3 x 50,000 FE, HUD green",
                () -> NUM[0] == 1_500_000L && NUM[1] == 0 && NUM[3] == 0 && NUM[2] == 1,
                () -> "grid down " + NUM[0] + " FE (want 1500000), health lost " + NUM[1] / 1000.0
                        + ", knockback speed^2 x1e6 " + NUM[3] + ", green every hit " + (NUM[2] == 1)
                        + ", tether " + (AegisTether.tether(t.level, player(t, "Wearer")) != null));

        t.then(x -> {
            Wearer p = player(x, "Wearer");
            // FAR is placed out of reach of every domain node, so the tether should drop.
            stand(p, at(r, FAR));
            zombie(x, at(r, FAR).east(2));
        });
        // Gives the player 25 ticks at the new spot before the state is read.
        t.waitTicks(25);
        t.then(x -> {
            Wearer p = player(x, "Wearer");
            long before = grid(x);
            NUM[4] = state(p);
            // Without a tether: the real hurt path.
            p.damageCooldownTime = 0;
            zombie.doHurtTarget(x.level, p);
            // Damage is measured from 20 health because the tethered hits before this left health
            // untouched.
            NUM[5] = Math.round((20f - p.getHealth()) * 1000f);
            NUM[6] = AegisTether.tether(x.level, p) == null ? 1 : 0;
            // Net grid change over the hit; the check accepts zero or a gain, never a draw.
            NUM[7] = before - grid(x);
        });
        t.check("07#25 Aegis tether: 70 blocks from all nodes: HUD red, hits do damage",
                () -> NUM[4] == 1 && NUM[5] > 0 && NUM[6] == 1 && NUM[7] <= 0,
                () -> "state " + NUM[4] + " (red 1), damage taken " + NUM[5] / 1000.0
                        + ", no tether " + (NUM[6] == 1)
                        + ", grid change " + -NUM[7]);

        // Grid drained: the hit goes through the armor as usual.
        t.then(x -> {
            Wearer p = player(x, "Wearer");
            p.restore();
            stand(p, at(r, SPOT));
            zombie(x, at(r, SPOT).east(2));
            // Empties the grid before the state is read, so the check sees the unpowered HUD
            // state.
            drain(x);
            NUM[4] = state(p);
            NUM[7] = grid(x);
            p.damageCooldownTime = 0;
            zombie.doHurtTarget(x.level, p);
            NUM[5] = Math.round((20f - p.getHealth()) * 1000f);
        });
        t.check("07#26 Aegis, grid empty: HUD amber or red, the hit does normal damage through armor",
                () -> (NUM[4] == 2 || NUM[4] == 1) && NUM[5] > 0 && NUM[5] < 3000,
                () -> "state " + NUM[4] + ", grid " + NUM[7] + " FE, damage taken "
                        + NUM[5] / 1000.0 + " of 3 (armor reduced)");
        // Restores grid power for the reform scenarios.
        t.then(TestM9Power::refill);
    }

    private static void reform(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            Wearer p = player(x, "Wearer");
            p.restore();
            // A ready time of 0 lies in the past, so the reform is off cooldown.
            p.setData(AllanexAttachments.REFORM_READY_AT, 0L);
            stand(p, at(r, REFORM));
            zombie(x, at(r, REFORM).east(1));
            // The checks assume available matter then equals the amount given; 10,000 leaves room
            // for one 2,000 MU reform.
            TestM9.freeMatter(x, 10_000L);
            Vec3 from = p.position();
            int deaths = p.deaths;
            long mu = matter(x);
            // Empty grid, so the Aegis tether cannot absorb the hit and the reform path is taken
            // instead.
            drain(x);
            lethal(x, p);
            // Expected 2000: matter before minus after.
            NUM[0] = mu - matter(x);
            // 10_000 milli-health is 10 of 20, the 50% the check asks for.
            NUM[1] = Math.round(p.getHealth() * 1000f);
            // Ticks until the next reform; 600 is 30 s at 20 ticks a second.
            NUM[2] = (long) p.getData(AllanexAttachments.REFORM_READY_AT) - x.level.getGameTime();
            // Displacement in milli-blocks; the check wants dx -3000 and dz 0, three blocks toward
            // -x, away from the zombie one block east.
            NUM[3] = Math.round((p.getX() - from.x) * 1000);
            NUM[4] = Math.round((p.getZ() - from.z) * 1000);
            // 0 means the lethal hit reached no counted death.
            NUM[5] = p.deaths - deaths;
            NUM[6] = p.hasEffect(MobEffects.INVISIBILITY) ? 1 : 0;
            // A second lethal hit right after the reform does nothing.
            lethal(x, p);
            // Unchanged at 10_000 shows the immunity right after a reform.
            NUM[7] = Math.round(p.getHealth() * 1000f);
        });
        t.check("07#27 W24 Nanite Reform: grid empty, matter >= 2,000, lethal hit: forms 3 blocks away at 50% health, 2,000 MU taken, 30 s cooldown",
                () -> NUM[0] == 2000L && NUM[1] == 10_000 && NUM[2] == 600L
                        && NUM[3] == -3000 && NUM[4] == 0 && NUM[5] == 0 && NUM[6] == 1
                        && NUM[7] == 10_000,
                () -> "MU taken " + NUM[0] + ", health " + NUM[1] / 1000.0 + ", ready in " + NUM[2]
                        + " ticks, moved dx " + NUM[3] / 1000.0 + " dz " + NUM[4] / 1000.0
                        + " (away from the zombie at +x), deaths " + NUM[5]
                        + ", invisible " + (NUM[6] == 1)
                        + ", health after a second lethal hit " + NUM[7] / 1000.0 + " (immune)");

        // Still within the cooldown: the next lethal hit is a normal death.
        t.waitTicks(45);
        // 45 ticks after the reform, so the 600-tick cooldown still has time left.
        t.then(x -> {
            Wearer p = player(x, "Wearer");
            int deaths = p.deaths;
            long mu = matter(x);
            drain(x);
            lethal(x, p);
            NUM[0] = p.deaths - deaths;
            NUM[1] = mu - matter(x);
            // Must still be positive, proving the cooldown had not run out.
            NUM[2] = (long) p.getData(AllanexAttachments.REFORM_READY_AT) - x.level.getGameTime();
        });
        t.check("07#28 Reform again within 30 s: normal death, no matter taken",
                () -> NUM[0] == 1 && NUM[1] == 0 && NUM[2] > 0,
                () -> "deaths +" + NUM[0] + ", MU taken " + NUM[1]
                        + ", cooldown left " + NUM[2] + " ticks");

        t.then(x -> {
            Wearer p = player(x, "Wearer");
            p.restore();
            p.setData(AllanexAttachments.REFORM_READY_AT, 0L);
            // One unit below the 2,000 MU a reform costs.
            TestM9.freeMatter(x, 1999L);
            int deaths = p.deaths;
            drain(x);
            lethal(x, p);
            NUM[0] = p.deaths - deaths;
            // Expected to stay at 1999, since a failed reform takes no matter.
            NUM[1] = matter(x);
        });
        t.check("07#29 Reform with matter < 2,000: normal death",
                () -> NUM[0] == 1 && NUM[1] == 1999L,
                () -> "deaths +" + NUM[0] + ", MU left " + NUM[1] + " (1999)");

        // Full grid and plenty of matter, so any death here comes from the damage type and not
        // from a lack of resources.
        t.then(x -> {
            TestM9Power.refill(x);
            TestM9.freeMatter(x, 10_000L);
            Wearer p = player(x, "Wearer");
            p.restore();
            p.setData(AllanexAttachments.REFORM_READY_AT, 0L);
            int deaths = p.deaths;
            long g = grid(x);
            // Neither the tether nor a reform may catch a kill; the death count rises by one.
            p.kill(x.level);
            long g2 = grid(x);
            NUM[0] = p.deaths - deaths;
            NUM[1] = g - g2;
            // The void: out-of-world damage on 2 health.
            p.restore();
            // Two health and four points of out-of-world damage are enough to be lethal.
            p.setHealth(2f);
            p.hurtServer(x.level, x.level.damageSources().fellOutOfWorld(), 4f);
            // Cumulative since before the kill, so 2 means both deaths were counted.
            NUM[2] = p.deaths - deaths;
            NUM[3] = g2 - grid(x);
            NUM[4] = 10_000 - matter(x);
            // Still 0 if no reform ever set a cooldown during either death.
            NUM[5] = (long) p.getData(AllanexAttachments.REFORM_READY_AT);
            p.restore();
            if (zombie != null) {
                zombie.discard();
                zombie = null;
            }
            // Leaves a large matter balance for the scenarios after this one.
            TestM9.freeMatter(x, 1_000_000L);
        });
        t.check("07#30 /kill and the void: death in both cases, no FE or matter spent",
                () -> NUM[0] == 1 && NUM[2] == 2 && NUM[1] == 0 && NUM[3] == 0
                        && NUM[4] == 0 && NUM[5] == 0,
                () -> "deaths after /kill " + NUM[0] + ", after the void " + NUM[2]
                        + ", FE spent " + NUM[1] + " + " + NUM[3]
                        + ", MU spent " + NUM[4]
                        + ", reform cooldown set " + (NUM[5] != 0));
    }

    private static List<BlockPos> wall(TestM9.Run r) {
        // Fifteen cells, dx outer and y inner, so list index = dx * 3 + y; index 7 is dx 2, y 1,
        // the centre of the 5 x 3 wall.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = 0; dx < 5; dx++)
            for (int y = 0; y < 3; y++) out.add(at(r, WALL).offset(dx, y, 0));
        return out;
    }

    private static @Nullable SingularityCoreBlockEntity core(TestM9.Run r) {
        // Null when no core block entity is at CORE; the callers then record -1 or report "no
        // core".
        return r.t().level.getBlockEntity(at(r, CORE)) instanceof SingularityCoreBlockEntity c ? c : null;
    }

    private static boolean intact(SelfTest t, List<BlockPos> cells) {
        // True only if every listed cell is still a Bastion block; an empty list counts as intact.
        return cells.stream().allMatch(p -> BastionBlock.bastion(t.level.getBlockState(p)));
    }

    private static void bastion(TestM9.Run r) {
        SelfTest t = r.t();
        // A 5 x 3 wall with one glass cell.
        t.then(x -> {
            TestM9Power.refill(x);
            List<BlockPos> w = wall(r);
            // Index 7, the centre cell, gets glass, so both block types are checked.
            for (int i = 0; i < w.size(); i++)
                TestM1.place(x, w.get(i), (i == 7 ? AllanexBlocks.BASTION_GLASS
                        : AllanexBlocks.BASTION_BLOCK).get().defaultBlockState());
        });
        // Waits 25 ticks after placing the wall before the mining and blast steps.
        t.waitTicks(25);
        t.then(x -> {
            List<BlockPos> w = wall(r);
            // The same fixed profile each time, so FakePlayerFactory can hand back one miner.
            FakePlayer miner = FakePlayerFactory.get(x.level,
                    new GameProfile(UUID.nameUUIDFromBytes(
                            "allanex-m9-miner".getBytes(StandardCharsets.UTF_8)),
                            "AutarkiaM9Miner"));
            miner.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.NETHERITE_PICKAXE));
            // Check the break progress, not only the final outcome.
            float a = x.level.getBlockState(w.get(0)).getDestroyProgress(miner, x.level, w.get(0));
            float b = x.level.getBlockState(w.get(7)).getDestroyProgress(miner, x.level, w.get(7));
            NUM[0] = a == 0 && b == 0 ? 1 : 0; // no progress on either
            SingularityCoreBlockEntity c = core(r);
            // Explosion count before the blasts; the check wants exactly two more afterwards.
            NUM[1] = c == null ? -1 : c.explosions();
            BlockPos tnt = at(r, WALL).offset(2, 0, 2);
            // TNT two blocks in front of the wall's middle column, with a one-tick fuse.
            x.command("summon minecraft:tnt " + tnt.getX() + " " + tnt.getY() + " " + tnt.getZ() + " {fuse:1s}");
        });
        t.waitTicks(10);
        t.then(x -> {
            SingularityCoreBlockEntity c = core(r);
            // After the TNT blast this holds the gain from that one explosion; the check wants
            // 800,000 FE.
            NUM[2] = c == null ? -1 : c.lastGain();
            BlockPos cr = at(r, WALL).offset(2, 0, 3);
            // A charged, ignited creeper with a one-tick fuse, one block further out than the TNT;
            // its gain is read at the check, after the 15-tick wait.
            x.command("summon minecraft:creeper " + cr.getX() + " " + cr.getY() + " " + cr.getZ()
                    + " {powered:1b,ignited:1b,Fuse:1s}");
        });
        t.waitTicks(15);
        t.check("07#31 Bastion, grid powered: a netherite pickaxe makes no progress, TNT and a charged creeper break nothing, the core gains FE per explosion",
                () -> {
                    SingularityCoreBlockEntity c = core(r);
                    return NUM[0] == 1 && intact(t, wall(r)) && c != null
                            && c.explosions() - NUM[1] == 2
                            && NUM[2] == 800_000L
                            && c.lastGain() == 1_800_000L;
                },
                () -> {
                    SingularityCoreBlockEntity c = core(r);
                    return "pickaxe progress 0 " + (NUM[0] == 1)
                            + ", wall intact " + intact(t, wall(r))
                            + ", explosions absorbed " + (c == null ? "no core" : c.explosions() - NUM[1])
                            + ", TNT gain " + NUM[2] + " (800000)"
                            + ", creeper gain " + (c == null ? -1 : c.lastGain()) + " (1800000)";
                });

        // Without power: breaks like obsidian, not like the unbreakable.
        t.then(x -> {
            BlockPos p = at(r, LONE);
            // LONE is a single block away from the wall.
            TestM1.place(x, p, AllanexBlocks.BASTION_BLOCK.get().defaultBlockState());
            FakePlayer miner = FakePlayerFactory.get(x.level,
                    new GameProfile(UUID.nameUUIDFromBytes(
                            "allanex-m9-miner".getBytes(StandardCharsets.UTF_8)),
                            "AutarkiaM9Miner"));
            miner.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.DIAMOND_PICKAXE));
            // Stands 1.5 blocks north of the block and one block up, facing south toward it.
            miner.snapTo(p.getX() + 0.5, p.getY() + 1, p.getZ() - 1.5, 0f, 0f);
            miner.setOnGround(true);
            // Drains after placing, so the block is read with the grid below the 1,000,000 FE
            // threshold.
            drain(x);
            BlockState st = x.level.getBlockState(p);
            // Per-tick break progress times 1e6; vanilla gives speed / hardness / 30 for a correct
            // tool, so 8 / 50 / 30 = 0.005333 rounds to 5333.
            NUM[0] = Math.round(st.getDestroyProgress(miner, x.level, p) * 1e6);
            // 1200, obsidian's explosion resistance.
            NUM[1] = Math.round(st.getExplosionResistance(x.level, p, null));
            NUM[3] = grid(x);
            // Breaks through the player's game mode so drops spawn as they would for a real
            // player.
            miner.gameMode.destroyBlock(p);
            // Sums the Bastion block items dropped within two blocks; one block should drop
            // exactly one.
            NUM[2] = x.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(p).inflate(2)).stream()
                    .filter(e -> e.getItem().is(AllanexItems.BASTION_BLOCK.get()))
                    .mapToInt(e -> e.getItem().getCount()).sum();
            NUM[4] = x.level.getBlockState(p).isAir() ? 1 : 0;
            // Restores power for the wither scenario.
            TestM9Power.refill(x);
        });
        t.check("07#32 Bastion, grid below 1,000,000 FE: breaks like obsidian with a diamond pickaxe",
                () -> NUM[0] == Math.round(8.0 / 50 / 30 * 1e6)
                        && NUM[1] == 1200 && NUM[4] == 1 && NUM[2] == 1,
                () -> "grid " + NUM[3] + " FE, progress per tick " + NUM[0] / 1e6
                        + " (8 / 50 / 30), resistance " + NUM[1]
                        + ", broken " + (NUM[4] == 1) + ", drops " + NUM[2]);
    }

    private static List<BlockPos> cage(TestM9.Run r) {
        // A 3 x 3 shaft five cells tall with a full roof at y 4; the centre column below the roof
        // stays open for the wither, giving 4 x 8 + 9 = 41 cells.
        List<BlockPos> out = new ArrayList<>();
        BlockPos c = at(r, CAGE);
        for (int y = 0; y <= 4; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (y == 4 || dx != 0 || dz != 0) out.add(c.offset(dx, y, dz));
        return out;
    }

    private static void wither(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            TestM9Power.refill(x);
            List<BlockPos> cells = cage(r);
            for (int i = 0; i < cells.size(); i++)
                TestM1.place(x, cells.get(i), (i % 2 == 0 ? AllanexBlocks.BASTION_BLOCK
                        : AllanexBlocks.BASTION_GLASS).get().defaultBlockState());
            // Revoke the advancement so this run has to earn it again.
            if (x.player != null) {
                AdvancementHolder h = x.level.getServer().getAdvancements().get(Allanex.id("equipment/unbroken"));
                if (h != null) x.player.getAdvancements().revoke(h, "done");
            }
            // Explosion count before the wither; the check wants it higher afterwards.
            SingularityCoreBlockEntity c = core(r);
            NUM[0] = c == null ? -1 : c.explosions();
            BlockPos at = at(r, CAGE);
            WitherBoss w = EntityTypes.WITHER.create(x.level, EntitySpawnReason.COMMAND);
            w.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            w.setPersistenceRequired();
            // Starts the wither's spawn charge, which ends in the spawn blast the wait below goes
            // past.
            w.makeInvulnerable();
            x.level.addFreshEntity(w);
            wither = w;
        });
        t.waitTicks(230); // past the wither's spawn blast
        t.then(x -> {if (wither != null) wither.hurtServer(x.level, x.level.damageSources().generic(), 1f);});
        t.waitTicks(30);
        t.check("07#33 W23 Wither next to Bastion walls, grid powered: no domain block breaks, the spawn blast is absorbed, advancement equipment/unbroken",
                () -> {
                    SingularityCoreBlockEntity c = core(r);
                    // The block under the cage centre is not a Bastion cell, so it is checked for
                    // air on its own.
                    boolean floor = !t.level.getBlockState(at(r, CAGE).below()).isAir();
                    return intact(t, cage(r)) && floor && c != null && c.explosions() > NUM[0]
                            && (t.player == null || done(t.player, t, "equipment/unbroken"));
                },
                () -> {
                    SingularityCoreBlockEntity c = core(r);
                    return "cage intact " + intact(t, cage(r)) + " (" + cage(r).size() + " cells), floor "
                            + !t.level.getBlockState(at(r, CAGE).below()).isAir()
                            + ", explosions absorbed " + (c == null ? "no core" : c.explosions() - NUM[0])
                            + ", wither alive " + (wither != null && wither.isAlive())
                            + ", unbroken " + (t.player == null ? "no player" : done(t.player, t, "equipment/unbroken"));
                });
        t.then(x -> {
            if (wither != null) {
                // Removes the wither so it does not outlive the scenario.
                wither.discard();
                wither = null;
            }
        });
    }

    private static @Nullable ForgeOfAscensionBlockEntity forgeAt(TestM9.Run r) {
        // Null when no forge block entity is at FORGE; most forge steps then skip their work or
        // fail their check.
        return r.t().level.getBlockEntity(at(r, FORGE)) instanceof ForgeOfAscensionBlockEntity f ? f : null;
    }

    private static void load(ForgeOfAscensionBlockEntity f) {
        // Empties every slot first, so leftovers from an earlier fitting do not change the counts.
        for (int i = 0; i < f.inventory().size(); i++) f.inventory().put(i, ItemStack.EMPTY);
        // 24 plates, 4 AI cores and 22 nanite paste are the inputs the fitting checks count
        // against.
        f.inventory().put(0, new ItemStack(AllanexItems.AEGIS_PLATE.get(), 24));
        f.inventory().put(1, new ItemStack(AllanexItems.AI_CORE.get(), 4));
        f.inventory().put(2, new ItemStack(AllanexItems.NANITE_PASTE.get(), 22));
    }

    private static int count(ForgeOfAscensionBlockEntity f, Item item) {
        // Sums the item across all forge slots, including split stacks.
        int n = 0;
        for (int i = 0; i < f.inventory().size(); i++)
            if (f.inventory().get(i).is(item)) n += f.inventory().get(i).getCount();
        return n;
    }

    // Sneak-use on the controller, through the block state's useWithoutItem.
    private static InteractionResult sneakUse(SelfTest t, TestM9.Run r, Wearer p) {
        BlockPos c = at(r, FORGE);
        // The shift flag makes the block see a sneaking player; it is cleared again so later steps
        // see a normal stance.
        p.setShiftKeyDown(true);
        // Targets the top face at the centre of the controller block.
        InteractionResult res = t.level.getBlockState(c).useWithoutItem(t.level,  p,
                new BlockHitResult(Vec3.atCenterOf(c).add(0, 0.5, 0),
                        Direction.UP, c, false));
        p.setShiftKeyDown(false);
        return res;
    }

    private static void forge(TestM9.Run r) {
        SelfTest t = r.t();
        // Forge tick at which each slot first showed its Aegis piece; the repeat fills it and the
        // check compares it.
        Map<EquipmentSlot, Integer> on = new LinkedHashMap<>();

        t.then(x -> {
            TestM9Power.refill(x);
            // Builds the multiblock facing north; the result goes into NOTES for the failure
            // message.
            boolean ok = TestM1.placeBig(x, at(r, FORGE), AllanexBlocks.FORGE_OF_ASCENSION.get(),
                    Direction.NORTH);
            TestM1.place(x, at(r, TAP), AllanexBlocks.PHASE_NODE.get().defaultBlockState());
            NOTES.clear();
            NOTES.add("forge placed " + ok);
        });
        // Try the link targets in turn until one links.
        t.waitTicks(2);
        t.then(x -> {
            link = null;
            // Tries z 160, then 190, then 120 at x 200, y 20, and keeps the first one that returns
            // OK; if none does, link stays null.
            for (int z : new int[] {160, 190, 120}) {
                BlockPos n = r.at(200, 20, z);
                Grid.SpanResult res = PhaseLinks.link(x.level, null, at(r, TAP), n);
                NOTES.add("link to z " + z + ": " + res);
                if (res == Grid.SpanResult.OK) {
                    link = n;
                    break;
                }
            }
        });
        // Carapace on, forge loaded, then sneak-use to start the fitting.
        t.waitTicks(5);
        t.then(x -> {
            ForgeOfAscensionBlockEntity f = forgeAt(r);
            Wearer p = player(x, "Fitter");
            p.restore();
            suit(p, false);
            if (f != null) {
                load(f);
                Vec3 pad = f.pad();
                p.snapTo(pad.x, pad.y, pad.z, 0f, 0f);
            }
            on.clear();
            // 1 if the sneak-use was consumed, meaning the fitting started.
            NUM[0] = sneakUse(x, r, p).consumesAction() ? 1 : 0;
            // Status ordinal right after the start; the check wants FITTING.
            NUM[1] = f == null ? -1 : f.status().ordinal();
            // Reset so the locked-in damage reading starts from zero.
            NUM[2] = 0;
            zombie(x, at(r, FORGE).south(3)); // attacker for the damage check while locked in
        });
        // Record the forge tick at which each Aegis piece goes on.
        t.repeat(605, x -> {
            ForgeOfAscensionBlockEntity f = forgeAt(r);
            Wearer p = player(x, "Fitter");
            if (f == null) return;
            for (int i = 0; i < 4; i++) {
                EquipmentSlot s = ARMOR[i];
                // Records each slot only once, the first tick it shows the matching Aegis piece;
                // -1 if the forge was not FITTING at that moment.
                if (!on.containsKey(s) && p.getItemBySlot(s).is(aegis()[i]))
                    // The forge's tick counter is already one past the
                    // tick on which the piece was fitted.
                    on.put(s, f.status() == ForgeOfAscensionBlockEntity.Status.FITTING
                            ? f.tick() - 1 : -1);
            }
            // A lethal hit while locked in must do no damage.
            if (f.status() == ForgeOfAscensionBlockEntity.Status.FITTING && f.tick() == 300) {
                float h = p.getHealth();
                p.hurtServer(x.level, x.level.damageSources().mobAttack(zombie), 1000f);
                // Health lost in milli-units, plus 100,000 if the Fitter has ever died, so a death
                // fails the check even when no health was lost.
                NUM[2] = Math.round((h - p.getHealth()) * 1000f) + (p.deaths > 0 ? 100_000 : 0);
            }
        });
        t.check("07#34 W22 fitting: 30 s sequence, 4 pieces fitted in order at ticks 150, 270, 410, 510, 50,000,000 FE, no damage while locked",
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    Wearer p = player(t, "Fitter");
                    return f != null && NUM[0] == 1
                            && NUM[1] == ForgeOfAscensionBlockEntity.Status.FITTING.ordinal()
                            && f.status() == ForgeOfAscensionBlockEntity.Status.DONE
                            && on.equals(Map.of(EquipmentSlot.FEET, 150, EquipmentSlot.LEGS, 270,
                                    EquipmentSlot.CHEST, 410, EquipmentSlot.HEAD, 510))
                            && f.drawn() == 50_000_000L && f.fitted() == 4
                            && AegisRule.fullSet(p) && !ForgeOfAscensionBlockEntity.locked(p)
                            && NUM[2] == 0
                            && count(f, AllanexItems.AEGIS_PLATE.get()) == 0;
                },
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    return NOTES + ", started " + (NUM[0] == 1)
                            + ", status " + (f == null ? "no forge" : f.status())
                            + ", pieces on at " + on
                            + ", FE drawn " + (f == null ? -1 : f.drawn())
                            + ", fitted " + (f == null ? -1 : f.fitted())
                            + ", full set " + AegisRule.fullSet(player(t, "Fitter"))
                            + ", locked " + ForgeOfAscensionBlockEntity.locked(player(t, "Fitter"))
                            + ", damage while locked " + (NUM[2] / 1000.0)
                            + ", plates left " + (f == null ? -1 : count(f, AllanexItems.AEGIS_PLATE.get()))
                            + "; shakes, arm triggers and poses go to clients and are not observable on the server";
                });
        // Runs the abort scenario on the same forge and phase link.
        abort(r);
    }

    private static void abort(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // Refills the grid, because the abort depends on cutting power in the middle of a
            // fitting.
            TestM9Power.refill(x);
            ForgeOfAscensionBlockEntity f = forgeAt(r);
            Wearer p = player(x, "Fitter");
            p.restore();
            suit(p, false);
            if (f != null) {
                load(f);
                Vec3 pad = f.pad();
                p.snapTo(pad.x, pad.y, pad.z, 0f, 0f);
            }
            // Starts a second fitting, with the Fitter back in carapace and the inputs reloaded.
            NUM[0] = sneakUse(x, r, p).consumesAction() ? 1 : 0;
        });
        // Wait until the second fitting reaches tick 300 (step 4, the chest).
        t.waitUntil("07#35 setup: the second fitting reaches tick 300 (step 4, chest)", 400,
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    return f != null
                            && f.status() == ForgeOfAscensionBlockEntity.Status.FITTING
                            && f.tick() >= 300;
                }, x -> {});
        // Cut the power by removing the link.
        t.then(x -> {if (link != null) Grid.removeSpan(x.level, at(r, TAP), link);});
        // Gives the forge up to 60 ticks after the cut to report ABORTED.
        t.waitUntil("07#35 the forge aborts after the power cut", 60,
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    return f != null
                            && f.status() == ForgeOfAscensionBlockEntity.Status.ABORTED;
                }, x -> {});
        // Inputs left 13 / 2 / 12 out of 24 / 4 / 22, so 11 plates, 2 cores and 10 paste went to
        // the pieces finished before the cut.
        t.check("07#35 W22 abort at step 4: boots and legs stay Aegis, the chest returns to carapace, chest inputs not used, player unlocked",
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    Wearer p = player(t, "Fitter");
                    return f != null && link != null
                            && p.getItemBySlot(EquipmentSlot.FEET).is(AllanexItems.AEGIS_BOOTS.get())
                            && p.getItemBySlot(EquipmentSlot.LEGS).is(AllanexItems.AEGIS_LEGS.get())
                            && p.getItemBySlot(EquipmentSlot.CHEST)
                                    .is(AllanexItems.LATTICE_CARAPACE_CHEST.get())
                            && p.getItemBySlot(EquipmentSlot.HEAD)
                                    .is(AllanexItems.LATTICE_CARAPACE_HELMET.get())
                            && count(f, AllanexItems.AEGIS_PLATE.get()) == 13
                            && count(f, AllanexItems.AI_CORE.get()) == 2
                            && count(f, AllanexItems.NANITE_PASTE.get()) == 12
                            && !ForgeOfAscensionBlockEntity.locked(p);
                },
                () -> {
                    ForgeOfAscensionBlockEntity f = forgeAt(r);
                    Wearer p = player(t, "Fitter");
                    return "link cut " + link
                            + ", aborted at tick " + (f == null ? -1 : f.tick())
                            + ", armor "
                            + p.getItemBySlot(EquipmentSlot.FEET).getItem() + " / "
                            + p.getItemBySlot(EquipmentSlot.LEGS).getItem() + " / "
                            + p.getItemBySlot(EquipmentSlot.CHEST).getItem() + " / "
                            + p.getItemBySlot(EquipmentSlot.HEAD).getItem()
                            + ", left in forge plates " + (f == null ? -1 : count(f, AllanexItems.AEGIS_PLATE.get())) + " (13)"
                            + " cores " + (f == null ? -1 : count(f, AllanexItems.AI_CORE.get())) + " (2)"
                            + " paste " + (f == null ? -1 : count(f, AllanexItems.NANITE_PASTE.get())) + " (12)"
                            + ", locked " + ForgeOfAscensionBlockEntity.locked(p);
                });
        t.then(x -> {
            // Removes the last zombie once the forge scenarios are done.
            if (zombie != null) {
                zombie.discard();
                zombie = null;
            }
        });
    }
}
