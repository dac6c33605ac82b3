// Stand-in for SmartBrainLib's brain owner interface (net.tslat.smartbrainlib.api.SmartBrainOwner).
package net.tslat.smartbrainlib.api;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.schedule.Activity;
import net.tslat.smartbrainlib.api.core.ActivityBuilder;
import net.tslat.smartbrainlib.api.core.SmartBrain;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/**
 * A living entity run by a smart brain: it names its sensors, the behaviours that always run,
 * its idle behaviours, further activities, and the order in which activities are tried.
 */
public interface SmartBrainOwner<T extends LivingEntity> {
    /**
     * Host seam in place of the library's mixin: this interface is initialised with any entity
     * class that owns a smart brain (before its first instance), which registers the brain maker
     * so that such entities are born with a {@link SmartBrain}. Not part of the library's API.
     */
    boolean SMART_BRAIN_INSTALLED = SmartBrain.install();

    List<? extends ExtendedSensor<? extends T>> getSensors(T entity);

    /** Behaviours that run whatever the activity (the core activity). */
    default List<? extends BehaviorControl<? super T>> getAlwaysRunningBehaviours(T entity) {
        return List.of();
    }

    /** The behaviours of the idle activity, the one chosen when no other applies. */
    default List<? extends BehaviorControl<? super T>> getIdleBehaviours(T entity) {
        return List.of();
    }

    /** Other activities; {@code activities} is the activation order. */
    default List<ActivityBuilder<? extends T>> getAdditionalActivities(T entity, Activity[] activities) {
        return List.of();
    }

    /**
     * The activities in the order they are tried; the first whose memory requirements hold runs.
     * Empty means: the additional activities in the order given, then idle.
     */
    default Activity[] getActivityActivationPriority() {
        return new Activity[0];
    }
}
