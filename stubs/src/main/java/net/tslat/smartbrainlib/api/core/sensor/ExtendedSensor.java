// Stand-in for SmartBrainLib's sensor base (net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor).
package net.tslat.smartbrainlib.api.core.sensor;

import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.ai.sensing.SensorType;

/** A brain sensor that scans every {@link #scanRate} ticks (20 unless set) and fills its memories. */
public abstract class ExtendedSensor<E extends LivingEntity> extends Sensor<E> {
    private int scanRate = 20;
    private int untilScan;

    protected ExtendedSensor() {
        super(1);
    }

    /** Scans once every {@code ticks} ticks; answers this sensor, typed for the entity it is given to. */
    @SuppressWarnings("unchecked")
    public <T extends E> ExtendedSensor<T> scanRate(int ticks) {
        this.scanRate = Math.max(1, ticks);
        return (ExtendedSensor<T>) this;
    }

    public abstract SensorType<? extends ExtendedSensor<?>> type();

    /** The memories this sensor writes. */
    public abstract List<MemoryModuleType<?>> memoriesUsed();

    @Override
    public Set<MemoryModuleType<?>> requires() {
        return Set.copyOf(memoriesUsed());
    }

    /** The smart brain's tick: a scan when the rate says so (the first tick scans at once). */
    public void scan(ServerLevel level, E entity) {
        if (--untilScan > 0) return;
        untilScan = scanRate;
        doTick(level, entity);
    }
}
