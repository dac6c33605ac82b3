/*
 * Runs a washing machine whose speed depends on the water found at its head, and moves finished
 * items out past its tail. Each server tick first re-reads the water into the water field, then
 * runs the base machine tick, then empties the output slots, and adds sound and particles while
 * the machine is running. The same field feeds workRate(), the client value from extraData() and
 * the tooltip line from jadeLines(). The animation picks flow or idle from running().
 */
package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The sluice: a water-driven washer. Flowing water at the head runs it at full speed, a still
 * source at the configured rate, and no water stops it. Outputs go out past the tail.
 */
public class SluiceBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

    /**
     * The order is part of the data: extraData() sends the ordinal (NONE 0, SOURCE 1, FLOWING 2).
     * jadeLines() builds a translation key from the lower-case name, so reordering or renaming
     * changes what clients show.
     */
    public enum Water {
        NONE,
        SOURCE,
        FLOWING
    }

    private static final RawAnimation FLOW = RawAnimation.begin().thenLoop("animation.sluice.flow");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.sluice.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private Water water = Water.NONE;

    public SluiceBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.SLUICE.get(), pos, state, 1, 2, 0);
    }

    /** The machine's facing: the tail lies this way, the head opposite. */
    private Direction front() {
        return MachineBlock.front(getBlockState());
    }

    /** The end that takes water, from the block behind it or the block above it. */
    public BlockPos head() {
        return worldPosition.relative(front().getOpposite());
    }

    public BlockPos tail() {
        return worldPosition.relative(front());
    }

    public Water water() {
        return water;
    }

    private Water findWater() {
        Water best = Water.NONE;
        // Checks two spots: the block behind the head (two steps behind the machine) and the block
        // above the head. Flowing water at either spot returns at once, and a source only counts
        // if no flowing water is found. Example: a source behind and flowing water above gives
        // SOURCE on the first pass, then FLOWING on the second.
        for (BlockPos p : List.of(head().relative(front().getOpposite()), head().above())) {
            FluidState f = level.getFluidState(p);
            if (f.is(FluidTags.WATER)) {
                if (!f.isSource()) return Water.FLOWING;
                best = Water.SOURCE;
            }
        }
        return best;
    }

    @Override
    protected MachineRecipeKind kind() {
        return MachineRecipeKind.WASHING;
    }

    @Override
    protected int defaultTime() {
        return 100;
    }

    @Override
    protected int defaultEnergy() {
        return 0;
    }

    @Override
    protected float workRate() {
        // Example: a configured source speed of 0.5 gives half the flowing rate of 1, and no water
        // gives 0.
        return switch (water) {
            case NONE -> 0f;
            case SOURCE -> AllanexConfig.SLUICE_SOURCE_WATER_SPEED.get().floatValue();
            case FLOWING -> 1f;
        };
    }

    @Override
    public void serverTick() {
        // workRate() reads this field, so it is refreshed before the base tick runs rather than
        // after it.
        water = findWater();
        super.serverTick();
        ServerLevel sl = serverLevel();
        pushOutputs(sl);

        // Both timers use the level's game time, not a per-machine counter. All running sluices
        // therefore play and emit on the same ticks: sound every 40 ticks, particles every 5.
        long now = sl.getGameTime();
        if (running()) {
            if (now % 40 == 0)
                sl.playSound(null, worldPosition, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.2f);
            // Splash at the head, drip at the tail.
            if (now % 5 == 0) {
                BlockPos h = head();
                sl.sendParticles(ParticleTypes.SPLASH, h.getX() + 0.5, h.getY() + 0.6, h.getZ() + 0.5, 3, 0.2, 0.05, 0.2, 0.05);
                BlockPos t = tail();
                sl.sendParticles(ParticleTypes.FALLING_WATER, t.getX() + 0.5, t.getY() + 0.4, t.getZ() + 0.5, 2, 0.25, 0.05, 0.25, 0);
            }
        }
    }

    /** Pushes the outputs into the item handler past the tail; with no handler there, drops
     *  them into the world at that spot. */
    private void pushOutputs(ServerLevel sl) {
        // The target is one block past the tail, two blocks in front of the machine. The handler
        // is looked up on the target's face that looks back toward the sluice.
        BlockPos target = tail().relative(front());
        ResourceHandler<ItemResource> h = sl.getCapability(Capabilities.Item.BLOCK, target, front().getOpposite());
        // Slots from inv.inputs() up to inv.size() are treated as outputs, and each non-empty one
        // is handled separately every tick.
        for (int slot = inv.inputs(); slot < inv.size(); slot++) {
            ItemStack out = inv.get(slot);
            if (out.isEmpty()) continue;
            if (h == null) {
                // With no handler, the whole stack drops as one item with a slight push along the
                // facing. The entity gets a copy, and the slot is cleared afterwards.
                ItemEntity e = new ItemEntity(sl, target.getX() + 0.5, target.getY() + 0.3, target.getZ() + 0.5, out.copy());
                e.setDeltaMovement(front().getStepX() * 0.05, 0, front().getStepZ() * 0.05);
                sl.addFreshEntity(e);
                inv.put(slot, ItemStack.EMPTY);
            } else {
                // If nothing fits, the transaction closes without a commit and the stack waits for
                // the next tick. A partial insert commits and shrinks the slot only by what moved:
                // 64 items with room for 20 leaves 44.
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = h.insert(ItemResource.of(out), out.getCount(), tx);
                    if (moved > 0) {
                        tx.commit();
                        inv.shrink(slot, moved);
                    }
                }
            }
        }
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        out.add(Component.translatable("jade.allanex.sluice." + water.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    protected int extraData(int index) {
        // There is only one extra value, the water ordinal, so index is ignored.
        return water.ordinal();
    }

    @Override
    protected int extraDataCount() {
        return 1;
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.SLUICE.get(), id, playerInv, worldPosition,
                inv, data, GuiLayouts.SLUICE);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks when switching between flow and idle.
        controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
                ((SluiceBlockEntity) test.animatable()).running() ? FLOW : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
