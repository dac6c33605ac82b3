package dev.allanex.processing;

import java.util.Locale;

/**
 * Whether a machine is doing its job, and if not, why — along with its queue,
 * progress, idle time and energy.
 */
public record MachineStatus(State state, int queue, float progress, int idleTicks, int energy, int capacity) {
    public enum State {
        /**
         * The colors are 0xRRGGBB with no alpha byte.
         */
        RUNNING(0x55FF55),
        IDLE_NO_INPUT(0xAAAAAA),
        BLOCKED_OUTPUT_FULL(0xFFAA00),
        /**
         * NO_POWER and NO_CONDITION share a color. Only the key tells them apart.
         */
        NO_POWER(0xFF5555),
        /** Nothing crafts for a reason other than power or output room (foundation
         *  missing, compiler waiting for matter...). */
        NO_CONDITION(0xFF5555);

        /** RGB, for UI text. */
        public final int color;

        State(int color) {
            this.color = color;
        }

        /**
         * For example, NO_POWER gives "status.allanex.no_power". Every state needs a matching
         * translation.
         */
        public String key() {
            return "status.allanex." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Implemented by anything that can report how its machine is doing. */
    public interface View {
        MachineStatus machineStatus();
    }
}
