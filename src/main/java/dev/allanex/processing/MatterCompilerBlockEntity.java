package dev.allanex.processing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * The Matter Compiler: turns stored μ into the result of the targeted
 * {@link MachineRecipeKind#COMPILING} recipe. Items fed into the input slot are
 * credited to the tank at their matter value; when the tank is short, it withdraws
 * whole recipes' worth from the colony's {@link MatterBank}, tagged "Compiler".
 * Every tick of work drains FE, and the craft only runs on a foundation.
 */
public class MatterCompilerBlockEntity extends MachineBlockEntity implements GeoBlockEntity, MenuButtons {
    public static final int FE_PER_TICK = 16_384;
    /** Matter tank capacity, in μ. */
    public static final long MU_CAPACITY = 65_536L;
    /** Burst floor: even the cheapest compile costs a beat. */
    public static final int MIN_TICKS = 20;
    /** Menu buttons 100+n point the dropdown at the nth registered compile target. */
    public static final int TARGET_BUTTON = 100;
    /** The {@link MatterBank} withdrawal reason. */
    public static final String REASON = "Compiler";

    private static final RawAnimation COMPILE = RawAnimation.begin().thenLoop("animation.matter_compiler.compile");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.matter_compiler.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The matter tank: μ credited from fed items or withdrawn from the colony bank. */
    private long mu;
    /** The COMPILING recipe to build; null = idle until targeted. A stale id reads
     *  as unset. */
    private @Nullable Identifier target;

    private boolean compiling;
    private boolean foundation;
    private boolean surveyed;
    /** FE demanded this tick. */
    private int draw;
    /** Total FE consumed. */
    private long energyUsed;
    /** Total μ withdrawn from the bank. */
    private long pulled;
    private Vec3 middle = Vec3.ZERO;

    public MatterCompilerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.MATTER_COMPILER.get(),
                pos, state, 1, 4, FE_PER_TICK);
    }

    /** Ticks to build `matter` at the configured rate, never below {@link #MIN_TICKS}. */
    public static int ticks(long matter) {
        long perTick = AllanexConfig.MATTER_COMPILER_MU_PER_TICK.get();
        // This is ceiling division, raised to the floor. At 64 μ/tick, 1000 μ gives (1000+63)/64 =
        // 16, lifted to 20, and 5000 μ gives 79. The configured rate must be positive.
        return (int) Math.max(MIN_TICKS, (matter + perTick - 1) / perTick);
    }

    /** The FE bill for building `matter`. */
    public static long energyFor(long matter) {
        // For example, 20 ticks cost 16,384 × 20 = 327,680 FE. This ignores the speed and energy
        // multipliers that serverTick applies.
        return (long) FE_PER_TICK * ticks(matter);
    }

    /** The Target dropdown's options — every COMPILING recipe, in id order so a
     *  button index stays stable while the data does. */
    public static List<RecipeHolder<MachineRecipe>> targets(RecipeMap map) {
        List<RecipeHolder<MachineRecipe>> list = new ArrayList<>(map.byType(AllanexRecipes.type(MachineRecipeKind.COMPILING)));
        // Sorting by id string keeps button indices and the synced dropdown index the same for
        // every viewer while the recipe set is unchanged.
        list.sort(Comparator.comparing(h -> h.id().identifier().toString()));
        return list;
    }

    public long matter() {
        return mu;
    }

    public @Nullable Identifier target() {
        return target;
    }

    public long energyUsed() {
        return energyUsed;
    }

    public long pulled() {
        return pulled;
    }

    public void setTarget(@Nullable Identifier id) {
        this.target = id;
        // Partial progress does not carry over to a new target. Matter already in the tank stays.
        this.progress = 0;
        setChanged();
    }

    @Override
    protected boolean acceptsInput(ItemStack stack) {
        // This uses the same 6 as credit(), so items accepted here are valued the same way there.
        return MatterValues.accepted(stack, 6);
    }

    /** Buttons 0/1 cycle the target forward/back, button 2 clears it, and 100+n
     *  picks the nth target. */
    @Override
    public boolean menuButton(Player player, int button) {
        List<RecipeHolder<MachineRecipe>> list = targets(serverLevel().recipeAccess().recipeMap());
        // An index past the list leaves the target unchanged and rejects the button.
        if (button >= TARGET_BUTTON) {
            int i = button - TARGET_BUTTON;
            if (i >= list.size()) return false;
            setTarget(list.get(i).id().identifier());
            return true;
        }
        if (button < 0 || button > 2) return false;
        // With no targets there is nothing to cycle to, so any cycle clears the target.
        if (button == 2 || list.isEmpty()) {
            setTarget(null);
            return true;
        }
        int at = indexOf(list, target);
        // From unset, forward lands on the first entry and back lands on the last. Forward past
        // the end or back from the first gives null, so cycling passes through "no target".
        int next = button == 0 ? at + 1 : (at < 0 ? list.size() - 1 : at - 1);
        setTarget(next < 0 || next >= list.size() ? null : list.get(next).id().identifier());
        return true;
    }

    private static int indexOf(List<RecipeHolder<MachineRecipe>> list, @Nullable Identifier id) {
        // A null id returns -1 without scanning.
        for (int i = 0; id != null && i < list.size(); i++) if (list.get(i).id().identifier().equals(id)) return i;
        return -1;
    }

    /** The recipe being compiled, by id — null for a stale or unset one. */
    public @Nullable MachineRecipe targetRecipe() {
        // This is always null on the client. A target whose recipe no longer exists also comes
        // back null.
        if (target == null || !(level instanceof ServerLevel sl)) return null;
        for (RecipeHolder<MachineRecipe> h : sl.recipeAccess().recipeMap().byType(AllanexRecipes.type(MachineRecipeKind.COMPILING))) {
            if (h.id().identifier().equals(target)) return h.value();
        }
        return null;
    }

    @Override
    protected MachineRecipeKind kind() {
        return MachineRecipeKind.COMPILING;
    }

    @Override
    protected int defaultTime() {
        return MIN_TICKS;
    }

    @Override
    protected int defaultEnergy() {
        return FE_PER_TICK;
    }

    @Override
    protected float workRate() {
        return foundation ? 1f : 0f;
    }

    @Override
    public boolean running() {
        return compiling;
    }

    @Override
    public int workDraw() {
        return draw;
    }

    private void survey() {
        // The center is the mean of the part positions plus 0.5. Parts at x = 0 and x = 2 give
        // 1.5. Flooring n at 1 avoids dividing by zero on an empty shape.
        Set<BlockPos> parts = ((BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions();
        double x = 0, y = 0, z = 0;
        for (BlockPos p : parts) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        int n = Math.max(1, parts.size());
        middle = new Vec3(x / n + 0.5, y / n + 0.5, z / n + 0.5);
        // The foundation is re-checked only here, so a change shows up within 20 ticks.
        foundation = onFoundation();
        surveyed = true;
    }

    /** Items in the feed slot become matter at their ledger value. Whole items only,
     *  up to the tank's room; the remainder stays in the slot. */
    private void credit() {
        ItemStack feed = inv.get(0);
        if (feed.isEmpty()) return;
        long each = MatterValues.of(feed, 6);
        if (each <= 0) return;
        // Only whole items that fit are taken. With room 1000 and 300 μ each, 3 items go in and
        // the tank never exceeds capacity. The int cast is bounded by the stack count.
        int n = (int) Math.min(feed.getCount(), (MU_CAPACITY - mu) / each);
        if (n > 0) {
            mu += n * each;
            inv.shrink(0, n);
            setChanged();
        }
    }

    /** Top the tank up to hold the recipe's whole cost, withdrawing as many whole
     *  recipes as the tank's room and the colony's bank allow. Fails without a
     *  colony, without room for the shortfall, or when the bank can't cover it. */
    private boolean pull(ServerLevel sl, long matter) {
        long need = matter - mu;
        if (need <= 0) return true;
        long room = MU_CAPACITY - mu;
        Colony c = Colonies.server() == null ? null : Colonies.at(sl, worldPosition);
        // room < need exactly when the recipe costs more than MU_CAPACITY. Such a recipe can never
        // be pulled for.
        if (c == null || room < need) return false;
        long avail = MatterBank.available(sl, c);
        if (avail < need) return false;
        // This tops the tank up to a whole multiple of the cost. With matter 3000, mu 1000 and
        // 10,000 available, (1000+10000)/3000 = 3, so it takes 9000 − 1000 = 8000. Because avail ≥
        // need, take is at least need.
        long take = ((mu + Math.min(room, avail)) / matter) * matter - mu;
        // A refused withdrawal leaves the tank and the pulled total untouched.
        if (!MatterBank.withdraw(sl, c, take, REASON)) return false;
        mu += take;
        pulled += take;
        setChanged();
        return true;
    }

    /** Ticks per compile, scaled by the processing speed multiplier. */
    private int duration(long matter) {
        // A speed multiplier of 2.0 turns 20 ticks into 10, so the multiplier can go below
        // MIN_TICKS. The result is never below 1.
        return Math.max(1, (int) Math.round(ticks(matter) / AllanexConfig.PROCESSING_SPEED_MULTIPLIER.get()));
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        idleTicks++;
        // surveyed is not saved, so the first tick after load always surveys. After that it
        // surveys every 20 game ticks.
        if (sl.getGameTime() % 20L == 0 || !surveyed) survey();
        // Crediting runs first so items fed this tick can cover this tick's cost.
        credit();
        MachineRecipe r = targetRecipe();
        boolean was = compiling;
        int before = energy.stored();

        draw = 0;
        MachineStatus.State next;
        if (r == null || r.matter() <= 0) {
            next = MachineStatus.State.IDLE_NO_INPUT;
            // With no usable target, partial progress is dropped.
            progress = 0;
        } else {
            // The duration is recomputed every tick, so config changes apply mid-craft.
            duration = duration(r.matter());
            // Rounding up keeps a fractional multiplier from billing less, e.g. 0.5 gives 8192.
            int fe = (int) Math.ceil(FE_PER_TICK * AllanexConfig.PROCESSING_ENERGY_MULTIPLIER.get());
            // Output room is checked before any bank withdrawal, so a full machine pulls nothing.
            if (!inv.fitsOutputs(r.allResults())) {
                next = MachineStatus.State.BLOCKED_OUTPUT_FULL;
            } else if (!foundation || !(mu >= r.matter() || energy.stored() >= fe && pull(sl, r.matter()))) {
                // No foundation, or the tank is short and the bank can't cover it.
                next = MachineStatus.State.NO_CONDITION;
            } else if (energy.stored() < fe) {
                // This is reached only with the tank already full enough. When the tank is short
                // and power is low, pull is skipped and the state reads NO_CONDITION, so the bank
                // is not drained for a machine that cannot run. The demand is still reported.
                draw = fe;
                next = MachineStatus.State.NO_POWER;
            } else {
                energy.drain(fe);
                draw = fe;
                progress++;
                next = MachineStatus.State.RUNNING;
                if (progress >= duration) {
                    // Output room for every possible result was checked above.
                    finish(sl, r);
                }
            }
        }
        state = next;
        // Only this tick's net drop counts. A gain never lowers the total.
        energyUsed += Math.max(0, before - energy.stored());

        compiling = next == MachineStatus.State.RUNNING;
        // The machine syncs only when running flips, not every tick. The start sound plays once
        // per transition into RUNNING.
        if (compiling != was) {
            syncNow();
            if (compiling) {
                sl.playSound(null, BlockPos.containing(middle), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.8f, 1.0f);
            }
        }
        // Particles are sent every third game tick while running.
        if (compiling && sl.getGameTime() % 3L == 0) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, middle.x, middle.y, middle.z, 6, 0.4, 0.4, 0.4, 0.04);
            sl.sendParticles(ParticleTypes.GLOW, middle.x, middle.y + 0.3, middle.z, 1, 0.25, 0.25, 0.25, 0.01);
        }
    }

    private void finish(ServerLevel sl, MachineRecipe r) {
        // Matter is deducted only on completion. Changing target mid-craft keeps the tank.
        mu -= r.matter();
        // The roll may yield fewer items than allResults, whose room was already checked.
        List<ItemStack> out = r.roll(sl.getRandom());
        inv.addOutputs(out);
        progress = 0;
        idleTicks = 0;
        setChanged();
        sl.playSound(null, BlockPos.containing(middle), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6f, 1.4f);
        sl.sendParticles(ParticleTypes.GLOW, middle.x, middle.y, middle.z, 12, 0.5, 0.5, 0.5, 0.05);
    }

    @Override
    protected int extraData(int index) {
        return switch (index) {
            // The int cast is lossless while the tank stays within MU_CAPACITY.
            case 0 -> (int) mu;
            case 1 -> level instanceof ServerLevel sl
                    ? indexOf(targets(sl.recipeAccess().recipeMap()), target) + 1 : 0;
            default -> 0;
        };
    }

    @Override
    protected int extraDataCount() {
        return 2;
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        out.add(Component.translatable("jade.allanex.matter_compiler.matter",
                MatterBufferBlockEntity.fmt(mu), MatterBufferBlockEntity.fmt(MU_CAPACITY)));
        MachineRecipe r = targetRecipe();
        if (r != null) {
            out.add(Component.translatable("jade.allanex.matter_compiler.target",
                    r.results().getFirst().item().create().getHoverName(), MatterBufferBlockEntity.fmt(r.matter())));
        } else {
            out.add(Component.translatable("jade.allanex.matter_compiler.no_target"));
        }
        if (!foundation) out.add(Component.translatable("jade.allanex.no_foundation"));
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.MATTER_COMPILER.get(), id, playerInv, worldPosition, inv, data,
                GuiLayouts.MATTER_COMPILER);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the compile animation while running() is true and idle otherwise, blending over 4
        // ticks.
        controllers.add(new AnimationController<>("main", 4, test -> test.setAndContinue(
                ((MatterCompilerBlockEntity) test.animatable()).running() ? COMPILE : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putLong("matter", mu);
        // An unset target writes no key. Loading reads a missing key back as null.
        if (target != null) out.putString("target", target.toString());
        out.putBoolean("compiling", compiling);
        out.putLong("energy_used", energyUsed);
        out.putLong("pulled", pulled);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        mu = in.getLongOr("matter", 0L);
        target = in.getString("target").map(Identifier::parse).orElse(null);
        compiling = in.getBooleanOr("compiling", false);
        energyUsed = in.getLongOr("energy_used", 0L);
        pulled = in.getLongOr("pulled", 0L);
    }
}
