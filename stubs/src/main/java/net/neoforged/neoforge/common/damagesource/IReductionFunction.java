// Stand-in for the loader's damage reduction modifier (net.neoforged.neoforge.common.damagesource.IReductionFunction).
package net.neoforged.neoforge.common.damagesource;

/** Changes how much damage one kind of reduction absorbs. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
