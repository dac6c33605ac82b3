// Stand-in for the game's lightning bolt (net.minecraft.world.entity.LightningBolt).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** A strike: on its first tick it hurts (5) and ignites the living entities near it, then it fades. */
public class LightningBolt extends Entity {
    public boolean visualOnly;
    private int life = 2;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        // Hits once, and only living entities; the game calls thunderHit on every entity in range
        // while the bolt lives, so creepers get charged there, and it also starts fires.
        if (!struck && !visualOnly && level() instanceof ServerLevel sl) {
            struck = true;
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, area, Entity::isAlive)) {
                e.igniteForSeconds(8.0F);
                e.hurtServer(sl, damageSources().lightningBolt(), 5.0F);
            }
        }
        if (--life < 0) discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
