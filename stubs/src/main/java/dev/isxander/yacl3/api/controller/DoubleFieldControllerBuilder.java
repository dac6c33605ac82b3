// Stand-in for YACL's double field controller (dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder); inert.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** A text field for a double, limited to a range. */
public final class DoubleFieldControllerBuilder implements ControllerBuilder<Double> {
    private final Option<Double> option;
    private Double min;
    private Double max;

    private DoubleFieldControllerBuilder(Option<Double> option) {
        this.option = option;
    }

    public static DoubleFieldControllerBuilder create(Option<Double> option) {
        return new DoubleFieldControllerBuilder(option);
    }

    public DoubleFieldControllerBuilder range(Double min, Double max) {
        this.min = min;
        this.max = max;
        return this;
    }
}
