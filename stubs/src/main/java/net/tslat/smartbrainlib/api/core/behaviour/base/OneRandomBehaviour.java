// Stand-in for SmartBrainLib's weighted random behaviour group (net.tslat.smartbrainlib.api.core.behaviour.base.OneRandomBehaviour).
package net.tslat.smartbrainlib.api.core.behaviour.base;

import it.unimi.dsi.fastutil.objects.ObjectIntPair;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs one of its sub-behaviours picked at random by weight; a pick that cannot start gives way
 * to a new pick among the rest.
 */
public class OneRandomBehaviour<E extends LivingEntity> extends GroupBehaviour<E> {
    private final List<ObjectIntPair<ExtendedBehaviour<? super E>>> behaviours = new ArrayList<>();

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public OneRandomBehaviour(ObjectIntPair<? extends ExtendedBehaviour<? super E>>... behaviours) {
        for (ObjectIntPair<? extends ExtendedBehaviour<? super E>> pair : behaviours) {
            this.behaviours.add((ObjectIntPair<ExtendedBehaviour<? super E>>) pair);
        }
    }

    @Override
    protected @Nullable ExtendedBehaviour<? super E> pickBehaviour(ServerLevel level, E entity, long gameTime) {
        List<ObjectIntPair<ExtendedBehaviour<? super E>>> left = new ArrayList<>(behaviours);
        while (!left.isEmpty()) {
            int total = 0;
            for (ObjectIntPair<ExtendedBehaviour<? super E>> pair : left) total += Math.max(0, pair.rightInt());
            if (total <= 0) return null;
            int roll = entity.getRandom().nextInt(total);
            ObjectIntPair<ExtendedBehaviour<? super E>> picked = left.getLast();
            for (ObjectIntPair<ExtendedBehaviour<? super E>> pair : left) {
                roll -= Math.max(0, pair.rightInt());
                if (roll < 0) {
                    picked = pair;
                    break;
                }
            }
            if (picked.left().tryStart(level, entity, gameTime)) return picked.left();
            left.remove(picked);
        }
        return null;
    }
}
