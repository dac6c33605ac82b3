// Stand-in for Jade's progress bar view (snownee.jade.api.view.ProgressView); inert.
package snownee.jade.api.view;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.ProgressStyle;

/** A progress bar: how full it is, an optional text, and its styles. */
public record ProgressView(Part part, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle) {
    /** How full the bar is, 0 to 1. */
    public record Part(float progress) {
        public static Part of(float progress) {
            return new Part(progress);
        }
    }
}
