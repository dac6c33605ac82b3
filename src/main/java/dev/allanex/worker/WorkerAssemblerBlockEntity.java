/*
 * Runs a worker assembler: each server tick it finds the recipe matching its seven slots and
 * checks the surrounding colony for tier and worker-cap room. It then either spends the recipe's
 * energy per tick to advance progress or, once progress has reached the recipe time, takes the
 * parts and spawns the worker in front of the block. The outcome is kept in status, which feeds
 * the menu data, the grid draw, the Jade lines, the animation and the save. The grid fills the
 * shared energy buffer that the tick drains.
 */
package dev.allanex.worker;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyEvents;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInput;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Assembles workers from a frame and parts, drawing energy from the grid each tick of progress.
 * The assembler must sit inside a colony whose tier and worker cap allow the new worker. */
public class WorkerAssemblerBlockEntity extends AllanexBlockEntity
        implements Ticking, GeoBlockEntity, MenuProvider, GridMember, JadeInfo {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.worker_assembler.idle");
    private static final RawAnimation ASSEMBLE = RawAnimation.begin().thenLoop("animation.worker_assembler.assemble");

    /** Why the assembler is or is not running. */
    public enum Status { NO_PARTS, RUNNING, NO_POWER, CAP_FULL, TIER_LOW, OUTSIDE }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final MachineInventory inv =
            new MachineInventory(7, 0, s -> true, this::setChanged); // 0 frame, 1-6 parts
    private final EnergyBuffer energy = new EnergyBuffer(40_000, 400, 0, this::setChanged);
    /**
     * progress counts powered ticks toward duration, which is copied from the matched recipe every
     * tick; both return to zero when nothing matches, and only progress returns to zero after a
     * worker is finished.
     */
    private int progress;
    private int duration;
    /**
     * Not saved; it is set again on the next tick that finds a recipe, and it reaches the grid
     * only while RUNNING or NO_POWER.
     */
    private int drawPerTick;
    /**
     * Both the menu data and the save carry this as an ordinal, so the order of the Status
     * constants matters.
     */
    private Status status = Status.NO_PARTS;

    /**
     * Menu values by index: 0 progress, 1 duration, 2 stored energy, 3 buffer capacity, and any
     * other index the status ordinal; set ignores writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> progress;
                case 1 -> duration;
                case 2 -> energy.stored();
                case 3 -> energy.capacity();
                default -> status.ordinal();
            };
        }

        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return 5;
        }
    };

    public WorkerAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WORKER_ASSEMBLER.get(), pos, state);
    }

    public MachineInventory inventory() {
        return inv;
    }

    /**
     * Maps progress onto 0 to 4: duration 200 and progress 120 give 120*4/200 = 2; a zero duration
     * returns 0 before dividing, and the cap holds an overrun at 4.
     */
    public int stage() {
        return duration == 0 ? 0 : Math.min(4, progress * 4 / duration);
    }

    public Status status() {
        return status;
    }

    /**
     * Returns the first assembly recipe that names this machine and matches all seven slots, with
     * slot 0 being the frame.
     */
    private Optional<RecipeHolder<WorkerAssemblyRecipe>> recipe(ServerLevel level) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            items.add(inv.get(i));
        }
        MachineInput input = new MachineInput(items);
        return level.recipeAccess().recipeMap()
                .byType(AllanexRecipes.WORKER_ASSEMBLY.get()).stream()
                .filter(h -> h.value().forMachine(WorkerAssemblyRecipe.ASSEMBLER)
                        && h.value().matches(input, level))
                .findFirst();
    }

    /**
     * Checks run in order, so status names the first blocker: no recipe, no colony, low tier, full
     * cap, then power. Finishing is tested before power, so with time 100 the worker appears on
     * the tick after progress reaches 100; that tick draws no energy and leaves status unchanged.
     */
    @Override
    public void serverTick() {
        ServerLevel level = serverLevel();
        Optional<RecipeHolder<WorkerAssemblyRecipe>> found = recipe(level);
        Status before = status;
        if (found.isEmpty()) {
            status = Status.NO_PARTS;
            progress = 0;
            duration = 0;
        } else {
            WorkerAssemblyRecipe r = found.get().value();
            duration = r.time();
            drawPerTick = r.fePerTick();
            Colony c = Colonies.at(level, worldPosition);
            WorkerType type = WorkerType.of(r.entityType());
            if (c == null) {
                status = Status.OUTSIDE;
            } else if (c.tier < r.minTier() || c.tier < type.tier()) {
                status = Status.TIER_LOW;
            } else if (!capRoom(c, type)) {
                status = Status.CAP_FULL;
            } else if (progress >= duration) {
                finish(level, c, r, type);
            } else if (energy.stored() >= r.fePerTick()) {
                energy.drain(r.fePerTick());
                progress++;
                status = Status.RUNNING;
                // Every 30th progress step plays the work sound and sends sparks 1.2 blocks above
                // the frontOffset spot.
                if (progress % 30 == 0) {
                    level.playSound(null, worldPosition, AllanexSounds.of("block.worker_assembler.work"),
                            SoundSource.BLOCKS, 0.6f, 1.2f);
                    Vec3 sparkAt = Vec3.atBottomCenterOf(worldPosition).add(frontOffset());
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, sparkAt.x, sparkAt.y + 1.2, sparkAt.z, 6, 0.3, 0.2, 0.3, 0.05);
                }
            } else {
                status = Status.NO_POWER;
            }
        }
        // Clients are synced when status changes, and otherwise whenever progress sits on a
        // multiple of 20.
        if (status != before || progress % 20 == 0) syncNow();
    }

    /**
     * Needs both conditions: the colony's worker cost plus this type's cost must stay within the
     * tier cap, and the count of this type must be strictly below its sub-cap. A cap of 10 with
     * cost 8 admits a type costing 2 but not 3.
     */
    private static boolean capRoom(Colony c, WorkerType type) {
        return c.workerCost() + type.capCost() <= ColonyTiers.workerCap(c.tier)
                && c.workerCount(type.id()) < type.subCap(c.tier);
    }

    /** Horizontal offset toward the block's front, rotated to match its facing. */
    private Vec3 frontOffset() {
        Direction f = MachineBlock.front(getBlockState());
        Vec3 center = new Vec3(0.5, 0, 0.5);
        // North, and any facing not listed, gives (0.5, 0, 0.5); south gives (-0.5, 0, -0.5), east
        // (-0.5, 0, 0.5) and west (0.5, 0, -0.5).
        return switch (f) {
            case SOUTH -> new Vec3(-center.x, 0, -center.z);
            case EAST -> new Vec3(-center.z, 0, center.x);
            case WEST -> new Vec3(center.z, 0, -center.x);
            default -> center; // north
        };
    }

    /**
     * Called in the tick that recipe() matched this same inventory, so slots() below returns an
     * assignment, not null.
     */
    private void finish(ServerLevel level, Colony c, WorkerAssemblyRecipe r, WorkerType type) {
        // A recipe whose entity is not a WorkerEntity throws here, before any part is taken.
        if (!(r.entityType().create(level, EntitySpawnReason.MOB_SUMMONED) instanceof WorkerEntity w)) {
            throw new IllegalStateException("Worker assembly recipe names " + r.worker()
                    + ", which is not a worker entity");
        }
        // Each part takes its count from the slot among 1-6 that the recipe gave it.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            items.add(inv.get(i));
        }
        // slots[0] is always -1 because parts are only matched to slots 1-6; the frame is taken
        // from slot 0 by its own count.
        int[] slots = r.slots(new MachineInput(items));
        r.frame().ifPresent(f -> inv.shrink(0, f.count()));
        for (int s = 1; s < 7; s++) {
            if (slots[s] >= 0) inv.shrink(s, r.parts().get(slots[s]).count());
        }
        Direction front = MachineBlock.front(getBlockState());
        // The spawn point is the frontOffset spot moved 1.6 blocks further along the facing, and
        // the worker faces the same way as the block.
        Vec3 spawn = Vec3.atBottomCenterOf(worldPosition).add(frontOffset())
                .add(front.getStepX() * 1.6, 0, front.getStepZ() * 1.6);
        w.snapTo(spawn.x, spawn.y, spawn.z, front.toYRot(), 0);
        level.addFreshEntity(w);
        w.bind(c);
        w.trigger("unfold");
        // Fires the assembler's own one-shot finish animation on the main controller.
        triggerAnim("main", "finish");
        level.playSound(null, worldPosition, AllanexSounds.of("block.worker_assembler.done"),
                SoundSource.BLOCKS, 0.7f, 1.4f);
        ColonyEvents.worker(c, "assembled:" + type.id().getPath());
        // Only progress resets; the next tick looks the recipe up again, so leftover parts can
        // start another worker.
        progress = 0;
        Allanex.LOG.info("[worker] assembled {} at {}", type.id().getPath(), worldPosition.toShortString());
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Drops a copy of every slot's stack at the block centre, but only when isCenter() holds
        // and a level is present.
        if (isCenter() && level != null) {
            for (int i = 0; i < inv.size(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        inv.get(i).copy());
            }
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.worker_assembler");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.WORKER_ASSEMBLER.get(), id, playerInv, worldPosition,
                inv, data, GuiLayouts.WORKER_ASSEMBLER);
    }

    @Override
    public Role gridRole() {
        return Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return energy;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    @Override
    public int gridMaxIn() {
        // Takes up to 400 per tick while the buffer has any room, and nothing once it is full.
        return energy.room() > 0 ? 400 : 0;
    }

    @Override
    public int workDraw() {
        // Demand is reported while running and while stalled for power; every other status reports
        // none.
        return status == Status.RUNNING || status == Status.NO_POWER ? drawPerTick : 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    public EnergyBuffer energy() {
        return energy;
    }

    /* JadeInfo */

    @Override
    public String jadeGroup() {
        return "machine";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // The key is the lowercased constant name, so CAP_FULL reads
        // jade.allanex.assembler.cap_full; progress shows a whole percent, with 45 of 180 giving
        // 25.
        out.add(Component.translatable("jade.allanex.assembler." + status.name().toLowerCase(Locale.ROOT)));
        if (duration > 0) {
            out.add(Component.translatable("jade.allanex.assembler.progress", progress * 100 / duration));
        }
        out.add(Component.translatable("jade.allanex.buffer", energy.stored(), energy.capacity()));
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops ASSEMBLE only while RUNNING and IDLE otherwise, with a 4-tick transition; finish()
        // fires the finish trigger.
        var main = new AnimationController<WorkerAssemblerBlockEntity>("main", 4,
                t -> t.setAndContinue(t.animatable().status == Status.RUNNING ? ASSEMBLE : IDLE));
        main.triggerableAnim("finish",
                RawAnimation.begin().thenPlay("animation.worker_assembler.finish"));
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("items"));
        energy.serialize(out.child("energy"));
        out.putInt("progress", progress);
        out.putInt("duration", duration);
        out.putInt("status", status.ordinal());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        progress = in.getIntOr("progress", 0);
        duration = in.getIntOr("duration", 0);
        // An out-of-range stored ordinal is clamped, so 9 loads as OUTSIDE and -1 as NO_PARTS.
        status = Status.values()[Math.max(0, Math.min(Status.values().length - 1, in.getIntOr("status", 0)))];
    }
}
