// Stand-in for YACL's label option (dev.isxander.yacl3.api.LabelOption); inert.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

/** A line of text among the options, with no value. */
public final class LabelOption extends Option<Component> {
    private LabelOption(Component label) {
        super(label, null, label, null, null, null, false);
    }

    public static LabelOption create(Component label) {
        return new LabelOption(label);
    }
}
