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
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * The froth-flotation plant. Processes its feed slot by {@link MachineRecipeKind#FLOTATION},
 * consuming <b>water</b> per operation. It runs only while resting on a foundation. Water comes
 * from a water bucket placed in {@link #BUCKET_SLOT} (the empty bucket is left in that slot) or,
 * when the config allows it, is pumped from an adjacent water source block.
 */
public class FrothFlotationPlantBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

    /** Water reagent capacity (mB). */
    public static final int TANK = 8_000;
    /** Water drawn per tick when the pump is enabled and a source block is adjacent. */
    public static final int PUMP = 50;
    /** The input slot that accepts a water bucket; the emptied bucket is put back here. */
    public static final int BUCKET_SLOT = 1;

    private static final RawAnimation AGITATE = RawAnimation.begin().thenLoop("animation.froth_flotation_plant.agitate");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.froth_flotation_plant.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Reagent water reservoir — drained by FLOTATION, filled by the pump or a bucket. */
    private final FluidStacksResourceHandler water = new FluidStacksResourceHandler(1, TANK) {
        // Only water can enter the reservoir.
        @Override public boolean isValid(int i, FluidResource r) { return r.is(Fluids.WATER); }
        @Override protected void onContentsChanged(int i, FluidStack prev) { setChanged(); }
    };

    private final ResourceHandler<ItemResource> automation = new Automation();

    /** The recipe last selected, used by {@link #workRate()} (gates on water). */
    private @Nullable MachineRecipe current;
    private boolean foundation;
    private boolean source;        // a water source block is adjacent at the plant's base level
    private boolean surveyed;
    private long waterUsed;

    public FrothFlotationPlantBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.FROTH_FLOTATION_PLANT.get(), pos, state, 2, 3, 768);
    }

    /** 2 inputs (0 = feed, 1 = water bucket), 3 outputs. */
    @Override protected MachineInventory createInventory(int inputs, int outputs) {
        return new MachineInventory(inputs, outputs, this::acceptsInput, this::setChanged) {
            @Override public boolean isValid(int slot, ItemResource resource) {
                // The bucket slot takes nothing but water buckets; the feed slot keeps the
                // inventory's normal rule.
                return slot == BUCKET_SLOT ? resource.is(Items.WATER_BUCKET) : super.isValid(slot, resource);
            }

            /** The number of items waiting in the feed slot. */
            @Override public int queue() {
                // Only the feed slot counts, so a bucket in slot 1 never shows up as queued work.
                return get(0).getCount();
            }
        };
    }

    // ---- water / automation accessors -------------------------------------------------------

    public FluidStacksResourceHandler water() { return water; }

    /** Item automation: the inventory's automation view, plus extraction of the empty bucket from slot 1. */
    public ResourceHandler<ItemResource> automation() { return automation; }

    /**
     * The int cast cannot overflow, because the tank never holds more than TANK (8,000).
     */
    public int waterAmount() { return (int) water.getAmountAsLong(0); }

    public long waterUsed() { return waterUsed; }

    private void setWater(int amount) {
        // Zero or negative amounts store an empty tank at 0, so the tank never holds water at a
        // non-positive amount.
        water.set(0, amount <= 0 ? FluidResource.EMPTY : FluidResource.of(Fluids.WATER), Math.max(0, amount));
    }

    // ---- MachineBlockEntity wiring -----------------------------------------------------------

    @Override protected MachineRecipeKind kind() { return MachineRecipeKind.FLOTATION; }

    @Override protected int defaultTime() { return 200; }

    @Override protected int defaultEnergy() { return 768; }

    /**
     * Recipe matching sees only the feed slot; the bucket slot is never part of the recipe input.
     */
    @Override protected MachineInput input() { return new MachineInput(List.of(inv.get(0))); }

    @Override
    protected @Nullable MachineRecipe selectRecipe(ServerLevel sl, MachineInput input) {
        // Cached for workRate. It is null when nothing matches, and that stops work.
        current = super.selectRecipe(sl, input);
        return current;
    }

    @Override
    protected float workRate() {
        // Work stalls unless the plant sits on a foundation and holds enough water for one whole
        // operation. For example, a recipe needing 500 mB waits while the tank is at 400.
        return foundation && current != null && waterAmount() >= current.water() ? 1f : 0f;
    }

    @Override
    protected void onOperation(MachineRecipe recipe) {
        // Water is taken only when an operation completes; setWater clamps the result at zero.
        setWater(waterAmount() - recipe.water());
        waterUsed += recipe.water();
    }

    // ---- foundation check + water drawing -------------------------------------------------

    /** Updates the cached foundation and adjacent-water-source flags. */
    private void survey() {
        // Assumes the block is a BaseMultiblock; the multiblock's positions are what the survey
        // scans.
        Set<BlockPos> parts = ((BaseMultiblock) getBlockState().getBlock()).getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions();
        this.foundation = onFoundation();
        // Source adjacency: a water source horizontally beside a part at the plant's base level.
        this.source = false;
        for (BlockPos p : parts) {
            // Only parts at the plant's base height count for source adjacency.
            if (p.getY() != worldPosition.getY()) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                // Neighbours that are part of the plant itself are skipped.
                if (!parts.contains(n) && level.getFluidState(n).isSourceOfType(Fluids.WATER)) source = true;
            }
        }
        this.surveyed = true;
    }

    /** A water bucket in slot 1 adds 1000 mB; the pump adds water from an adjacent source when enabled. */
    private void fillWater() {
        // A bucket is emptied only when the whole 1,000 mB fits. At 7,100 mB it waits until the
        // tank drops to 7,000.
        if (inv.get(BUCKET_SLOT).is(Items.WATER_BUCKET) && waterAmount() + 1000 <= TANK) {
            setWater(waterAmount() + 1000);
            inv.put(BUCKET_SLOT, new ItemStack(Items.BUCKET));
        }
        if (source && AllanexConfig.FLOTATION_PUMP_FROM_SOURCE.get() && waterAmount() < TANK) {
            // Pumping is clamped to the tank. For example, 7,980 + 50 becomes 8,000.
            setWater(Math.min(TANK, waterAmount() + PUMP));
        }
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        // Surveyed once a second, and on the first tick after loading because surveyed starts
        // false.
        if (now % 20 == 0 || !surveyed) survey();
        // Filling runs before super.serverTick, so water added this tick already counts toward
        // workRate.
        fillWater();
        super.serverTick();
        // Particles and sound play only while an operation is running.
        if (!running()) return;

        // Bubbles over the top of the plant while running.
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 3.05, z = worldPosition.getZ() + 0.5;
        if (now % 4 == 0) {
            sl.sendParticles(ParticleTypes.BUBBLE, x, y, z, 4, 0.7, 0.05, 0.7, 0.05);
            sl.sendParticles(ParticleTypes.BUBBLE_POP, x, y, z, 3, 0.7, 0.05, 0.7, 0.02);
        }
        if (now % 40 == 0) {
            sl.playSound(null, worldPosition.above(2), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.BLOCKS, 0.7f, 1.0f);
        }
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        out.add(Component.translatable("jade.allanex.flotation_water",
                String.format(Locale.ROOT, "%,d", waterAmount()), String.format(Locale.ROOT, "%,d", TANK)));
        if (!foundation) out.add(Component.translatable("jade.allanex.no_foundation"));
    }

    /** Sync the reagent water level to the open GUI. */
    @Override
    protected int extraData(int i) {
        // There is only one extra slot, so the index is ignored.
        return waterAmount();
    }

    @Override
    protected int extraDataCount() {
        return 1;
    }

    // ---- menu / GUI ------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.FROTH_FLOTATION_PLANT.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.FROTH_FLOTATION_PLANT);
    }

    // ---- GeckoLib ---------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
                ((FrothFlotationPlantBlockEntity) test.animatable()).running() ? AGITATE : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- NBT ---------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        water.serialize(out.child("water"));
        out.putLong("water_used", waterUsed);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A save without a water entry keeps the tank empty.
        in.child("water").ifPresent(water::deserialize);
        // Saves without this key read as 0.
        this.waterUsed = in.getLongOr("water_used", 0L);
    }

    /** Delegates to the inventory's automation view, except that the empty bucket in slot 1 may
     *  also be extracted. */
    private final class Automation implements ResourceHandler<ItemResource> {

        @Override public int size() { return inv.size(); }

        @Override public ItemResource getResource(int slot) { return inv.getResource(slot); }

        @Override public long getAmountAsLong(int slot) { return inv.getAmountAsLong(slot); }

        @Override public long getCapacityAsLong(int slot, ItemResource r) { return inv.getCapacityAsLong(slot, r); }

        @Override public boolean isValid(int slot, ItemResource r) { return inv.isValid(slot, r); }

        @Override public int insert(int slot, ItemResource r, int amount, TransactionContext tx) {
            return inv.automation().insert(slot, r, amount, tx);
        }

        @Override public int extract(int slot, ItemResource r, int amount, TransactionContext tx) {
            // The empty bucket in slot 1 is the only thing that can leave the input side.
            return slot == BUCKET_SLOT && r.is(Items.BUCKET) ? inv.extract(slot, r, amount, tx)
                    : inv.automation().extract(slot, r, amount, tx);
        }
    }
}
