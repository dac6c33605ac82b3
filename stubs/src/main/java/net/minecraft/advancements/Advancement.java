// Stand-in for the game's advancement definition (net.minecraft.advancements.Advancement).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Parent, criteria and how they combine (all of them unless "requirements" says otherwise); display and rewards are not kept. */
public record Advancement(Optional<Identifier> parent, Map<String, Criterion<?>> criteria, AdvancementRequirements requirements) {
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            AdvancementRequirements.CODEC.optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements))
    ).apply(i, (parent, criteria, req) -> new Advancement(parent, criteria, req.orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())))));

    public Advancement {
        criteria = Map.copyOf(criteria);
    }
}
