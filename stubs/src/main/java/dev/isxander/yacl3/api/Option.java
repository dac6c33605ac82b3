// Stand-in for YACL's config option (dev.isxander.yacl3.api.Option); inert.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One option of a config screen: its name, description, binding to a value (default, getter,
 * setter), controller and whether it can be edited. Built with {@link #createBuilder()}.
 */
public class Option<T> {
    protected final Component name;
    private final @Nullable OptionDescription description;
    private final @Nullable T defaultValue;
    private final @Nullable Supplier<T> getter;
    private final @Nullable Consumer<T> setter;
    private final @Nullable ControllerBuilder<T> controller;
    private final boolean available;
    private @Nullable T pending;

    Option(Component name, @Nullable OptionDescription description, @Nullable T defaultValue,
           @Nullable Supplier<T> getter, @Nullable Consumer<T> setter,
           @Nullable Function<Option<T>, ControllerBuilder<T>> controller, boolean available) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.getter = getter;
        this.setter = setter;
        this.controller = controller == null ? null : controller.apply(this);
        this.available = available;
        this.pending = getter == null ? defaultValue : getter.get();
    }

    public Component name() {
        return name;
    }

    public boolean available() {
        return available;
    }

    /** The value the screen shows: the bound value when built, or what was requested since. */
    public @Nullable T pendingValue() {
        return pending;
    }

    /** The screen's edit: kept as the pending value until applied. */
    public void requestSet(T value) {
        pending = value;
    }

    /** Saving writes the pending value through the binding's setter. */
    public void applyValue() {
        if (setter != null) setter.accept(pending);
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    /** Collects an option's parts. */
    public static final class Builder<T> {
        private Component name = Component.empty();
        private @Nullable OptionDescription description;
        private @Nullable T defaultValue;
        private @Nullable Supplier<T> getter;
        private @Nullable Consumer<T> setter;
        private @Nullable Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;

        private Builder() {}

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Option<T> build() {
            return new Option<>(name, description, defaultValue, getter, setter, controller, available);
        }
    }
}
