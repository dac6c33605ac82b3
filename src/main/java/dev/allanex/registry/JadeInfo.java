package dev.allanex.registry;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Implemented by blocks that supply their own info lines and optional progress bar to the Jade
 * tooltip.
 */
public interface JadeInfo {

    /** Group this block's info lines belong to. */
    String jadeGroup();

    /** Adds the info lines, in display order. */
    void jadeLines(List<Component> out);

    /** Optional progress fill, shown as a bar. Negative = no progress bar. */
    default float jadeProgress() {
        // A negative value means no bar, so blocks that don't override this show none.
        return -1f;
    }
}
