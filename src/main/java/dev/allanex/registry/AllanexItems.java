/*
 * Declares every item of the mod as a static field and registers each one, as the class
 * initializes, with a single DeferredRegister in the "allanex" namespace, filing it with
 * AllanexTabs under a tier number from 1 to 6. Every field goes through one of three helpers.
 * block() covers items that place a block, simple() covers plain items, and item() covers anything
 * needing its own class or adjusted properties. The armour and upgrade helpers wrap item() with
 * fixed settings. Property lambdas and the three tool-rule builders run only when the register
 * constructs the item, so any field they read through get() is declared above them. feItems()
 * gathers the powered items, and each of them starts with an ENERGY component of 0.
 */
package dev.allanex.registry;

import dev.allanex.colony.AutarkySeedItem;
import dev.allanex.colony.CoreSeedItem;
import dev.allanex.colony.CoreUpgradeItem;
import dev.allanex.colony.FieldManualItem;
import dev.allanex.colony.OutpostSeedItem;
import dev.allanex.colony.PatternCardItem;
import dev.allanex.colony.PlanningTabletItem;
import dev.allanex.energy.CableItem;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.MultimeterItem;
import dev.allanex.energy.WireCutterItem;
import dev.allanex.energy.WrenchItem;
import dev.allanex.equipment.AegisArmorItem;
import dev.allanex.equipment.AegisBladeItem;
import dev.allanex.equipment.AegisMultitoolItem;
import dev.allanex.equipment.ArcRifleItem;
import dev.allanex.equipment.AllanexMaterials;
import dev.allanex.equipment.DashBladeItem;
import dev.allanex.equipment.DisassemblerBeamItem;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.FrontierSuitItem;
import dev.allanex.equipment.GrappleLauncherItem;
import dev.allanex.equipment.LatticeBladeItem;
import dev.allanex.equipment.LatticeCarapaceItem;
import dev.allanex.equipment.NaniteMultitoolItem;
import dev.allanex.equipment.PoweredGeoItem;
import dev.allanex.equipment.RailRifleItem;
import dev.allanex.equipment.ShockBatonItem;
import dev.allanex.equipment.SingularityLanceItem;
import dev.allanex.equipment.SledgehammerItem;
import dev.allanex.equipment.SlingItem;
import dev.allanex.equipment.SteamRepeaterItem;
import dev.allanex.equipment.SuitItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.equipment.VantiteExcavatorItem;
import dev.allanex.worker.WorkerCapsuleItem;
import dev.allanex.worker.WorkerUpgradeItem;
import dev.allanex.worker.WorkerUpgrades;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All Allanex items. */
public final class AllanexItems {

    /**
     * This must stay the first static field. Java runs static initializers top to bottom, and
     * every helper below calls ITEMS. If it were declared later, those calls would see null and
     * class initialization would fail with a NullPointerException.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("allanex");

    // ── Pack 1 ──

    public static final DeferredItem<BlockItem> HAND_CRANK =
            block(1, AllanexBlocks.HAND_CRANK);

    /**
     * Block items take their ID from the block, so no string name appears here; the only choice
     * made is the tab tier.
     */
    public static final DeferredItem<BlockItem> ROPE_PULLEY =
            block(1, AllanexBlocks.ROPE_PULLEY);

    /**
     * The two-argument item() leaves the properties untouched. The lambda exists only because
     * CableItem needs a CableTier in addition to the properties; ROPE is the tier-1 cable.
     */
    public static final DeferredItem<CableItem> ROPE_COIL =
            item(1, "rope_coil", p -> new CableItem(p, CableTier.ROPE));

    public static final DeferredItem<BlockItem> TREADWHEEL =
            block(1, AllanexBlocks.TREADWHEEL);

    public static final DeferredItem<BlockItem> WINDMILL =
            block(1, AllanexBlocks.WINDMILL);

    public static final DeferredItem<BlockItem> STONE_FLYWHEEL =
            block(1, AllanexBlocks.STONE_FLYWHEEL);

    public static final DeferredItem<BlockItem> QUERN =
            block(1, AllanexBlocks.QUERN);

    public static final DeferredItem<BlockItem> STAMP_MILL =
            block(1, AllanexBlocks.STAMP_MILL);

    public static final DeferredItem<BlockItem> CRUCIBLE =
            block(1, AllanexBlocks.CRUCIBLE);

    public static final DeferredItem<BlockItem> CRATE =
            block(1, AllanexBlocks.CRATE);

    public static final DeferredItem<BlockItem> TALLY_BOARD =
            block(1, AllanexBlocks.TALLY_BOARD);

    public static final DeferredItem<BlockItem> CHUTE =
            block(1, AllanexBlocks.CHUTE);

    public static final DeferredItem<BlockItem> FOUNDATION =
            block(1, AllanexBlocks.FOUNDATION);

    /**
     * stacksTo(1) keeps each wrench in its own slot. The multimeter below is set up the same way.
     */
    public static final DeferredItem<WrenchItem> WRENCH = item(1, "wrench",
            WrenchItem::new, p -> p.stacksTo(1));

    public static final DeferredItem<MultimeterItem> MULTIMETER = item(1, "multimeter",
            MultimeterItem::new, p -> p.stacksTo(1));

    // ── Ore blocks (stone + deepslate variants) ──

    public static final DeferredItem<BlockItem> TIN_ORE =
            block(1, AllanexBlocks.TIN_ORE);
    /**
     * Only this deepslate ore and the stone tin ore above go into the tier 1 tab; their IDs come
     * from the block paths in AllanexBlocks.
     */
    public static final DeferredItem<BlockItem> DEEPSLATE_TIN_ORE =
            block(1, AllanexBlocks.DEEPSLATE_TIN_ORE);

    // ── Storage blocks ──

    public static final DeferredItem<BlockItem> RAW_TIN_BLOCK =
            block(1, AllanexBlocks.RAW_TIN_BLOCK);
    /**
     * Storage blocks are plain block items like the machines; the raw, tin and bronze blocks all
     * land in tab tier 1.
     */
    public static final DeferredItem<BlockItem> TIN_BLOCK =
            block(1, AllanexBlocks.TIN_BLOCK);
    public static final DeferredItem<BlockItem> BRONZE_BLOCK =
            block(1, AllanexBlocks.BRONZE_BLOCK);

    // ── Pack 1 materials ──

    public static final DeferredItem<Item> RAW_TIN = simple(1, "raw_tin");
    /**
     * simple() gives default properties, so these materials stack to 64 and use the string as
     * their ID.
     */
    public static final DeferredItem<Item> TIN_INGOT = simple(1, "tin_ingot");
    public static final DeferredItem<Item> TIN_NUGGET = simple(1, "tin_nugget");
    public static final DeferredItem<Item> BRONZE_INGOT = simple(1, "bronze_ingot");
    public static final DeferredItem<Item> BRONZE_NUGGET = simple(1, "bronze_nugget");
    public static final DeferredItem<Item> CRUSHED_IRON = simple(1, "crushed_iron");
    public static final DeferredItem<Item> CRUSHED_COPPER = simple(1, "crushed_copper");
    public static final DeferredItem<Item> CRUSHED_GOLD = simple(1, "crushed_gold");
    public static final DeferredItem<Item> CRUSHED_TIN = simple(1, "crushed_tin");
    public static final DeferredItem<Item> BRONZE_GEAR = simple(1, "bronze_gear");
    public static final DeferredItem<Item> MAINSPRING = simple(1, "mainspring");

    // ── Bronze tool set ──

    public static final DeferredItem<Item> BRONZE_PICKAXE = item(1, "bronze_pickaxe", Item::new,
            p -> p.pickaxe(AllanexMaterials.BRONZE, 1.0F, -2.8F));
    /**
     * The two floats are the damage and speed bonuses added to the player's base attack. The speed
     * is relative to a base of 4.0, so -3.1 gives 0.9 swings per second, compared with 1.2 for the
     * pickaxe's -2.8.
     */
    public static final DeferredItem<Item> BRONZE_AXE = item(1, "bronze_axe", Item::new,
            p -> p.axe(AllanexMaterials.BRONZE, 6.0F, -3.1F));
    public static final DeferredItem<Item> BRONZE_SHOVEL = item(1, "bronze_shovel", Item::new,
            p -> p.shovel(AllanexMaterials.BRONZE, 1.5F, -3.0F));
    public static final DeferredItem<Item> BRONZE_HOE = item(1, "bronze_hoe", Item::new,
            p -> p.hoe(AllanexMaterials.BRONZE, -2.0F, -1.0F));
    /**
     * With -2.4 the sword swings 1.6 times per second. The damage bonus of 3.0 is added on top of
     * whatever AllanexMaterials.BRONZE contributes.
     */
    public static final DeferredItem<Item> BRONZE_SWORD = item(1, "bronze_sword", Item::new,
            p -> p.sword(AllanexMaterials.BRONZE, 3.0F, -2.4F));
    /**
     * armor() puts all four bronze pieces in tab tier 1 with the BRONZE_ARMOR material; only the
     * ArmorType differs between them.
     */
    public static final DeferredItem<Item> BRONZE_HELMET = armor("bronze_helmet", ArmorType.HELMET);
    public static final DeferredItem<Item> BRONZE_CHEST = armor("bronze_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<Item> BRONZE_LEGS = armor("bronze_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<Item> BRONZE_BOOTS = armor("bronze_boots", ArmorType.BOOTS);
    /**
     * durability(250) sets the maximum damage and limits the stack to one. repairable() makes
     * vanilla string the repair item in an anvil.
     */
    public static final DeferredItem<SlingItem> BRONZE_SLING = item(1, "bronze_sling",
            SlingItem::new, p -> p.durability(250).repairable(Items.STRING));

    // ── Colony ──

    public static final DeferredItem<CoreSeedItem> CORE_SEED = item(1, "core_seed",
            CoreSeedItem::new, p -> p.stacksTo(16));
    /**
     * The project board shares tab tier 1 with the colony seed and tablet around it.
     */
    public static final DeferredItem<BlockItem> PROJECT_BOARD =
            block(1, AllanexBlocks.PROJECT_BOARD);
    /**
     * The tablet is a single-stack custom class; its behaviour lives in PlanningTabletItem, and
     * only the stack limit is set here.
     */
    public static final DeferredItem<PlanningTabletItem> PLANNING_TABLET =
            item(1, "planning_tablet", PlanningTabletItem::new, p -> p.stacksTo(1));

    // ── Workers ──

    public static final DeferredItem<BlockItem> WORKER_ASSEMBLER =
            block(1, AllanexBlocks.WORKER_ASSEMBLER);
    public static final DeferredItem<BlockItem> WINDING_POST =
            block(1, AllanexBlocks.WINDING_POST);
    /**
     * The frame is a plain crafting material in tab tier 1 with default stacking.
     */
    public static final DeferredItem<Item> WALKER_FRAME = simple(1, "walker_frame");
    /**
     * Each capsule is its own stack, so per-item data on one capsule never merges with another.
     */
    public static final DeferredItem<WorkerCapsuleItem> WORKER_CAPSULE =
            item(1, "worker_capsule", WorkerCapsuleItem::new, p -> p.stacksTo(1));
    public static final DeferredItem<FieldManualItem> FIELD_MANUAL =
            item(1, "field_manual", FieldManualItem::new, p -> p.stacksTo(1));

    // ── Pack 2 ──

    public static final DeferredItem<BlockItem> WOODEN_POLE =
            block(2, AllanexBlocks.WOODEN_POLE);

    /**
     * This is the same CableItem class as ROPE_COIL, with the COPPER tier and tab tier 2.
     */
    public static final DeferredItem<CableItem> COPPER_WIRE_SPOOL =
            item(2, "copper_wire_spool", p -> new CableItem(p, CableTier.COPPER));

    public static final DeferredItem<BlockItem> INDUSTRIAL_LAMP =
            block(2, AllanexBlocks.INDUSTRIAL_LAMP);

    public static final DeferredItem<BlockItem> WATERWHEEL =
            block(2, AllanexBlocks.WATERWHEEL);

    public static final DeferredItem<BlockItem> BOILER =
            block(2, AllanexBlocks.BOILER);

    public static final DeferredItem<BlockItem> PRESSURE_VALVE =
            block(2, AllanexBlocks.PRESSURE_VALVE);

    public static final DeferredItem<BlockItem> STEAM_ENGINE =
            block(2, AllanexBlocks.STEAM_ENGINE);

    public static final DeferredItem<BlockItem> LIGHTNING_MAST =
            block(2, AllanexBlocks.LIGHTNING_MAST);

    public static final DeferredItem<BlockItem> LIGHTNING_ARRESTER =
            block(2, AllanexBlocks.LIGHTNING_ARRESTER);

    public static final DeferredItem<BlockItem> CAPACITOR_BANK =
            block(2, AllanexBlocks.CAPACITOR_BANK);

    public static final DeferredItem<BlockItem> CATWALK =
            block(2, AllanexBlocks.CATWALK);

    public static final DeferredItem<BlockItem> CATWALK_STAIRS =
            block(2, AllanexBlocks.CATWALK_STAIRS);

    public static final DeferredItem<BlockItem> HAZARD_BLOCK =
            block(2, AllanexBlocks.HAZARD_BLOCK);

    /**
     * The upgrade level is given twice, once as the tab tier and once to CoreUpgradeItem. Stacks
     * hold 16. T3 to T6 follow the same pattern.
     */
    public static final DeferredItem<CoreUpgradeItem> CORE_UPGRADE_T2 = item(2,
            "core_upgrade_t2", p -> new CoreUpgradeItem(p, 2), p -> p.stacksTo(16));

    public static final DeferredItem<BlockItem> ZINC_ORE =
            block(2, AllanexBlocks.ZINC_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_ZINC_ORE =
            block(2, AllanexBlocks.DEEPSLATE_ZINC_ORE);

    public static final DeferredItem<BlockItem> RAW_ZINC_BLOCK =
            block(2, AllanexBlocks.RAW_ZINC_BLOCK);
    public static final DeferredItem<BlockItem> ZINC_BLOCK =
            block(2, AllanexBlocks.ZINC_BLOCK);
    public static final DeferredItem<BlockItem> BRASS_BLOCK =
            block(2, AllanexBlocks.BRASS_BLOCK);
    public static final DeferredItem<BlockItem> STEEL_BLOCK =
            block(2, AllanexBlocks.STEEL_BLOCK);

    public static final DeferredItem<BlockItem> SLUICE =
            block(2, AllanexBlocks.SLUICE);
    public static final DeferredItem<BlockItem> BLAST_SMELTER =
            block(2, AllanexBlocks.BLAST_SMELTER);
    public static final DeferredItem<BlockItem> PLATE_PRESS =
            block(2, AllanexBlocks.PLATE_PRESS);
    public static final DeferredItem<BlockItem> WIRE_DRAWER =
            block(2, AllanexBlocks.WIRE_DRAWER);

    public static final DeferredItem<BlockItem> BELT =
            block(2, AllanexBlocks.BELT);
    public static final DeferredItem<BlockItem> BELT_SPLITTER =
            block(2, AllanexBlocks.BELT_SPLITTER);
    public static final DeferredItem<BlockItem> SORTING_CHUTE =
            block(2, AllanexBlocks.SORTING_CHUTE);

    public static final DeferredItem<BlockItem> WOOD_RACK =
            block(2, AllanexBlocks.WOOD_RACK);
    public static final DeferredItem<BlockItem> PATTERN_LOOM =
            block(2, AllanexBlocks.PATTERN_LOOM);

    /**
     * Zinc follows the same raw, ingot and nugget pattern as tin. Brass and steel have no raw form
     * here.
     */
    public static final DeferredItem<Item> RAW_ZINC = simple(2, "raw_zinc");
    public static final DeferredItem<Item> ZINC_INGOT = simple(2, "zinc_ingot");
    public static final DeferredItem<Item> ZINC_NUGGET = simple(2, "zinc_nugget");
    public static final DeferredItem<Item> BRASS_INGOT = simple(2, "brass_ingot");
    public static final DeferredItem<Item> STEEL_INGOT = simple(2, "steel_ingot");
    public static final DeferredItem<Item> STEEL_NUGGET = simple(2, "steel_nugget");
    public static final DeferredItem<Item> SLAG = simple(2, "slag");

    public static final DeferredItem<Item> CRUSHED_ZINC = simple(2, "crushed_zinc");
    public static final DeferredItem<Item> WASHED_IRON = simple(2, "washed_iron");
    public static final DeferredItem<Item> WASHED_COPPER = simple(2, "washed_copper");
    public static final DeferredItem<Item> WASHED_GOLD = simple(2, "washed_gold");
    public static final DeferredItem<Item> WASHED_TIN = simple(2, "washed_tin");
    /**
     * The washed outputs mirror the crushed ones, one for each of the five ores of this tier.
     */
    public static final DeferredItem<Item> WASHED_ZINC = simple(2, "washed_zinc");

    public static final DeferredItem<Item> STEEL_GEAR = simple(2, "steel_gear");
    public static final DeferredItem<Item> COPPER_COIL = simple(2, "copper_coil");
    public static final DeferredItem<Item> STEEL_PLATE = simple(2, "steel_plate");
    public static final DeferredItem<Item> BRASS_PLATE = simple(2, "brass_plate");

    public static final DeferredItem<Item> CRAB_FRAME = simple(2, "crab_frame");

    /**
     * Pattern cards stack to 16 rather than 1.
     */
    public static final DeferredItem<PatternCardItem> PATTERN_CARD =
            item(2, "pattern_card", PatternCardItem::new, p -> p.stacksTo(16));

    /**
     * The repairable lambda calls STEEL_INGOT.get() only when the register builds this item.
     * STEEL_INGOT is declared above, so it is queued for registration ahead of this one; keep that
     * order if either field moves.
     */
    public static final DeferredItem<WireCutterItem> WIRE_CUTTER = item(2, "wire_cutter",
            WireCutterItem::new, p -> p.durability(250).repairable(STEEL_INGOT.get()));

    /**
     * The stats match the bronze pickaxe; only the material changes, so the differences come from
     * AllanexMaterials.STEEL.
     */
    public static final DeferredItem<Item> STEEL_PICKAXE = item(2, "steel_pickaxe", Item::new,
            p -> p.pickaxe(AllanexMaterials.STEEL, 1.0F, -2.8F));
    /**
     * The numbers differ from bronze: damage bonus 5.5 instead of 6.0, and speed -3.0 gives 1.0
     * swing per second instead of 0.9.
     */
    public static final DeferredItem<Item> STEEL_AXE = item(2, "steel_axe", Item::new,
            p -> p.axe(AllanexMaterials.STEEL, 5.5F, -3.0F));
    public static final DeferredItem<Item> STEEL_SHOVEL = item(2, "steel_shovel", Item::new,
            p -> p.shovel(AllanexMaterials.STEEL, 1.5F, -3.0F));
    public static final DeferredItem<Item> STEEL_SWORD = item(2, "steel_sword", Item::new,
            p -> p.sword(AllanexMaterials.STEEL, 3.0F, -2.4F));
    /**
     * tool() sets the mining tag, attack stats and material durability first. durability(2400)
     * runs after it and replaces that durability. Speed -3.4 gives 0.6 swings per second. Every
     * new stack starts with TOOL_MODE SINGLE. STEEL_PLATE is declared above, which the repair
     * lambda relies on.
     */
    public static final DeferredItem<SledgehammerItem> STEEL_SLEDGEHAMMER = item(2,
            "steel_sledgehammer", SledgehammerItem::new,
            p -> p.tool(AllanexMaterials.STEEL, BlockTags.MINEABLE_WITH_PICKAXE,
                            7.0F, -3.4F, 5.0F)
                    .durability(2400).repairable(STEEL_PLATE.get())
                    .component(AllanexComponents.TOOL_MODE.get(),
                            ToolMode.SINGLE));

    /**
     * Tab tier 2; the armour values come entirely from the steelRig attributes, as the helper
     * explains.
     */
    public static final DeferredItem<Item> STEEL_HELMET = steelArmor("steel_helmet", ArmorType.HELMET);
    public static final DeferredItem<Item> STEEL_CHEST = steelArmor("steel_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<Item> STEEL_LEGS = steelArmor("steel_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<Item> STEEL_BOOTS = steelArmor("steel_boots", ArmorType.BOOTS);

    /**
     * Durability 1000, repaired with steel plate, which is declared earlier. Each new stack starts
     * with a PRESSURE component of 0.
     */
    public static final DeferredItem<SteamRepeaterItem> STEAM_REPEATER = item(2,
            "steam_repeater", SteamRepeaterItem::new,
            p -> p.durability(1000).repairable(STEEL_PLATE.get())
                    .component(AllanexComponents.PRESSURE.get(), 0));

    // ── Pack 3 ──

    public static final DeferredItem<BlockItem> STEEL_PYLON =
            block(3, AllanexBlocks.STEEL_PYLON);
    public static final DeferredItem<BlockItem> WALL_INSULATOR =
            block(3, AllanexBlocks.WALL_INSULATOR);
    public static final DeferredItem<BlockItem> TRANSFORMER =
            block(3, AllanexBlocks.TRANSFORMER);
    public static final DeferredItem<BlockItem> FUSE_BOX =
            block(3, AllanexBlocks.FUSE_BOX);
    public static final DeferredItem<BlockItem> STEAM_TURBINE =
            block(3, AllanexBlocks.STEAM_TURBINE);
    public static final DeferredItem<BlockItem> BATTERY_BANK =
            block(3, AllanexBlocks.BATTERY_BANK);

    /**
     * This is the tier-3 cable, built the same way as the rope and copper spools.
     */
    public static final DeferredItem<CableItem> INSULATED_CABLE_SPOOL =
            item(3, "insulated_cable_spool", p -> new CableItem(p, CableTier.INSULATED));

    public static final DeferredItem<BlockItem> STEEL_RACK =
            block(3, AllanexBlocks.STEEL_RACK);
    public static final DeferredItem<BlockItem> JAW_CRUSHER =
            block(3, AllanexBlocks.JAW_CRUSHER);
    public static final DeferredItem<BlockItem> MAGNETIC_SEPARATOR =
            block(3, AllanexBlocks.MAGNETIC_SEPARATOR);
    public static final DeferredItem<BlockItem> ELECTROLYZER =
            block(3, AllanexBlocks.ELECTROLYZER);
    public static final DeferredItem<BlockItem> FABRICATOR =
            block(3, AllanexBlocks.FABRICATOR);

    /**
     * Pure ores are tab tier 3 materials with default properties; there is one for each of the
     * five base ores.
     */
    public static final DeferredItem<Item> PURE_IRON = simple(3, "pure_iron");
    public static final DeferredItem<Item> PURE_COPPER = simple(3, "pure_copper");
    public static final DeferredItem<Item> PURE_GOLD = simple(3, "pure_gold");
    public static final DeferredItem<Item> PURE_TIN = simple(3, "pure_tin");
    public static final DeferredItem<Item> PURE_ZINC = simple(3, "pure_zinc");
    public static final DeferredItem<Item> BASIC_CIRCUIT = simple(3, "basic_circuit");
    public static final DeferredItem<Item> SERVO = simple(3, "servo");

    /**
     * fe() wraps the pickaxe() properties. The later TOOL component then replaces the pickaxe
     * mining rules with drillTool(), so the drill also mines shovel blocks at 12x. The chainsaw
     * shares the first two numbers but passes 150 instead of 200 as the third; the two strings are
     * passed through unchanged.
     */
    public static final DeferredItem<PoweredGeoItem> ELECTRIC_DRILL = item(3,
            "electric_drill",
            p -> new PoweredGeoItem(p, 400_000, 2000, 200, "electric_drill", "spin"),
            p -> fe(p.pickaxe(AllanexMaterials.ELECTRIC, 1.0F, -3.0F))
                    .component(DataComponents.TOOL, drillTool()));
    /**
     * There is no TOOL override here, so the chainsaw keeps the mining rules that axe() sets,
     * while fe() still makes it unbreakable and gives it zero energy.
     */
    public static final DeferredItem<PoweredGeoItem> ELECTRIC_CHAINSAW = item(3,
            "electric_chainsaw",
            p -> new PoweredGeoItem(p, 400_000, 2000, 150, "electric_chainsaw", "run"),
            p -> fe(p.axe(AllanexMaterials.ELECTRIC, 5.0F, -3.2F)));
    /**
     * The electric sword stats and fe() are combined; damage bonus 2.0 and 1.6 swings per second.
     */
    public static final DeferredItem<ShockBatonItem> SHOCK_BATON = item(3,
            "shock_baton", ShockBatonItem::new,
            p -> fe(p.sword(AllanexMaterials.ELECTRIC, 2.0F, -2.4F)));
    /**
     * fe(p) is applied without a weapon call, so no attack modifiers come from here.
     * useCooldown(1.0F) puts the item on a one-second (20-tick) cooldown after use.
     */
    public static final DeferredItem<ArcRifleItem> ARC_RIFLE = item(3, "arc_rifle",
            ArcRifleItem::new, p -> fe(p).stacksTo(1).useCooldown(1.0F));

    /**
     * exoRig() gives each piece energy, a SUIT_ENABLED flag and steel-plate repair; see the
     * helper.
     */
    public static final DeferredItem<SuitItem> EXO_RIG_HELMET = exoRig("exo_rig_helmet", ArmorType.HELMET);
    public static final DeferredItem<SuitItem> EXO_RIG_CHEST = exoRig("exo_rig_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<SuitItem> EXO_RIG_LEGS = exoRig("exo_rig_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<SuitItem> EXO_RIG_BOOTS = exoRig("exo_rig_boots", ArmorType.BOOTS);

    /**
     * The warehouse, dock and capsule blocks all go to tab tier 3, alongside the exo rig.
     */
    public static final DeferredItem<BlockItem> WAREHOUSE_CONTROLLER =
            block(3, AllanexBlocks.WAREHOUSE_CONTROLLER);
    public static final DeferredItem<BlockItem> LEDGER_TERMINAL =
            block(3, AllanexBlocks.LEDGER_TERMINAL);
    public static final DeferredItem<BlockItem> RECHARGE_DOCK =
            block(3, AllanexBlocks.RECHARGE_DOCK);
    public static final DeferredItem<BlockItem> CAPSULE_TUBE =
            block(3, AllanexBlocks.CAPSULE_TUBE);
    public static final DeferredItem<BlockItem> CAPSULE_STATION =
            block(3, AllanexBlocks.CAPSULE_STATION);
    public static final DeferredItem<BlockItem> DOMAIN_BEACON =
            block(3, AllanexBlocks.DOMAIN_BEACON);
    public static final DeferredItem<BlockItem> PROP_BEAM =
            block(3, AllanexBlocks.PROP_BEAM);

    // ── Pack 4 blocks ──

    public static final DeferredItem<BlockItem> CABLE_CAR_STATION =
            block(4, AllanexBlocks.CABLE_CAR_STATION);
    /**
     * Although the heading says pack 4, these four block items only set the tab tier number, which
     * here is 4.
     */
    public static final DeferredItem<BlockItem> CRATE_LAUNCHER =
            block(4, AllanexBlocks.CRATE_LAUNCHER);
    public static final DeferredItem<BlockItem> CATCH_NET =
            block(4, AllanexBlocks.CATCH_NET);
    public static final DeferredItem<BlockItem> DEPOT =
            block(4, AllanexBlocks.DEPOT);

    /**
     * The first argument, 3, puts this in tab tier 3 even though it sits among pack 4 entries, and
     * it matches the level passed to CoreUpgradeItem.
     */
    public static final DeferredItem<CoreUpgradeItem> CORE_UPGRADE_T3 = item(3,
            "core_upgrade_t3", p -> new CoreUpgradeItem(p, 3), p -> p.stacksTo(16));

    /**
     * This uses the base Item class; only the stack limit of one is set.
     */
    public static final DeferredItem<Item> SURVEY_LENS = item(3, "survey_lens",
            Item::new, p -> p.stacksTo(1));

    public static final DeferredItem<Item> DRONE_FRAME = simple(3, "drone_frame");

    /**
     * All four upgrades go through upgrade(), which fixes their tier and stack size and only
     * varies the Kind.
     */
    public static final DeferredItem<WorkerUpgradeItem> WORKER_UPGRADE_SPEED =
            upgrade("worker_upgrade_speed", WorkerUpgrades.Kind.SPEED);
    public static final DeferredItem<WorkerUpgradeItem> WORKER_UPGRADE_CARGO =
            upgrade("worker_upgrade_cargo", WorkerUpgrades.Kind.CARGO);
    public static final DeferredItem<WorkerUpgradeItem> WORKER_UPGRADE_ARMOR =
            upgrade("worker_upgrade_armor", WorkerUpgrades.Kind.ARMOR);
    public static final DeferredItem<WorkerUpgradeItem> WORKER_UPGRADE_RANGE =
            upgrade("worker_upgrade_range", WorkerUpgrades.Kind.RANGE);

    /**
     * Tab tier 3 and a stack of 16 are shared by every worker upgrade. The Kind is captured by the
     * constructor lambda and handed to each WorkerUpgradeItem.
     */
    private static DeferredItem<WorkerUpgradeItem> upgrade(String id,
                                                           WorkerUpgrades.Kind kind) {
        return item(3, id, p -> new WorkerUpgradeItem(p, kind), p -> p.stacksTo(16));
    }

    // ── Pack 4 materials ──

    public static final DeferredItem<Item> RAW_VANTITE = simple(4, "raw_vantite");
    public static final DeferredItem<Item> VANTITE_INGOT = simple(4, "vantite_ingot");
    public static final DeferredItem<Item> VANTITE_STEEL_INGOT = simple(4, "vantite_steel_ingot");
    public static final DeferredItem<Item> CRUSHED_VANTITE = simple(4, "crushed_vantite");
    public static final DeferredItem<Item> WASHED_VANTITE = simple(4, "washed_vantite");
    public static final DeferredItem<Item> PURE_VANTITE = simple(4, "pure_vantite");
    public static final DeferredItem<Item> IRON_CONCENTRATE = simple(4, "iron_concentrate");
    public static final DeferredItem<Item> COPPER_CONCENTRATE = simple(4, "copper_concentrate");
    public static final DeferredItem<Item> GOLD_CONCENTRATE = simple(4, "gold_concentrate");
    public static final DeferredItem<Item> TIN_CONCENTRATE = simple(4, "tin_concentrate");
    public static final DeferredItem<Item> ZINC_CONCENTRATE = simple(4, "zinc_concentrate");
    /**
     * There are six concentrates, one per ore including vantite, all in tab tier 4.
     */
    public static final DeferredItem<Item> VANTITE_CONCENTRATE = simple(4, "vantite_concentrate");

    public static final DeferredItem<Item> ADVANCED_CIRCUIT = simple(4, "advanced_circuit");

    // ── Pack 4 tools ──

    public static final DeferredItem<OutpostSeedItem> OUTPOST_SEED = item(4,
            "outpost_seed", OutpostSeedItem::new, p -> p.stacksTo(16));

    // ── Pack 4 blocks ──

    public static final DeferredItem<CoreUpgradeItem> CORE_UPGRADE_T4 = item(4,
            "core_upgrade_t4", p -> new CoreUpgradeItem(p, 4), p -> p.stacksTo(16));

    /**
     * Only a stone vantite ore item is declared, with no deepslate counterpart as tin and zinc
     * have.
     */
    public static final DeferredItem<BlockItem> VANTITE_ORE =
            block(4, AllanexBlocks.VANTITE_ORE);

    public static final DeferredItem<BlockItem> RAW_VANTITE_BLOCK =
            block(4, AllanexBlocks.RAW_VANTITE_BLOCK);
    public static final DeferredItem<BlockItem> VANTITE_BLOCK =
            block(4, AllanexBlocks.VANTITE_BLOCK);
    public static final DeferredItem<BlockItem> VANTITE_STEEL_BLOCK =
            block(4, AllanexBlocks.VANTITE_STEEL_BLOCK);

    public static final DeferredItem<BlockItem> ORE_OUTCROP =
            block(4, AllanexBlocks.ORE_OUTCROP);

    public static final DeferredItem<BlockItem> MAGMA_VENT =
            block(4, AllanexBlocks.MAGMA_VENT);
    public static final DeferredItem<BlockItem> FROTH_FLOTATION_PLANT =
            block(4, AllanexBlocks.FROTH_FLOTATION_PLANT);

    public static final DeferredItem<BlockItem> HV_PYLON =
            block(4, AllanexBlocks.HV_PYLON);
    /**
     * This is the tier-4 cable spool, the HV tier of CableItem.
     */
    public static final DeferredItem<CableItem> HV_CABLE_SPOOL = item(4,
            "hv_cable_spool", p -> new CableItem(p, CableTier.HV));
    public static final DeferredItem<BlockItem> HYDRO_TURBINE =
            block(4, AllanexBlocks.HYDRO_TURBINE);
    public static final DeferredItem<BlockItem> WIND_TOWER =
            block(4, AllanexBlocks.WIND_TOWER);
    public static final DeferredItem<BlockItem> MAGMA_TAP =
            block(4, AllanexBlocks.MAGMA_TAP);
    /**
     * shovel() sets durability and attack stats. The TOOL component set afterwards replaces
     * shovel-only mining with excavatorTool(), which also covers pickaxe blocks at 16x. fe() makes
     * it unbreakable with zero energy, and TOOL_MODE starts at SINGLE.
     */
    public static final DeferredItem<VantiteExcavatorItem> VANTITE_EXCAVATOR = item(4,
            "vantite_excavator", VantiteExcavatorItem::new,
            p -> fe(p.shovel(AllanexMaterials.VANTITE, 1.5F, -3.0F))
                    .component(DataComponents.TOOL, excavatorTool())
                    .component(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE));

    /**
     * fe(p) with no tool call gives energy and unbreakability but no mining or attack stats; one
     * per stack.
     */
    public static final DeferredItem<GrappleLauncherItem> GRAPPLE_LAUNCHER = item(4,
            "grapple_launcher", GrappleLauncherItem::new, p -> fe(p).stacksTo(1));

    // ── Pack 4 weapons ──

    public static final DeferredItem<DashBladeItem> VANTITE_BLADE = item(4,
            "vantite_blade", DashBladeItem::new,
            p -> p.sword(AllanexMaterials.VANTITE, 3.0F, -2.4F));

    // ── Pack 4 Frontier Suit ──

    public static final DeferredItem<FrontierSuitItem> FRONTIER_SUIT_HELMET =
            frontier("frontier_suit_helmet", ArmorType.HELMET);
    /**
     * frontier() gives each suit piece the FRONTIER material, zero energy and SUIT_ENABLED true.
     */
    public static final DeferredItem<FrontierSuitItem> FRONTIER_SUIT_CHEST =
            frontier("frontier_suit_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<FrontierSuitItem> FRONTIER_SUIT_LEGS =
            frontier("frontier_suit_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<FrontierSuitItem> FRONTIER_SUIT_BOOTS =
            frontier("frontier_suit_boots", ArmorType.BOOTS);

    /**
     * This is set up like the grapple launcher: powered, unbreakable and single-stack.
     */
    public static final DeferredItem<RailRifleItem> RAIL_RIFLE = item(4,
            "rail_rifle", RailRifleItem::new, p -> fe(p).stacksTo(1));

    // ── Pack 5 materials ──

    public static final DeferredItem<Item> LATTICE_SHARD = simple(5, "lattice_shard");
    /**
     * Lattice materials start tab tier 5 and all use default properties.
     */
    public static final DeferredItem<Item> LATTICE_CRYSTAL = simple(5, "lattice_crystal");
    public static final DeferredItem<Item> LATTICE_ALLOY_INGOT = simple(5, "lattice_alloy_ingot");
    public static final DeferredItem<Item> NANITE_PASTE = simple(5, "nanite_paste");
    public static final DeferredItem<Item> AI_CORE = simple(5, "ai_core");
    public static final DeferredItem<Item> LATTICE_FUEL_CELL = simple(5, "lattice_fuel_cell");
    public static final DeferredItem<Item> COOLANT_CELL = simple(5, "coolant_cell");

    // ── Pack 5 blocks ──

    public static final DeferredItem<CoreUpgradeItem> CORE_UPGRADE_T5 = item(5,
            "core_upgrade_t5", p -> new CoreUpgradeItem(p, 5), p -> p.stacksTo(16));

    public static final DeferredItem<BlockItem> LATTICE_CLUSTER =
            block(5, AllanexBlocks.LATTICE_CLUSTER);
    public static final DeferredItem<BlockItem> LATTICE_GEODE_SHELL =
            block(5, AllanexBlocks.LATTICE_GEODE_SHELL);
    public static final DeferredItem<BlockItem> LATTICE_ALLOY_BLOCK =
            block(5, AllanexBlocks.LATTICE_ALLOY_BLOCK);
    public static final DeferredItem<BlockItem> LATTICE_BLOCK =
            block(5, AllanexBlocks.LATTICE_BLOCK);

    public static final DeferredItem<BlockItem> PLASMA_SEPARATOR =
            block(5, AllanexBlocks.PLASMA_SEPARATOR);
    public static final DeferredItem<BlockItem> CRYO_NODE =
            block(5, AllanexBlocks.CRYO_NODE);

    /**
     * The tier-5 cable uses the SUPERCONDUCTOR tier.
     */
    public static final DeferredItem<CableItem> SUPERCONDUCTOR_SPOOL = item(5,
            "superconductor_spool", p -> new CableItem(p, CableTier.SUPERCONDUCTOR));

    public static final DeferredItem<BlockItem> SUPERCONDUCTING_COIL =
            block(5, AllanexBlocks.SUPERCONDUCTING_COIL);
    public static final DeferredItem<BlockItem> PLASMA_GENERATOR =
            block(5, AllanexBlocks.PLASMA_GENERATOR);
    public static final DeferredItem<BlockItem> MATTER_BUFFER =
            block(5, AllanexBlocks.MATTER_BUFFER);
    public static final DeferredItem<BlockItem> MAG_RAIL =
            block(5, AllanexBlocks.MAG_RAIL);
    public static final DeferredItem<BlockItem> MAG_RAIL_STATION =
            block(5, AllanexBlocks.MAG_RAIL_STATION);
    public static final DeferredItem<BlockItem> LATTICE_RACK =
            block(5, AllanexBlocks.LATTICE_RACK);
    /**
     * multitoolTool(24.0F) replaces the pickaxe rules. Example: a block in the pickaxe, axe or
     * shovel tags breaks at speed 24 against the default 1.0, unless it is in
     * INCORRECT_FOR_NETHERITE_TOOL, where it still breaks at 24 but drops nothing.
     */
    public static final DeferredItem<NaniteMultitoolItem> NANITE_MULTITOOL = item(
            5, "nanite_multitool", NaniteMultitoolItem::new,
            p -> fe(p.pickaxe(AllanexMaterials.LATTICE, 2.0F, -2.8F))
                    .component(DataComponents.TOOL, multitoolTool(24.0F))
                    .component(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE));
    /**
     * A powered sword with damage bonus 5.0 at 1.6 swings per second. Unlike VANTITE_BLADE, it
     * goes through fe(), so it is in feItems().
     */
    public static final DeferredItem<LatticeBladeItem> LATTICE_BLADE = item(5,
            "lattice_blade", LatticeBladeItem::new,
            p -> fe(p.sword(AllanexMaterials.LATTICE, 5.0F, -2.4F)));

    // ── Pack 5 Lattice Carapace ──

    public static final DeferredItem<LatticeCarapaceItem> LATTICE_CARAPACE_HELMET =
            carapace("lattice_carapace_helmet", ArmorType.HELMET);
    /**
     * carapace() has no UNBREAKABLE component, so these pieces keep the durability of the
     * LATTICE_CARAPACE material.
     */
    public static final DeferredItem<LatticeCarapaceItem> LATTICE_CARAPACE_CHEST =
            carapace("lattice_carapace_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<LatticeCarapaceItem> LATTICE_CARAPACE_LEGS =
            carapace("lattice_carapace_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<LatticeCarapaceItem> LATTICE_CARAPACE_BOOTS =
            carapace("lattice_carapace_boots", ArmorType.BOOTS);

    /**
     * This is another tool-less powered item: fe(), one per stack, with behaviour in
     * DisassemblerBeamItem.
     */
    public static final DeferredItem<DisassemblerBeamItem> DISASSEMBLER_BEAM = item(5,
            "disassembler_beam", DisassemblerBeamItem::new, p -> fe(p).stacksTo(1));
    public static final DeferredItem<BlockItem> REPLICATOR_FOUNDRY =
            block(5, AllanexBlocks.REPLICATOR_FOUNDRY);

    public static final DeferredItem<BlockItem> NANITE_HIVE =
            block(5, AllanexBlocks.NANITE_HIVE);
    public static final DeferredItem<BlockItem> CLAIM_MARKER =
            block(5, AllanexBlocks.CLAIM_MARKER);

    // ── Pack 6 ──

    public static final DeferredItem<Item> AEGIS_PLATE = simple(6, "aegis_plate");

    public static final DeferredItem<BlockItem> MATTER_COMPILER =
            block(6, AllanexBlocks.MATTER_COMPILER);
    public static final DeferredItem<BlockItem> MATTER_CONDUIT =
            block(6, AllanexBlocks.MATTER_CONDUIT);
    public static final DeferredItem<BlockItem> DOMAIN_ARCHIVE =
            block(6, AllanexBlocks.DOMAIN_ARCHIVE);
    public static final DeferredItem<BlockItem> SINGULARITY_CORE =
            block(6, AllanexBlocks.SINGULARITY_CORE);
    public static final DeferredItem<BlockItem> GYRO_HEART =
            block(6, AllanexBlocks.GYRO_HEART);
    public static final DeferredItem<BlockItem> PHASE_NODE =
            block(6, AllanexBlocks.PHASE_NODE);

    /**
     * It uses the same rule set as the nanite multitool at speed 2000 instead of 24, so matching
     * blocks break almost at once. It also starts with ENCHANT_MODE NONE, in addition to TOOL_MODE
     * SINGLE.
     */
    public static final DeferredItem<AegisMultitoolItem> AEGIS_MULTITOOL = item(6,
            "aegis_multitool", AegisMultitoolItem::new, p -> fe(p.pickaxe(
                            AllanexMaterials.AEGIS, 3.0F, -2.8F))
                    .component(DataComponents.TOOL, multitoolTool(2000.0F))
                    .component(AllanexComponents.TOOL_MODE.get(), ToolMode.SINGLE)
                    .component(AllanexComponents.ENCHANT_MODE.get(), EnchantMode.NONE));
    /**
     * Speed -2.0 gives 2.0 swings per second, the fastest in this class. The damage bonus of 19.0
     * is added to the AEGIS material's own bonus.
     */
    public static final DeferredItem<AegisBladeItem> AEGIS_BLADE = item(6,
            "aegis_blade", AegisBladeItem::new,
            p -> fe(p.sword(AllanexMaterials.AEGIS, 19.0F, -2.0F)));

    /**
     * aegis() builds each piece with a custom Equippable and makes it unbreakable; see the helper.
     */
    public static final DeferredItem<AegisArmorItem> AEGIS_HELMET = aegis("aegis_helmet", ArmorType.HELMET);
    public static final DeferredItem<AegisArmorItem> AEGIS_CHEST = aegis("aegis_chest", ArmorType.CHESTPLATE);
    public static final DeferredItem<AegisArmorItem> AEGIS_LEGS = aegis("aegis_legs", ArmorType.LEGGINGS);
    public static final DeferredItem<AegisArmorItem> AEGIS_BOOTS = aegis("aegis_boots", ArmorType.BOOTS);

    /**
     * Unlike the multitools, which start at SINGLE, the lance starts with TOOL_MODE TERRAIN_SAFE.
     */
    public static final DeferredItem<SingularityLanceItem> SINGULARITY_LANCE = item(6,
            "singularity_lance", SingularityLanceItem::new, p -> fe(p).stacksTo(1)
                    .component(AllanexComponents.TOOL_MODE.get(), ToolMode.TERRAIN_SAFE));
    public static final DeferredItem<BlockItem> RESTORATION_PROJECTOR =
            block(6, AllanexBlocks.RESTORATION_PROJECTOR);

    /**
     * The final core upgrade; the level and tab tier are both 6.
     */
    public static final DeferredItem<CoreUpgradeItem> CORE_UPGRADE_T6 = item(6,
            "core_upgrade_t6", p -> new CoreUpgradeItem(p, 6), p -> p.stacksTo(16));

    public static final DeferredItem<BlockItem> SEED_MATRIX =
            block(6, AllanexBlocks.SEED_MATRIX);
    /**
     * Unlike the core seed's 16, this seed is limited to one per stack.
     */
    public static final DeferredItem<AutarkySeedItem> AUTARKY_SEED =
            item(6, "autarky_seed", AutarkySeedItem::new, p -> p.stacksTo(1));

    public static final DeferredItem<BlockItem> BASTION_BLOCK =
            block(6, AllanexBlocks.BASTION_BLOCK);
    public static final DeferredItem<BlockItem> BASTION_GLASS =
            block(6, AllanexBlocks.BASTION_GLASS);
    public static final DeferredItem<BlockItem> FORGE_OF_ASCENSION =
            block(6, AllanexBlocks.FORGE_OF_ASCENSION);

    /** All FE-powered items. */
    public static List<DeferredItem<? extends net.minecraft.world.item.Item>> feItems() {
        // The list holds exactly the 29 items this class gives an ENERGY component: tools and
        // weapons through fe(), plus the exo rig, frontier, carapace and aegis armour. A new
        // powered item needs adding here to keep that match. Each call returns a new immutable
        // list.
        return List.of(ELECTRIC_DRILL, ELECTRIC_CHAINSAW, SHOCK_BATON, ARC_RIFLE,
                EXO_RIG_HELMET, EXO_RIG_CHEST, EXO_RIG_LEGS, EXO_RIG_BOOTS,
                VANTITE_EXCAVATOR, GRAPPLE_LAUNCHER,
                FRONTIER_SUIT_HELMET, FRONTIER_SUIT_CHEST, FRONTIER_SUIT_LEGS,
                FRONTIER_SUIT_BOOTS, RAIL_RIFLE, NANITE_MULTITOOL, LATTICE_BLADE,
                LATTICE_CARAPACE_HELMET, LATTICE_CARAPACE_CHEST, LATTICE_CARAPACE_LEGS,
                LATTICE_CARAPACE_BOOTS, DISASSEMBLER_BEAM, AEGIS_MULTITOOL, AEGIS_BLADE,
                AEGIS_HELMET, AEGIS_CHEST, AEGIS_LEGS, AEGIS_BOOTS,
                SINGULARITY_LANCE);
    }

    /** FE-tool base properties: unbreakable, starting at 0 energy. */
    private static Item.Properties fe(Item.Properties p) {
        // UNBREAKABLE stops durability loss, so the damage-per-block value in the tool builders
        // never wears these items down. Callers wrap fe() around the tool or weapon call and add
        // further components after it, which leaves those later components in place.
        return p.component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                .component(AllanexComponents.ENERGY.get(), 0);
    }

    /** The electric drill's mining component: no drops from blocks needing better
        than diamond, 12x on pickaxe and shovel blocks. */
    private static net.minecraft.world.item.component.Tool drillTool() {
        // A tool's rules are checked in order. Drops come from the first matching rule that
        // decides drops, and speed comes from the first matching rule that has a speed.
        // deniesDrops has no speed. Example: a block in both INCORRECT_FOR_DIAMOND_TOOL and the
        // pickaxe tag breaks at 12 with no drops. A block only in the pickaxe tag breaks at 12 and
        // drops. A block in neither tag uses the default 1.0.
        var blocks = net.minecraft.core.registries.BuiltInRegistries.acquireBootstrapRegistrationLookup(
                net.minecraft.core.registries.BuiltInRegistries.BLOCK);
        // The trailing arguments are the default mining speed of 1.0, one damage per block mined,
        // and true, which lets the tool break blocks in creative mode.
        return new net.minecraft.world.item.component.Tool(
                java.util.List.of(
                        net.minecraft.world.item.component.Tool.Rule.deniesDrops(
                                blocks.getOrThrow(BlockTags.INCORRECT_FOR_DIAMOND_TOOL)),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_PICKAXE), 12.0F),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_SHOVEL), 12.0F)),
                1.0F, 1, true);
    }

    /** The vantite excavator: same idea at netherite grade (16x). */
    private static net.minecraft.world.item.component.Tool excavatorTool() {
        // The structure matches drillTool(), but the deny rule uses the netherite tag, so only
        // blocks needing better than netherite lose their drops, and the speed is 16 instead of
        // 12.
        var blocks = net.minecraft.core.registries.BuiltInRegistries.acquireBootstrapRegistrationLookup(
                net.minecraft.core.registries.BuiltInRegistries.BLOCK);
        return new net.minecraft.world.item.component.Tool(
                java.util.List.of(
                        net.minecraft.world.item.component.Tool.Rule.deniesDrops(
                                blocks.getOrThrow(BlockTags.INCORRECT_FOR_NETHERITE_TOOL)),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_PICKAXE), 16.0F),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_SHOVEL), 16.0F)),
                1.0F, 1, true);
    }

    /** Multitool (Aegis/Nanite): every tool category, cobweb and shears tags
        at the given speed. */
    private static net.minecraft.world.item.component.Tool multitoolTool(float speed) {
        // There is one deny rule and nine mining rules, all at the same speed: the four tool tags,
        // the sword-efficient tag, cobweb and three shears tags. Cobweb is a single block rather
        // than a tag, so its holder is wrapped with HolderSet.direct. orElseThrow fails if cobweb
        // has no registry key.
        var blocks = net.minecraft.core.registries.BuiltInRegistries.acquireBootstrapRegistrationLookup(
                net.minecraft.core.registries.BuiltInRegistries.BLOCK);
        return new net.minecraft.world.item.component.Tool(
                java.util.List.of(
                        net.minecraft.world.item.component.Tool.Rule.deniesDrops(
                                blocks.getOrThrow(BlockTags.INCORRECT_FOR_NETHERITE_TOOL)),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_PICKAXE), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_AXE), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_SHOVEL), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.MINEABLE_WITH_HOE), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.SWORD_EFFICIENT), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                net.minecraft.core.HolderSet.direct(blocks.getOrThrow(
                                        net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                                .getResourceKey(net.minecraft.world.level.block.Blocks.COBWEB)
                                                .orElseThrow())), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.SHEARS_EXTREME_BREAKING_SPEED), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.SHEARS_MAJOR_BREAKING_SPEED), speed),
                        net.minecraft.world.item.component.Tool.Rule.minesAndDrops(
                                blocks.getOrThrow(BlockTags.SHEARS_MINOR_BREAKING_SPEED), speed)),
                1.0F, 1, true);
    }

    /**
     * humanoidArmor() runs first and sets its own EQUIPPABLE, which the later component call
     * replaces. The replacement uses the netherite equip sound and the AEGIS asset, and
     * setDamageOnHurt(false) keeps the armour from losing durability when the wearer is hit.
     * UNBREAKABLE covers every other source of wear.
     */
    private static DeferredItem<AegisArmorItem> aegis(String id,
                                                      net.minecraft.world.item.equipment.ArmorType type) {
        return item(6, id, p -> new AegisArmorItem(p, type),
                p -> p.humanoidArmor(AllanexMaterials.AEGIS_ARMOR, type)
                        .component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                                net.minecraft.world.item.equipment.Equippable.builder(type.getSlot())
                                        .setEquipSound(SoundEvents.ARMOR_EQUIP_NETHERITE)
                                        .setAsset(AllanexMaterials.AEGIS_ASSET)
                                        .setDamageOnHurt(false).build())
                        .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                        .component(AllanexComponents.ENERGY.get(), 0)
                        .component(AllanexComponents.SUIT_ENABLED.get(), true));
    }

    /**
     * There is no UNBREAKABLE and no custom Equippable here, so humanoidArmor() supplies the
     * durability, equip settings and repair material. Only energy and the suit flag are added.
     */
    private static DeferredItem<LatticeCarapaceItem> carapace(String id,
                                                              net.minecraft.world.item.equipment.ArmorType type) {
        return item(5, id, p -> new LatticeCarapaceItem(p, type),
                p -> p.humanoidArmor(AllanexMaterials.LATTICE_CARAPACE, type)
                        .component(AllanexComponents.ENERGY.get(), 0)
                        .component(AllanexComponents.SUIT_ENABLED.get(), true));
    }

    /**
     * This helper is the same as carapace() except for tab tier 4, the FRONTIER material and the
     * FrontierSuitItem class.
     */
    private static DeferredItem<FrontierSuitItem> frontier(String id,
                                                           net.minecraft.world.item.equipment.ArmorType type) {
        return item(4, id, p -> new FrontierSuitItem(p, type),
                p -> p.humanoidArmor(AllanexMaterials.FRONTIER, type)
                        .component(AllanexComponents.ENERGY.get(), 0)
                        .component(AllanexComponents.SUIT_ENABLED.get(), true));
    }

    /**
     * repairable() runs after humanoidArmor(), so steel plate replaces whatever repair item the
     * EXO_RIG material sets. STEEL_PLATE is read through get() at construction time and is
     * declared above the exo rig fields.
     */
    private static DeferredItem<SuitItem> exoRig(String id,
                                                 net.minecraft.world.item.equipment.ArmorType type) {
        return item(3, id, p -> new SuitItem(p, type),
                p -> p.humanoidArmor(AllanexMaterials.EXO_RIG, type)
                        .component(AllanexComponents.ENERGY.get(), 0)
                        .component(AllanexComponents.SUIT_ENABLED.get(), true)
                        .repairable(STEEL_PLATE.get()));
    }

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private AllanexItems() {
    }

    /**
     * Tab tier 2 and the plain Item class; there is no energy or suit flag, unlike the higher-tier
     * armour helpers.
     */
    private static DeferredItem<Item> steelArmor(String id, net.minecraft.world.item.equipment.ArmorType type) {
        // attributes() runs after humanoidArmor() and replaces the attribute modifiers that call
        // set. Armor values therefore come only from AllanexMaterials.steelRig(type).
        return item(2, id, Item::new, p -> p.humanoidArmor(AllanexMaterials.STEEL_RIG, type)
                .attributes(AllanexMaterials.steelRig(type)));
    }

    /** BlockItem for a block, sharing its ID and added to the tier's tab. */
    private static DeferredItem<BlockItem> block(int tier, DeferredBlock<? extends net.minecraft.world.level.block.Block> block) {
        // The item takes the block's path as its ID in this register's "allanex" namespace.
        // Registering a second item for the same block would clash on that ID and fail as a
        // duplicate registration.
        DeferredItem<BlockItem> item = ITEMS.registerSimpleBlockItem(block.getId().getPath(), block);
        // The tier number files the item with AllanexTabs. The item is returned only after that,
        // so every field built through block() has already been added.
        AllanexTabs.add(tier, item);
        return item;
    }

    /**
     * The tier is fixed at 1 and the material at BRONZE_ARMOR; only the ID and armour slot vary.
     */
    private static DeferredItem<Item> armor(String id, net.minecraft.world.item.equipment.ArmorType type) {
        return item(1, id, Item::new, p -> p.humanoidArmor(AllanexMaterials.BRONZE_ARMOR, type));
    }

    /**
     * The item gets default properties and the given ID, and is then filed under the tier like the
     * other helpers.
     */
    private static DeferredItem<Item> simple(int tier, String id) {
        DeferredItem<Item> item = ITEMS.registerSimpleItem(id);
        AllanexTabs.add(tier, item);
        return item;
    }

    /**
     * Delegates with an identity operator, so the properties reach the factory unchanged.
     */
    private static <I extends Item> DeferredItem<I> item(int tier, String id,
                                                         Function<Item.Properties, I> factory) {
        return item(tier, id, factory, p -> p);
    }

    /**
     * All item() and upgrade/armour helper calls end here. Both the factory and props are applied
     * by the register when it builds the item, not when this field initializes. Reusing an ID
     * fails as a duplicate registration.
     */
    private static <I extends Item> DeferredItem<I> item(int tier, String id,
                                                         Function<Item.Properties, I> factory,
                                                         UnaryOperator<Item.Properties> props) {
        DeferredItem<I> item = ITEMS.registerItem(id, factory, props);
        AllanexTabs.add(tier, item);
        return item;
    }
}
