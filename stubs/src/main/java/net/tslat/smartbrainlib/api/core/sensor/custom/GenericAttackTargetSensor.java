// Stand-in for SmartBrainLib's attack target sensor (net.tslat.smartbrainlib.api.core.sensor.custom.GenericAttackTargetSensor).
package net.tslat.smartbrainlib.api.core.sensor.custom;

import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.monster.Enemy;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/**
 * Picks a target among the visible living entities (NEAREST_VISIBLE_LIVING_ENTITIES, filled by a
 * living entity sensor) and remembers it as NEAREST_ATTACKABLE; by default the nearest enemy.
 */
public class GenericAttackTargetSensor<E extends LivingEntity> extends ExtendedSensor<E> {
    private static final SensorType<GenericAttackTargetSensor<?>> TYPE = new SensorType<>(GenericAttackTargetSensor::new);

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return TYPE;
    }

    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        return List.of(MemoryModuleType.NEAREST_ATTACKABLE);
    }

    /** The target among those in sight, or null. */
    protected @Nullable LivingEntity findMatches(E entity, NearestVisibleLivingEntities visible) {
        return visible.findClosest(e -> e instanceof Enemy && e.isAlive()).orElse(null);
    }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        NearestVisibleLivingEntities visible = entity.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES)
                .orElse(NearestVisibleLivingEntities.empty());
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_ATTACKABLE, findMatches(entity, visible));
    }
}
