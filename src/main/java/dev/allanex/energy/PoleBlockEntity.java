/*
 * Block entity shared by the wooden pole, steel pylon and HV pylon. Each static factory passes its
 * registry type, cable tier, span limit and model name to one private constructor. The node base
 * class takes the tier and the limit. The model name only builds the looping idle animation that a
 * single GeckoLib controller plays.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity for poles and pylons: a grid node with an idle animation. */
public class PoleBlockEntity extends NodeBlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final RawAnimation idle;

    private PoleBlockEntity(
            BlockEntityType<?> type, BlockPos pos, BlockState state, CableTier tier, int maxSpans, String model) {
        super(type, pos, state, tier, maxSpans);
        // Builds the key from the model name; for example, steel_pylon gives
        // animation.steel_pylon.idle.
        this.idle = RawAnimation.begin().thenLoop("animation." + model + ".idle");
    }

    public static PoleBlockEntity wooden(BlockPos pos, BlockState state) {
        return new PoleBlockEntity(
                AllanexBlockEntities.WOODEN_POLE.get(), pos, state, CableTier.COPPER, 4, "wooden_pole");
    }

    /**
     * Allows insulated spans, up to 6; the wooden pole takes 4 copper spans and the HV pylon 4 HV
     * spans.
     */
    public static PoleBlockEntity steel(BlockPos pos, BlockState state) {
        return new PoleBlockEntity(
                AllanexBlockEntities.STEEL_PYLON.get(), pos, state, CableTier.INSULATED, 6, "steel_pylon");
    }

    public static PoleBlockEntity hv(BlockPos pos, BlockState state) {
        return new PoleBlockEntity(
                AllanexBlockEntities.HV_PYLON.get(), pos, state, CableTier.HV, 4, "hv_pylon");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0 and no condition, so the idle loop always plays.
        controllers.add(new AnimationController<>("idle", 0, test -> test.setAndContinue(idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
