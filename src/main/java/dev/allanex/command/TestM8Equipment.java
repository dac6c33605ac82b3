/*
 * Checks five powered tools and armour pieces in the world: their recipes and damage type,
 * multitool mining and block conversion, the matter link into a buffer, blade armour piercing,
 * carapace self-repair, and beam block removal and burst fire. Each group hands its steps to the
 * run's SelfTest through then, waitTicks, repeat and check. The steps build blocks or mobs at
 * run-relative positions, drive one player, and compare energy, health, block states or counts
 * with the item classes' constants. Values that one step records and a later step reads are kept
 * in one-element arrays captured by the lambdas. Most groups remove what they placed, dropped or
 * spawned and reset the player with fresh, so the next group starts clean.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.equipment.AllanexDamage;
import dev.allanex.equipment.AreaMining;
import dev.allanex.equipment.DisassemblerBeamItem;
import dev.allanex.equipment.LatticeBladeItem;
import dev.allanex.equipment.LatticeCarapaceItem;
import dev.allanex.equipment.MatterLink;
import dev.allanex.equipment.NaniteMultitoolItem;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * M8 equipment, the tier-5 gear (07#17-#20): nanite multitool and matter link, lattice blade,
 * lattice carapace, disassembler beam. Everything stands in the free band x 250..320 of the
 * platform.
 */
final class TestM8Equipment {
    /** Fixed profile, so every step finds the same fake player. */
    private static final UUID FAKE = UUID.nameUUIDFromBytes("allanex-m8-equipment".getBytes(StandardCharsets.UTF_8));
    /**
     * The carapace check pairs ARMOR[i] with the i-th entry of its piece list, so this order must
     * stay helmet, chest, legs, boots.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private TestM8Equipment() {}

    /**
     * Each group builds at its own coordinates inside the band, and each group's steps are
     * registered in this fixed order.
     */
    static void run(TestM8.Run r) {
        data(r);
        multitool(r);
        transform(r);
        link(r);
        blade(r);
        carapace(r);
        beam(r);
    }

    /**
     * Steps that run after a setup step, such as the repeat and check lambdas, call this rather
     * than fresh so they keep the items and state the setup gave the player.
     */
    private static FakePlayer gear(SelfTest t) {
        return FakePlayerFactory.get(t.level, new GameProfile(FAKE, "AutarkiaM8Gear"));
    }

    /** No use in progress, no armour (its effects cleared while still worn), empty inventory,
     *  no beam lock, no input, not sneaking. */
    private static FakePlayer fresh(SelfTest t) {
        FakePlayer f = gear(t);
        f.stopUsingItem();
        for (EquipmentSlot s : ARMOR) {
            // The suit's effects are cleared while it is still in the slot; once the slot is
            // emptied the SuitItem is no longer reachable from the player.
            if (f.getItemBySlot(s).getItem() instanceof SuitItem suit) {
                suit.clear(f);
            }
            f.setItemSlot(s, ItemStack.EMPTY);
        }
        f.getInventory().clearContent();
        ItemCooldowns cd = f.getCooldowns();
        // The cooldown group is taken from a new beam stack, so this lifts the overheat lock left
        // behind by the beam burst.
        cd.removeCooldown(cd.getCooldownGroup(new ItemStack(AllanexItems.DISASSEMBLER_BEAM.get())));
        f.setLastClientInput(Input.EMPTY);
        f.setShiftKeyDown(false);
        return f;
    }

    /**
     * With fe 0 this gives an uncharged item, which is how the conversion check proves that no
     * energy means no effect.
     */
    private static ItemStack charged(Item item, int fe) {
        ItemStack s = new ItemStack(item);
        PoweredItem.setEnergy(s, fe);
        return s;
    }

    /** Centred on the block, on the ground, facing +z. */
    private static void place(FakePlayer f, BlockPos p) {
        f.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        f.setDeltaMovement(Vec3.ZERO);
        f.setOnGround(true);
    }

    /**
     * Yaw 180 turns the mob to face -z, back toward a player placed south of it at a smaller z. No
     * AI and persistence keep it standing in place until it is discarded.
     */
    private static <T extends Mob> T mob(SelfTest t, EntityType<T> type, BlockPos at, double health, double armor) {
        T m = type.create(t.level, EntitySpawnReason.COMMAND);
        m.setNoAi(true);
        m.setPersistenceRequired();
        m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
        // The maximum is raised before setHealth, which clamps to it.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        m.setHealth((float) health);
        m.getAttribute(Attributes.ARMOR).setBaseValue(armor);
        t.level.addFreshEntity(m);
        return m;
    }

    /** The main-hand item used on the top face of {@code clicked}. */
    private static InteractionResult useOn(FakePlayer f, BlockPos clicked) {
        // The hit point is the block's centre raised by 0.5, the middle of its top face, matching
        // Direction.UP.
        return f.getMainHandItem().useOn(new UseOnContext(f, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked).add(0, 0.5, 0), Direction.UP, clicked, false)));
    }

    /** One tick of the held item's use, as the player's own use tick drives it. */
    private static void useTick(FakePlayer f) {
        // The use item is empty once use has stopped, so ticking after a burst ends does nothing.
        // The remaining ticks are passed as the player's own use tick would pass them.
        ItemStack s = f.getUseItem();
        if (!s.isEmpty()) {
            s.getItem().onUseTick(f.level(), f, s, f.getUseItemRemainingTicks());
        }
    }

    private static long air(SelfTest t, BlockPos a, BlockPos b) {
        // The box is inclusive on both corners. For example, x 250..252, y 0..2 at z 24 covers 9
        // positions, so 9 means the whole wall is gone.
        return BlockPos.betweenClosedStream(a, b).filter(p -> t.level.getBlockState(p).isAir()).count();
    }

    private static void data(TestM8.Run r) {
        SelfTest t = r.t();
        // The check fails at the first missing recipe and logs its id. The lattice blade's id has
        // no fabricating/ prefix, unlike the others.
        t.check("07 data: recipes for the nanite multitool, lattice blade, four carapace pieces and disassembler beam; damage type allanex:beam", () -> {
            RecipeMap map = t.level.recipeAccess().recipeMap();
            for (String id : List.of("fabricating/nanite_multitool", "lattice_blade",
                    "fabricating/lattice_carapace_helmet", "fabricating/lattice_carapace_chest",
                    "fabricating/lattice_carapace_legs", "fabricating/lattice_carapace_boots",
                    "fabricating/disassembler_beam")) {
                if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
                    Allanex.LOG.info("[TEST m8] missing recipe {}", id);
                    return false;
                }
            }
            return t.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(AllanexDamage.BEAM).isPresent();
        }, () -> "7 recipes, 1 damage type");
    }

    /** 07#17: area mode, its speed and the cost per block. */
    private static void multitool(TestM8.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // A 3x3 stone wall at x 250..252, y 0..2, z 24, and one more stone beside it at x 253.
            TestM8.box(r, 250, 0, 24, 252, 2, 24, Blocks.STONE.defaultBlockState());
            TestM1.place(x, r.at(253, 1, 24), Blocks.STONE.defaultBlockState());
            FakePlayer f = fresh(x);
            place(f, r.at(251, 0, 21));
            ItemStack tool = charged(AllanexItems.NANITE_MULTITOOL.get(), NaniteMultitoolItem.CAPACITY);
            f.setItemInHand(InteractionHand.MAIN_HAND, tool);
            BlockPos center = r.at(251, 1, 24);
            BlockState stone = x.level.getBlockState(center);
            // Both progress values use the same state, player and position and differ only in the
            // mode, so area / single isolates the mode's speed factor.
            tool.set(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE);
            float single = stone.getDestroyProgress(f, x.level, center);
            tool.set(AllanexComponents.TOOL_MODE.get(), ToolMode.AREA3);
            float area = stone.getDestroyProgress(f, x.level, center);
            // Facing +z, the wall is struck on its north face, so the area lies in the x-y plane.
            AreaMining.remember(f, Direction.NORTH);
            // The block is broken through the player's game mode, the path a real break takes, so
            // the area break and its energy drain can both apply.
            f.gameMode.destroyBlock(center);
            long gone = air(x, r.at(250, 0, 24), r.at(252, 2, 24));
            boolean beside = x.level.getBlockState(r.at(253, 1, 24)).is(Blocks.STONE);
            // The energy used is the capacity minus what is left. For example, 9 blocks at
            // BLOCK_COST 100 must leave exactly 900 FE used.
            int used = NaniteMultitoolItem.CAPACITY - PoweredItem.energy(tool);
            x.report("07#17 the nanite multitool in AREA3 mines at half speed and breaks the 3x3 wall, not the stone beside it, for 100 FE a block",
                    single > 0.0F && Math.abs(area / single - NaniteMultitoolItem.AREA_SPEED) < 1.0e-4F
                            && gone == 9 && beside && used == 9 * NaniteMultitoolItem.BLOCK_COST,
                    String.format(Locale.ROOT, "progress single %.4f, area %.4f; %d broken, beside kept %b, %d FE",
                            single, area, gone, beside, used));
            // The cleared box reaches x 253, so it also removes the stone that was expected to
            // survive.
            TestM8.box(r, 250, 0, 24, 253, 2, 24, Blocks.AIR.defaultBlockState());
            TestM1.killItems(x, center, 6.0);
        });
    }

    /** 07#17: the multitool's block conversions. */
    private static void transform(TestM8.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            BlockPos log = r.at(262, 0, 24);
            BlockPos dirt = r.at(264, 0, 24);
            TestM1.place(x, log, Blocks.OAK_LOG.defaultBlockState());
            TestM1.place(x, dirt, Blocks.DIRT.defaultBlockState());
            FakePlayer f = fresh(x);
            place(f, r.at(263, 0, 21));
            // An uncharged multitool must return PASS and leave the log as it is.
            f.setItemInHand(InteractionHand.MAIN_HAND, charged(AllanexItems.NANITE_MULTITOOL.get(), 0));
            InteractionResult flat = useOn(f, log);
            boolean kept = x.level.getBlockState(log).is(Blocks.OAK_LOG);
            // A new, fully charged stack is used, so the FE check afterwards shows that the
            // conversions drew no energy.
            ItemStack tool = charged(AllanexItems.NANITE_MULTITOOL.get(), 1_000_000);
            f.setItemInHand(InteractionHand.MAIN_HAND, tool);
            // A plain use converts like an axe first; a sneaking use hoes.
            InteractionResult strip = useOn(f, log);
            // Sneaking is switched on only for the dirt, and switched off again, so the log use
            // stays the plain axe-like conversion.
            f.setShiftKeyDown(true);
            InteractionResult till = useOn(f, dirt);
            f.setShiftKeyDown(false);
            boolean stripped = x.level.getBlockState(log).is(Blocks.STRIPPED_OAK_LOG);
            boolean tilled = x.level.getBlockState(dirt).is(Blocks.FARMLAND);
            x.report("07#17 the charged multitool strips a log like an axe and, sneaking, tills dirt like a hoe, for no FE; uncharged it does nothing",
                    flat == InteractionResult.PASS && kept && strip.consumesAction() && stripped
                            && till.consumesAction() && tilled && PoweredItem.energy(tool) == 1_000_000,
                    "uncharged " + flat + ", log kept " + kept + "; strip " + strip + " " + stripped
                            + ", till " + till + " " + tilled + ", FE left " + PoweredItem.energy(tool));
            TestM1.place(x, log, Blocks.AIR.defaultBlockState());
            TestM1.place(x, dirt, Blocks.AIR.defaultBlockState());
        });
    }

    /**
     * Returns null when the block entity is missing or of another type; the later checks guard
     * against that before reading free().
     */
    private static MatterBufferBlockEntity buffer(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof MatterBufferBlockEntity b ? b : null;
    }

    /** 07#17: the matter link, from the link click through the absorbed drops to the stream back. */
    private static void link(TestM8.Run r) {
        SelfTest t = r.t();
        BlockPos buf = r.at(280, 0, 30);
        // A slot of -1 marks that no buffer was found, so the later +8 comparison cannot pass by
        // chance.
        long[] free = new long[1];
        t.then(x -> {
            TestM1.placeBig(x, buf, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH);
            // A row of 8 stone at x 270..277, z 36.
            TestM8.box(r, 270, 0, 36, 277, 0, 36, Blocks.STONE.defaultBlockState());
        });
        // The rig settles before the link looks for it.
        t.waitTicks(2);
        t.then(x -> {
            FakePlayer f = fresh(x);
            place(f, r.at(274, 0, 33));
            ItemStack tool = charged(AllanexItems.NANITE_MULTITOOL.get(), NaniteMultitoolItem.CAPACITY);
            f.setItemInHand(InteractionHand.MAIN_HAND, tool);
            // Sneaking while using the tool on the buffer is what links it. The link is read back
            // from the tool's component and compared with the buffer's position.
            f.setShiftKeyDown(true);
            InteractionResult res = useOn(f, buf);
            f.setShiftKeyDown(false);
            GlobalPos link = tool.get(AllanexComponents.MATTER_LINK.get());
            MatterBufferBlockEntity b = buffer(x, buf);
            // The buffer's free matter is recorded before any stone is broken, as the baseline for
            // the streaming check.
            free[0] = b == null ? -1 : b.free();
            for (BlockPos p : BlockPos.betweenClosed(r.at(270, 0, 36), r.at(277, 0, 36))) {
                // betweenClosed reuses one mutable position, so each one is copied before it is
                // handed on.
                f.gameMode.destroyBlock(p.immutable());
            }
            int used = NaniteMultitoolItem.CAPACITY - PoweredItem.energy(tool);
            // Both stone and cobblestone item entities are counted within 8 blocks of the row's
            // middle, so any drop that reached the ground makes the check fail.
            int ground = TestM1.countItems(x, r.at(273, 0, 36), 8.0, Items.COBBLESTONE)
                    + TestM1.countItems(x, r.at(273, 0, 36), 8.0, Items.STONE);
            // Each stone costs the block and its one absorbed item: 100 + 20 FE, 1 unit of matter.
            x.report("07#17 sneak-use on a matter buffer links the multitool; the drops of 8 stone go into its cache, none to the ground, for 100 + 20 FE a block",
                    res.consumesAction() && b != null && link != null && link.pos().equals(b.getBlockPos())
                            && MatterLink.cache(tool) == 8 && ground == 0
                            && used == 8 * (NaniteMultitoolItem.BLOCK_COST + MatterLink.FE_PER_ITEM),
                    res + ", link " + link + ", cache " + MatterLink.cache(tool) + ", on the ground "
                            + ground + ", " + used + " FE");
        });
        // The player's own inventory tick streams the cache, every 5 ticks.
        t.repeat(10, x -> {
            // gear keeps the linked tool and its cache from the previous step; fresh would empty
            // the inventory.
            FakePlayer f = gear(x);
            f.getMainHandItem().inventoryTick(x.level, f, EquipmentSlot.MAINHAND);
        });
        // This passes only if the cache is empty and the buffer holds exactly the 8 items more
        // than the baseline recorded before breaking.
        t.check("07#17 the cache streams back into the linked buffer as free matter: +8 within 10 ticks, cache empty",
                () -> buffer(t, buf) != null && MatterLink.cache(gear(t).getMainHandItem()) == 0
                        && buffer(t, buf).free() == free[0] + 8,
                () -> "cache " + MatterLink.cache(gear(t).getMainHandItem()) + ", free " + free[0] + " -> "
                        + (buffer(t, buf) == null ? "no buffer" : buffer(t, buf).free()));
        t.then(x -> {
            TestM1.killItems(x, r.at(274, 0, 34), 10.0);
            fresh(x);
        });
    }

    /** 07#18 */
    private static void blade(TestM8.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // Two vindicators with armour 20 take the same 10-damage player hit, one with the blade
            // charged, one with it 1 FE short of a hit; a bare one takes a real swing.
            Mob pierced = mob(x, EntityTypes.VINDICATOR, r.at(288, 0, 48), 100.0, 20.0);
            Mob plain = mob(x, EntityTypes.VINDICATOR, r.at(296, 0, 48), 100.0, 20.0);
            Mob swung = mob(x, EntityTypes.VINDICATOR, r.at(292, 0, 44), 100.0, 0.0);
            FakePlayer f = fresh(x);
            place(f, r.at(292, 0, 42));
            ItemStack blade = charged(AllanexItems.LATTICE_BLADE.get(), LatticeBladeItem.CAPACITY);
            f.setItemInHand(InteractionHand.MAIN_HAND, blade);
            // The hit is dealt with a player-attack damage source, so the held blade's pierce
            // applies to it.
            pierced.hurtServer(x.level, x.level.damageSources().playerAttack(f), 10.0F);
            f.attack(swung);
            // The energy used is read after both hits with the charged blade and must equal one
            // HIT_COST.
            int used = LatticeBladeItem.CAPACITY - PoweredItem.energy(blade);
            // HIT_COST - 1 FE is just too little for a hit, so plain takes the hit without the
            // pierce.
            f.setItemInHand(InteractionHand.MAIN_HAND,
                    charged(AllanexItems.LATTICE_BLADE.get(), LatticeBladeItem.HIT_COST - 1));
            plain.hurtServer(x.level, x.level.damageSources().playerAttack(f), 10.0F);
            // Worked example: if armour stops 4 of the 10 on plain (b = 6), then with PIERCE 0.5
            // it may stop only 2 on pierced, so a must be 8.
            float a = 100.0F - pierced.getHealth();
            float b = 100.0F - plain.getHealth();
            // Armour blocks 10 - b of the hit; with the charge, half of that (PIERCE 0.5).
            x.report("07#18 a charged lattice blade halves what armour blocks (armour 20, a 10-damage hit), not below 200 FE; a hit costs 200 FE",
                    b < a && Math.abs((10.0F - a) - (10.0F - b) * LatticeBladeItem.PIERCE) < 0.01F
                            && used == LatticeBladeItem.HIT_COST,
                    String.format(Locale.ROOT, "charged %.2f, 199 FE %.2f, swing cost %d FE", a, b, used));
            pierced.discard();
            plain.discard();
            swung.discard();
            fresh(x);
        });
    }

    /**
     * Sums the energy of all four worn pieces as a long.
     */
    private static long rigEnergy(FakePlayer f) {
        long n = 0;
        for (EquipmentSlot s : ARMOR) {
            n += PoweredItem.energy(f.getItemBySlot(s));
        }
        return n;
    }

    /** 07#19 */
    private static void carapace(TestM8.Run r) {
        SelfTest t = r.t();
        // fe and spare carry the starting energy and the carried piece from the setup step to the
        // check.
        long[] fe = new long[1];
        ItemStack[] spare = new ItemStack[1];
        t.then(x -> {
            FakePlayer f = fresh(x);
            place(f, r.at(300, 0, 60));
            List<Item> pieces = List.of(AllanexItems.LATTICE_CARAPACE_HELMET.get(),
                    AllanexItems.LATTICE_CARAPACE_CHEST.get(), AllanexItems.LATTICE_CARAPACE_LEGS.get(),
                    AllanexItems.LATTICE_CARAPACE_BOOTS.get());
            for (int i = 0; i < ARMOR.length; i++) {
                ItemStack s = charged(pieces.get(i), LatticeCarapaceItem.CAPACITY);
                // Damage 10 on every piece leaves room for the two repairs to show.
                s.setDamageValue(10);
                f.setItemSlot(ARMOR[i], s);
            }
            // The same piece, damaged and charged, but only carried.
            spare[0] = charged(AllanexItems.LATTICE_CARAPACE_BOOTS.get(), LatticeCarapaceItem.CAPACITY);
            spare[0].setDamageValue(10);
            // The baseline energy of the worn set, taken before any repair tick.
            fe[0] = rigEnergy(f);
        });
        // 40 ticks hold exactly two repair ticks (every 20 of game time).
        t.repeat(40, x -> {
            FakePlayer f = gear(x);
            for (EquipmentSlot s : ARMOR) {
                // Each worn piece is ticked with its own slot, as worn armour would be.
                f.getItemBySlot(s).inventoryTick(x.level, f, s);
            }
            // The spare is ticked with a null slot, as an item that is carried but not worn.
            spare[0].inventoryTick(x.level, f, null);
        });
        t.check("07#19 the worn lattice carapace repairs 1 durability every 20 ticks for 2,000 FE a piece, besides the inherited night vision and wind resistance (10 + 2 FE a tick); a carried piece does not",
                () -> {
                    FakePlayer f = gear(t);
                    boolean repaired = true;
                    for (EquipmentSlot s : ARMOR) {
                        repaired &= f.getItemBySlot(s).getDamageValue() == 10 - 2 * LatticeCarapaceItem.REPAIR_POINTS;
                    }
                    long used = fe[0] - rigEnergy(f);
                    // Worked total: 4 pieces × 2 repairs × REPAIR_COST, plus 40 ticks × (10 + 2)
                    // FE for the night vision and wind resistance.
                    return repaired && used == 4L * 2 * LatticeCarapaceItem.REPAIR_COST + 40L * (10 + 2)
                            && spare[0].getDamageValue() == 10
                            && PoweredItem.energy(spare[0]) == LatticeCarapaceItem.CAPACITY;
                },
                () -> {
                    FakePlayer f = gear(t);
                    StringBuilder d = new StringBuilder("damage");
                    for (EquipmentSlot s : ARMOR) {
                        d.append(' ').append(f.getItemBySlot(s).getDamageValue());
                    }
                    return d + ", rig " + (fe[0] - rigEnergy(f)) + " FE; carried: damage "
                            + spare[0].getDamageValue() + ", " + PoweredItem.energy(spare[0]) + " FE";
                });
        t.then(x -> fresh(x));
    }

    /** 07#20 */
    private static void beam(TestM8.Run r) {
        SelfTest t = r.t();
        t.then(x -> {
            // Lane at x 310: three stone at eye height, z 43..45, then bastion glass at z 46.
            TestM8.box(r, 310, 1, 43, 310, 1, 45, Blocks.STONE.defaultBlockState());
            BlockPos glass = r.at(310, 1, 46);
            TestM1.place(x, glass, AllanexBlocks.BASTION_GLASS.get().defaultBlockState());
            FakePlayer f = fresh(x);
            place(f, r.at(310, 0, 40));
            f.setItemInHand(InteractionHand.OFF_HAND, charged(AllanexItems.DISASSEMBLER_BEAM.get(),
                    DisassemblerBeamItem.CAPACITY));
            // The use from the off hand must not consume the action; the off hand is emptied again
            // before the main-hand use.
            InteractionResult off = f.getOffhandItem().getItem().use(x.level, f, InteractionHand.OFF_HAND);
            f.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            ItemStack beam = charged(AllanexItems.DISASSEMBLER_BEAM.get(), DisassemblerBeamItem.CAPACITY);
            f.setItemInHand(InteractionHand.MAIN_HAND, beam);
            InteractionResult res = beam.getItem().use(x.level, f, InteractionHand.MAIN_HAND);
            // The first tick must remove exactly 2 of the 3 stones. Two more ticks finish the
            // third stone and then meet the glass, so 3 ticks of FE_PER_TICK are spent.
            useTick(f);
            long first = air(x, r.at(310, 1, 43), r.at(310, 1, 45));
            useTick(f);
            useTick(f);
            long gone = air(x, r.at(310, 1, 43), r.at(310, 1, 45));
            boolean kept = x.level.getBlockState(glass).is(AllanexBlocks.BASTION_GLASS.get());
            // Asks directly whether the bastion block's state may be removed at the glass
            // position; the check expects false.
            boolean block = DisassemblerBeamItem.removable(x.level, f, glass,
                    AllanexBlocks.BASTION_BLOCK.get().defaultBlockState());
            int used = DisassemblerBeamItem.CAPACITY - PoweredItem.energy(beam);
            // Ends the use, so the burst step that follows starts from a new use.
            f.stopUsingItem();
            x.report("07#20 the disassembler beam fires from the main hand only, takes at most 2 blocks a tick, stops at bastion glass (the bastion block is immune too), 2,000 FE a tick",
                    !off.consumesAction() && res.consumesAction() && first == 2 && gone == 3 && kept && !block
                            && used == 3 * DisassemblerBeamItem.FE_PER_TICK,
                    "off hand " + off + ", main " + res + "; " + first + " then " + gone + " removed, glass kept "
                            + kept + ", bastion block removable " + block + ", " + used + " FE");
            TestM1.place(x, glass, Blocks.AIR.defaultBlockState());
            TestM1.killItems(x, r.at(310, 1, 44), 6.0);
        });
        Mob[] target = new Mob[1];
        int[] ticks = new int[1];
        t.then(x -> {
            // Not undead: the target must not burn in daylight during the burst.
            target[0] = mob(x, EntityTypes.VINDICATOR, r.at(320, 0, 46), 200.0, 0.0);
            FakePlayer f = fresh(x);
            place(f, r.at(320, 0, 40));
            ItemStack beam = charged(AllanexItems.DISASSEMBLER_BEAM.get(), DisassemblerBeamItem.CAPACITY);
            f.setItemInHand(InteractionHand.MAIN_HAND, beam);
            beam.getItem().use(x.level, f, InteractionHand.MAIN_HAND);
            // The counter is reset in the same step that starts the burst.
            ticks[0] = 0;
        });
        // The burst ends by itself; 10 ticks of slack.
        t.repeat(DisassemblerBeamItem.MAX_FIRE + 10, x -> {
            FakePlayer f = gear(x);
            // Only ticks while the use is still held are counted and driven, so ticks[0] ==
            // MAX_FIRE shows that the burst ended by itself, with slack ticks left over.
            if (!f.getUseItem().isEmpty()) {
                ticks[0]++;
                useTick(f);
            }
        });
        t.then(x -> {
            FakePlayer f = gear(x);
            ItemStack beam = f.getMainHandItem();
            // The target started at 200 health, so the loss is the total of the beam's hits.
            float lost = 200.0F - target[0].getHealth();
            int used = DisassemblerBeamItem.CAPACITY - PoweredItem.energy(beam);
            // The use must be refused right after the burst, while the overheat lock is still on.
            boolean refused = !beam.getItem().use(x.level, f, InteractionHand.MAIN_HAND).consumesAction();
            // Cooldowns tick with the player, so they are ticked here: locked after 59, free at 60.
            for (int i = 0; i < DisassemblerBeamItem.OVERHEAT_COOLDOWN - 1; i++) {
                f.getCooldowns().tick();
            }
            // Still locked after OVERHEAT_COOLDOWN - 1 ticks and free after one more, which pins
            // the lock to exactly OVERHEAT_COOLDOWN ticks.
            boolean still = f.getCooldowns().isOnCooldown(beam);
            f.getCooldowns().tick();
            boolean free = !f.getCooldowns().isOnCooldown(beam);
            // 100 ticks at one hit per 10 ticks: 10 hits of 6.
            x.report("07#20 a held burst lasts 100 ticks for 200,000 FE, hits a vindicator for 6 at most once per 10 ticks, then locks the trigger for 60 ticks",
                    ticks[0] == DisassemblerBeamItem.MAX_FIRE && !f.isUsingItem()
                            && Math.abs(lost - 10 * DisassemblerBeamItem.DAMAGE) < 0.01F
                            && used == DisassemblerBeamItem.MAX_FIRE * DisassemblerBeamItem.FE_PER_TICK
                            && refused && still && free,
                    String.format(Locale.ROOT, "%d use ticks, damage %.2f, %d FE, refused while locked %b, locked at 59 %b, free at 60 %b",
                            ticks[0], lost, used, refused, still, free));
            // Removes the target and nearby drops, then resets the player, so nothing carries over
            // into later runs.
            target[0].discard();
            TestM1.killItems(x, r.at(320, 0, 46), 10.0);
            fresh(x);
        });
    }
}
