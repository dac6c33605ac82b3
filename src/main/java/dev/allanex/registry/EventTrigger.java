package dev.allanex.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.triggers.ContextAwarePredicate;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.EntityPredicate;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Criterion trigger that fires on named events; an instance matches when its configured
 * event name equals the fired one.
 *
 * Three triggers are registered:
 *   • allanex:colony_event
 *   • allanex:worker_event
 *   • allanex:equipment_event
 */
public final class EventTrigger extends SimpleCriterionTrigger<EventTrigger.Instance> {

    /**
     * The entries exist, and the holders below resolve, only after this register is attached to
     * the mod event bus and registration has run.
     */
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
        DeferredRegister.create(Registries.TRIGGER_TYPE, "allanex");

    /**
     * These are three separate instances of the same class. An event fired through COLONY reaches
     * only criteria declared as allanex:colony_event, even when another trigger uses the same
     * event name.
     */
    public static final DeferredHolder<CriterionTrigger<?>, EventTrigger> COLONY =
        TRIGGERS.register("colony_event", EventTrigger::new);
    public static final DeferredHolder<CriterionTrigger<?>, EventTrigger> WORKER =
        TRIGGERS.register("worker_event", EventTrigger::new);
    public static final DeferredHolder<CriterionTrigger<?>, EventTrigger> EQUIPMENT =
        TRIGGERS.register("equipment_event", EventTrigger::new);

    /**
     * Decodes the conditions of each advancement criterion that names one of these triggers.
     */
    @Override public Codec<Instance> codec() { return Instance.CODEC; }

    /** Fire the named event for a player. */
    public void fire(ServerPlayer player, String event) {
        // The name match is exact and case-sensitive. trigger() also tests the optional player
        // condition, so a criterion completes only when both hold.
        trigger(player, inst -> inst.event().equals(event));
    }

    public record Instance(Optional<ContextAwarePredicate> player, String event)
            implements SimpleCriterionTrigger.SimpleInstance {
        /**
         * "player" may be absent, and then any player qualifies. "event" is required, so a
         * criterion without it fails to decode.
         */
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
            EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
            Codec.STRING.fieldOf("event").forGetter(Instance::event)
        ).apply(i, Instance::new));
    }
}
