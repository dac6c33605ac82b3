/*
 * Registers every block of the mod through one NeoForge DeferredRegister and keeps a DeferredBlock
 * handle for each, so other code reaches a block through its field rather than a registry lookup.
 * Plain blocks go through registerSimpleBlock with a supplier of Properties. Custom classes go
 * through registerBlock: its second lambda edits a Properties object the register supplies, and
 * its first lambda builds the block from the result. None of these lambdas runs when the class
 * loads; they run once BLOCKS is attached and the block registry fires. Block entity types and
 * items appear only as handles or suppliers, so they can resolve after their own registries fill.
 */
package dev.allanex.registry;

import dev.allanex.colony.ClaimMarkerBlock;
import dev.allanex.colony.ColonyCoreBlock;
import dev.allanex.colony.DomainBeaconBlock;
import dev.allanex.colony.PatternLoomBlock;
import dev.allanex.colony.ProjectBoardBlock;
import dev.allanex.energy.BoilerBlock;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CapacitorBankBlock;
import dev.allanex.energy.FuseBoxBlock;
import dev.allanex.energy.HandCrankBlock;
import dev.allanex.energy.IndustrialLampBlock;
import dev.allanex.energy.LightningArresterBlock;
import dev.allanex.energy.PhaseNodeBlock;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.PressureValveBlock;
import dev.allanex.energy.RopePulleyBlock;
import dev.allanex.energy.StoneFlywheelBlock;
import dev.allanex.energy.TransformerBlock;
import dev.allanex.energy.TreadwheelBlock;
import dev.allanex.energy.WallInsulatorBlock;
import dev.allanex.equipment.BastionBlock;
import dev.allanex.equipment.BastionGlassBlock;
import dev.allanex.equipment.ForgeOfAscensionBlock;
import dev.allanex.logistics.BeltBlock;
import dev.allanex.logistics.CapsuleStationBlock;
import dev.allanex.logistics.CapsuleTubeBlock;
import dev.allanex.logistics.CatchNetBlock;
import dev.allanex.logistics.ChuteBlock;
import dev.allanex.logistics.FilterBlock;
import dev.allanex.logistics.MagRailBlock;
import dev.allanex.logistics.MagRailStationBlock;
import dev.allanex.logistics.MatterConduitBlock;
import dev.allanex.processing.CrucibleBlock;
import dev.allanex.processing.FormingMachineBlock;
import dev.allanex.processing.LatticeClusterBlock;
import dev.allanex.processing.LatticeGeodeShellBlock;
import dev.allanex.processing.MagmaVentBlock;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.processing.QuernBlock;
import dev.allanex.storage.CrateBlock;
import dev.allanex.storage.RackBlock;
import dev.allanex.storage.TallyBoardBlock;
import dev.allanex.worker.WindingPostBlock;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static fields and a private constructor. Field initialisers run top to bottom, so
 * declaration order is the order in which entries are queued on BLOCKS. That ordering is what lets
 * CATWALK_STAIRS read CATWALK from inside its factory.
 */
public final class AllanexBlocks {

    /**
     * Every entry below is registered under the "allanex" namespace, and only once this register
     * is attached to the mod event bus. Calling get() on any field before the block registry has
     * fired throws. The ids double as the keys saved in worlds and used to find models, loot
     * tables and lang entries, so renaming one orphans blocks already placed. Registering the same
     * name twice throws during class initialisation.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("allanex");

    // ---------------------------------------------------------------- ores & metal blocks

    public static final DeferredBlock<Block> TIN_ORE = BLOCKS.registerSimpleBlock("tin_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(3.0F, 3.0F));

    /**
     * Deepslate twin of TIN_ORE. Hardness 4.5 against 3.0 makes it take 1.5 times as long to mine
     * with the same tool. Blast resistance stays at 3.0, and the DEEPSLATE map colour and sound
     * set it apart. BASEDRUM makes a note block placed on top of it play the bass drum.
     */
    public static final DeferredBlock<Block> DEEPSLATE_TIN_ORE = BLOCKS.registerSimpleBlock("deepslate_tin_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE));

    /**
     * Hardness 5.0 with resistance 6.0, the same blast value stone has. Without the correct tool
     * it drops nothing and mines slowly. RAW_ZINC_BLOCK and RAW_VANTITE_BLOCK use the same pair,
     * so changing one alone makes the three raw blocks mine at different speeds.
     */
    public static final DeferredBlock<Block> RAW_TIN_BLOCK = BLOCKS.registerSimpleBlock("raw_tin_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(5.0F, 6.0F));

    /**
     * At hardness 3.0 this is the quickest metal storage block here to mine. ZINC_BLOCK,
     * BRONZE_BLOCK and STEEL_BLOCK sit at 4.0, 5.0 and 6.0. No instrument is set, so a note block
     * on it keeps the default harp.
     */
    public static final DeferredBlock<Block> TIN_BLOCK = BLOCKS.registerSimpleBlock("tin_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.METAL));

    /**
     * The COPPER sound and orange map colour distinguish it from the other alloy blocks. Hardness
     * 5.0 and resistance 6.0 match BRASS_BLOCK.
     */
    public static final DeferredBlock<Block> BRONZE_BLOCK = BLOCKS.registerSimpleBlock("bronze_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.COPPER));

    /**
     * Resistance 12.0 is double stone's 6.0, so a blast that breaks the surrounding stone wears
     * through this block less readily. Hardness 6.0 also makes it slower to mine than every ore
     * here.
     */
    public static final DeferredBlock<Block> FOUNDATION = BLOCKS.registerSimpleBlock("foundation",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(6.0F, 12.0F));

    /**
     * A single-argument strength sets hardness and blast resistance alike, here both 1.5.
     * noOcclusion stops it from hiding the faces of neighbouring blocks, which its non-cube model
     * needs.
     */
    public static final DeferredBlock<HandCrankBlock> HAND_CRANK = BLOCKS.registerBlock("hand_crank",
            HandCrankBlock::new, p -> p
                    .mapColor(MapColor.STONE).strength(1.5F).sound(SoundType.STONE).noOcclusion());

    /**
     * A method reference like this one needs a constructor that takes only Properties. Entries
     * whose block needs more arguments, such as a block entity handle, spell out a lambda instead,
     * as STAMP_MILL does.
     */
    public static final DeferredBlock<RopePulleyBlock> ROPE_PULLEY = BLOCKS.registerBlock("rope_pulley",
            RopePulleyBlock::new, p -> p
                    .mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Unlike HAND_CRANK and ROPE_PULLEY, the quern needs the correct tool. Mined without one it
     * yields no drop, and which tools qualify is not decided in this class.
     */
    public static final DeferredBlock<QuernBlock> QUERN = BLOCKS.registerBlock("quern",
            QuernBlock::new, p -> p.mapColor(MapColor.STONE).strength(2.0F).sound(SoundType.STONE)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * The block entity type is passed without calling get() because block entity types are
     * registered after blocks. Resolving it during block construction would fail. Every machine
     * entry below that passes an AllanexBlockEntities reference follows the same rule.
     */
    public static final DeferredBlock<BigMachineBlock> STAMP_MILL = BLOCKS.registerBlock("stamp_mill",
            p -> new BigMachineBlock(p, AllanexBlockEntities.STAMP_MILL,
                    BigMachineBlock.box(0, 0, 0, 0, 1, 0), true),
            p -> p.mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion());

    /**
     * The light function is evaluated per block state: 9 when MOLTEN is true and 0 otherwise, so
     * flipping MOLTEN is what lights the crucible. getValue throws if CrucibleBlock's state
     * definition lacks MOLTEN.
     */
    public static final DeferredBlock<CrucibleBlock> CRUCIBLE = BLOCKS.registerBlock("crucible",
            CrucibleBlock::new, p -> p
                    .mapColor(MapColor.TERRACOTTA_ORANGE).strength(2.0F).sound(SoundType.DECORATED_POT)
                    .noOcclusion().lightLevel(s -> s.getValue(CrucibleBlock.MOLTEN) ? 9 : 0));

    /**
     * Unlike TALLY_BOARD and the racks, the crate leaves occlusion at its default. It is therefore
     * drawn and culled as a solid cube, and it breaks at hardness 2.0 with any tool.
     */
    public static final DeferredBlock<CrateBlock> CRATE = BLOCKS.registerBlock("crate",
            CrateBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD));

    /**
     * noOcclusion keeps neighbouring faces drawn behind the board. The single strength value of
     * 1.5 is also its blast resistance, so it is among the easiest storage blocks to blow apart.
     */
    public static final DeferredBlock<TallyBoardBlock> TALLY_BOARD = BLOCKS.registerBlock("tally_board",
            TallyBoardBlock::new, p -> p.mapColor(MapColor.WOOD).strength(1.5F)
                    .sound(SoundType.WOOD).noOcclusion());

    /**
     * Hardness 1.0 makes CHUTE the quickest wooden logistics block to break. SORTING_CHUTE, which
     * is built as a FilterBlock, takes 2.0.
     */
    public static final DeferredBlock<ChuteBlock> CHUTE = BLOCKS.registerBlock("chute",
            ChuteBlock::new, p -> p.mapColor(MapColor.WOOD).strength(1.0F).sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * Receives only Properties here. WATERWHEEL and WINDMILL are instead handed a block entity
     * handle and a box through BigMachineBlock.
     */
    public static final DeferredBlock<TreadwheelBlock> TREADWHEEL = BLOCKS.registerBlock("treadwheel",
            TreadwheelBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * Every BigMachineBlock entry in this class passes true as the last argument, so entries
     * differ only in the handle, the six box integers and the properties. Here the box is 0, 0, 0,
     * 0, 3, 0; STAMP_MILL uses 0, 0, 0, 0, 1, 0.
     */
    public static final DeferredBlock<BigMachineBlock> WINDMILL = BLOCKS.registerBlock("windmill",
            p -> new BigMachineBlock(p, AllanexBlockEntities.WINDMILL,
                    BigMachineBlock.box(0, 0, 0, 0, 3, 0), true),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Hardness 3.0 makes it mine half again as slowly as QUERN at 2.0. Both need the correct tool
     * and use the STONE sound.
     */
    public static final DeferredBlock<StoneFlywheelBlock> STONE_FLYWHEEL = BLOCKS.registerBlock("stone_flywheel",
            StoneFlywheelBlock::new, p -> p
                    .mapColor(MapColor.STONE).strength(3.0F).sound(SoundType.STONE).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Resistance 1200.0 equals vanilla obsidian's, so ordinary explosions leave the core standing.
     * The light lambda ignores its state argument and always returns 9.
     */
    public static final DeferredBlock<ColonyCoreBlock> COLONY_CORE = BLOCKS.registerBlock("colony_core",
            ColonyCoreBlock::new, p -> p
                    .mapColor(MapColor.COLOR_ORANGE).strength(5.0F, 1200.0F).sound(SoundType.COPPER)
                    .noOcclusion().lightLevel(s -> 9));

    /**
     * No noOcclusion is set, so the project board culls adjacent faces like a full cube.
     * TALLY_BOARD, at the same hardness, does not.
     */
    public static final DeferredBlock<ProjectBoardBlock> PROJECT_BOARD = BLOCKS.registerBlock("project_board",
            ProjectBoardBlock::new, p -> p.mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD));

    /**
     * The box 0, 0, 0, 1, 1, 1 recurs for BLAST_SMELTER, JAW_CRUSHER, OUTPOST_CORE,
     * PLASMA_SEPARATOR, SUPERCONDUCTING_COIL, MATTER_BUFFER, NANITE_HIVE and MATTER_COMPILER. A
     * change to how BigMachineBlock reads these values therefore reaches all nine blocks at once.
     */
    public static final DeferredBlock<BigMachineBlock> WORKER_ASSEMBLER = BLOCKS.registerBlock("worker_assembler",
            p -> new BigMachineBlock(p, AllanexBlockEntities.WORKER_ASSEMBLER,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_ORANGE).strength(3.0F).sound(SoundType.COPPER)
                    .noOcclusion());

    /**
     * Takes only Properties; hardness 2.0 and the WOOD sound match TREADWHEEL.
     */
    public static final DeferredBlock<WindingPostBlock> WINDING_POST = BLOCKS.registerBlock("winding_post",
            WindingPostBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * Each PoleBlock is given a block entity handle, a CableTier and three numbers that only
     * PoleBlock interprets. The four pole entries pass COPPER 3/4/0.35, INSULATED 5/6/0.4, HV
     * 7/4/0.45 and SUPERCONDUCTOR 3/4/0.30, so any edit should be checked against the others.
     */
    public static final DeferredBlock<PoleBlock> WOODEN_POLE = BLOCKS.registerBlock("wooden_pole",
            p -> new PoleBlock(p, AllanexBlockEntities.WOODEN_POLE, 3, CableTier.COPPER, 4, 0.35D),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Emits 15, the maximum light level, while LIT is true and 0 otherwise, so the lamp's block
     * class controls brightness solely by setting LIT. As with the crucible, a state without LIT
     * makes getValue throw.
     */
    public static final DeferredBlock<IndustrialLampBlock> INDUSTRIAL_LAMP = BLOCKS.registerBlock("industrial_lamp",
            IndustrialLampBlock::new, p -> p
                    .mapColor(MapColor.METAL).strength(1.5F).sound(SoundType.LANTERN)
                    .lightLevel(s -> s.getValue(IndustrialLampBlock.LIT) ? 15 : 0));

    /**
     * Leaves occlusion at its default, so it renders as a full cube. Unlike LIGHTNING_ARRESTER it
     * needs the correct tool for drops.
     */
    public static final DeferredBlock<CapacitorBankBlock> CAPACITOR_BANK = BLOCKS.registerBlock("capacitor_bank",
            CapacitorBankBlock::new, p -> p
                    .mapColor(MapColor.COLOR_ORANGE).strength(3.0F).sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops());

    /**
     * Uses the same box as WINDMILL, 0, 0, 0, 0, 3, 0. It also needs the correct tool, which
     * WINDMILL does not.
     */
    public static final DeferredBlock<BigMachineBlock> LIGHTNING_MAST = BLOCKS.registerBlock("lightning_mast",
            p -> new BigMachineBlock(p, AllanexBlockEntities.LIGHTNING_MAST,
                    BigMachineBlock.box(0, 0, 0, 0, 3, 0), true),
            p -> p.mapColor(MapColor.COLOR_ORANGE).strength(3.0F).sound(SoundType.COPPER)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * With no tool requirement, its drop is never withheld because of the tool used. Breaking
     * takes hardness 2.0 with any tool.
     */
    public static final DeferredBlock<LightningArresterBlock> LIGHTNING_ARRESTER = BLOCKS.registerBlock("lightning_arrester",
            LightningArresterBlock::new, p -> p
                    .mapColor(MapColor.COLOR_ORANGE).strength(2.0F).sound(SoundType.COPPER)
                    .noOcclusion());

    /**
     * The box 0, 0, -1, 0, 2, 1 is the first here with a negative value. Its third and sixth
     * values mirror each other, as SLUICE's do.
     */
    public static final DeferredBlock<BigMachineBlock> WATERWHEEL = BLOCKS.registerBlock("waterwheel",
            p -> new BigMachineBlock(p, AllanexBlockEntities.WATERWHEEL,
                    BigMachineBlock.box(0, 0, -1, 0, 2, 1), true),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * The light lambda always returns 4, whatever the boiler's state. It pairs a COLOR_RED map
     * colour with the METAL sound and needs the correct tool.
     */
    public static final DeferredBlock<BoilerBlock> BOILER = BLOCKS.registerBlock("boiler",
            BoilerBlock::new, p -> p.mapColor(MapColor.COLOR_RED).strength(4.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 4));

    /**
     * Unlike BOILER, it has no tool requirement and breaks at hardness 2.0.
     */
    public static final DeferredBlock<PressureValveBlock> PRESSURE_VALVE = BLOCKS.registerBlock("pressure_valve",
            PressureValveBlock::new, p -> p
                    .mapColor(MapColor.METAL).strength(2.0F).sound(SoundType.COPPER).noOcclusion());

    /**
     * Hardness 3.5 matches PLATE_PRESS, WIRE_DRAWER and CAPSULE_STATION. The box is 0, 0, 0, 0, 1,
     * 1.
     */
    public static final DeferredBlock<BigMachineBlock> STEAM_ENGINE = BLOCKS.registerBlock("steam_engine",
            p -> new BigMachineBlock(p, AllanexBlockEntities.STEAM_ENGINE,
                    BigMachineBlock.box(0, 0, 0, 0, 1, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    // ---------------------------------------------------------------- structural props

    public static final DeferredBlock<Block> CATWALK = BLOCKS.registerSimpleBlock("catwalk",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0F, 6.0F)
                    .sound(SoundType.METAL).noOcclusion().isSuffocating((s, l, p) -> false)
                    .isRedstoneConductor((s, l, p) -> false));

    /**
     * CATWALK.get() runs inside the factory during registration. It succeeds only because CATWALK
     * is declared and queued earlier; moving this field above CATWALK makes the call throw. The
     * stair takes the catwalk's default state as its base. The position argument is named q
     * because a lambda parameter cannot reuse p from the enclosing lambda.
     */
    public static final DeferredBlock<StairBlock> CATWALK_STAIRS = BLOCKS.registerBlock("catwalk_stairs",
            p -> new StairBlock(CATWALK.get().defaultBlockState(), p), p -> p
                    .mapColor(MapColor.METAL).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().isSuffocating((s, l, q) -> false));

    /**
     * Keeps the default occlusion, suffocation and redstone conduction that CATWALK switches off,
     * so it acts as a solid full cube. Hardness 2.0 and resistance 6.0.
     */
    public static final DeferredBlock<Block> HAZARD_BLOCK = BLOCKS.registerSimpleBlock("hazard_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(2.0F, 6.0F)
                    .sound(SoundType.STONE).requiresCorrectToolForDrops());

    /**
     * Uses the same 3.0 / 3.0 and BASEDRUM values as TIN_ORE, so both stone ores take equal time
     * to mine.
     */
    public static final DeferredBlock<Block> ZINC_ORE = BLOCKS.registerSimpleBlock("zinc_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(3.0F, 3.0F));

    /**
     * Mirrors DEEPSLATE_TIN_ORE: 4.5 / 3.0 with the DEEPSLATE colour and sound.
     */
    public static final DeferredBlock<Block> DEEPSLATE_ZINC_ORE = BLOCKS.registerSimpleBlock("deepslate_zinc_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE));

    /**
     * Differs from RAW_TIN_BLOCK only in its COLOR_LIGHT_GRAY map colour.
     */
    public static final DeferredBlock<Block> RAW_ZINC_BLOCK = BLOCKS.registerSimpleBlock("raw_zinc_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(5.0F, 6.0F));

    /**
     * Hardness 4.0 sits between TIN_BLOCK at 3.0 and BRONZE_BLOCK at 5.0; resistance stays at 6.0.
     */
    public static final DeferredBlock<Block> ZINC_BLOCK = BLOCKS.registerSimpleBlock("zinc_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .requiresCorrectToolForDrops().strength(4.0F, 6.0F).sound(SoundType.METAL));

    /**
     * The GOLD map colour marks it on maps. Its numbers equal BRONZE_BLOCK's, but it uses the
     * METAL sound rather than COPPER.
     */
    public static final DeferredBlock<Block> BRASS_BLOCK = BLOCKS.registerSimpleBlock("brass_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL));

    /**
     * Resistance 8.0 sets it above the other base-metal blocks, all at 6.0. Hardness 6.0 equals
     * FOUNDATION.
     */
    public static final DeferredBlock<Block> STEEL_BLOCK = BLOCKS.registerSimpleBlock("steel_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .requiresCorrectToolForDrops().strength(6.0F, 8.0F).sound(SoundType.METAL));

    /**
     * The box 0, 0, -1, 0, 0, 1 is the only one here whose second and fifth values are both 0.
     */
    public static final DeferredBlock<BigMachineBlock> SLUICE = BLOCKS.registerBlock("sluice",
            p -> new BigMachineBlock(p, AllanexBlockEntities.SLUICE,
                    BigMachineBlock.box(0, 0, -1, 0, 0, 1), true),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * The light lambda always returns 6. It uses the STONE sound although its map colour is
     * COLOR_RED, and it needs the correct tool.
     */
    public static final DeferredBlock<BigMachineBlock> BLAST_SMELTER = BLOCKS.registerBlock("blast_smelter",
            p -> new BigMachineBlock(p, AllanexBlockEntities.BLAST_SMELTER,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_RED).strength(4.0F).sound(SoundType.STONE)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * A FormingMachineBlock gets a block entity handle and, here, true. WAREHOUSE_CONTROLLER and
     * LEDGER_TERMINAL call the two-argument constructor instead, so whatever that flag controls is
     * left to FormingMachineBlock for those two.
     */
    public static final DeferredBlock<FormingMachineBlock> PLATE_PRESS = BLOCKS.registerBlock("plate_press",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.PLATE_PRESS, true),
            p -> p.mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Its properties match PLATE_PRESS exactly; only the id and the block entity handle differ.
     */
    public static final DeferredBlock<FormingMachineBlock> WIRE_DRAWER = BLOCKS.registerBlock("wire_drawer",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.WIRE_DRAWER, true),
            p -> p.mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Pairs the WOOL sound with a COLOR_BLACK map colour. It has no tool requirement, so a belt
     * breaks at 1.5 and keeps its drop.
     */
    public static final DeferredBlock<BeltBlock> BELT = BLOCKS.registerBlock("belt",
            BeltBlock::new, p -> p.mapColor(MapColor.COLOR_BLACK).strength(1.5F)
                    .sound(SoundType.WOOL).noOcclusion());

    /**
     * BELT_SPLITTER and SORTING_CHUTE share the FilterBlock class. The block entity handle and
     * their METAL versus WOOD properties are all that tell them apart here.
     */
    public static final DeferredBlock<FilterBlock> BELT_SPLITTER = BLOCKS.registerBlock("belt_splitter",
            p -> new FilterBlock(p, AllanexBlockEntities.BELT_SPLITTER),
            p -> p.mapColor(MapColor.METAL).strength(2.0F).sound(SoundType.METAL).noOcclusion());

    /**
     * Hardness 2.0 makes it twice as slow to break as CHUTE at 1.0.
     */
    public static final DeferredBlock<FilterBlock> SORTING_CHUTE = BLOCKS.registerBlock("sorting_chute",
            p -> new FilterBlock(p, AllanexBlockEntities.SORTING_CHUTE),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * RackBlock receives a handle, two numbers and a supplier that builds a fresh stack of three
     * sticks on each call, so no two callers share one mutable ItemStack. The three racks pass
     * 2/2048, 3/8192 and 4/65536.
     */
    public static final DeferredBlock<RackBlock> WOOD_RACK = BLOCKS.registerBlock("wood_rack",
            p -> new RackBlock(p, AllanexBlockEntities.WOOD_RACK, 2, 2048,
                    () -> new ItemStack(Items.STICK, 3)),
            p -> p.mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Hardness 2.5 with the WOOD sound, the same as STAMP_MILL; noOcclusion keeps neighbouring
     * faces drawn.
     */
    public static final DeferredBlock<PatternLoomBlock> PATTERN_LOOM = BLOCKS.registerBlock("pattern_loom",
            PatternLoomBlock::new, p -> p.mapColor(MapColor.WOOD).strength(2.5F)
                    .sound(SoundType.WOOD).noOcclusion());

    /**
     * Resistance 8.0 and the tool requirement set it apart from WOODEN_POLE. Its PoleBlock
     * arguments are 5, INSULATED, 6 and 0.4.
     */
    public static final DeferredBlock<PoleBlock> STEEL_PYLON = BLOCKS.registerBlock("steel_pylon",
            p -> new PoleBlock(p, AllanexBlockEntities.STEEL_PYLON, 5, CableTier.INSULATED, 6, 0.4D),
            p -> p.mapColor(MapColor.METAL).strength(4.0F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Takes only Properties and has no tool requirement, so it breaks at 1.5 with any tool.
     */
    public static final DeferredBlock<WallInsulatorBlock> WALL_INSULATOR = BLOCKS.registerBlock("wall_insulator",
            WallInsulatorBlock::new, p -> p.mapColor(MapColor.METAL).strength(1.5F)
                    .sound(SoundType.METAL).noOcclusion());

    /**
     * Leaves occlusion at its default, so it renders as a full cube, and needs the correct tool.
     * FUSE_BOX uses the same layout at hardness 3.0.
     */
    public static final DeferredBlock<TransformerBlock> TRANSFORMER = BLOCKS.registerBlock("transformer",
            TransformerBlock::new, p -> p.mapColor(MapColor.METAL).strength(4.0F)
                    .sound(SoundType.METAL).requiresCorrectToolForDrops());

    public static final DeferredBlock<FuseBoxBlock> FUSE_BOX = BLOCKS.registerBlock("fuse_box",
            FuseBoxBlock::new, p -> p.mapColor(MapColor.METAL).strength(3.0F)
                    .sound(SoundType.METAL).requiresCorrectToolForDrops());

    /**
     * The box -1, 0, 0, 1, 2, 1 is the only one whose first value is negative while its third is
     * 0. Hardness is 5.0.
     */
    public static final DeferredBlock<BigMachineBlock> STEAM_TURBINE = BLOCKS.registerBlock("steam_turbine",
            p -> new BigMachineBlock(p, AllanexBlockEntities.STEAM_TURBINE, BigMachineBlock.box(-1, 0, 0, 1, 2, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Uses the FormingMachineBlock class and the true flag, like PLATE_PRESS, at hardness 4.0.
     */
    public static final DeferredBlock<FormingMachineBlock> BATTERY_BANK = BLOCKS.registerBlock("battery_bank",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.BATTERY_BANK, true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * The supplier calls AllanexItems.STEEL_NUGGET.get(), which would throw if it ran before the
     * item registry fills, as the block registry fires first. Keeping the call inside the lambda
     * delays it until the rack asks for the stack.
     */
    public static final DeferredBlock<RackBlock> STEEL_RACK = BLOCKS.registerBlock("steel_rack",
            p -> new RackBlock(p, AllanexBlockEntities.STEEL_RACK, 3, 8192,
                    () -> new ItemStack(AllanexItems.STEEL_NUGGET.get(), 2)),
            p -> p.mapColor(MapColor.METAL).strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Hardness 5.0 and resistance 8.0 make it the toughest machine in the second tier of entries.
     */
    public static final DeferredBlock<BigMachineBlock> JAW_CRUSHER = BLOCKS.registerBlock("jaw_crusher",
            p -> new BigMachineBlock(p, AllanexBlockEntities.JAW_CRUSHER,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 8.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Same properties as ELECTROLYZER; only the block entity handle differs.
     */
    public static final DeferredBlock<FormingMachineBlock> MAGNETIC_SEPARATOR = BLOCKS.registerBlock("magnetic_separator",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.MAGNETIC_SEPARATOR, true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Passes true to FormingMachineBlock like MAGNETIC_SEPARATOR and shares its hardness of 4.0.
     */
    public static final DeferredBlock<FormingMachineBlock> ELECTROLYZER = BLOCKS.registerBlock("electrolyzer",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.ELECTROLYZER, true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * The box 0, 0, 0, 1, 1, 0 is the only one here with 0 as its sixth value while the fourth is
     * 1.
     */
    public static final DeferredBlock<BigMachineBlock> FABRICATOR = BLOCKS.registerBlock("fabricator",
            p -> new BigMachineBlock(p, AllanexBlockEntities.FABRICATOR,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 0), true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Calls the two-argument FormingMachineBlock constructor and has no noOcclusion, so it is
     * treated as a full cube.
     */
    public static final DeferredBlock<FormingMachineBlock> WAREHOUSE_CONTROLLER = BLOCKS.registerBlock("warehouse_controller",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.WAREHOUSE_CONTROLLER),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).requiresCorrectToolForDrops());

    /**
     * Shares the two-argument constructor with WAREHOUSE_CONTROLLER and adds a constant light of
     * 4.
     */
    public static final DeferredBlock<FormingMachineBlock> LEDGER_TERMINAL = BLOCKS.registerBlock("ledger_terminal",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.LEDGER_TERMINAL),
            p -> p.mapColor(MapColor.METAL).strength(3.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()
                    .lightLevel(s -> 4));

    /**
     * Pairs the GLASS sound with a METAL map colour. With no tool requirement, a tube breaks at
     * 1.5 with any tool.
     */
    public static final DeferredBlock<CapsuleTubeBlock> CAPSULE_TUBE =
            BLOCKS.registerBlock("capsule_tube",
                    CapsuleTubeBlock::new,
                    p -> p.mapColor(MapColor.METAL).strength(1.5F).sound(SoundType.GLASS).noOcclusion());

    /**
     * Hardness 3.5 and the tool requirement match the steam-era machines, not CAPSULE_TUBE.
     */
    public static final DeferredBlock<CapsuleStationBlock> CAPSULE_STATION =
            BLOCKS.registerBlock("capsule_station",
                    CapsuleStationBlock::new,
                    p -> p.mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL).noOcclusion()
                            .requiresCorrectToolForDrops());

    /**
     * Resistance 12.0 and a constant light of 8, with the box 0, 0, 0, 1, 1, 1.
     */
    public static final DeferredBlock<BigMachineBlock> OUTPOST_CORE = BLOCKS.registerBlock("outpost_core",
            p -> new BigMachineBlock(p, AllanexBlockEntities.OUTPOST_CORE,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 12.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops().lightLevel(s -> 8));

    /**
     * The box -1, 0, -1, 1, 2, 1 is shared with FROTH_FLOTATION_PLANT, HYDRO_TURBINE,
     * PLASMA_GENERATOR and SEED_MATRIX.
     */
    public static final DeferredBlock<BigMachineBlock> REPLICATOR_FOUNDRY = BLOCKS.registerBlock("replicator_foundry",
            p -> new BigMachineBlock(p, AllanexBlockEntities.REPLICATOR_FOUNDRY,
                    BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(6.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * The box 0, 0, 0, 0, 1, 0 is the same as STAMP_MILL, MAGMA_TAP and CRATE_LAUNCHER.
     */
    public static final DeferredBlock<BigMachineBlock> RESTORATION_PROJECTOR = BLOCKS.registerBlock("restoration_projector",
            p -> new BigMachineBlock(p, AllanexBlockEntities.RESTORATION_PROJECTOR,
                    BigMachineBlock.box(0, 0, 0, 0, 1, 0), true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(6.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 8));

    /**
     * Takes only Properties; the light lambda always returns 10.
     */
    public static final DeferredBlock<DomainBeaconBlock> DOMAIN_BEACON = BLOCKS.registerBlock("domain_beacon",
            DomainBeaconBlock::new, p -> p
                    .mapColor(MapColor.METAL).strength(4.0F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 10));

    /**
     * A plain block with noOcclusion but, unlike CATWALK, default suffocation and redstone checks.
     * It breaks at 1.5 with any tool.
     */
    public static final DeferredBlock<Block> PROP_BEAM = BLOCKS.registerSimpleBlock("prop_beam",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Passes the true flag to FormingMachineBlock at hardness 4.0.
     */
    public static final DeferredBlock<FormingMachineBlock> RECHARGE_DOCK = BLOCKS.registerBlock("recharge_dock",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.RECHARGE_DOCK, true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * The only ore here without a stone variant. It uses the DEEPSLATE colour and sound, and its
     * hardness 5.0 with resistance 9.0 is the highest among the ores.
     */
    public static final DeferredBlock<Block> VANTITE_ORE = BLOCKS.registerSimpleBlock("vantite_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(5.0F, 9.0F).sound(SoundType.DEEPSLATE));

    /**
     * Same 5.0 / 6.0 as the other raw blocks; the map colour is COLOR_CYAN.
     */
    public static final DeferredBlock<Block> RAW_VANTITE_BLOCK = BLOCKS.registerSimpleBlock("raw_vantite_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(5.0F, 6.0F));

    /**
     * Hardness 6.0 with resistance 9.0; VANTITE_STEEL_BLOCK goes further to 7.0 / 12.0.
     */
    public static final DeferredBlock<Block> VANTITE_BLOCK = BLOCKS.registerSimpleBlock("vantite_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .requiresCorrectToolForDrops().strength(6.0F, 9.0F).sound(SoundType.METAL));

    /**
     * Uses the WARPED_STEM map colour; its 7.0 / 12.0 puts it between VANTITE_BLOCK and
     * LATTICE_ALLOY_BLOCK.
     */
    public static final DeferredBlock<Block> VANTITE_STEEL_BLOCK = BLOCKS.registerSimpleBlock("vantite_steel_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WARPED_STEM)
                    .requiresCorrectToolForDrops().strength(7.0F, 12.0F).sound(SoundType.METAL));

    /**
     * strength(1.0F, 1.0F) with no tool requirement makes this the quickest STONE-sounding entry
     * to break.
     */
    public static final DeferredBlock<OreOutcropBlock> ORE_OUTCROP =
            BLOCKS.registerBlock("ore_outcrop", OreOutcropBlock::new,
                    p -> p.mapColor(MapColor.STONE).strength(1.0F, 1.0F).sound(SoundType.STONE).noOcclusion());

    /**
     * NETHER map colour and a constant light of 6. No noOcclusion is set, so it renders as a full
     * cube.
     */
    public static final DeferredBlock<MagmaVentBlock> MAGMA_VENT =
            BLOCKS.registerBlock("magma_vent", MagmaVentBlock::new,
                    p -> p.mapColor(MapColor.NETHER).strength(3.0F, 6.0F).sound(SoundType.STONE)
                            .requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * Hardness 5.0 and resistance 8.0, with the same box as REPLICATOR_FOUNDRY.
     */
    public static final DeferredBlock<BigMachineBlock> FROTH_FLOTATION_PLANT = BLOCKS.registerBlock("froth_flotation_plant",
            p -> new BigMachineBlock(p, AllanexBlockEntities.FROTH_FLOTATION_PLANT,
                    BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 8.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Resistance 10.0 is the highest of the poles apart from CRYO_NODE at 12.0. Its PoleBlock
     * arguments are 7, HV, 4 and 0.45.
     */
    public static final DeferredBlock<PoleBlock> HV_PYLON = BLOCKS.registerBlock("hv_pylon",
            p -> new PoleBlock(p, AllanexBlockEntities.HV_PYLON, 7, CableTier.HV, 4, 0.45D),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 10.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Same box as FROTH_FLOTATION_PLANT, with resistance 10.0.
     */
    public static final DeferredBlock<BigMachineBlock> HYDRO_TURBINE = BLOCKS.registerBlock("hydro_turbine",
            p -> new BigMachineBlock(p, AllanexBlockEntities.HYDRO_TURBINE,
                    BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 10.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Its fifth box value, 7, is the largest here. It is the only entry with a QUARTZ map colour.
     */
    public static final DeferredBlock<BigMachineBlock> WIND_TOWER = BLOCKS.registerBlock("wind_tower",
            p -> new BigMachineBlock(p, AllanexBlockEntities.WIND_TOWER,
                    BigMachineBlock.box(0, 0, 0, 0, 7, 0), true),
            p -> p.mapColor(MapColor.QUARTZ).strength(5.0F, 10.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Same box and 5.0 / 10.0 strength as CRATE_LAUNCHER's neighbours; no light is set, so it
     * emits none.
     */
    public static final DeferredBlock<BigMachineBlock> MAGMA_TAP = BLOCKS.registerBlock("magma_tap",
            p -> new BigMachineBlock(p, AllanexBlockEntities.MAGMA_TAP,
                    BigMachineBlock.box(0, 0, 0, 0, 1, 0), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 10.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * The box 0, 0, 0, 1, 2, 1 is used only by this entry.
     */
    public static final DeferredBlock<BigMachineBlock> CABLE_CAR_STATION = BLOCKS.registerBlock("cable_car_station",
            p -> new BigMachineBlock(p, AllanexBlockEntities.CABLE_CAR_STATION,
                    BigMachineBlock.box(0, 0, 0, 1, 2, 1), true),
            p -> p.mapColor(MapColor.METAL).strength(5.0F, 8.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Hardness 4.0 and resistance 8.0 with the box 0, 0, 0, 0, 1, 0.
     */
    public static final DeferredBlock<BigMachineBlock> CRATE_LAUNCHER = BLOCKS.registerBlock("crate_launcher",
            p -> new BigMachineBlock(p, AllanexBlockEntities.CRATE_LAUNCHER,
                    BigMachineBlock.box(0, 0, 0, 0, 1, 0), true),
            p -> p.mapColor(MapColor.METAL).strength(4.0F, 8.0F).sound(SoundType.METAL).noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Uses the WOOL sound and map colour and has no tool requirement.
     */
    public static final DeferredBlock<CatchNetBlock> CATCH_NET =
            BLOCKS.registerBlock("catch_net", CatchNetBlock::new,
                    p -> p.mapColor(MapColor.WOOL).strength(1.5F).sound(SoundType.WOOL).noOcclusion());

    /**
     * The only MachineBlock entry and the only block here that passes false as its trailing flag.
     * Without noOcclusion it is treated as a full cube.
     */
    public static final DeferredBlock<MachineBlock> DEPOT = BLOCKS.registerBlock("depot",
            p -> new MachineBlock(p, AllanexBlockEntities.DEPOT, false),
            p -> p.mapColor(MapColor.METAL).strength(4.0F, 8.0F).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops());

    /**
     * forceSolidOn makes the block count as solid even though noOcclusion and a non-full model are
     * set. PushReaction.DESTROY makes a piston break it instead of moving it.
     */
    public static final DeferredBlock<LatticeClusterBlock> LATTICE_CLUSTER =
            BLOCKS.registerBlock("lattice_cluster",
                    LatticeClusterBlock::new,
                    p -> p.mapColor(MapColor.COLOR_PURPLE)
                            .forceSolidOn()
                            .noOcclusion()
                            .sound(SoundType.AMETHYST_CLUSTER)
                            .strength(1.5F)
                            .lightLevel(s -> 7)
                            .pushReaction(PushReaction.DESTROY)
                            .requiresCorrectToolForDrops());

    /**
     * Sets neither forceSolidOn nor PushReaction.DESTROY, so pistons push it normally, unlike
     * LATTICE_CLUSTER.
     */
    public static final DeferredBlock<LatticeGeodeShellBlock> LATTICE_GEODE_SHELL =
            BLOCKS.registerBlock("lattice_geode_shell",
                    LatticeGeodeShellBlock::new,
                    p -> p.mapColor(MapColor.COLOR_PURPLE)
                            .strength(2.0F, 6.0F)
                            .sound(SoundType.AMETHYST)
                            .requiresCorrectToolForDrops());

    /**
     * Hardness 8.0 is the highest among the plain storage blocks here.
     */
    public static final DeferredBlock<Block> LATTICE_ALLOY_BLOCK = BLOCKS.registerSimpleBlock(
            "lattice_alloy_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .requiresCorrectToolForDrops().strength(8.0F, 12.0F).sound(SoundType.METAL));

    /**
     * Resistance 1200.0 matches COLONY_CORE, so ordinary explosions leave it intact, while
     * hardness 6.0 keeps mining time moderate.
     */
    public static final DeferredBlock<Block> LATTICE_BLOCK = BLOCKS.registerSimpleBlock(
            "lattice_block",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .requiresCorrectToolForDrops().strength(6.0F, 1200.0F).sound(SoundType.METAL));

    /**
     * Same box as WORKER_ASSEMBLER, with 5.0 / 8.0 strength.
     */
    public static final DeferredBlock<BigMachineBlock> PLASMA_SEPARATOR = BLOCKS.registerBlock("plasma_separator",
            p -> new BigMachineBlock(p, AllanexBlockEntities.PLASMA_SEPARATOR,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(5.0F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * The ICE map colour and the SUPERCONDUCTOR tier set it apart. Its numbers 3, 4 and 0.30
     * differ from WOODEN_POLE only in the last value.
     */
    public static final DeferredBlock<PoleBlock> CRYO_NODE =
            BLOCKS.registerBlock("cryo_node",
                    p -> new PoleBlock(p,
                            AllanexBlockEntities.CRYO_NODE,
                            3, CableTier.SUPERCONDUCTOR, 4, 0.30D),
                    p -> p.mapColor(MapColor.ICE).strength(6.0F, 12.0F).sound(SoundType.METAL)
                            .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Hardness 6.0 and resistance 12.0 with the box 0, 0, 0, 1, 1, 1; no light is set.
     */
    public static final DeferredBlock<BigMachineBlock> SUPERCONDUCTING_COIL = BLOCKS.registerBlock("superconducting_coil",
            p -> new BigMachineBlock(p, AllanexBlockEntities.SUPERCONDUCTING_COIL,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(6.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Same box as SEED_MATRIX, with 6.0 / 12.0 strength.
     */
    public static final DeferredBlock<BigMachineBlock> PLASMA_GENERATOR = BLOCKS.registerBlock("plasma_generator",
            p -> new BigMachineBlock(p, AllanexBlockEntities.PLASMA_GENERATOR,
                    BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(6.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * The box -2, 0, -2, 2, 4, 2 has the widest range of values here. It is paired with the
     * NETHERITE_BLOCK sound, strength 8.0 / 1200.0 and a constant light of 10.
     */
    public static final DeferredBlock<BigMachineBlock> SINGULARITY_CORE = BLOCKS.registerBlock("singularity_core",
            p -> new BigMachineBlock(p, AllanexBlockEntities.SINGULARITY_CORE,
                    BigMachineBlock.box(-2, 0, -2, 2, 4, 2), true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(8.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 10));

    /**
     * Shares the -2 and 2 values of SINGULARITY_CORE, but its fifth value is 2 instead of 4. The
     * light level is 6.
     */
    public static final DeferredBlock<BigMachineBlock> GYRO_HEART = BLOCKS.registerBlock("gyro_heart",
            p -> new BigMachineBlock(p, AllanexBlockEntities.GYRO_HEART,
                    BigMachineBlock.box(-2, 0, -2, 2, 2, 2), true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(8.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * Takes only Properties and leaves occlusion at its default; the light lambda always returns
     * 7.
     */
    public static final DeferredBlock<PhaseNodeBlock> PHASE_NODE = BLOCKS.registerBlock("phase_node",
            PhaseNodeBlock::new, p -> p
                    .mapColor(MapColor.COLOR_CYAN).strength(6.0F, 12.0F).sound(SoundType.AMETHYST)
                    .requiresCorrectToolForDrops().lightLevel(s -> 7));

    public static final DeferredBlock<BigMachineBlock> MATTER_BUFFER = BLOCKS.registerBlock("matter_buffer",
            p -> new BigMachineBlock(p, AllanexBlockEntities.MATTER_BUFFER,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(5.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * noCollision lets entities pass through the rail, and in vanilla it also turns off occlusion.
     * Hardness 0.7 with no tool requirement makes it quick to remove.
     */
    public static final DeferredBlock<MagRailBlock> MAG_RAIL = BLOCKS.registerBlock("mag_rail",
            MagRailBlock::new,
            p -> p.mapColor(MapColor.METAL).noCollision().strength(0.7F).sound(SoundType.METAL));

    /**
     * Unlike MAG_RAIL, the station's constructor receives a block entity handle, and it needs the
     * correct tool.
     */
    public static final DeferredBlock<MagRailStationBlock> MAG_RAIL_STATION = BLOCKS.registerBlock("mag_rail_station",
            p -> new MagRailStationBlock(p, AllanexBlockEntities.MAG_RAIL_STATION),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(4.0F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * The supplier defers AllanexItems.LATTICE_SHARD.get() in the same way STEEL_RACK defers
     * STEEL_NUGGET, returning two shards per call.
     */
    public static final DeferredBlock<RackBlock> LATTICE_RACK = BLOCKS.registerBlock("lattice_rack",
            p -> new RackBlock(p, AllanexBlockEntities.LATTICE_RACK, 4,
                    65536,
                    () -> new ItemStack(AllanexItems.LATTICE_SHARD.get(), 2)),
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(5.0F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops());

    /**
     * Same box as MATTER_BUFFER, with the COLOR_GRAY map colour and a constant light of 5.
     */
    public static final DeferredBlock<BigMachineBlock> NANITE_HIVE = BLOCKS.registerBlock("nanite_hive",
            p -> new BigMachineBlock(p, AllanexBlockEntities.NANITE_HIVE,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_GRAY).strength(5.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 5));

    /**
     * Hardness 0.5 is the lowest in this class. noCollision lets entities walk through the marker,
     * and the light lambda always returns 7.
     */
    public static final DeferredBlock<ClaimMarkerBlock> CLAIM_MARKER =
            BLOCKS.registerBlock("claim_marker", ClaimMarkerBlock::new,
                    p -> p.mapColor(MapColor.COLOR_PURPLE).strength(0.5F).sound(SoundType.AMETHYST)
                            .noCollision().noOcclusion().lightLevel(s -> 7));

    /**
     * Hardness 6.0 and resistance 12.0 with a constant light of 6.
     */
    public static final DeferredBlock<BigMachineBlock> MATTER_COMPILER = BLOCKS.registerBlock("matter_compiler",
            p -> new BigMachineBlock(p, AllanexBlockEntities.MATTER_COMPILER,
                    BigMachineBlock.box(0, 0, 0, 1, 1, 1), true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(6.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * Leaves occlusion at its default, so it renders as a full cube. It uses the GOLD map colour
     * and a constant light of 4.
     */
    public static final DeferredBlock<MatterConduitBlock> MATTER_CONDUIT =
            BLOCKS.registerBlock("matter_conduit",
                    p -> new MatterConduitBlock(p,
                            AllanexBlockEntities.MATTER_CONDUIT),
                    p -> p.mapColor(MapColor.GOLD).strength(5.0F, 12.0F).sound(SoundType.METAL)
                            .requiresCorrectToolForDrops().lightLevel(s -> 4));

    /**
     * Passes true to FormingMachineBlock, with 5.0 / 12.0 strength and a constant light of 6.
     */
    public static final DeferredBlock<FormingMachineBlock> DOMAIN_ARCHIVE = BLOCKS.registerBlock("domain_archive",
            p -> new FormingMachineBlock(p, AllanexBlockEntities.DOMAIN_ARCHIVE, true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(5.0F, 12.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 6));

    /**
     * Resistance 24.0 is double the 12.0 of its tier but far below the 1200.0 of COLONY_CORE.
     */
    public static final DeferredBlock<BigMachineBlock> SEED_MATRIX = BLOCKS.registerBlock("seed_matrix",
            p -> new BigMachineBlock(p, AllanexBlockEntities.SEED_MATRIX,
                    BigMachineBlock.box(-1, 0, -1, 1, 2, 1), true),
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(8.0F, 24.0F).sound(SoundType.METAL)
                    .noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> 7));

    /**
     * Hardness 50.0 matches vanilla obsidian, so without the correct tool it mines very slowly and
     * drops nothing.
     */
    public static final DeferredBlock<BastionBlock> BASTION_BLOCK =
            BLOCKS.registerBlock("bastion_block",
                    BastionBlock::new,
                    p -> p.mapColor(MapColor.COLOR_BLACK)
                            .strength(50.0F, 1200.0F) // Super resistant (Blast Resistance 1200)
                            .sound(SoundType.STONE)
                            .requiresCorrectToolForDrops());

    /**
     * isValidSpawn returning false keeps mobs from spawning on it. The other two predicates stop
     * it from carrying redstone power and from suffocating entities inside it. MapColor.NONE
     * leaves it blank on maps. Its lambdas name the position pos because p is taken by the
     * enclosing lambda.
     */
    public static final DeferredBlock<BastionGlassBlock> BASTION_GLASS =
            BLOCKS.registerBlock("bastion_glass",
                    BastionGlassBlock::new,
                    p -> p.mapColor(MapColor.NONE)
                            .strength(50.0F, 1200.0F)
                            .sound(SoundType.GLASS)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()
                            .isValidSpawn((s, l, pos, type) -> false)
                            .isRedstoneConductor((s, l, pos) -> false)
                            .isSuffocating((s, l, pos) -> false));

    /**
     * Strength 8.0 / 1200.0 and a constant light of 7. The constructor receives the
     * FORGE_OF_ASCENSION block entity handle without calling get().
     */
    public static final DeferredBlock<ForgeOfAscensionBlock> FORGE_OF_ASCENSION =
            BLOCKS.registerBlock("forge_of_ascension",
                    p -> new ForgeOfAscensionBlock(p,
                            AllanexBlockEntities.FORGE_OF_ASCENSION),
                    p -> p.mapColor(MapColor.COLOR_BLACK).strength(8.0F, 1200.0F)
                            .sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops()
                            .lightLevel(s -> 7));

    /**
     * The private constructor keeps this class from being instantiated, so its fields are reached
     * only statically.
     */
    private AllanexBlocks() {}
}
