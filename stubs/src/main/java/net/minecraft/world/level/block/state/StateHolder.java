// Stand-in for the game's property-value holder (net.minecraft.world.level.block.state.StateHolder).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * A canonical combination of property values of one owner. {@link StateDefinition} builds every
 * combination once and links each to its neighbours, so setValue answers the shared instance.
 */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** property -> value -> the state differing from this one only in that value. */
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Map<Comparable<?>, S> row = neighbours.get(property);
        if (row == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        S s = row.get(value);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    /** Called once by {@link StateDefinition} after all states exist. */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        // A second call simply rebuilds the table in this stub, whereas the game throws
        // IllegalStateException when the neighbours are already set.
        Map<Property<?>, Map<Comparable<?>, S>> table = new IdentityHashMap<>();
        for (Property<?> p : values.keySet()) {
            Map<Comparable<?>, S> row = new java.util.HashMap<>();
            for (Comparable<?> v : p.getPossibleValues()) {
                if (v.equals(values.get(p))) {
                    row.put(v, self());
                } else {
                    Map<Property<?>, Comparable<?>> key = new java.util.LinkedHashMap<>(values);
                    key.put(p, v);
                    row.put(v, all.get(key));
                }
            }
            table.put(p, row);
        }
        this.neighbours = table;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            sb.append(values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                    .collect(Collectors.joining(",")));
            sb.append(']');
        }
        return sb.toString();
    }
}
