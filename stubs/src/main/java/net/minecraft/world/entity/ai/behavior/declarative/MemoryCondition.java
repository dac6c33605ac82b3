// Stand-in for the game's declarative memory condition (net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition).
package net.minecraft.world.entity.ai.behavior.declarative;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** A memory and the state it must be in; F is the kind of accessor it yields (unused here). */
public interface MemoryCondition<F, Value> {
    MemoryModuleType<Value> memory();

    MemoryStatus condition();

    default boolean test(Brain<?> brain) {
        return brain.checkMemory(memory(), condition());
    }

    record Registered<Value>(MemoryModuleType<Value> memory) implements MemoryCondition<Object, Value> {
        @Override
        public MemoryStatus condition() {
            return MemoryStatus.REGISTERED;
        }
    }

    record Present<Value>(MemoryModuleType<Value> memory) implements MemoryCondition<Object, Value> {
        @Override
        public MemoryStatus condition() {
            return MemoryStatus.VALUE_PRESENT;
        }
    }

    record Absent<Value>(MemoryModuleType<Value> memory) implements MemoryCondition<Object, Value> {
        @Override
        public MemoryStatus condition() {
            return MemoryStatus.VALUE_ABSENT;
        }
    }
}
