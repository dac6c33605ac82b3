// Stand-in for SmartBrainLib's memory requirement builder (net.tslat.smartbrainlib.library.object.MemoryTest).
package net.tslat.smartbrainlib.library.object;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Builds the set of memory conditions a behaviour needs before it may start. */
public final class MemoryTest {
    private MemoryTest() {
    }

    public static Builder builder(int expectedSize) {
        return new Builder(expectedSize);
    }

    /** The conditions themselves: a set that grows with each call. */
    public static final class Builder extends ObjectArraySet<MemoryCondition<?, ?>> {
        private Builder(int expectedSize) {
            super(expectedSize);
        }

        /** The memory must hold a value. */
        public Builder hasMemory(MemoryModuleType<?> memory) {
            add(new MemoryCondition.Present<>(memory));
            return this;
        }

        /** The memory must be empty. */
        public Builder noMemory(MemoryModuleType<?> memory) {
            add(new MemoryCondition.Absent<>(memory));
            return this;
        }
    }
}
