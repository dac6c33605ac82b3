/*
 * Runs a crushing machine at a fixed work rate of 1 and adds a hammer strike while it runs. Each
 * server tick calls the base machine tick first, then uses running() to either reset its own tick
 * counter or advance it. The same running() flag picks the stamping or idle animation. The strike
 * sound and particles follow that counter, so they keep time with how long this machine has been
 * running rather than with the level clock.
 */
package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stamp mill: powered trip-hammer crushing ({@link MachineRecipeKind#CRUSHING}).
 */
public class StampMillBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

    private static final RawAnimation STAMP = RawAnimation.begin().thenLoop("animation.stamp_mill.stamp");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.stamp_mill.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Counts ticks since the machine last started running. It is reset to 0 on any tick it is not
     * running, so each start begins a fresh count.
     */
    private int runningTicks;

    public StampMillBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.STAMP_MILL.get(), pos, state, 1, 2, 16);
    }

    @Override
    protected MachineRecipeKind kind() {
        return MachineRecipeKind.CRUSHING;
    }

    @Override
    protected int defaultTime() {
        return 160;
    }

    @Override
    protected int defaultEnergy() {
        return 16;
    }

    @Override
    protected float workRate() {
        return 1f;
    }

    @Override
    public void serverTick() {
        super.serverTick();
        if (!running()) {
            runningTicks = 0;
            return;
        }
        // The counter is incremented before the test, so the first strike comes on the 36th
        // running tick, then the 76th, the 116th and so on.
        if (++runningTicks % 40 == 36) { // hammer falls once every 40 ticks
            ServerLevel sl = (ServerLevel) level;
            sl.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.3f, 1.0f);
            // Particles show the item in slot 0; when that slot is empty, only the sound plays.
            ItemStack in = inv.get(0);
            if (!in.isEmpty())
                sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, in.getItem()),
                        worldPosition.getX() + 0.5, worldPosition.getY() + 0.45, worldPosition.getZ() + 0.5,
                        8, 0.15, 0.05, 0.15, 0.05);
        }
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.STAMP_MILL.get(), id, playerInv, worldPosition,
                inv, data, GuiLayouts.STAMP_MILL);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches between stamp and idle at once, where the sluice
        // blends over 4 ticks.
        controllers.add(new AnimationController<>("main", 0, test -> test.setAndContinue(
                ((StampMillBlockEntity) test.animatable()).running() ? STAMP : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
