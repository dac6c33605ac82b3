package dev.allanex.equipment;

import dev.allanex.registry.AllanexComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Vantite-grade powered tool with single-block, 3×3 and vein modes. */
public class VantiteExcavatorItem extends PoweredItem implements ModalItem {

    public static final int CAPACITY = 2_000_000;
    public static final int INPUT = 5_000;
    public static final int BLOCK_COST = 250;
    public static final int VEIN_COST = 400;

    public VantiteExcavatorItem(Item.Properties props) {
        super(props, CAPACITY, INPUT, BLOCK_COST);
    }

    /**
     * A stack with no mode set is not in vein mode.
     */
    public static boolean vein(ItemStack stack) {
        return stack.get(AllanexComponents.TOOL_MODE.get()) == ToolMode.VEIN;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Outside vein mode the base tool's handling applies.
        if (!vein(stack)) return super.mineBlock(stack, level, state, pos, miner);
        // in vein mode each mined block costs VEIN_COST instead of the normal handling; blocks that
        // break instantly cost nothing
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) != 0.0f && energy(stack) > 0) {
            setEnergy(stack, energy(stack) - VEIN_COST);
        }
        return true;
    }

    @Override
    public List<ToolMode> modes() {
        return List.of(ToolMode.SINGLE, ToolMode.AREA3, ToolMode.VEIN);
    }

    /** Full speed in single-block mode; the other modes dig at half speed. */
    @Override
    public float areaSpeed(ToolMode mode) {
        // Applies to both AREA3 and VEIN.
        return mode == ToolMode.SINGLE ? 1.0f : 0.5f;
    }
}
