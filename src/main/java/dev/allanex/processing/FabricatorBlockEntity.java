/*
 * A block entity that runs one player-chosen fabricating recipe instead of whatever its inputs
 * happen to match. Menu buttons move a stored target identifier through the fabricating recipes
 * sorted by id, and every change of target resets progress. Each server tick first works out the
 * target's energy draw and sizes the energy buffer, insert rate and cached grid intake from it,
 * then hands over to the base machine tick. selectRecipe returns the target only when the nine
 * input slots fit it. The target is saved under "target" and shown to the menu as a 1-based list
 * position.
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
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The fabricator: works the selected {@link MachineRecipeKind#FABRICATING} recipe. The menu
 * steps through every such recipe to choose the target.
 */
public class FabricatorBlockEntity extends MachineBlockEntity implements GeoBlockEntity, MenuButtons {

    /**
     * The controller in registerControllers picks between these each frame: WORK while running()
     * is true, IDLE otherwise.
     */
    private static final RawAnimation WORK = RawAnimation.begin().thenLoop("animation.fabricator.work");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.fabricator.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Minimum per-tick energy draw, also used when no target is set. */
    public static final int RATING = 160;

    /**
     * Null means no job: selectRecipe then returns null and targetDraw falls back to RATING.
     */
    private @Nullable Identifier target;

    /** Cached {@code 4 × current job draw}, refreshed each tick for {@link #gridMaxIn()}. */
    private int maxIn = 4 * RATING;

    public FabricatorBlockEntity(BlockPos pos, BlockState state) {
        // 9 inputs, 1 output, 160 energy per tick; capacity and intake follow the target's draw.
        super(AllanexBlockEntities.FABRICATOR.get(), pos, state, 9, 1, RATING);
    }

    /** Every {@link MachineRecipeKind#FABRICATING} recipe, deterministic id order — what the menu lists. */
    public static List<RecipeHolder<MachineRecipe>> targets(RecipeMap map) {
        // The recipes are copied into a new list because sort changes the list in place. Sorting
        // by identifier string gives the same order on every call, so button stepping and the
        // position reported by extraData agree.
        List<RecipeHolder<MachineRecipe>> list = new ArrayList<>(map.byType(AllanexRecipes.type(MachineRecipeKind.FABRICATING)));
        list.sort(Comparator.comparing(h -> h.id().identifier().toString()));
        return list;
    }

    public @Nullable Identifier target() {
        return target;
    }

    /** Switch to a new job: set the target and reset progress. */
    public void setTarget(@Nullable Identifier id) {
        this.target = id;
        this.progress = 0f;
        setChanged();
    }

    // -- dropdown buttons: 0 = next target, 1 = previous, 2 = clear ----------------------------

    @Override
    public boolean menuButton(Player player, int button) {
        // Ids outside 0..2 are refused with false, so the menu does not treat them as handled.
        if (button < 0 || button > 2) return false;
        List<RecipeHolder<MachineRecipe>> list = targets(serverLevel().recipeAccess().recipeMap());
        // With no fabricating recipes loaded, any valid button clears the target.
        if (button == 2 || list.isEmpty()) { setTarget(null); return true; }

        // A target that is no longer in the list gets -1, the same as having no target. From -1,
        // next (0) gives index 0 and previous (1) gives the last recipe. With 3 recipes and the
        // target at index 2, next gives 3, which is out of range. Stepping past either end clears
        // the target rather than wrapping.
        int at = target == null ? -1 : indexOf(list, target);
        int next = button == 0 ? at + 1 : (at < 0 ? list.size() - 1 : at - 1);
        setTarget(next >= 0 && next < list.size() ? list.get(next).id().identifier() : null);
        return true;
    }

    /**
     * This is a linear scan that returns -1 when the id is absent; callers rely on that -1.
     */
    private static int indexOf(List<RecipeHolder<MachineRecipe>> list, Identifier id) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().identifier().equals(id)) return i;
        return -1;
    }

    // -- energy scaling ---------------------------------------------------------------------

    @Override
    public void serverTick() {
        // The draw is computed before super.serverTick() so this tick's limits already match the
        // current target. For example, a draw of 160 gives a capacity of 32,000 and a maximum
        // insert of 640 per tick.
        int draw = targetDraw(serverLevel());
        // maxIn is still updated when there is no energy handler, so gridMaxIn stays in step.
        if (energy != null) {
            energy.setCapacity(200 * draw);   // buffer of 200 ticks of draw
            energy.setMaxInsert(4 * draw);
        }
        maxIn = 4 * draw;
        super.serverTick();
    }

    /** The current job's per-machine draw (falls back to the idle floor when no target/recipe). */
    public int targetDraw(ServerLevel sl) {
        if (target == null) return RATING;
        for (RecipeHolder<MachineRecipe> h : sl.recipeAccess().recipeMap()
                .byType(AllanexRecipes.type(MachineRecipeKind.FABRICATING))) {
            if (h.id().identifier().equals(target)) {
                // The recipe's energy, or defaultEnergy() passed as the fallback, is scaled by the
                // config multiplier, rounded up, and floored at RATING. For example, 300 × 1.5
                // gives 450. A recipe cost of 100 with a multiplier of 1 still gives 160.
                return Math.max(RATING, (int) Math.ceil(h.value().energyOr(defaultEnergy()) * AllanexConfig.PROCESSING_ENERGY_MULTIPLIER.get()));
            }
        }
        // A target id that matches no loaded recipe also draws RATING.
        return RATING;
    }

    @Override
    public int gridMaxIn() {
        // This returns the value cached by the last serverTick, which starts at 4 × RATING = 640
        // before the first tick.
        return maxIn;
    }

    // -- MachineBlockEntity wiring --------------------------------------------------------

    @Override
    protected @Nullable MachineRecipe selectRecipe(ServerLevel sl, MachineInput input) {
        if (target == null) return null;
        for (RecipeHolder<MachineRecipe> h : sl.recipeAccess().recipeMap()
                .byType(AllanexRecipes.type(MachineRecipeKind.FABRICATING))) {
            if (h.id().identifier().equals(target)) {
                // Only the target recipe is ever chosen. If slotMatch finds no fit, nothing runs,
                // even when the inputs would match some other fabricating recipe.
                return h.value().slotMatch(input) != null ? h.value() : null; // must fit the grid
            }
        }
        return null;
    }

    @Override
    protected MachineRecipeKind kind() {
        return MachineRecipeKind.FABRICATING;
    }

    @Override
    protected int defaultTime() {
        return 200; // 10s
    }

    @Override
    protected int defaultEnergy() {
        return 160;
    }

    @Override
    protected float workRate() {
        return 1.0f;
    }

    @Override
    protected void onOperation(MachineRecipe recipe) {
        // A null player means the sound is sent to every nearby listener.
        serverLevel().playSound(null, worldPosition, SoundEvents.CRAFTER_CRAFT, SoundSource.BLOCKS, 0.7f, 1.0f);
    }

    // -- menu data: the selected target's recipe-list position (1-based; 0 = none) -------------

    @Override
    protected int extraData(int i) {
        // This is computed only on the server. For a target second in the sorted list it sends 2.
        // A target missing from the list gives indexOf -1 + 1 = 0, which reads the same as no
        // target.
        if (level instanceof ServerLevel sl && target != null) {
            return indexOf(targets(sl.recipeAccess().recipeMap()), target) + 1;
        }
        return 0;
    }

    @Override
    protected int extraDataCount() {
        return 1;
    }

    // -- menu / GUI ------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.FABRICATOR.get(), id, playerInv, worldPosition, inv, data, GuiLayouts.FABRICATOR);
    }

    // -- GeckoLib ---------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches between WORK and IDLE with no blend.
        controllers.add(new AnimationController<>("main", 0,
                test -> test.setAndContinue(((FabricatorBlockEntity) test.animatable()).running() ? WORK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // -- NBT ---------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The key is written only when a target is set. On load a missing key becomes null, so "no
        // target" survives a save.
        if (target != null) out.putString("target", target.toString());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The target comes back as a parsed Identifier; an absent "target" key leaves the machine
        // with no job.
        this.target = in.getString("target").map(Identifier::parse).orElse(null);
    }
}
