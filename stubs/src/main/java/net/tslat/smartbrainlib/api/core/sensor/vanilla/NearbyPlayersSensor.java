// Stand-in for SmartBrainLib's nearby players sensor (net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyPlayersSensor).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.player.Player;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/**
 * Remembers the living players within 16 blocks, nearest first (NEAREST_PLAYERS), the nearest one
 * in sight (NEAREST_VISIBLE_PLAYER) and the nearest in sight that may be attacked.
 */
public class NearbyPlayersSensor extends ExtendedSensor<LivingEntity> {
    private static final SensorType<NearbyPlayersSensor> TYPE = new SensorType<>(NearbyPlayersSensor::new);
    /**
     * The search reach is fixed at 16 blocks each way in this stub, unlike SmartBrainLib's sensor,
     * which offers setRadius to change it.
     */
    private static final double RADIUS = 16.0;

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return TYPE;
    }

    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        return List.of(MemoryModuleType.NEAREST_PLAYERS, MemoryModuleType.NEAREST_VISIBLE_PLAYER,
                MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER);
    }

    @Override
    protected void doTick(ServerLevel level, LivingEntity entity) {
        List<Player> players = level.getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(RADIUS),
                        p -> p != entity && p.isAlive() && !p.isSpectator())
                .stream().sorted(Comparator.comparingDouble(p -> p.distanceToSqr(entity))).toList();
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_PLAYERS, players);
        Player visible = null, attackable = null;
        for (Player p : players) {
            if (!entity.hasLineOfSight(p)) continue;
            if (visible == null) visible = p;
            if (attackable == null && !p.isCreative()) attackable = p;
        }
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER, visible);
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER, attackable);
    }
}
