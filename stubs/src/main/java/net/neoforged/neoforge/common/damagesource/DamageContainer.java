// Stand-in for the loader's damage bookkeeping (net.neoforged.neoforge.common.damagesource.DamageContainer).
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/**
 * One hit on a living entity: its source, the original and current damage, and how much each kind
 * of reduction absorbed. The damage code calls {@link #setReduction} with the amount a reduction
 * (armor, enchantments...) would absorb; the modifiers added by listeners for that kind change it,
 * the result comes off the new damage, and {@link #getReduction} answers it.
 */
public class DamageContainer {
    public enum Reduction {
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION,
        INVULNERABILITY
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private int postAttackInvulnerabilityTicks = 20;
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void addModifier(Reduction type, IReductionFunction operation) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(operation);
    }

    /**
     * Records what a reduction absorbs, after the modifiers for its kind (in the order added), and
     * takes it off the new damage.
     */
    public void setReduction(Reduction type, float reduction) {
        float r = reduction;
        for (IReductionFunction f : modifiers.getOrDefault(type, List.of())) r = f.modify(this, r);
        r = Math.max(0.0F, r);
        reductions.put(type, r);
        newDamage = Math.max(0.0F, newDamage - r);
    }

    /** Ticks the entity stays invulnerable after this hit. */
    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }
}
