// Stand-in for the game's listener-keeping trigger base (net.minecraft.advancements.triggers.SimpleCriterionTrigger).
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/** Keeps the listeners per player; trigger() runs those whose instance passes the test. */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new ConcurrentHashMap<>();

    @Override
    public final void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, a -> ConcurrentHashMap.newKeySet()).add(listener);
    }

    @Override
    public final void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> set = players.get(advancements);
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) players.remove(advancements);
        }
    }

    @Override
    public final void removePlayerListeners(PlayerAdvancements advancements) { players.remove(advancements); }

    /**
     * Awards every listened criterion of this player whose instance passes the test. The instance's
     * player condition is not evaluated: the stand-in has no entity predicates.
     */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<T>> set = players.get(advancements);
        if (set == null || set.isEmpty()) return;
        List<Listener<T>> matched = new ArrayList<>();
        for (Listener<T> l : set) if (test.test(l.trigger())) matched.add(l);
        for (Listener<T> l : matched) l.run(advancements);
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
