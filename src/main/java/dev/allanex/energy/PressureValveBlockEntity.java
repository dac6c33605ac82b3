package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The animated part of a pressure valve. It holds no state of its own: it loops an
 * idle animation and plays a one-shot vent animation when triggered. */
public class PressureValveBlockEntity extends AllanexBlockEntity implements GeoBlockEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.pressure_valve.idle");
    private static final RawAnimation VENT = RawAnimation.begin().thenPlay("animation.pressure_valve.vent");

    /**
     * One animation cache per instance, so each valve animates independently.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public PressureValveBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.PRESSURE_VALVE.get(), pos, state);
    }

    /** Triggers the one-shot vent animation on the main controller. */
    public void vent() {
        // The controller name and trigger name must match the ones registered in
        // registerControllers.
        triggerAnim("main", "vent");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // With zero transition ticks, animations switch without blending. The predicate always
        // asks for the idle loop, and a triggered vent plays over it until it ends.
        AnimationController<PressureValveBlockEntity> main =
                new AnimationController<>("main", 0, t -> t.setAndContinue(IDLE));
        main.triggerableAnim("vent", VENT);
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
