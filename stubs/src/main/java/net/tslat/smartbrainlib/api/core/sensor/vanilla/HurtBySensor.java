// Stand-in for SmartBrainLib's hurt-by sensor (net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/** Remembers the last damage taken (HURT_BY) and the living entity that dealt it (HURT_BY_ENTITY). */
public class HurtBySensor extends ExtendedSensor<LivingEntity> {
    private static final SensorType<HurtBySensor> TYPE = new SensorType<>(HurtBySensor::new);

    private Consumer<LivingEntity> afterScanning = e -> {
    };

    /** Calls back after every scan, with the entity the sensor belongs to. */
    @SuppressWarnings("unchecked")
    public <E extends LivingEntity> ExtendedSensor<E> afterScanning(Consumer<E> callback) {
        this.afterScanning = e -> callback.accept((E) e);
        return (ExtendedSensor<E>) (ExtendedSensor<?>) this;
    }

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return TYPE;
    }

    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        return List.of(MemoryModuleType.HURT_BY, MemoryModuleType.HURT_BY_ENTITY);
    }

    @Override
    protected void doTick(ServerLevel level, LivingEntity entity) {
        DamageSource source = entity.getLastDamageSource();
        if (source == null) {
            entity.getBrain().eraseMemory(MemoryModuleType.HURT_BY);
        } else {
            entity.getBrain().setMemory(MemoryModuleType.HURT_BY, source);
        }
        LivingEntity attacker = source != null && source.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker != null && attacker.isAlive() && attacker.level() == level) {
            entity.getBrain().setMemory(MemoryModuleType.HURT_BY_ENTITY, attacker);
        } else {
            LivingEntity known = entity.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null);
            // A remembered attacker is forgotten once it is dead or gone to another level.
            if (known != null && (!known.isAlive() || known.level() != level)) {
                entity.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
            }
        }
        afterScanning.accept(entity);
    }
}
