/*
 * Builds the product-rule showcase relative to origin o. It places a Forge of Ascension at
 * o+(6,0,6) and stocks three of its slots, spawns an armor stand in full AEGIS armor at
 * o+(11.5,0,6.5), and raises a 14-wide, 4-high bastion wall at z+14 with a glass window. The forge
 * is placed first, and a failed placement throws before the stand or the wall exist.
 */
package dev.allanex.command;

import dev.allanex.equipment.ForgeOfAscensionBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Showcase of the product rule: a stocked Forge of Ascension, an armor stand
 * wearing the full AEGIS set, and a bastion wall with a glass window.
 */
public final class ShowcaseM9Rule {
    private ShowcaseM9Rule() {}

    public static void buildRule(ServerLevel level, BlockPos o) {
        BlockPos forge = o.offset(6, 0, 6);
        // A false result from placeBigAt aborts the whole showcase with an exception naming the
        // forge position, so nothing else is built on a blocked site.
        if (!TestM1.placeBigAt(level, forge, AllanexBlocks.FORGE_OF_ASCENSION.get(), Direction.SOUTH)) {
            throw new IllegalStateException(
                    "showcase m9 rule: the Forge of Ascension footprint at "
                            + forge.toShortString() + " is not free");
        }
        // If the block entity at the forge position is not a forge, the forge stays empty and the
        // build carries on.
        if (level.getBlockEntity(forge) instanceof ForgeOfAscensionBlockEntity fe) {
            fe.inventory().put(0, new ItemStack(AllanexItems.AEGIS_PLATE.get(), 24));
            fe.inventory().put(1, new ItemStack(AllanexItems.AI_CORE.get(), 4));
            fe.inventory().put(2, new ItemStack(AllanexItems.NANITE_PASTE.get(), 22));
        }

        // Armor stand wearing the full AEGIS set.
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
        // The .5 offsets center the stand on block (11, 6) relative to o, and yaw 90 turns it to
        // face along negative x.
        stand.snapTo(o.getX() + 11.5, o.getY(), o.getZ() + 6.5, 90f, 0f);
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(AllanexItems.AEGIS_HELMET.get()));
        stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AllanexItems.AEGIS_CHEST.get()));
        stand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AllanexItems.AEGIS_LEGS.get()));
        stand.setItemSlot(EquipmentSlot.FEET, new ItemStack(AllanexItems.AEGIS_BOOTS.get()));
        level.addFreshEntity(stand);

        // Wall of bastion blocks with a glass window in the middle.
        for (int x = 0; x < 14; x++) {
            for (int y = 0; y < 4; y++) {
                // Glass fills columns 5–8 and rows 1–2, a 4×2 window that sits at o.x+8 to o.x+11
                // after the +3 offset; the bottom and top rows stay solid bastion.
                Block wall = x >= 5 && x <= 8 && y >= 1 && y <= 2
                        ? AllanexBlocks.BASTION_GLASS.get() : AllanexBlocks.BASTION_BLOCK.get();
                level.setBlock(o.offset(3 + x, y, 14), wall.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}
