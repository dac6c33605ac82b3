// Stand-in for the game's visible-entities memory value (net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities).
package net.minecraft.world.entity.ai.memory;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.world.entity.LivingEntity;

/** The nearby living entities (nearest first) that the owner can see. */
public class NearestVisibleLivingEntities {
    private static final NearestVisibleLivingEntities EMPTY = new NearestVisibleLivingEntities(List.of());
    private final List<LivingEntity> nearbyEntities;

    private NearestVisibleLivingEntities(List<LivingEntity> visible) {
        this.nearbyEntities = List.copyOf(visible);
    }

    /** Keeps those of the nearby entities (nearest first) the owner has a line of sight to. */
    public NearestVisibleLivingEntities(LivingEntity owner, List<LivingEntity> nearby) {
        this(nearby.stream().filter(owner::hasLineOfSight).toList());
    }

    public static NearestVisibleLivingEntities empty() {
        return EMPTY;
    }

    public Optional<LivingEntity> findClosest(Predicate<LivingEntity> predicate) {
        return find(predicate).findFirst();
    }

    public Stream<LivingEntity> find(Predicate<LivingEntity> predicate) {
        return nearbyEntities.stream().filter(predicate);
    }

    public boolean contains(LivingEntity entity) {
        return nearbyEntities.contains(entity);
    }

    public boolean contains(Predicate<LivingEntity> predicate) {
        return nearbyEntities.stream().anyMatch(predicate);
    }
}
