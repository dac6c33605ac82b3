// Stand-in for the game's container drop helpers (net.minecraft.world.Containers).
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    /** Spills the stack as item entities in chunks of 10 to 30 inside the block at (x, y, z). */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource random = level.getRandom();
        double width = 0.25;
        double span = 1.0 - width;
        double px = Math.floor(x) + random.nextDouble() * span + width / 2;
        double py = Math.floor(y) + random.nextDouble() * span;
        double pz = Math.floor(z) + random.nextDouble() * span + width / 2;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, px, py, pz, stack.split(random.nextInt(21) + 10));
            entity.setDeltaMovement(random.nextGaussian() * 0.05, 0.2 + random.nextGaussian() * 0.05,
                    random.nextGaussian() * 0.05);
            level.addFreshEntity(entity);
        }
    }
}
