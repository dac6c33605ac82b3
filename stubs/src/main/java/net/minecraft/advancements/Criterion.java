// Stand-in for the game's advancement criterion (net.minecraft.advancements.Criterion).
package net.minecraft.advancements;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.Map;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.util.Unit;

/**
 * A trigger and its conditions: {"trigger": "ns:id", "conditions": {...}}. A trigger id that is not
 * registered (a vanilla trigger the stand-in lacks) decodes to a criterion that never fires by itself.
 */
public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    public static final Codec<Criterion<?>> CODEC = new Codec<>() {
        @Override
        public <V> DataResult<V> encode(Criterion<?> input, DynamicOps<V> ops, V prefix) { return encodeTyped(input, ops, prefix); }

        @Override
        public <V> DataResult<Pair<Criterion<?>, V>> decode(DynamicOps<V> ops, V input) {
            DataResult<MapLike<V>> map = ops.getMap(input);
            if (map.result().isEmpty()) return DataResult.error(() -> "Criterion is not a map: " + input);
            V triggerId = map.result().get().get("trigger");
            if (triggerId == null) return DataResult.error(() -> "Criterion has no trigger: " + input);
            V conditions = map.result().get().get("conditions");
            V cond = conditions != null ? conditions : ops.emptyMap();
            return Identifier.CODEC.parse(ops, triggerId).flatMap(id -> {
                CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(id);
                DataResult<Criterion<?>> c = trigger != null ? decodeTyped(trigger, ops, cond)
                        : DataResult.success(new Criterion<>(UnknownTrigger.INSTANCE, new UnknownInstance(id)));
                return c.map(v -> Pair.of(v, input));
            });
        }
    };

    private static <T extends CriterionTriggerInstance, V> DataResult<Criterion<?>> decodeTyped(CriterionTrigger<T> trigger, DynamicOps<V> ops, V conditions) {
        return trigger.codec().parse(ops, conditions).map(i -> new Criterion<>(trigger, i));
    }

    private static <T extends CriterionTriggerInstance, V> DataResult<V> encodeTyped(Criterion<T> c, DynamicOps<V> ops, V prefix) {
        Identifier id = c.trigger instanceof UnknownTrigger ? ((UnknownInstance) c.triggerInstance).id()
                : BuiltInRegistries.TRIGGER_TYPES.getKey(c.trigger);
        if (id == null) return DataResult.error(() -> "Unregistered trigger " + c.trigger);
        DataResult<V> conditions = c.trigger.codec().encodeStart(ops, c.triggerInstance);
        return conditions.flatMap(v -> ops.mergeToMap(prefix, Map.of(ops.createString("trigger"), ops.createString(id.toString()),
                ops.createString("conditions"), v)));
    }

    /** Conditions of a trigger the stand-in does not have. */
    record UnknownInstance(Identifier id) implements CriterionTriggerInstance {}

    /** Keeps no listeners: such a criterion is only obtained by an explicit award. */
    enum UnknownTrigger implements CriterionTrigger<UnknownInstance> {
        INSTANCE;

        @Override
        public void addPlayerListener(PlayerAdvancements advancements, Listener<UnknownInstance> listener) {}

        @Override
        public void removePlayerListener(PlayerAdvancements advancements, Listener<UnknownInstance> listener) {}

        @Override
        public void removePlayerListeners(PlayerAdvancements advancements) {}

        /** Only used to write the (dropped) conditions back as an empty map; decoding goes through CODEC. */
        @Override
        public Codec<UnknownInstance> codec() { return Unit.CODEC.xmap(u -> { throw new UnsupportedOperationException(); }, i -> Unit.INSTANCE); }
    }
}
