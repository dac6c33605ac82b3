package dev.allanex.equipment;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;

import dev.allanex.registry.AllanexSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * SHOCK BATON — a powered melee weapon: each charged hit adds shock damage, slows the target
 * and draws an arc from the wielder to it.
 */
public class ShockBatonItem extends PoweredItem {

    public static final int HIT_COST = 1_000; // per shock

    public ShockBatonItem(Item.Properties props) {
        super(props, 200_000, 2_000, 0);
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!(attacker.level() instanceof ServerLevel sl)) return;
        // With too little energy nothing below runs, and the ordinary melee hit stands alone.
        if (!spend(stack, HIT_COST)) return; // dead battery → it's just a stick again

        // Ignores i-frames so the shock lands right after the melee hit.
        target.setInvulnerableTime(0);
        // This is a second 4-damage hit on top of the melee damage, with its own damage type.
        target.hurtServer(sl, sl.damageSources().source(AllanexDamage.SHOCK, attacker), 4.0f);
        // Amplifier 1 is Slowness II, applied for 40 ticks (2 s).
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), attacker);

        Vec3 from = attacker.getEyePosition();
        Vec3 to = target.position().add(0, target.getBbHeight() / 2, 0);
        // The arc starts just below the wielder's eyes and ends at the target's mid-height.
        sl.sendParticles(new ElectricArcParticleOptions(to, 0xFF8FD3FF, 0.12f, sl.getRandom().nextInt(), 6),
                from.x, from.y - 0.3, from.z, 1, 0, 0, 0, 0);
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                AllanexSounds.of("item.shock_baton.hit"), SoundSource.PLAYERS, 0.8f, 1.4f);
    }
}
