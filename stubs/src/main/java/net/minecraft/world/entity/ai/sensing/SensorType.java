// Stand-in for the game's sensor kind (net.minecraft.world.entity.ai.sensing.SensorType).
package net.minecraft.world.entity.ai.sensing;

import java.util.function.Supplier;

/** A registered kind of sensor, creating a fresh sensor per brain. */
public class SensorType<U extends Sensor<?>> {
    private final Supplier<U> factory;

    public SensorType(Supplier<U> factory) {
        this.factory = factory;
    }

    public U create() {
        return factory.get();
    }
}
