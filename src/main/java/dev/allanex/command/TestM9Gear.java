/*
 * Runs self-checks on a server level for the mod's powered equipment: multitool area mining with
 * Silk Touch and Fortune, the blade's sweep and cooldown, the lance's terrain modes, and the mode,
 * enchant and suit keys. run queues the four groups in order onto one shared SelfTest as then,
 * waitTicks, repeat and check steps, which execute later on server ticks. Each group builds blocks
 * or mobs at offsets through r.at, drives an item through one fake player, and reports a pass flag
 * with a detail string. Every group calls fresh before and after, so worn suits, inventory,
 * cooldowns and input never leak between groups. Values that must cross tick steps live in small
 * arrays and lists captured by the lambdas.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.equipment.AegisMultitoolItem;
import dev.allanex.equipment.AreaMining;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.SingularityLanceItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.network.EquipmentActionPayload;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** M9 checks for 07#21-#23 and 07#37. */
final class TestM9Gear {
    /**
     * A name-based UUID from a fixed string, so every gear call builds the same profile and the
     * lance steps get back the player whose use state an earlier step set.
     */
    private static final UUID FAKE = UUID.nameUUIDFromBytes(
            "allanex-m9-gear".getBytes(StandardCharsets.UTF_8));
    /**
     * The order matches the helmet, chest, legs, boots list in keys, which pairs the two by index.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private TestM9Gear() {}

    /**
     * Each group only appends steps to the same SelfTest, so the groups run one after another in
     * this order, not in parallel.
     */
    static void run(TestM9.Run r) {
        multitool(r);
        blade(r);
        lance(r);
        keys(r);
    }

    private static FakePlayer gear(SelfTest t) {
        return FakePlayerFactory.get(t.level, new GameProfile(FAKE, "AutarkiaM9Gear"));
    }

    /** A clean-handed character: nothing carried from another test. */
    private static FakePlayer fresh(SelfTest t) {
        FakePlayer f = gear(t);
        // Ends any use still in progress, such as a lance charge left over from a shot.
        f.stopUsingItem();
        for (EquipmentSlot s : ARMOR) {
            // A suit piece gets its clear call while still in the slot, before the slot is
            // emptied.
            if (f.getItemBySlot(s).getItem() instanceof SuitItem suit) {
                suit.clear(f);
            }
            f.setItemSlot(s, ItemStack.EMPTY);
        }
        f.getInventory().clearContent();
        for (net.minecraft.world.item.Item i : java.util.List.of(
                AllanexItems.AEGIS_BLADE.get(), AllanexItems.SINGULARITY_LANCE.get())) {
            // Cooldown groups are looked up from new stacks of each item, so the blade and lance
            // can be used at once in the next step.
            f.getCooldowns().removeCooldown(
                    f.getCooldowns().getCooldownGroup(new ItemStack(i)));
        }
        // Input and sneak flags are reset as well, so no held-key state from an earlier step
        // carries over.
        f.setLastClientInput(net.minecraft.world.entity.player.Input.EMPTY);
        f.setShiftKeyDown(false);
        return f;
    }

    /**
     * The energy is set through PoweredItem on a new stack; passing 0 gives the uncharged lance
     * that keys uses.
     */
    private static ItemStack charged(net.minecraft.world.item.Item item, int fe) {
        ItemStack s = new ItemStack(item);
        PoweredItem.setEnergy(s, fe);
        return s;
    }

    private static void place(FakePlayer f, BlockPos p) {
        // Centres the player on the block with yaw 0 and pitch 0, which in Minecraft faces south
        // (+Z), toward the multitool wall and ore row placed north of them.
        f.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        f.setDeltaMovement(Vec3.ZERO);
        f.setOnGround(true);
    }

    private static <T extends Mob> T mob(SelfTest t, EntityType<T> type, BlockPos at, double health) {
        // The mob has no AI and is persistent, so it stays in place between steps and its later
        // health is a clean measure of damage taken.
        T m = type.create(t.level, EntitySpawnReason.COMMAND);
        m.setNoAi(true);
        m.setPersistenceRequired();
        m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
        // The max-health attribute is raised before setHealth, because setHealth clamps to the
        // current maximum; damage is later read as max minus current health.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        m.setHealth((float) health);
        t.level.addFreshEntity(m);
        return m;
    }

    private static int items(SelfTest t, BlockPos center, double r, net.minecraft.world.item.Item item) {
        // new AABB(center) is the unit cube of that block, and inflate grows it by r on every
        // side; the sum counts stack sizes, not entities, so one entity holding 3 diamonds counts
        // 3.
        return t.level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(r),
                        e -> e.getItem().is(item)).stream()
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    private static int level(SelfTest t, ItemStack stack, ResourceKey<Enchantment> key) {
        // Returns 0 when the stack has no enchantments component or lacks that enchantment;
        // lookupOrThrow and getOrThrow throw if the registry or key is missing.
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(
                t.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key));
    }

    /** The translation key a mode/enchant message carries. */
    private static String key(Component c) {
        // A null component becomes the string "null" and a non-translatable one its toString, so
        // neither can match the expected message keys.
        return c != null && c.getContents() instanceof TranslatableContents tc
                ? tc.getKey() : String.valueOf(c);
    }

    /** 07#21 */
    private static void multitool(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // a 5x5 wall of stone, and a row of diamond ore.
            TestM9.box(r, 250, 0, 20, 254, 4, 20, Blocks.STONE.defaultBlockState());
            TestM9.box(r, 258, 0, 26, 277, 0, 26, Blocks.DIAMOND_ORE.defaultBlockState());
            // clear any item drops lying around the test area
            TestM1.killItems(x, r.at(264, 1, 23), 20.0);
            FakePlayer f = fresh(x);

            // AREA5 + SILK TOUCH: 25 blocks cost 25*50 FE and every one drops as
            // itself.
            place(f, r.at(252, 0, 17));
            // The player stands at z17, facing south into the wall, with the tool charged to
            // 100,000,000 FE.
            ItemStack tool = charged(AllanexItems.AEGIS_MULTITOOL.get(), 100_000_000);
            tool.set(AllanexComponents.TOOL_MODE.get(), ToolMode.AREA5);
            AegisMultitoolItem.applyEnchant(tool, EnchantMode.SILK, x.level.registryAccess());
            f.setItemInHand(InteractionHand.MAIN_HAND, tool);
            BlockPos center = r.at(252, 2, 20);
            // Progress is read before the break; a value of 1.0 or more means the block breaks in
            // a single tick.
            float progress = x.level.getBlockState(center).getDestroyProgress(f, x.level, center);
            // destroyBlock is called without a hit result, so the north face, the side turned
            // toward the player, is recorded as the mined face.
            AreaMining.remember(f, net.minecraft.core.Direction.NORTH);
            f.gameMode.destroyBlock(center);

            // Counts blocks of the wall that are not air; 0 means all 25 went.
            long left = BlockPos.betweenClosedStream(r.at(250, 0, 20), r.at(254, 4, 20))
                    .filter(p -> !x.level.getBlockState(p).isAir()).count();
            int stone = items(x, center, 6.0, net.minecraft.world.item.Items.STONE);
            int cobble = items(x, center, 6.0, net.minecraft.world.item.Items.COBBLESTONE);
            // Energy used: 25 blocks at 50 FE each must come to 1250.
            int used = 100_000_000 - PoweredItem.energy(tool);

            // FORTUNE in single-block mode, across the row of ore.
            tool.set(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE);
            AegisMultitoolItem.applyEnchant(tool, EnchantMode.FORTUNE, x.level.registryAccess());
            // The player stands at x267, the middle of the ore row, two blocks in front of it.
            place(f, r.at(267, 0, 24));
            int ores = 0;
            for (BlockPos p : BlockPos.betweenClosed(r.at(258, 0, 26), r.at(277, 0, 26))) {
                // betweenClosed reuses one mutable position, so each is copied before it is handed
                // on; destroyBlock returns true for each block it broke.
                if (f.gameMode.destroyBlock(p.immutable())) {
                    ores++;
                }
            }
            // A radius of 14 around x267 covers x253..281, which holds every drop from x258..277.
            int diamonds = items(x, r.at(267, 0, 26), 14.0, net.minecraft.world.item.Items.DIAMOND);
            boolean fortuneOn = level(x, tool, net.minecraft.world.item.enchantment.Enchantments.FORTUNE) == 3;

            // Each diamond ore drops at least one diamond, so more than 20 from 20 ores shows
            // Fortune added extras; the detail line also prints the average per ore.
            x.report("07#21 5x5 + Silk Touch breaks 25 stone instantly as stone; Fortune III on "
                            + "20 diamond ores drops more than 20 diamonds",
                    progress >= 1.0F && left == 0 && stone == 25 && cobble == 0
                            && used == 1250 && ores == 20 && diamonds > 20 && fortuneOn,
                    String.format(java.util.Locale.ROOT,
                            "progress per tick %.1f, left %d, stone %d, cobblestone %d, FE %d; "
                                    + "fortune %b, %d ores, %d diamonds (%.2f per ore)",
                            progress, left, stone, cobble, used,
                            fortuneOn, ores, diamonds, diamonds / (double) Math.max(1, ores)));
            TestM1.killItems(x, r.at(264, 1, 23), 20.0);
            fresh(x);
        });
    }

    /** 07#22 */
    private static void blade(TestM9.Run r) {
        SelfTest t = r.t();
        // The list is filled in one step and read in a later one, so it is cleared first in case
        // the step runs again.
        List<Mob> mobs = new ArrayList<>();
        t.then(x -> {
            mobs.clear();
            // With the player at (265, 0, 40), the two vindicators and the pillager stand 3 to 4
            // blocks away, the villager 3 blocks, and the last vindicator 9 blocks.
            mobs.add(mob(x, EntityTypes.VINDICATOR, r.at(262, 0, 40), 100));
            mobs.add(mob(x, EntityTypes.PILLAGER, r.at(265, 0, 44), 100));
            mobs.add(mob(x, EntityTypes.VINDICATOR, r.at(268, 0, 40), 100));
            mobs.add(mob(x, EntityTypes.VILLAGER, r.at(265, 0, 37), 20));
            mobs.add(mob(x, EntityTypes.VINDICATOR, r.at(274, 0, 40), 100));
        });
        // Two ticks pass so the mobs are in the level before the swing.
        t.waitTicks(2);
        t.then(x -> {
            FakePlayer f = fresh(x);
            place(f, r.at(265, 0, 40));
            f.setItemInHand(InteractionHand.MAIN_HAND, charged(AllanexItems.AEGIS_BLADE.get(), 100_000_000));
            ItemStack blade = f.getMainHandItem();
            InteractionResult res = blade.getItem().use(x.level, f, InteractionHand.MAIN_HAND);
            // One sweep must cost 50,000 FE.
            int used = 100_000_000 - PoweredItem.energy(blade);

            // a second use while cooling down does nothing
            boolean again = blade.getItem().use(x.level, f, InteractionHand.MAIN_HAND).consumesAction();
            // 99 cooldown ticks still leave the blade cooling and the 100th frees it: 100 ticks, 5
            // seconds at 20 ticks per second.
            for (int i = 0; i < 99; i++) {
                f.getCooldowns().tick();
            }
            boolean still = f.getCooldowns().isOnCooldown(blade);
            f.getCooldowns().tick();
            boolean free = !f.getCooldowns().isOnCooldown(blade);

            // Indexes follow the order the mobs were added: 0 to 2 are the near hostiles, 3 the
            // villager, 4 the far vindicator.
            float[] lost = new float[mobs.size()];
            for (int i = 0; i < mobs.size(); i++) {
                lost[i] = mobs.get(i).getMaxHealth() - mobs.get(i).getHealth();
            }
            boolean hostiles = Math.abs(lost[0] - 20) < 0.01F && Math.abs(lost[1] - 20) < 0.01F
                    && Math.abs(lost[2] - 20) < 0.01F;
            x.report("07#22 the Aegis sweep hits the hostiles within 6 blocks for 20, leaves the "
                            + "villager and the far mob alone, 5 s cooldown",
                    res.consumesAction() && hostiles && lost[3] == 0 && lost[4] == 0
                            && used == 50_000 && !again && still && free,
                    String.format(java.util.Locale.ROOT,
                            "use %s, damage %.2f / %.2f / %.2f, villager %.2f, mob at 9 blocks "
                                    + "%.2f, FE %d, second use %b, cooldown at 99 %b, free at 100 %b",
                            res, lost[0], lost[1], lost[2], lost[3], lost[4], used,
                            again, still, free));
            fresh(x);
        });
    }

    // ---- the lance: three boxes, one terrain mode per shot ----------------

    private static Map<BlockPos, BlockState> snapshot(SelfTest t, BlockPos a, BlockPos b) {
        // Positions are copied because betweenClosed reuses one mutable object; each maps to the
        // state seen now.
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            out.put(p.immutable(), t.level.getBlockState(p));
        }
        return out;
    }

    private static List<BlockPos> changed(SelfTest t, Map<BlockPos, BlockState> before) {
        // Block states are shared instances per state, so a reference inequality means the block
        // at that position changed.
        return before.entrySet().stream()
                .filter(e -> t.level.getBlockState(e.getKey()) != e.getValue())
                .map(Map.Entry::getKey).toList();
    }

    private static void hill(TestM9.Run r, int x0, int z0, int w, int h, int d) {
        // A solid stone box w by h by d from y0; e.g. hill(r, 56, 264, 9, 7, 7) fills x56..64,
        // y0..6, z264..270, with cx 60.
        TestM9.box(r, x0, 0, z0, x0 + w - 1, h - 1, z0 + d - 1, Blocks.STONE.defaultBlockState());
        int cx = x0 + w / 2;
        // Obsidian and a chest go one block either side of the centre column, at y1, one row in
        // from the front face; for box B that puts them at (59, 1, 265) and (61, 1, 265). Flag 3
        // updates neighbours and sends the change to clients.
        r.t().level.setBlock(r.at(cx - 1, 1, z0 + 1), Blocks.OBSIDIAN.defaultBlockState(), 3);
        r.t().level.setBlock(r.at(cx + 1, 1, z0 + 1), Blocks.CHEST.defaultBlockState(), 3);
    }

    /** Drive one full shot; record the use result, the tick it fired and the beam axis. */
    private static void shot(TestM9.Run r, BlockPos stand, BlockPos aim, ToolMode mode,
                             int[] out, Vec3[] axis) {
        // Slots of out: 0 is 1 when use consumed the action, 1 is the use tick on which firing
        // began (-1 until then), and 2 counts use ticks.
        SelfTest t = r.t();
        t.then(x -> {
            // Mob griefing is set on before every shot, so the result does not depend on the
            // world's own value of that rule.
            x.level.getGameRules().set(GameRules.MOB_GRIEFING, true, x.level.getServer());
            FakePlayer f = fresh(x);
            place(f, stand);
            ItemStack lance = charged(AllanexItems.SINGULARITY_LANCE.get(), 50_000_000);
            lance.set(AllanexComponents.TOOL_MODE.get(), mode);
            f.setItemInHand(InteractionHand.MAIN_HAND, lance);
            // The look target sits at eye height, so the beam axis is level and points along the
            // line from stand to aim.
            f.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    new Vec3(aim.getX() + 0.5, f.getEyeY(), aim.getZ() + 0.5));
            // The eye position and unit look vector are stored before use, for axisDistance later.
            axis[0] = f.getEyePosition();
            axis[1] = f.getLookAngle();
            out[0] = lance.getItem().use(x.level, f, InteractionHand.MAIN_HAND).consumesAction() ? 1 : 0;
            out[1] = -1;
            out[2] = 0;
        });
        // Each tick the shared player's use is advanced by hand; the counter is stamped into
        // out[1] on the first tick SingularityLanceItem.firing reports true, and the check expects
        // 60.
        t.repeat(62, x -> {
            FakePlayer f = gear(x);
            ItemStack s = f.getUseItem();
            if (!s.isEmpty()) {
                out[2]++;
                s.getItem().onUseTick(x.level, f, s, f.getUseItemRemainingTicks());
            }
            if (out[1] < 0 && SingularityLanceItem.firing(f)) {
                out[1] = out[2];
            }
        });
        // then let the shot run to its end
        t.repeat(25, x -> SingularityLanceItem.tickShot(x.level, gear(x)));
    }

    /** Distance of a block centre from the beam axis. */
    private static double axisDistance(Vec3 eye, Vec3 dir, BlockPos p) {
        Vec3 c = Vec3.atCenterOf(p).subtract(eye);
        // Removes the part of c along dir and returns the length of the rest; dir must be a unit
        // vector, as getLookAngle returns. E.g. eye at the origin, dir (0, 0, 1), centre (3, 0.5,
        // 5): the projection is (0, 0, 5), the rest (3, 0.5, 0), about 3.04.
        return c.subtract(dir.scale(c.dot(dir))).length();
    }

    /** 07#23 */
    private static void lance(TestM9.Run r) {
        SelfTest t = r.t();
        // Each array receives out from one shot: safe from the first, destroy from the second,
        // inside from the third.
        int[] safe = new int[3];
        int[] destroy = new int[3];
        int[] inside = new int[3];
        List<Map<BlockPos, BlockState>> snaps = new ArrayList<>();
        Mob[] targets = new Mob[2];
        Vec3[] axis = new Vec3[2];
        Vec3[] unused = new Vec3[2];
        // fe[0] holds the energy the first shot used, and fe[1] is 1 when the lance was on
        // cooldown after it.
        long[] fe = new long[2];

        // three boxes, a hillock in each:
        //   A x38..42 z244.. the terrain-safe box
        //   B x56..64 z264.. the terrain-destroy box, an obsidian wall behind it at z271
        //   C x268..272 z62.. the inside-domain box
        t.then(x -> {
            snaps.clear();
            // Box A fills x38..42, z244..248; box B x56..64, z264..270 with the obsidian wall at
            // z271 across x52..68; box C x268..272, z62..66.
            hill(r, 38, 244, 5, 5, 5);
            hill(r, 56, 264, 9, 7, 7);
            TestM9.box(r, 52, -1, 271, 68, 8, 271, Blocks.OBSIDIAN.defaultBlockState());
            hill(r, 268, 62, 5, 5, 5);
            // Each snapshot covers its box with a two-block margin and one layer below, and box
            // B's also takes in the wall.
            snaps.add(snapshot(x, r.at(36, -1, 242), r.at(44, 6, 250)));
            snaps.add(snapshot(x, r.at(52, -1, 262), r.at(68, 8, 274)));
            snaps.add(snapshot(x, r.at(266, -1, 60), r.at(274, 6, 68)));
            // The vindicator and wolf stand between the first shot's stand at z230 and box A, in
            // its path.
            targets[0] = mob(x, EntityTypes.VINDICATOR, r.at(40, 0, 238), 200);
            Wolf wolf = mob(x, EntityTypes.WOLF, r.at(41, 0, 239), 40);
            // The wolf is tamed by the same fake player that fires, so it belongs to the shooter.
            wolf.tame(fresh(x));
            targets[1] = wolf;
        });
        t.waitTicks(2);

        // shot 1: TERRAIN_SAFE against box A
        shot(r, r.at(40, 0, 230), r.at(40, 1, 244), ToolMode.TERRAIN_SAFE, safe, unused);
        t.then(x -> {
            // Read right after the first shot, while its lance is still in hand, because the next
            // shot's fresh clears it; 50,000,000 minus what is left must be 1,000,000.
            fe[0] = 50_000_000 - PoweredItem.energy(gear(x).getMainHandItem());
            fe[1] = gear(x).getCooldowns().isOnCooldown(gear(x).getMainHandItem()) ? 1 : 0;
        });
        // shot 2: TERRAIN_DESTROY against box B
        shot(r, r.at(60, 0, 250), r.at(60, 1, 264), ToolMode.TERRAIN_DESTROY, destroy, axis);
        // shot 3: TERRAIN_DESTROY against box C, the target inside the domain
        shot(r, r.at(270, 0, 52), r.at(270, 1, 62), ToolMode.TERRAIN_DESTROY, inside, unused);

        t.check("07#23 lance: terrain-safe changes no block; terrain-destroy outside the domain "
                        + "digs within radius 3 of the beam (obsidian and chest kept); inside the "
                        + "domain no block changes; 80 beam damage once per shot, the owner's "
                        + "wolf spared; 1,000,000 FE after 60 ticks",
                () -> {
                    List<BlockPos> a = changed(t, snaps.get(0));
                    List<BlockPos> b = changed(t, snaps.get(1));
                    List<BlockPos> c = changed(t, snaps.get(2));
                    // The largest distance of any changed block in B from the second shot's axis;
                    // -1 when none changed. The 3.000001 bound allows rounding over radius 3.
                    double far = b.stream().mapToDouble(p -> axisDistance(axis[0], axis[1], p))
                            .max().orElse(-1.0);
                    boolean kept = t.level.getBlockState(r.at(59, 1, 265)).is(Blocks.OBSIDIAN)
                            && t.level.getBlockState(r.at(61, 1, 265)).is(Blocks.CHEST);
                    // Read after all three shots, this describes the third, whose terrain ticks
                    // must be zero.
                    SingularityLanceItem.ShotState last = SingularityLanceItem.lastShot(gear(t));
                    float dealt = targets[0].getMaxHealth() - targets[0].getHealth();
                    float wolf = targets[1].getMaxHealth() - targets[1].getHealth();
                    // Only the first shot's fire tick is checked against 60; the other two are
                    // printed in the detail line.
                    return safe[0] == 1 && destroy[0] == 1 && inside[0] == 1
                            && safe[1] == 60
                            && a.isEmpty() && !b.isEmpty() && far <= 3.000001
                            && kept && c.isEmpty()
                            && last != null && last.done() && last.terrainTicks() == 0
                            && Math.abs(dealt - 80) < 0.01F && wolf == 0.0F
                            && fe[0] == 1_000_000L && fe[1] == 1L;
                },
                () -> String.format(java.util.Locale.ROOT,
                        "fired after %d/%d/%d use ticks, FE per shot %d, cooldown %b; safe changed "
                                + "%d; destroy changed %d (max %.2f from the axis), obsidian and "
                                + "chest kept %b; inside changed %d, terrain ticks %s; vindicator "
                                + "took %.2f, wolf took %.2f",
                        safe[1], destroy[1], inside[1], fe[0], fe[1] == 1,
                        changed(t, snaps.get(0)).size(),
                        changed(t, snaps.get(1)).size(),
                        changed(t, snaps.get(1)).stream()
                                .mapToDouble(p -> axisDistance(axis[0], axis[1], p)).max()
                                .orElse(-1.0),
                        t.level.getBlockState(r.at(59, 1, 265)).is(Blocks.OBSIDIAN)
                                && t.level.getBlockState(r.at(61, 1, 265)).is(Blocks.CHEST),
                        changed(t, snaps.get(2)).size(),
                        SingularityLanceItem.lastShot(gear(t)) == null ? "none"
                                : SingularityLanceItem.lastShot(gear(t)).terrainTicks(),
                        targets[0].getMaxHealth() - targets[0].getHealth(),
                        targets[1].getMaxHealth() - targets[1].getHealth()));
        // Appended after the check, so the fake player is reset only once the check has run.
        t.then(x -> fresh(x));
    }

    // ---- 07#37: the mode, enchant and suit keys ---------------------------

    /** 07#37 */
    private static void keys(TestM9.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            FakePlayer f = fresh(x);
            place(f, r.at(280, 0, 60));
            List<String> log = new ArrayList<>();
            ItemStack tool = charged(AllanexItems.AEGIS_MULTITOOL.get(), 100_000_000);
            f.setItemInHand(InteractionHand.MAIN_HAND, tool);

            // the mode key cycles AREA3 -> AREA5 -> SINGLE
            List<ToolMode> modes = new ArrayList<>();
            // The multitool starts with no mode, so three presses must give AREA3, AREA5 and
            // SINGLE in that order.
            for (int i = 0; i < 3; i++) {
                // A multitool without a mode moves to AREA3 on the first press.
                log.add(key(EquipmentActionPayload.apply(f, EquipmentActionPayload.MODE)));
                modes.add(tool.get(AllanexComponents.TOOL_MODE.get()));
            }
            // the enchant key cycles SILK -> FORTUNE -> NONE, swapping the set
            List<String> enchants = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // Each entry records mode, Silk Touch level and Fortune level, e.g. SILK:1/0 after
                // the first press.
                log.add(key(EquipmentActionPayload.apply(f, EquipmentActionPayload.ENCHANT)));
                enchants.add(tool.get(AllanexComponents.ENCHANT_MODE.get()) + ":"
                        + level(x, tool, net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH)
                        + "/" + level(x, tool, net.minecraft.world.item.enchantment.Enchantments.FORTUNE));
            }
            // an uncharged lance still switches mode, but has no enchant to switch
            ItemStack lance = charged(AllanexItems.SINGULARITY_LANCE.get(), 0);
            f.setItemInHand(InteractionHand.MAIN_HAND, lance);
            log.add(key(EquipmentActionPayload.apply(f, EquipmentActionPayload.MODE)));
            ToolMode lanceMode = lance.get(AllanexComponents.TOOL_MODE.get());
            log.add(key(EquipmentActionPayload.apply(f, EquipmentActionPayload.ENCHANT)));

            // the suit key turns the worn suit off
            List<net.minecraft.world.item.Item> pieces = java.util.List.of(
                    AllanexItems.AEGIS_HELMET.get(), AllanexItems.AEGIS_CHEST.get(),
                    AllanexItems.AEGIS_LEGS.get(), AllanexItems.AEGIS_BOOTS.get());
            for (int i = 0; i < 4; i++) {
                // Each piece gets 1000 FE and goes into the ARMOR slot at the same index.
                f.setItemSlot(ARMOR[i], charged(pieces.get(i), 1000));
            }
            log.add(key(EquipmentActionPayload.apply(f, EquipmentActionPayload.SUIT)));
            // A piece without the enabled component defaults to true and counts as on, so off
            // needs every worn piece to say false.
            boolean off = SuitItem.worn(f).stream().noneMatch(s -> s.getOrDefault(
                    AllanexComponents.SUIT_ENABLED.get(), true));

            // and the state round-trips a save: modes, enchantments and suit state
            ItemStack helmet = f.getItemBySlot(EquipmentSlot.HEAD);
            boolean saved = true;
            for (ItemStack s : java.util.List.of(tool, lance, helmet)) {
                // The serialization context carries registry access, which encoding enchantments
                // needs; each stack is encoded to NBT, parsed back and compared.
                var ops = x.level.registryAccess().createSerializationContext(
                        net.minecraft.nbt.NbtOps.INSTANCE);
                ItemStack back = ItemStack.CODEC.parse(ops,
                        ItemStack.CODEC.encodeStart(ops, s).getOrThrow()).getOrThrow();
                // The modes are compared by reference, as enum values; the suit flag and
                // enchantments use Objects.equals, which also copes with null.
                saved &= back.get(AllanexComponents.TOOL_MODE.get())
                        == s.get(AllanexComponents.TOOL_MODE.get())
                        && back.get(AllanexComponents.ENCHANT_MODE.get())
                        == s.get(AllanexComponents.ENCHANT_MODE.get())
                        && java.util.Objects.equals(back.get(AllanexComponents.SUIT_ENABLED.get()),
                                s.get(AllanexComponents.SUIT_ENABLED.get()))
                        && java.util.Objects.equals(back.get(
                                net.minecraft.core.component.DataComponents.ENCHANTMENTS),
                                s.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS));
            }

            // The nine keys follow the order entries were logged: three mode, three enchant, the
            // lance's mode, its enchant, then the suit.
            List<String> want = java.util.List.of(
                    "message.allanex.mode", "message.allanex.mode", "message.allanex.mode",
                    "message.allanex.enchant", "message.allanex.enchant",
                    "message.allanex.enchant", "message.allanex.mode",
                    "message.allanex.enchant.none", "message.allanex.suit.off");
            x.report("07#37 mode, enchant and suit keys: action-bar messages, the component the "
                            + "HUD labels show changes, the state survives a save",
                    modes.equals(java.util.List.of(ToolMode.AREA3, ToolMode.AREA5, ToolMode.SINGLE))
                            && enchants.equals(java.util.List.of("SILK:1/0", "FORTUNE:0/3", "NONE:0/0"))
                            && lanceMode == ToolMode.TERRAIN_DESTROY
                            && off && saved && log.equals(want),
                    "modes " + modes + ", enchants " + enchants + ", lance " + lanceMode
                            + ", suit off " + off + ", saved " + saved + ", messages " + log);
            fresh(x);
        });
    }
}
