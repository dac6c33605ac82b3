// Stand-in for TinyMultiblockLib's shared state properties builder (net.nikdo53.tinymultiblocklib.components.SharedStatePropertiesBuilder).
package net.nikdo53.tinymultiblocklib.components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.Property;

/** Collects the block state properties that every cell of a multiblock carries with the same value. */
public class SharedStatePropertiesBuilder {
    private final Set<Property<?>> properties = new LinkedHashSet<>();

    public SharedStatePropertiesBuilder add(Property<?> property) {
        properties.add(property);
        return this;
    }

    /** The properties added so far (read by the library when it sets a shared value). */
    public Set<Property<?>> properties() {
        return Collections.unmodifiableSet(properties);
    }
}
