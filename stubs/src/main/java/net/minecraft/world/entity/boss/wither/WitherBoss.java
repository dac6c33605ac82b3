// Stand-in for the game's wither (net.minecraft.world.entity.boss.wither.WitherBoss).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.event.EventHooks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The wither: a flying boss that takes no damage while its spawn charge lasts, then explodes once; hurt, it breaks the blocks around it. */
public class WitherBoss extends Monster {
    private static final int INVULNERABLE_TICKS = 220;
    private int invulnerableTicks;
    /** Ticks until the hurt wither breaks the blocks around its body (0: none pending). */
    private int destroyBlocksTick;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
    }

    /** Starts the spawn charge: no damage, a third of the health, regrowing over 220 ticks. */
    public void makeInvulnerable() {
        invulnerableTicks = INVULNERABLE_TICKS;
        setHealth(getMaxHealth() / 3.0F);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (invulnerableTicks > 0 && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        if (!super.hurtServer(level, source, amount)) return false;
        if (destroyBlocksTick <= 0) destroyBlocksTick = 20;
        return true;
    }

    @Override
    protected void serverAiStep() {
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
            // The spawn charge ends in one blast.
            if (invulnerableTicks == 0) {
                level().explode(this, getX(), getEyeY(), getZ(), 7.0F, false, Level.ExplosionInteraction.MOB);
            }
            if (tickCount % 10 == 0) heal(10.0F);
            return;
        }
        if (destroyBlocksTick > 0 && --destroyBlocksTick == 0) destroyBlocksAround();
        super.serverAiStep();
    }

    /** A second after being hurt, the wither breaks the blocks its body stands in (a 3 x 4 x 3 box), if mobs may grief. */
    private void destroyBlocksAround() {
        ServerLevel level = (ServerLevel) level();
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) return;
        BlockPos base = blockPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(p);
                    if (!state.isAir() && state.canEntityDestroy(level, p, this) && EventHooks.onEntityDestroyBlock(this, p, state)) {
                        level.destroyBlock(p, true, this);
                    }
                }
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Invul", invulnerableTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        invulnerableTicks = input.getIntOr("Invul", 0);
    }
}
