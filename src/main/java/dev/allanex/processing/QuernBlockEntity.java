package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** The quern. No energy store: it works while turned by hand or driven by a worker. One input slot,
 *  two output slots; finished outputs are pushed into the inventory below or dropped as items. */
public class QuernBlockEntity extends MachineBlockEntity implements GeoBlockEntity {
    private static final RawAnimation TURN = RawAnimation.begin().thenLoop("animation.quern.turn");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.quern.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Work is available until this absolute game tick (pushed forward by manual turns). */
    private long turnUntil;
    /** Held open for one tick each time a worker reports driving the quern. */
    private long workerUntil;

    public QuernBlockEntity(BlockPos pos, BlockState state) {
        // One input slot, two output slots and no energy.
        super(AllanexBlockEntities.QUERN.get(), pos, state, 1, 2, 0);
    }

    /** A manual turn: lets the quern work for the next few ticks. */
    public void turn() {
        // A turn sets the deadline rather than adding to it. Rapid turns therefore never bank more
        // than 6 ticks of work.
        turnUntil = level.getGameTime() + 6L;
    }

    /** Call each tick while a worker drives the quern. */
    public void setWorkerDriving(boolean driving) {
        // Passing false stops worker drive at once. Passing true covers this tick and the next,
        // because workRate compares with <=.
        workerUntil = driving ? level.getGameTime() + 1L : 0L;
    }

    /** Automation in: accept at slot 0 only. Returns the leftover stack. */
    public ItemStack insert(ItemStack stack) {
        ResourceHandler<ItemResource> h = inv.automation();
        try (Transaction tx = Transaction.openRoot()) {
            // Only slot 0 receives. If 64 items are offered and 40 fit, a stack of 24 is returned.
            int moved = h.insert(0, ItemResource.of(stack), stack.getCount(), tx);
            tx.commit();
            return stack.copyWithCount(stack.getCount() - moved);
        }
    }

    // --- MachineBlockEntity hooks ---
    @Override protected MachineRecipeKind kind() { return MachineRecipeKind.CRUSHING; }
    /**
     * Ten ticks per configured turn: a setting of 4 gives 40 ticks per item.
     */
    @Override protected int defaultTime() { return AllanexConfig.QUERN_TURNS_PER_ITEM.get() * 10; }
    @Override protected int defaultEnergy() { return 0; }

    @Override protected float workRate() {
        // Turned by hand, or driven by a worker.
        long now = level.getGameTime();
        return (now < turnUntil || now <= workerUntil) ? 1f : 0f;
    }

    @Override protected MachineStatus.State conditionState() { return MachineStatus.State.IDLE_NO_INPUT; }

    @Override
    public void serverTick() {
        super.serverTick();
        // The sound plays when rounded progress lands on a multiple of 10.
        if (running() && Math.round(progress) % 10 == 0) {
            // Grinding sound at every tenth step of progress.
            level.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6f, 1.0f);
        }
        // Outputs are pushed every tick, even while the quern is idle.
        pushOutputs((ServerLevel) level);
    }

    /** Push finished stacks into the inventory below, or drop them as an item. */
    private void pushOutputs(ServerLevel sl) {
        ResourceHandler<ItemResource> below = sl.getCapability(Capabilities.Item.BLOCK,
                worldPosition.below(), Direction.UP);
        // Output slots follow the input slots, from inputs() up to size() - 1.
        for (int i = inv.inputs(); i < inv.size(); i++) {
            ItemStack s = inv.get(i);
            if (s.isEmpty()) continue;
            // An inventory below takes what it can and the rest stays in the slot. With no
            // inventory below, the whole stack is dropped.
            if (below != null) {
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = below.insert(ItemResource.of(s), s.getCount(), tx);
                    tx.commit();
                    inv.shrink(i, moved);
                }
            } else {
                ItemEntity e = new ItemEntity(sl, worldPosition.getX() + 0.5, worldPosition.getY() + 0.8,
                        worldPosition.getZ() + 0.5, s.copy());
                e.setDeltaMovement(0, 0.2, 0);
                sl.addFreshEntity(e);
                inv.put(i, ItemStack.EMPTY);
            }
        }
    }

    @Override public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // The quern has no screen; it is worked by turning or by a worker.
        return null; // no GUI
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 2,
                test -> test.setAndContinue(((QuernBlockEntity) test.animatable()).running() ? TURN : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
