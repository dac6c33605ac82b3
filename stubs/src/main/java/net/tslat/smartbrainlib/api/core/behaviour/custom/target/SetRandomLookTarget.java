// Stand-in for SmartBrainLib's random look target setter (net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetRandomLookTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/** Sets LOOK_TARGET to a random spot around the head (when there is none), kept for 20 to 39 ticks. */
public class SetRandomLookTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Absent<>(MemoryModuleType.LOOK_TARGET));
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    @Override
    protected void start(E entity) {
        RandomSource random = entity.getRandom();
        double yaw = random.nextDouble() * Math.PI * 2.0;
        double pitch = (random.nextDouble() - 0.5) * Math.PI / 3.0;
        Vec3 dir = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 at = entity.getEyePosition().add(dir.scale(4.0));
        entity.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(at), 20 + random.nextInt(20));
    }
}
