// Stand-in for the game's criteria grouping of an advancement (net.minecraft.advancements.AdvancementRequirements).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Every inner list needs one of its criteria (AND of ORs); the default is each criterion alone. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static final Codec<AdvancementRequirements> CODEC =
            Codec.STRING.listOf().listOf().xmap(AdvancementRequirements::new, AdvancementRequirements::requirements);
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public AdvancementRequirements {
        requirements = requirements.stream().map(List::copyOf).toList();
    }

    public static AdvancementRequirements allOf(Collection<String> criteria) {
        List<List<String>> out = new ArrayList<>();
        for (String c : criteria) out.add(List.of(c));
        return new AdvancementRequirements(out);
    }

    public boolean test(Predicate<String> obtained) {
        if (requirements.isEmpty()) return false;
        for (List<String> any : requirements) if (any.stream().noneMatch(obtained)) return false;
        return true;
    }

    public Set<String> names() {
        Set<String> out = new LinkedHashSet<>();
        requirements.forEach(out::addAll);
        return out;
    }

    public boolean isEmpty() { return requirements.isEmpty(); }

    public int size() { return requirements.size(); }
}
