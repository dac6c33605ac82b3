/*
 * Describes a colony project template as a tree of records decoded from data by Mojang codecs.
 * Condition, Site and ReasonSpec each declare their own codec, which the top-level CODEC nests, so
 * one decode builds the whole tree. Optional fields take the defaults written in the codecs, such
 * as max_open 1, max_built 0 and cooldown 6000. Both triggers and the any groups hold Condition
 * values, which allConditions joins into one flat list.
 */
package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Project template data decoded by {@link #CODEC}: trigger conditions, site
 * rule, optional plan or handler, and open/built/cooldown limits.
 */
public record ColonyTemplate(int index, int tier, List<Condition> triggers,
                             List<List<Condition>> any, Site site,
                             Optional<Identifier> plan, Optional<String> handler,
                             int base, int maxOpen, int maxBuilt, int cooldown,
                             Optional<String> sign, ReasonSpec reason) {

    /**
     * Within this record only op is interpreted, by test; the other fields are decoded as plain
     * data.
     */
    public record Condition(String signal, String op, double value,
                            Optional<String> valueSignal, double factor, int hold) {
        public static final Codec<Condition> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("signal").forGetter(Condition::signal),
                Codec.STRING.fieldOf("op").forGetter(Condition::op),
                Codec.DOUBLE.optionalFieldOf("value", 0D).forGetter(Condition::value),
                Codec.STRING.optionalFieldOf("value_signal").forGetter(Condition::valueSignal),
                Codec.DOUBLE.optionalFieldOf("factor", 1D).forGetter(Condition::factor),
                Codec.INT.optionalFieldOf("hold", 0).forGetter(Condition::hold)
        ).apply(i, Condition::new));

        /** Compares x against the threshold t using this condition's operator. */
        public boolean test(double x, double t) {
            // op must match one of these four strings exactly; any other, such as "==", still
            // decodes and only throws when test is called.
            return switch (op) {
                case ">=" -> x >= t;
                case "<=" -> x <= t;
                case ">" -> x > t;
                case "<" -> x < t;
                default -> throw new IllegalStateException("Unknown trigger op '" + op + "' in a colony template");
            };
        }
    }

    /**
     * Without weights in the data, four defaults apply (0.4, 0.25, 0.25, 0.1), which sum to 1.0;
     * radius defaults to 24.
     */
    public record Site(String rule, int radius, List<Double> weights) {
        public static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("rule").forGetter(Site::rule),
                Codec.INT.optionalFieldOf("radius", 24).forGetter(Site::radius),
                Codec.DOUBLE.listOf().optionalFieldOf("weights",
                        List.of(0.4, 0.25, 0.25, 0.1)).forGetter(Site::weights)
        ).apply(i, Site::new));
    }

    /**
     * key and signal are required, while scale defaults to 1 when absent.
     */
    public record ReasonSpec(String key, String signal, double scale) {
        public static final Codec<ReasonSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(ReasonSpec::key),
                Codec.STRING.fieldOf("signal").forGetter(ReasonSpec::signal),
                Codec.DOUBLE.optionalFieldOf("scale", 1D).forGetter(ReasonSpec::scale)
        ).apply(i, ReasonSpec::new));
    }

    /**
     * index, tier, site, base and reason are required, and a missing one fails decoding of the
     * whole template.
     */
    public static final Codec<ColonyTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("index").forGetter(ColonyTemplate::index),
            Codec.INT.fieldOf("tier").forGetter(ColonyTemplate::tier),
            Condition.CODEC.listOf().optionalFieldOf("triggers", List.of()).forGetter(ColonyTemplate::triggers),
            Condition.CODEC.listOf().listOf().optionalFieldOf("any", List.of()).forGetter(ColonyTemplate::any),
            Site.CODEC.fieldOf("site").forGetter(ColonyTemplate::site),
            Identifier.CODEC.optionalFieldOf("plan").forGetter(ColonyTemplate::plan),
            Codec.STRING.optionalFieldOf("handler").forGetter(ColonyTemplate::handler),
            Codec.INT.fieldOf("base").forGetter(ColonyTemplate::base),
            Codec.INT.optionalFieldOf("max_open", 1).forGetter(ColonyTemplate::maxOpen),
            Codec.INT.optionalFieldOf("max_built", 0).forGetter(ColonyTemplate::maxBuilt),
            Codec.INT.optionalFieldOf("cooldown", 6000).forGetter(ColonyTemplate::cooldown),
            Codec.STRING.optionalFieldOf("sign").forGetter(ColonyTemplate::sign),
            ReasonSpec.CODEC.fieldOf("reason").forGetter(ColonyTemplate::reason)
    ).apply(i, ColonyTemplate::new));

    /** All conditions flattened for signal gathering. */
    public List<Condition> allConditions() {
        // Starts from a fresh copy of triggers so adding the any groups leaves the record's own
        // lists untouched; two triggers plus groups of one and three give six conditions in that
        // order, with no de-duplication.
        List<Condition> out = new ArrayList<>(triggers);
        any.forEach(out::addAll);
        return out;
    }
}
