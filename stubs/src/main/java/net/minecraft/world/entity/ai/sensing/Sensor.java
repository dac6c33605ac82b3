// Stand-in for the game's brain sensor (net.minecraft.world.entity.ai.sensing.Sensor).
package net.minecraft.world.entity.ai.sensing;

import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Fills brain memories from the world every scanRate ticks. */
public abstract class Sensor<E extends LivingEntity> {
    /**
     * Unlike the game, which shares one thread-safe random among its sensors, this stub uses a
     * plain RandomSource.create().
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int DEFAULT_SCAN_RATE = 20;

    private final int scanRate;
    private long timeToTick;

    public Sensor(int scanRate) {
        this.scanRate = scanRate;
        this.timeToTick = RANDOM.nextInt(scanRate);
    }

    public Sensor() {
        this(DEFAULT_SCAN_RATE);
    }

    public final void tick(ServerLevel level, E entity) {
        if (--timeToTick <= 0L) {
            timeToTick = scanRate;
            doTick(level, entity);
        }
    }

    protected abstract void doTick(ServerLevel level, E entity);

    public abstract Set<MemoryModuleType<?>> requires();
}
