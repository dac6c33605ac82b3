// Stand-in for the game's fluid state (net.minecraft.world.level.material.FluidState).
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return owner == fluid && owner.isSource(this);
    }

    public int getAmount() {
        return owner.getAmount(this);
    }

    public float getOwnHeight() {
        return owner.getHeight(this);
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.is(tag);
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }

    /**
     * The horizontal direction this fluid runs at pos: towards lower neighbouring fluid or open
     * space, away from higher fluid of the same kind; zero on level water.
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Vec3.ZERO;
        float own = getOwnHeight();
        double fx = 0, fz = 0;
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos np = pos.relative(d);
            FluidState other = level.getFluidState(np);
            float diff;
            if (other.getType().isSame(owner)) {
                diff = own - other.getOwnHeight();
            } else if (other.isEmpty() && !level.getBlockState(np).blocksMotion()) {
                diff = own;
            } else {
                continue;
            }
            fx += d.getStepX() * diff;
            fz += d.getStepZ() * diff;
        }
        double len = Math.sqrt(fx * fx + fz * fz);
        // The result always has y = 0. In the game, FlowingFluid adds a downward part for falling
        // fluid beside solid faces, and for an open neighbour it counts same-kind fluid below that
        // neighbour. This stub does neither.
        return len < 1.0E-4 ? Vec3.ZERO : new Vec3(fx / len, 0.0, fz / len);
    }
}
