package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

/** A storage bank that can also take in lightning and shows its charge as stripes on the block. */
public class CapacitorBankBlockEntity extends StorageBankBlockEntity {
    public static final int CAPACITY = 50_000;

    public CapacitorBankBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CAPACITOR_BANK.get(), pos, state, CAPACITY, 2048, 512, 1e-4, 1);
    }

    /** Fills the buffer with up to {@code fe}, plays the charge sound if anything went in, and returns the amount taken. */
    public int absorbLightning(int fe) {
        // Near full, the fill can take less than fe. Only what went in is returned, and the caller
        // keeps the rest.
        int got = buffer().fill(fe);
        if (got > 0) {
            level.playSound(null, worldPosition, AllanexSounds.of("capacitor.charge"),
                    SoundSource.BLOCKS, 0.6F, 1.2F);
            // This syncs at once rather than waiting for a later save or tick.
            syncNow();
        }
        return got;
    }

    @Override
    public void serverTick() {
        super.serverTick();
        int stripes = stripes();
        // The block state is rewritten only when the stripe count changes. Flag 2 updates clients
        // without a neighbour update.
        if (getBlockState().getValue(CapacitorBankBlock.CHARGE) != stripes) {
            level.setBlock(worldPosition, getBlockState().setValue(CapacitorBankBlock.CHARGE, stripes), 2);
        }
    }

    public int stripes() {
        // The count rounds up, so any charge shows at least one stripe: 1 FE gives 1 stripe,
        // 50,000 gives 4. The min keeps an overfilled buffer at 4.
        return Math.min(4, (int) Math.ceil(4.0 * buffer().stored() / CAPACITY));
    }
}
