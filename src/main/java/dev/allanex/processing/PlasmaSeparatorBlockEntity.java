package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Plasma Separator. Runs plasma separating recipes and falls back to alloying recipes offered
 * at this station; slot B only accepts alloying inputs.
 *
 * <p>Works only while the multiblock stands on its foundation; otherwise the rate is 0 and Jade
 * shows a status line.
 *
 * <p>While running it throws electric sparks, an end rod glint and soul flames every third tick.
 */
public class PlasmaSeparatorBlockEntity extends MachineBlockEntity implements GeoBlockEntity {

    public static final int FE_PER_TICK = 4096;
    public static final int TIME = 100;
    public static final int SLOT_B = 1;

    private static final RawAnimation WORK = RawAnimation.begin().thenLoop("animation.plasma_separator.work");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.plasma_separator.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean foundation;
    private boolean surveyed;
    /** Geometric centre of the multiblock — where sounds and particles are anchored. */
    private net.minecraft.world.phys.Vec3 middle = net.minecraft.world.phys.Vec3.ZERO;
    /** Total energy drawn so far; saved with the block. */
    private long energyUsed;

    public PlasmaSeparatorBlockEntity(BlockPos pos, BlockState state) {
        // Two input slots (slot 0 and SLOT_B) and three output slots.
        super(AllanexBlockEntities.PLASMA_SEPARATOR.get(), pos, state, 2, 3, FE_PER_TICK);
    }

    /** Slot B only accepts inputs of alloying recipes. */
    @Override
    protected MachineInventory createInventory(int inputs, int outputs) {
        return new MachineInventory(inputs, outputs, this::acceptsInput, this::setChanged) {
            @Override
            public boolean isValid(int index, net.neoforged.neoforge.transfer.item.ItemResource resource) {
                // The ingredient is tested against a single item.
                if (index == SLOT_B) return alloyInput(resource.toStack(1)); // slot B: alloying inputs only
                return super.isValid(index, resource);
            }
        };
    }

    /** Total energy drawn so far. */
    public long energyUsed() {
        return energyUsed;
    }

    /** True if {@code stack} is an input of any Alloying-kind recipe offered at this station; always true off the server. */
    private boolean alloyInput(net.minecraft.world.item.ItemStack stack) {
        // Off the server this check accepts anything, so only the server narrows what goes into
        // slot B.
        if (!(level instanceof net.minecraft.server.level.ServerLevel sl)) return true;
        for (var h : sl.recipeAccess().recipeMap().byType(AllanexRecipes.type(MachineRecipeKind.ALLOYING))) {
            var r = h.value();
            // It is enough to match any input of the recipe, in any position, as long as the
            // recipe is offered at this station.
            if (r.stations().contains(station())
                    && r.inputs().stream().anyMatch(i -> i.ingredient().test(stack))) return true;
        }
        return false;
    }

    @Override protected MachineRecipeKind kind() { return MachineRecipeKind.PLASMA_SEPARATING; }
    @Override protected int defaultTime() { return TIME; }
    @Override protected int defaultEnergy() { return FE_PER_TICK; }

    /** Extra inputs must belong to an alloying recipe. */
    @Override protected boolean acceptsExtra(net.minecraft.server.level.ServerLevel sl, net.minecraft.world.item.ItemStack stack) {
        return alloyInput(stack);
    }

    /** Falls back to an alloying recipe offered at this station that matches the input. */
    @Override protected @org.jspecify.annotations.Nullable MachineRecipe fallback(
            net.minecraft.server.level.ServerLevel sl, MachineInput input) {
        for (var h : sl.recipeAccess().recipeMap().byType(AllanexRecipes.type(MachineRecipeKind.ALLOYING))) {
            // The first matching alloying recipe in the recipe map's order wins.
            if (h.value().stations().contains(station()) && h.value().slotMatch(input) != null) return h.value();
        }
        return null;
    }

    /** Locates the multiblock's middle and checks its foundation. */
    private void survey() {
        // Assumes the block is a BaseMultiblock; any other block fails the cast.
        var parts = ((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions();
        double x = 0, y = 0, z = 0;
        for (BlockPos p : parts) { x += p.getX(); y += p.getY(); z += p.getZ(); }
        // max(1, …) avoids division by zero when the shape lists no positions.
        int n = Math.max(1, parts.size());
        // The mean of the block corners plus 0.5 gives the centre point. Two parts at x=10 and
        // x=11 average 10.5, and adding 0.5 gives 11.0, their shared face.
        middle = new net.minecraft.world.phys.Vec3(x / n + 0.5, y / n + 0.5, z / n + 0.5);
        foundation = onFoundation();
        surveyed = true;
    }

    @Override
    protected float workRate() {
        // Re-survey once a second, and on the first call.
        if (level.getGameTime() % 20L == 0L || !surveyed) survey();
        // Without a foundation the machine makes no progress.
        return foundation ? 1f : 0f;
    }

    /** One electric crack per operation. */
    @Override protected void onOperation(MachineRecipe recipe) {
        serverLevel().playSound(null, net.minecraft.core.BlockPos.containing(middle),
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT, net.minecraft.sounds.SoundSource.BLOCKS,
                0.2f, 1.4f);
    }

    @Override
    public void serverTick() {
        net.minecraft.server.level.ServerLevel sl = serverLevel();
        // The running state is taken before the base tick so the tick on which work starts can be
        // detected.
        boolean was = running();
        // Count the energy drawn this tick.
        int before = energy.stored();
        super.serverTick();
        // Only the net drop in stored energy is counted. A tick in which more energy arrives than
        // is used adds nothing.
        energyUsed += Math.max(0, before - energy.stored());
        if (!running()) return;

        // The start sound plays once, on the first running tick.
        if (!was) {
            sl.playSound(null, net.minecraft.core.BlockPos.containing(middle),
                    net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.2f);
        }

        // Every third tick: electric sparks at the middle, an end rod glint above and soul flames below.
        if (sl.getGameTime() % 3L != 0L) return;
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                middle.x, middle.y, middle.z, 4, 0.35, 0.35, 0.35, 0.05);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                middle.x, middle.y + 0.4, middle.z, 1, 0.2, 0.2, 0.2, 0.01);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                middle.x, middle.y - 0.3, middle.z, 2, 0.3, 0.1, 0.3, 0.01);
    }

    /** Jade addendum: show a status line when the foundation is missing. */
    @Override public void jadeLines(java.util.List<net.minecraft.network.chat.Component> out) {
        super.jadeLines(out);
        // foundation is false until the first survey, so the line also shows before then.
        if (!foundation) out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.no_foundation"));
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.PLASMA_SEPARATOR.get(), id, playerInv, worldPosition, inv, data,
                GuiLayouts.PLASMA_SEPARATOR);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 4,
                test -> test.setAndContinue(((PlasmaSeparatorBlockEntity) test.animatable()).running() ? WORK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Saved and loaded under the same key. Older saves without it start from 0.
        out.putLong("energy_used", energyUsed);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energyUsed = in.getLongOr("energy_used", 0L);
    }
}
