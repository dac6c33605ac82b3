// Stand-in for SmartBrainLib's idle behaviour (net.tslat.smartbrainlib.api.core.behaviour.custom.misc.Idle).
package net.tslat.smartbrainlib.api.core.behaviour.custom.misc;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/** Occupies its slot and does nothing for its run time, so nothing else of its group starts meanwhile. */
public class Idle<E extends LivingEntity> extends ExtendedBehaviour<E> {
    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of();
    }
}
