// Stand-in for YACL's option description (dev.isxander.yacl3.api.OptionDescription); inert.
package dev.isxander.yacl3.api;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The text shown beside an option. */
public record OptionDescription(List<Component> text) {
    public static OptionDescription of(Component... text) {
        return new OptionDescription(List.of(text));
    }
}
