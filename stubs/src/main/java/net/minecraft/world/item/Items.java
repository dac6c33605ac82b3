// Stand-in for the game's vanilla items, the ones the mod names (net.minecraft.world.item.Items).
package net.minecraft.world.item;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public class Items {
    /**
     * Air is a plain BlockItem in this stub, whereas the game gives it its own AirItem class.
     */
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS, p -> fuel(p, 300));
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG, p -> fuel(p, 300));
    public static final Item COPPER_ORE = registerBlock(Blocks.COPPER_ORE);
    public static final Item RAW_IRON_BLOCK = registerBlock(Blocks.RAW_IRON_BLOCK);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK);
    public static final Item OBSIDIAN = registerBlock(Blocks.OBSIDIAN);
    public static final Item CHEST = registerBlock(Blocks.CHEST, p -> fuel(p, 300));
    public static final Item OAK_FENCE = registerBlock(Blocks.OAK_FENCE, p -> fuel(p, 300));
    public static final Item END_STONE = registerBlock(Blocks.END_STONE);
    public static final Item IRON_CHAIN = registerBlock(Blocks.IRON_CHAIN);
    /**
     * Redstone and string are plain items in this stub; in the game each one places its block
     * (redstone wire, tripwire) when used.
     */
    public static final Item REDSTONE = registerItem("redstone", p -> p);
    /**
     * A plain BlockItem in this stub, unlike the game's SignItem, which can also place the wall
     * sign.
     */
    public static final Item OAK_SIGN = registerBlock(Blocks.OAK_SIGN, p -> fuel(p.stacksTo(16), 200));
    public static final Item COAL = registerItem("coal", p -> fuel(p, 1600));
    public static final Item DIAMOND = registerItem("diamond", p -> p);
    public static final Item RAW_IRON = registerItem("raw_iron", p -> p);
    public static final Item RAW_COPPER = registerItem("raw_copper", p -> p);
    public static final Item RAW_GOLD = registerItem("raw_gold", p -> p);
    public static final Item IRON_INGOT = registerItem("iron_ingot", p -> p);
    public static final Item COPPER_INGOT = registerItem("copper_ingot", p -> p);
    public static final Item GOLD_INGOT = registerItem("gold_ingot", p -> p);
    /**
     * The netherite items in this stub lack the fire resistance the game gives them.
     */
    public static final Item NETHERITE_INGOT = registerItem("netherite_ingot", p -> p);
    public static final Item IRON_PICKAXE = registerItem("iron_pickaxe", p -> p.pickaxe(ToolMaterial.IRON, 1.0F, -2.8F));
    public static final Item DIAMOND_PICKAXE = registerItem("diamond_pickaxe", p -> p.pickaxe(ToolMaterial.DIAMOND, 1.0F, -2.8F));
    public static final Item NETHERITE_SHOVEL = registerItem("netherite_shovel", p -> p.shovel(ToolMaterial.NETHERITE, 1.5F, -3.0F));
    public static final Item NETHERITE_PICKAXE = registerItem("netherite_pickaxe", p -> p.pickaxe(ToolMaterial.NETHERITE, 1.0F, -2.8F));
    public static final Item NETHERITE_AXE = registerItem("netherite_axe", p -> p.axe(ToolMaterial.NETHERITE, 5.0F, -3.0F));
    public static final Item NETHERITE_HOE = registerItem("netherite_hoe", p -> p.hoe(ToolMaterial.NETHERITE, -4.0F, 0.0F));
    public static final Item STICK = registerItem("stick", p -> fuel(p, 100));
    public static final Item STRING = registerItem("string", p -> p);
    public static final Item LEATHER_HELMET = registerItem("leather_helmet", p -> p.humanoidArmor(ArmorMaterials.LEATHER, ArmorType.HELMET));
    public static final Item IRON_NUGGET = registerItem("iron_nugget", p -> p);
    public static final Item GOLD_NUGGET = registerItem("gold_nugget", p -> p);
    public static final Item COPPER_NUGGET = registerItem("copper_nugget", p -> p);
    /**
     * The bucket, the water bucket and the lead are plain items in this stub, not the game's
     * bucket and lead classes.
     */
    public static final Item BUCKET = registerItem("bucket", p -> p.stacksTo(16));
    public static final Item WATER_BUCKET = registerItem("water_bucket", p -> p.craftRemainder(BUCKET).stacksTo(1));
    public static final Item LEAD = registerItem("lead", p -> p);

    // The item forms of the other vanilla blocks here (fire and the fluids have none), so that
    // Block.asItem and the block's own drop answer as in the game.
    static {
        for (Block b : new Block[]{Blocks.BEDROCK, Blocks.BLACKSTONE, Blocks.BLAST_FURNACE, Blocks.BRICKS, Blocks.CALCITE,
                Blocks.CAMPFIRE, Blocks.COAL_ORE, Blocks.COBWEB, Blocks.DEEPSLATE, Blocks.DEEPSLATE_COPPER_ORE,
                Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DIAMOND_ORE, Blocks.FARMLAND, Blocks.FURNACE,
                Blocks.GILDED_BLACKSTONE, Blocks.GLASS, Blocks.GOLD_BLOCK, Blocks.GOLD_ORE, Blocks.GRASS_BLOCK, Blocks.GRAVEL,
                Blocks.IRON_ORE, Blocks.POLISHED_ANDESITE, Blocks.POLISHED_BLACKSTONE, Blocks.REINFORCED_DEEPSLATE, Blocks.SAND,
                Blocks.SEA_LANTERN, Blocks.SMOOTH_STONE, Blocks.STONE_BRICKS, Blocks.WOOL.white()}) {
            registerBlock(b);
        }
        for (Block b : new Block[]{Blocks.BARREL, Blocks.SPRUCE_LOG, Blocks.SPRUCE_PLANKS, Blocks.STRIPPED_OAK_LOG}) {
            registerBlock(b, p -> fuel(p, 300));
        }
    }

    private static Item.Properties fuel(Item.Properties p, int ticks) {
        return p.component(DataComponents.COOKING_FUEL, new CookingFuel(new ResolvableInt.Constant(ticks)));
    }

    private static Item registerBlock(Block block) {
        return registerBlock(block, p -> p);
    }

    private static Item registerBlock(Block block, UnaryOperator<Item.Properties> properties) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return register(id, p -> new BlockItem(block, p), properties);
    }

    private static Item registerItem(String name, UnaryOperator<Item.Properties> properties) {
        return register(Identifier.withDefaultNamespace(name), Item::new, properties);
    }

    private static Item register(Identifier id, Function<Item.Properties, Item> factory, UnaryOperator<Item.Properties> properties) {
        Item.Properties p = properties.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, factory.apply(p));
    }
}
