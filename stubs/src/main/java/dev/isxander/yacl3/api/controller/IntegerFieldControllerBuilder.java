// Stand-in for YACL's integer field controller (dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder); inert.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** A text field for a integer, limited to a range. */
public final class IntegerFieldControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private Integer min;
    private Integer max;

    private IntegerFieldControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerFieldControllerBuilder create(Option<Integer> option) {
        return new IntegerFieldControllerBuilder(option);
    }

    public IntegerFieldControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }
}
