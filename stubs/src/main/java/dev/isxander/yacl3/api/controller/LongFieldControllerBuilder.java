// Stand-in for YACL's long field controller (dev.isxander.yacl3.api.controller.LongFieldControllerBuilder); inert.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** A text field for a long, limited to a range. */
public final class LongFieldControllerBuilder implements ControllerBuilder<Long> {
    private final Option<Long> option;
    private Long min;
    private Long max;

    private LongFieldControllerBuilder(Option<Long> option) {
        this.option = option;
    }

    public static LongFieldControllerBuilder create(Option<Long> option) {
        return new LongFieldControllerBuilder(option);
    }

    public LongFieldControllerBuilder range(Long min, Long max) {
        this.min = min;
        this.max = max;
        return this;
    }
}
