// Stand-in for SmartBrainLib's nearby living entities sensor (net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/**
 * Remembers the living entities around (16 blocks each way unless set), nearest first
 * (NEAREST_LIVING_ENTITIES), and those of them in sight (NEAREST_VISIBLE_LIVING_ENTITIES).
 */
public class NearbyLivingEntitySensor<E extends LivingEntity> extends ExtendedSensor<E> {
    private static final SensorType<NearbyLivingEntitySensor<?>> TYPE = new SensorType<>(NearbyLivingEntitySensor::new);

    private double radiusXZ = 16.0;
    private double radiusY = 16.0;

    /** Scans this far sideways and this far up and down. */
    public NearbyLivingEntitySensor<E> setRadius(double xz, double y) {
        this.radiusXZ = xz;
        this.radiusY = y;
        return this;
    }

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return TYPE;
    }

    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        return List.of(MemoryModuleType.NEAREST_LIVING_ENTITIES, MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES);
    }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                        entity.getBoundingBox().inflate(radiusXZ, radiusY, radiusXZ), e -> e != entity && e.isAlive())
                .stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(entity))).toList();
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES, nearby);
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES, new NearestVisibleLivingEntities(entity, nearby));
    }
}
