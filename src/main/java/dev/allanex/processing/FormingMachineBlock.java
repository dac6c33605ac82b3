/*
 * A machine block that keeps all of MachineBlock's behaviour and only reports HORIZONTAL as its
 * facing mode. The two-argument constructor passes false for geo.
 */
package dev.allanex.processing;

import dev.allanex.registry.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** A forming machine: standard {@link MachineBlock} plus a horizontal facing. */
public class FormingMachineBlock extends MachineBlock {

    public FormingMachineBlock(Properties props, Supplier<? extends BlockEntityType<?>> type) {
        this(props, type, false);
    }

    public FormingMachineBlock(Properties props, Supplier<? extends BlockEntityType<?>> type, boolean geo) {
        super(props, type, geo);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }
}
