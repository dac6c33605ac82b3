// Stand-in for the game's block constants (net.minecraft.world.level.block.Blocks): the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Vanilla blocks, registered under minecraft:<name> when this class initialises, with the game's strengths. */
public class Blocks {
    public static final Block AIR = register("air", AirBlock::new, p().air().noCollision().replaceable());
    public static final Block STONE = register("stone", stone(1.5F, 6.0F, MapColor.STONE));
    /**
     * This is a plain Block here, unlike the game's grass block class. Sand and gravel (which
     * don't fall), the logs (no axis property), farmland and cobweb are likewise plain blocks that
     * keep only their properties.
     */
    public static final Block GRASS_BLOCK = register("grass_block", p().mapColor(MapColor.WOOD).strength(0.6F).randomTicks());
    /**
     * The game gives grass, dirt and farmland their own map colours and sand its own. Here they
     * use WOOD or WOOL.
     */
    public static final Block DIRT = register("dirt", p().mapColor(MapColor.WOOD).strength(0.5F));
    public static final Block COBBLESTONE = register("cobblestone", stone(2.0F, 6.0F, MapColor.STONE));
    public static final Block OAK_PLANKS = register("oak_planks", wood(2.0F, 3.0F));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", wood(2.0F, 3.0F));
    public static final Block BEDROCK = register("bedrock", p().mapColor(MapColor.STONE).instrument(NoteBlockInstrument.BASEDRUM)
            .strength(-1.0F, 3600000.0F).pushReaction(PushReaction.BLOCK));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            p().mapColor(MapColor.ICE).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            p().mapColor(MapColor.NETHER).replaceable().noCollision().randomTicks().strength(100.0F).lightLevel(s -> 15)
                    .pushReaction(PushReaction.DESTROY));
    public static final Block SAND = register("sand", p().mapColor(MapColor.WOOL).strength(0.5F));
    public static final Block GRAVEL = register("gravel", p().mapColor(MapColor.STONE).strength(0.6F));
    public static final Block IRON_ORE = register("iron_ore", stone(3.0F, 3.0F, MapColor.STONE));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", stone(4.5F, 3.0F, MapColor.DEEPSLATE));
    public static final Block COAL_ORE = register("coal_ore", stone(3.0F, 3.0F, MapColor.STONE));
    public static final Block OAK_LOG = register("oak_log", p().mapColor(MapColor.WOOD).strength(2.0F).ignitedByLava());
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", p().mapColor(MapColor.WOOD).strength(2.0F).ignitedByLava());
    public static final Block FARMLAND = register("farmland", p().mapColor(MapColor.WOOD).strength(0.6F));
    public static final Block SPRUCE_LOG = register("spruce_log", p().mapColor(MapColor.WOOD).strength(2.0F).ignitedByLava());
    public static final Block GLASS = register("glass", TransparentBlock::new, p().strength(0.3F).noOcclusion()
            .isValidSpawn((s, l, pos, t) -> false).isRedstoneConductor((s, l, pos) -> false)
            .isSuffocating((s, l, pos) -> false));
    public static final ColoredBlocks WOOL = new ColoredBlocks(
            register("white_wool", p().mapColor(MapColor.WOOL).strength(0.8F).ignitedByLava()));
    public static final Block GOLD_BLOCK = register("gold_block", p().mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(3.0F, 6.0F));
    public static final Block BRICKS = register("bricks", stone(2.0F, 6.0F, MapColor.COLOR_RED));
    public static final Block OBSIDIAN = register("obsidian", stone(50.0F, 1200.0F, MapColor.COLOR_BLACK));
    public static final Block FIRE = register("fire", FireBlock::new, p().mapColor(MapColor.COLOR_RED).replaceable().noCollision()
            .instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY));
    public static final Block CHEST = register("chest", ChestBlock::new, p().mapColor(MapColor.WOOD).strength(2.5F).ignitedByLava());
    public static final Block IRON_BLOCK = register("iron_block", p().mapColor(MapColor.METAL).requiresCorrectToolForDrops()
            .strength(5.0F, 6.0F).sound(SoundType.METAL));
    public static final Block DIAMOND_ORE = register("diamond_ore", stone(3.0F, 3.0F, MapColor.STONE));
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, stone(3.5F, 3.5F, MapColor.STONE)
            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final Block OAK_SIGN = register("oak_sign", StandingSignBlock::new, p().mapColor(MapColor.WOOD).noCollision()
            .strength(1.0F).ignitedByLava());
    public static final Block OAK_FENCE = register("oak_fence", FenceBlock::new, wood(2.0F, 3.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", stone(1.5F, 6.0F, MapColor.STONE));
    public static final Block COBWEB = register("cobweb", p().mapColor(MapColor.WOOL).noCollision().requiresCorrectToolForDrops()
            .strength(4.0F).pushReaction(PushReaction.DESTROY));
    public static final Block SEA_LANTERN = register("sea_lantern", p().mapColor(MapColor.QUARTZ).strength(0.3F).lightLevel(s -> 15));
    public static final Block BARREL = register("barrel", BarrelBlock::new, wood(2.5F, 2.5F));
    public static final Block BLAST_FURNACE = register("blast_furnace", BlastFurnaceBlock::new, stone(3.5F, 3.5F, MapColor.STONE)
            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final Block SMOOTH_STONE = register("smooth_stone", stone(2.0F, 6.0F, MapColor.STONE));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", stone(1.5F, 6.0F, MapColor.STONE));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, p().mapColor(MapColor.WOOD).strength(2.0F)
            .noOcclusion().ignitedByLava().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block BLACKSTONE = register("blackstone", stone(1.5F, 6.0F, MapColor.COLOR_BLACK));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", stone(2.0F, 6.0F, MapColor.COLOR_BLACK));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", stone(1.5F, 6.0F, MapColor.COLOR_BLACK));
    public static final Block END_STONE = register("end_stone", stone(3.0F, 9.0F, MapColor.QUARTZ));
    public static final Block IRON_CHAIN = register("iron_chain", p().mapColor(MapColor.NONE).requiresCorrectToolForDrops()
            .strength(5.0F, 6.0F).noOcclusion());
    public static final Block COPPER_ORE = register("copper_ore", stone(3.0F, 3.0F, MapColor.STONE));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", stone(5.0F, 6.0F, MapColor.METAL));
    public static final Block CALCITE = register("calcite", stone(0.75F, 0.75F, MapColor.TERRACOTTA_ORANGE));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", p().mapColor(MapColor.DEEPSLATE)
            .strength(55.0F, 1200.0F));
    public static final Block DEEPSLATE = register("deepslate", stone(3.0F, 6.0F, MapColor.DEEPSLATE));
    public static final Block GOLD_ORE = register("gold_ore", stone(3.0F, 3.0F, MapColor.STONE));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", stone(4.5F, 3.0F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", stone(4.5F, 3.0F, MapColor.DEEPSLATE));

    private Blocks() {}

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.of();
    }

    /** A stone-like block: needs a pickaxe to drop. */
    private static BlockBehaviour.Properties stone(float hardness, float resistance, MapColor color) {
        return p().mapColor(color).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(hardness, resistance);
    }

    private static BlockBehaviour.Properties wood(float hardness, float resistance) {
        return p().mapColor(MapColor.WOOD).strength(hardness, resistance).ignitedByLava();
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
