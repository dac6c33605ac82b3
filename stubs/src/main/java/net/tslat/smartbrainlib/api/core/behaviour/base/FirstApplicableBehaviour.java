// Stand-in for SmartBrainLib's first-applicable behaviour group (net.tslat.smartbrainlib.api.core.behaviour.base.FirstApplicableBehaviour).
package net.tslat.smartbrainlib.api.core.behaviour.base;

import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Runs the first of its sub-behaviours, in the order given, that is able to start. */
public class FirstApplicableBehaviour<E extends LivingEntity> extends GroupBehaviour<E> {
    private final List<ExtendedBehaviour<? super E>> behaviours;

    @SafeVarargs
    public FirstApplicableBehaviour(ExtendedBehaviour<? super E>... behaviours) {
        this.behaviours = List.of(behaviours);
    }

    @Override
    protected @Nullable ExtendedBehaviour<? super E> pickBehaviour(ServerLevel level, E entity, long gameTime) {
        for (ExtendedBehaviour<? super E> b : behaviours) {
            if (b.tryStart(level, entity, gameTime)) return b;
        }
        return null;
    }
}
