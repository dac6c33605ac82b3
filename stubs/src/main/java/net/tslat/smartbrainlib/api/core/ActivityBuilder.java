// Stand-in for SmartBrainLib's activity builder (net.tslat.smartbrainlib.api.core.ActivityBuilder).
package net.tslat.smartbrainlib.api.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * One brain activity: its behaviours, highest priority first (the order given), and the memories
 * that must hold values for the activity to be chosen.
 */
public class ActivityBuilder<E extends LivingEntity> {
    private final Activity activity;
    private final List<BehaviorControl<? super E>> behaviours = new ArrayList<>();
    private final Set<MemoryModuleType<?>> requirements = new LinkedHashSet<>();

    private ActivityBuilder(Activity activity) {
        this.activity = activity;
    }

    public static <E extends LivingEntity> ActivityBuilder<E> create(Activity activity) {
        return new ActivityBuilder<>(activity);
    }

    /** Adds behaviours after those already added (so at lower priority). */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final <T extends E> ActivityBuilder<T> behaviours(BehaviorControl<? super T>... behaviours) {
        ActivityBuilder<T> self = (ActivityBuilder<T>) this;
        Collections.addAll(self.behaviours, behaviours);
        return self;
    }

    /** The activity is chosen only while each of these memories holds a value. */
    public ActivityBuilder<E> addMemoryRequirements(MemoryModuleType<?>... memories) {
        Collections.addAll(requirements, memories);
        return this;
    }

    Activity activity() {
        return activity;
    }

    List<BehaviorControl<? super E>> behaviourList() {
        return behaviours;
    }

    Set<MemoryModuleType<?>> requirements() {
        return requirements;
    }
}
