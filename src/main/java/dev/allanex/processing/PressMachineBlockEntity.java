/*
 * Block entity for two machines that share one class: a flag fixed at construction picks the slot
 * counts, recipe kind, default time and energy, sounds, menu and animations. Instances come only
 * from the press and drawer factories, each binding its own registered block entity type. The base
 * machine drives the recipes; this class answers its hooks and, once per finished operation, plays
 * sounds and throws particles.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plate press and wire drawer share this class. The press has one input slot and runs pressing
 * recipes; the drawer has two input slots and runs drawing recipes.
 */
public class PressMachineBlockEntity extends MachineBlockEntity implements GeoBlockEntity {
    private final boolean drawer;
    private final RawAnimation work;
    private final RawAnimation idle;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private PressMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean drawer) {
        // The drawer gets two input slots and the press one; both have one output. The last
        // argument matches defaultEnergy() for each variant, 40 or 48.
        super(type, pos, state, drawer ? 2 : 1, 1, drawer ? 40 : 48);
        this.drawer = drawer;
        // Animation loops are chosen once per instance, since the variant never changes after
        // construction.
        this.work = RawAnimation.begin().thenLoop(drawer ? "animation.wire_drawer.draw" : "animation.plate_press.press");
        this.idle = RawAnimation.begin().thenLoop(drawer ? "animation.wire_drawer.idle" : "animation.plate_press.idle");
    }

    public static PressMachineBlockEntity press(BlockPos pos, BlockState state) {
        return new PressMachineBlockEntity(AllanexBlockEntities.PLATE_PRESS.get(), pos, state, false);
    }

    public static PressMachineBlockEntity drawer(BlockPos pos, BlockState state) {
        return new PressMachineBlockEntity(AllanexBlockEntities.WIRE_DRAWER.get(), pos, state, true);
    }

    /**
     * The same flag routes the drawer to drawing recipes and the press to pressing recipes.
     */
    @Override protected MachineRecipeKind kind() { return drawer ? MachineRecipeKind.DRAWING : MachineRecipeKind.PRESSING; }
    @Override protected int defaultTime() { return drawer ? 100 : 80; } // drawing takes longer
    @Override protected int defaultEnergy() { return drawer ? 40 : 48; }

    @Override protected float workRate() {
        // Always works at full rate.
        return 1.0f;
    }

    /** The drawer rattles a chain; the press plays a piston and an anvil strike. Both throw crit
     *  particles above the block. */
    @Override protected void onOperation(MachineRecipe recipe) {
        // Sounds and particles go out from the server level, so every nearby player receives them.
        ServerLevel sl = serverLevel();
        if (drawer) {
            sl.playSound(null, worldPosition, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
        } else {
            sl.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5f, 1.0f);
            sl.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.3f, 1.4f);
        }
        // Four crit particles just above the centre of the top face, spread 0.2 sideways and
        // barely at all vertically.
        sl.sendParticles(ParticleTypes.CRIT, worldPosition.getX() + 0.5, worldPosition.getY() + 1.05,
                worldPosition.getZ() + 0.5, 4, 0.2, 0.02, 0.2, 0.05);
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // Both variants share SlotMenu; only the menu type and layout differ, so each layout pairs
        // with that variant's slot counts.
        return drawer
                ? new SlotMenu(AllanexMenus.WIRE_DRAWER.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.WIRE_DRAWER)
                : new SlotMenu(AllanexMenus.PLATE_PRESS.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.PLATE_PRESS);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A controller named main blends over 4 ticks between the work and idle loops, following
        // running() on every check.
        controllers.add(new AnimationController<>("main", 4,
                test -> test.setAndContinue(((PressMachineBlockEntity) test.animatable()).running() ? work : idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
