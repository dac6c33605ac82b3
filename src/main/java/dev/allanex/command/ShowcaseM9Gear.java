/*
 * Lays out a static gear display: a blackstone pad with a gold-and-obsidian band, an armor stand
 * wearing the charged aegis set with a lance and a multitool, a second stand holding the blade,
 * and a beam visual sent to nearby clients. Every item goes through charged() before it is
 * equipped. The piece has no tick driver, so the beam is the only timed part and it lasts
 * BEAM_TICKS.
 */
package dev.allanex.command;

import dev.allanex.equipment.AegisMultitoolItem;
import dev.allanex.equipment.EnchantMode;
import dev.allanex.equipment.PoweredItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Slot 2 of the M9 showcase: the full charged aegis set on an armor stand, with an Aegis Blade
 * propped alongside on a second stand and a Singularity Lance beam from the suit.
 */
public final class ShowcaseM9Gear {
    private ShowcaseM9Gear() {
    }

    public static void buildGear(ServerLevel level, BlockPos origin) {
        // Dark pad with a gold-and-obsidian band.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(0, -1, 0), origin.offset(19, -1, 19))) {
            level.setBlock(p, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
        }
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(4, 0, 17), origin.offset(14, 4, 17))) {
            // Gold where x + y is a multiple of 3, which gives diagonal stripes: x 4, y 2 sums to
            // 6 and is gold, while x 5, y 0 sums to 5 and is obsidian.
            boolean gold = (p.getX() + p.getY()) % 3 == 0;
            level.setBlock(p, (gold ? Blocks.GOLD_BLOCK : Blocks.OBSIDIAN).defaultBlockState(), 3);
        }

        ArmorStand suit = stand(level, origin.offset(9, 0, 4));
        suit.setItemSlot(EquipmentSlot.HEAD, charged(AllanexItems.AEGIS_HELMET.get()));
        suit.setItemSlot(EquipmentSlot.CHEST, charged(AllanexItems.AEGIS_CHEST.get()));
        suit.setItemSlot(EquipmentSlot.LEGS, charged(AllanexItems.AEGIS_LEGS.get()));
        suit.setItemSlot(EquipmentSlot.FEET, charged(AllanexItems.AEGIS_BOOTS.get()));
        ItemStack lance = charged(AllanexItems.SINGULARITY_LANCE.get());
        // The mode is set on the stack before it goes into the slot, so the stand holds the
        // configured lance.
        lance.set(AllanexComponents.TOOL_MODE.get(), ToolMode.TERRAIN_DESTROY);
        suit.setItemSlot(EquipmentSlot.MAINHAND, lance);
        ItemStack multi = charged(AllanexItems.AEGIS_MULTITOOL.get());
        multi.set(AllanexComponents.TOOL_MODE.get(), ToolMode.AREA5);
        // The multitool gets FORTUNE through applyEnchant, which is handed the level's registry
        // access.
        AegisMultitoolItem.applyEnchant(multi, EnchantMode.FORTUNE, level.registryAccess());
        suit.setItemSlot(EquipmentSlot.OFFHAND, multi);

        // The blade on its own stand beside the suit.
        ArmorStand prop = stand(level, origin.offset(13, 0, 6));
        prop.setItemSlot(EquipmentSlot.MAINHAND, charged(AllanexItems.AEGIS_BLADE.get()));

        // A beam from the suit at the gold band.
        Vec3 from = suit.position().add(0, 1.4, 0.6);
        // The centre of the band block sits at z + 17.5, so the -0.5 shift puts the end point on
        // the band's face toward the suit at z + 17.
        Vec3 to = Vec3.atCenterOf(origin.offset(9, 1, 17)).add(0, 0.5, -0.5);
        // Sent only to players within 128 blocks of the start point, tied to the suit's entity id,
        // and kept for BEAM_TICKS (600 ticks, 30 seconds at 20 ticks per second).
        AllanexNetwork.toNear(level, from, 128.0,
                new BeamVisualPayload(suit.getId(), from, to, BEAM_TICKS, 0xFF7FFFF0, (byte) 0, 0.5f));
    }

    private static final int BEAM_TICKS = 600;

    private static ArmorStand stand(ServerLevel level, BlockPos at) {
        ArmorStand entity = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Arms must be shown, or the main-hand and off-hand items set on the stand would not be
        // visible.
        entity.setShowArms(true);
        level.addFreshEntity(entity);
        return entity;
    }

    private static ItemStack charged(Item item) {
        ItemStack stack = new ItemStack(item);
        // Integer.MAX_VALUE is requested, and any limit is left to PoweredItem.setEnergy.
        PoweredItem.setEnergy(stack, Integer.MAX_VALUE);
        return stack;
    }
}
