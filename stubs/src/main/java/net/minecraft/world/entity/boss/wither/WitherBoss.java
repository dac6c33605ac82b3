// Stand-in for the game's wither (net.minecraft.world.entity.boss.wither.WitherBoss).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The wither: a flying boss that takes no damage while its spawn charge lasts. */
public class WitherBoss extends Monster {
    private static final int INVULNERABLE_TICKS = 220;
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
    }

    /** Starts the spawn charge: no damage, a third of the health, regrowing over 220 ticks. */
    public void makeInvulnerable() {
        invulnerableTicks = INVULNERABLE_TICKS;
        setHealth(getMaxHealth() / 3.0F);
    }

    public int getInvulnerableTicks() {
        return invulnerableTicks;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (invulnerableTicks > 0 && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void serverAiStep() {
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
            if (tickCount % 10 == 0) heal(10.0F);
            return;
        }
        super.serverAiStep();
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
