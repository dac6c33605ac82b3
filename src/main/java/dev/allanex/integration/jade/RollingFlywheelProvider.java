/*
 * Shows a rolling flywheel's spin and stored energy, read straight from the entity on the client.
 */
package dev.allanex.integration.jade;

import dev.allanex.Allanex;
import dev.allanex.energy.RollingFlywheelEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Hover a rolling flywheel: its spin and its stored energy. */
public enum RollingFlywheelProvider implements IEntityComponentProvider {
    INSTANCE;

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        // Other entities add nothing. The sign of the speed is dropped and the result is not
        // capped, so a speed of -0.3 shows 50 and 0.9 shows 150.
        if (!(accessor.getEntity() instanceof RollingFlywheelEntity wheel)) return;
        // Spin shown as a percentage of a speed of 0.6
        tooltip.add(Component.translatable("jade.allanex.spin",
                Math.round(Math.abs(wheel.speed()) / 0.6 * 100.0)));
        // Energy is passed as the raw value, with no shortening or grouping.
        tooltip.add(Component.translatable("jade.allanex.gyro.energy", wheel.energy()));
    }

    @Override
    public Identifier getUid() {
        return Allanex.id("rolling_flywheel");
    }
}
