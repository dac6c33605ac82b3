/*
 * A block entity for a crusher with one input and two outputs that works CRUSHING recipes at full
 * rate only while onFoundation() holds. workRate refreshes the cached foundation flag at most once
 * every 20 game ticks after the first check. It also records a one-item copy of the input, which
 * onOperation uses to choose crumble particles, alongside a randomly picked break sound. The same
 * flag adds a warning line in jadeLines. The running state chooses the crush or idle animation.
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

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jaw crusher: one input, two outputs, processed by {@link MachineRecipeKind#CRUSHING}.
 * It runs only while resting on a foundation.
 */
public class JawCrusherBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

    private static final RawAnimation CRUSH = RawAnimation.begin().thenLoop("animation.jaw_crusher.crush");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.jaw_crusher.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Re-checked every second. */
    private boolean foundation;
    /**
     * This is false until the first workRate call, which forces an immediate foundation check
     * instead of waiting up to 20 ticks.
     */
    private boolean foundationKnown;
    /** A single copy of the item in the input slot, for the completion effect. */
    private ItemStack crushing = ItemStack.EMPTY;

    public JawCrusherBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.JAW_CRUSHER.get(), pos, state, 1, 2, 192);
    }

    @Override protected MachineRecipeKind kind() { return MachineRecipeKind.CRUSHING; }

    @Override protected int defaultTime() { return 100; }

    @Override protected int defaultEnergy() { return 192; }

    @Override
    protected float workRate() {
        // For example, at game time 40 the foundation is checked again, and ticks 41 to 59 reuse
        // the cached result.
        if (level.getGameTime() % 20 == 0 || !foundationKnown) {
            foundation = onFoundation();
            foundationKnown = true;
        }
        // This is replaced on every workRate call. An empty input slot leaves an empty stack here,
        // so onOperation shows no particles.
        crushing = inv.get(0).copyWithCount(1); // remember it for the completion effect
        return foundation ? 1f : 0f;
    }

    @Override
    protected void onOperation(MachineRecipe recipe) {
        ServerLevel sl = serverLevel();
        ItemStack in = crushing;
        sl.playSound(null, worldPosition, level.getRandom().nextBoolean() ? SoundEvents.STONE_BREAK : SoundEvents.DEEPSLATE_BREAK,
                SoundSource.BLOCKS, 0.7f, 0.9f);
        // Particles show the input item, not the result: block crumble for block items, item crumbs otherwise.
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1.6, z = worldPosition.getZ() + 0.5;
        // Block items crumble using their block's default state. Other non-empty items use item
        // particles, and an empty stack shows none.
        if (in.getItem() instanceof BlockItem bi) {
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bi.getBlock().defaultBlockState()),
                    x, y, z, 12, 0.3, 0.1, 0.3, 0.05);
        } else if (!in.isEmpty()) {
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, in.getItem()), x, y, z, 12, 0.3, 0.1, 0.3, 0.05);
        }
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        // foundation starts false, so the warning also shows before the first check has run.
        if (!foundation) out.add(Component.translatable("jade.allanex.no_foundation"));
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.JAW_CRUSHER.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.JAW_CRUSHER);
    }

    // -- GeckoLib ---------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 swaps between CRUSH and IDLE immediately whenever running()
        // changes.
        controllers.add(new AnimationController<>("main", 0,
                test -> test.setAndContinue(((JawCrusherBlockEntity) test.animatable()).running() ? CRUSH : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
