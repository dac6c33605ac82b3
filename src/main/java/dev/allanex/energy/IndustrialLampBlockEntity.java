/*
 * A grid consumer lamp that spends 1 unit of buffered power each server tick to stay lit, and
 * whose LIT block state records whether that draw succeeded. The grid fills the buffer, up to 2
 * units per transfer while it has room, and `scheduleDark` can order the buffer emptied at a given
 * tick, after which the lamp goes dark.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class IndustrialLampBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, JadeInfo {
    private final EnergyBuffer buffer = new EnergyBuffer(40, 2, 0, this::setChanged);
    /** Tick at which all stored power is dropped; Long.MAX_VALUE when none is scheduled. */
    private long darkAt = Long.MAX_VALUE;

    public IndustrialLampBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.INDUSTRIAL_LAMP.get(), pos, state);
    }

    public void scheduleDark(long tick) {
        // Taking the minimum keeps the earliest request, so a later call can never postpone a
        // pending blackout.
        darkAt = Math.min(darkAt, tick);
    }

    public boolean lit() {
        return getBlockState().getValue(IndustrialLampBlock.LIT);
    }

    @Override public void serverTick() {
        long now = level.getGameTime();
        if (now >= darkAt) {
            // With the buffer empty, the one-unit draw below fails, so the lamp goes dark on this
            // same tick.
            buffer.drain(buffer.stored());  // the scheduled moment has come: the stored power is dropped
            darkAt = Long.MAX_VALUE;
        }
        // Lit while it can draw its unit of power; flickers once the buffer runs low. Dark otherwise.
        boolean on = buffer.drain(1) == 1
                && (buffer.stored() >= 20 || Math.floorMod((now / 3) + worldPosition.asLong(), 5) != 0);
        // When under 20 units remain, the lamp is off in one of every five three-tick windows. Its
        // position shifts the phase, so neighbouring lamps flicker apart. The state is written
        // only when it changes, with flag 2 updating clients.
        if (on != lit()) level.setBlock(worldPosition, getBlockState().setValue(IndustrialLampBlock.LIT, on), 2);
    }

    @Override public GridMember.Role gridRole() { return GridMember.Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 0; }
    /**
     * Intake is offered only while the buffer has room, so a full lamp takes nothing.
     */
    @Override public int gridMaxIn() { return buffer.room() > 0 ? 2 : 0; }
    @Override public int workDraw() { return 1; }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "power"; }
    @Override public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Without an "energy" child, the buffer keeps its freshly constructed state.
        in.child("energy").ifPresent(buffer::deserialize);
    }
}
