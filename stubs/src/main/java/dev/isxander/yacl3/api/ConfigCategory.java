// Stand-in for YACL's config category (dev.isxander.yacl3.api.ConfigCategory); inert.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A tab of a config screen: its own options and its option groups. */
public record ConfigCategory(Component name, List<Option<?>> options, List<OptionGroup> groups) {
    public static Builder createBuilder() {
        return new Builder();
    }

    /** Collects a category's name, options and groups. */
    public static final class Builder {
        private Component name = Component.empty();
        private final List<Option<?>> options = new ArrayList<>();
        private final List<OptionGroup> groups = new ArrayList<>();

        private Builder() {}

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Builder options(Collection<? extends Option<?>> options) {
            this.options.addAll(options);
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public ConfigCategory build() {
            return new ConfigCategory(name, List.copyOf(options), List.copyOf(groups));
        }
    }
}
