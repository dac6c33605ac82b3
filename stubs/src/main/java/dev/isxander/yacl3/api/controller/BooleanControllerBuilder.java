// Stand-in for YACL's toggle controller (dev.isxander.yacl3.api.controller.BooleanControllerBuilder); inert.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** A toggle, optionally coloured. */
public final class BooleanControllerBuilder implements ControllerBuilder<Boolean> {
    private final Option<Boolean> option;
    private boolean coloured;

    private BooleanControllerBuilder(Option<Boolean> option) {
        this.option = option;
    }

    public static BooleanControllerBuilder create(Option<Boolean> option) {
        return new BooleanControllerBuilder(option);
    }

    /**
     * Only stored here and never read; in YACL it colours the toggle's text.
     */
    public BooleanControllerBuilder coloured(boolean coloured) {
        this.coloured = coloured;
        return this;
    }
}
