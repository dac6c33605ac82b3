package dev.allanex.equipment;

import java.util.List;

/** A tool with modes that cycle in order. */
public interface ModalItem {
    List<ToolMode> modes();

    /** Area mining speed for the given mode. */
    float areaSpeed(ToolMode mode);

    default ToolMode next(ToolMode mode) {
        List<ToolMode> m = modes();
        // A mode not in the list gives index -1 + 1 = 0, which wraps to the first mode. The list
        // must not be empty.
        return m.get((m.indexOf(mode) + 1) % m.size());
    }
}
