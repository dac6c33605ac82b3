/*
 * Holds grid energy as a STORAGE member; the battery factory fixes its capacity, I/O, charge rate,
 * leak and priority. Each server tick applies the optional leak, then pushes energy from the
 * buffer into the item in its single slot through a transaction. It then moves the transfer totals
 * that gridTransferred gathered since the previous tick into lastIn/lastOut. Finally it syncs when
 * the fill level crosses one of 32 steps. The last in/out figures feed the Jade tooltip and the
 * menu data. The buffer, slot and leak remainder are saved.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Grid energy storage with one slot for charging energy items from its
 * buffer, an optional per-tick leak proportional to the stored energy and a
 * configurable grid priority.
 */
public class StorageBankBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, JadeInfo, MenuProvider, GeoBlockEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.battery_bank.idle");

    /**
     * Number of fill steps that decide when to sync; for the battery bank each step is 12500 FE.
     */
    private static final int LEVEL_STEPS = 32;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer;
    /**
     * Starts at -1 so the first tick always syncs.
     */
    private int shownLevel = -1;
    /** Slot for the item being charged. */
    private final MachineInventory inv = new MachineInventory(1, 0, s -> true, this::setChanged);
    /**
     * io limits grid transfer in both directions; chargeRate limits item charging per tick.
     */
    private final int io, chargeRate, priority;
    /**
     * Fraction of the stored energy lost per tick; 0 skips the leak step entirely.
     */
    private final double leak;
    private double leakCarry;
    /**
     * The pending totals gather grid transfers since the last tick; the last totals hold the
     * previous tick's figures for Jade and the menu.
     */
    private int lastIn, lastOut, pendingIn, pendingOut;

    protected StorageBankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                     int capacity, int io, int chargeRate, double leak, int priority) {
        super(type, pos, state);
        this.buffer = new EnergyBuffer(capacity, io, io, this::setChanged);
        this.io = io;
        this.chargeRate = chargeRate;
        this.leak = leak;
        this.priority = priority;
    }

    /** The battery bank: 400k FE, 1024 FE/t grid I/O, 2048 FE/t item charging, no leak, priority 2. */
    public static StorageBankBlockEntity battery(BlockPos pos, BlockState state) {
        // The constructor is protected, so banks are created through factories like this one.
        return new StorageBankBlockEntity(AllanexBlockEntities.BATTERY_BANK.get(), pos, state,
                400_000, 1024, 2048, 0.0, 2);
    }

    public EnergyBuffer buffer() { return buffer; }
    public MachineInventory inventory() { return inv; }

    @Override
    public void serverTick() {
        // A leak of 0.000001 at 250000 FE accrues 0.25 per tick, so 1 FE drains every fourth tick.
        if (leak > 0) {
            // Self-leakage, accrued so small per-tick losses still land.
            leakCarry += leak * buffer.stored();
            int l = (int) leakCarry;
            if (l > 0) {
                buffer.drain(l);
                leakCarry -= l;
            }
        }
        // Charge the item straight from the buffer.
        if (!inv.get(0).isEmpty() && buffer.stored() > 0) {
            // The item's energy capability is looked up through the slot on every tick, so a
            // swapped item takes effect at once; items without the capability are skipped.
            var cap = ItemAccess
                    .forHandlerIndex(inv, 0)
                    .getCapability(Capabilities.Energy.ITEM);
            if (cap != null) try (var tx = Transaction.openRoot()) {
                // Offers at most chargeRate and never more than is stored. The buffer loses only
                // what the item reports it accepted, after the commit.
                int moved = cap.insert(Math.min(chargeRate, buffer.stored()), tx);
                tx.commit();
                buffer.drain(moved);
            }
        }
        // Publish the totals gathered since the previous tick, then reset them for the next one.
        lastIn = pendingIn;
        lastOut = pendingOut;
        pendingIn = 0;
        pendingOut = 0;
        // At 50% fill this is step 16; crossing into another step triggers syncNow.
        int fillStep = Math.round(buffer.fillRatio() * LEVEL_STEPS);
        if (fillStep != shownLevel) {
            shownLevel = fillStep; // sync only when the shown fill step changes
            syncNow();
        }
    }

    /** Negative = the bank took power, positive = the bank gave it out. */
    @Override
    public void gridTransferred(int amount) {
        // Amounts add up, so several transfers in one tick give one total.
        if (amount < 0) pendingIn += -amount;
        else pendingOut += amount;
    }

    @Override public Role gridRole() { return Role.STORAGE; }
    @Override public int gridPriority() { return priority; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return io; }
    @Override public int gridMaxIn() { return io; }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        // Multiplied as long so stored times 100 cannot overflow; integer division truncates, so
        // 99.9% shows as 99.
        out.add(Component.translatable("jade.allanex.stored", buffer.stored(), buffer.capacity(),
                100L * buffer.stored() / buffer.capacity()));
        out.add(Component.translatable("jade.allanex.io", lastIn, lastOut));
    }

    @Override public float jadeProgress() { return buffer.fillRatio(); }

    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) { return switch (i) {
            // Slots 0 and 1 always read 0; writes to any slot are ignored.
            case 2 -> buffer.stored(); case 3 -> buffer.capacity();
            case 4 -> lastIn; case 5 -> lastOut; default -> 0;
        }; }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 6; }
    };

    @Override
    public Component getDisplayName() {
        // The name comes from the block, so each bank type shows its own name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.ENERGY_STORAGE.get(), id, playerInv, worldPosition, inv, data,
                GuiLayouts.ENERGY_STORAGE);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 0, test -> test.setAndContinue(IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        inv.serialize(out.child("items"));
        // The fractional leak remainder is saved; last in/out totals are not and restart at 0.
        out.putDouble("leak", leakCarry);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        in.child("items").ifPresent(inv::deserialize);
        leakCarry = in.getDoubleOr("leak", 0);
    }
}
