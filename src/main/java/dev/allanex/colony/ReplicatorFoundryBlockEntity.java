/*
 * Runs a foundry that prints one replicator walker per order, taking a frame in slot 0 and parts
 * in slots 1 to 6 and drawing grid power each tick while a print runs. On each server tick,
 * serverTick calls step, which checks the order, config, colony, matching recipe, tier and worker
 * caps in turn, then starts the print through Replication, draws power, and calls finish once
 * progress reaches the recipe time. finish consumes the inputs, spawns the walker under the id
 * reserved at start, binds it to the colony and clears the order. Progress, status and the
 * reserved id are saved and restored, so a print resumes after reload. The same status drives the
 * menu data, the Jade lines, the grid draw and the animation.
 */
package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInput;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.worker.WorkerAssemblyRecipe;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The Replicator Foundry: prints one replicator walker at a time from a frame
 * and a set of parts, drawing grid power while a print runs.
 */
public class ReplicatorFoundryBlockEntity extends AllanexBlockEntity
        implements Ticking, GeoBlockEntity, MenuProvider, GridMember, JadeInfo {

    /**
     * Slot 0 is the frame slot; slots 1 to 6 are part slots.
     */
    public static final int SLOTS = 7; // 6 parts + 1 frame
    public static final int CAPACITY = 200_000;
    public static final int MAX_IN = 8_000;

    /**
     * Ordinals are saved and sent through the menu data at index 4, so reordering the constants
     * changes what stored worlds and open screens read.
     */
    public enum Status { IDLE, NO_PARTS, WAIT_MATTER, RUNNING, NO_POWER,
            CAP_FULL, TIER_LOW, OUTSIDE, DISABLED }

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.replicator_foundry.idle");
    private static final RawAnimation PRINT =
            RawAnimation.begin().thenLoop("animation.replicator_foundry.print");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Slot rules live in isValid below; the constructor's own filter accepts everything.
     */
    private final MachineInventory inv = new MachineInventory(SLOTS, 0, s -> true, this::setChanged) {
        @Override
        public boolean isValid(int slot, ItemResource resource) {
            // Slot 0 takes only the frame; slots 1..6 take parts, and each
            // part item may sit in a single slot only.
            var frame = resource.is(AllanexItems.WALKER_FRAME.get());
            if (slot == 0) return frame;
            if (frame) return false; // a frame never goes into a part slot
            ItemStack here = get(slot);
            // An occupied part slot takes only more of the item already in it.
            if (!here.isEmpty()) return resource.matches(here);
            for (int s = 1; s < SLOTS; s++) {
                if (s != slot && resource.matches(get(s))) return false;
            }
            // Always true here, since the loop has already rejected a duplicate part and slot 0
            // was handled above.
            return slot < SLOTS;
        }
    };
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_IN, 0, this::setChanged);

    private int progress, duration, drawPerTick;
    private boolean ordered;
    private @Nullable UUID walker;
    private Status status = Status.IDLE;

    /**
     * Read-only view for the menu: index 0 is progress, 1 duration, 2 and 3 stored and capacity, 4
     * status ordinal, 5 active walkers, and 6 the per-domain limit from config; writes from the
     * client are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 0 -> progress;
                case 1 -> duration;
                case 2 -> energy.stored();
                case 3 -> energy.capacity();
                case 4 -> status.ordinal();
                case 5 -> walkers();
                default -> AllanexConfig.REPLICATOR_MAX_PER_DOMAIN.get();
            };
        }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 7; }
    };

    public ReplicatorFoundryBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.REPLICATOR_FOUNDRY.get(), pos, state);
    }

    public MachineInventory inventory() { return inv; }
    public Status status() { return status; }

    public EnergyBuffer energy() { return energy; }
    public int progress() { return progress; }
    public boolean ordered() { return ordered; }

    /**
     * True with at least 2,000 units buffered, or mid-print even when the buffer has dipped below
     * that.
     */
    public boolean powered() { return energy.stored() >= 2_000 || status == Status.RUNNING; }

    /**
     * Only arms the foundry; step does nothing until this flag is set and clears it again in
     * finish.
     */
    public void order() {
        ordered = true;
        setChanged();
    }

    /** How many of an item this foundry holds. */
    public int held(@Nullable Item item) {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            var s = inv.get(i);
            if (item != null && s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Counts active replicators of the colony at this position, or 0 with no level or no colony.
     */
    private int walkers() {
        var c = level == null ? null : Colonies.at(level, worldPosition);
        return c == null ? 0 : c.replicatorsActive.size();
    }

    /** The assembly recipe matching the current slots, if any. */
    private Optional<WorkerAssemblyRecipe> recipe(ServerLevel level) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) items.add(inv.get(i));
        MachineInput input = new MachineInput(items);
        return Replication.recipe(level).filter(r -> r.matches(input, level));
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        Status before = status;
        status = step(sl);
        // Status changes sync at once; otherwise a sync goes out whenever progress sits on a
        // multiple of 20, e.g. at 20 and 40 but not 21.
        if (status != before || progress % 20 == 0) syncNow();
    }

    private Status step(ServerLevel sl) {
        if (!ordered) return Status.IDLE;
        // Disabling in config only blocks new prints; one with progress above 0 runs to the end.
        if (!AllanexConfig.REPLICATOR_ENABLED.get() && progress == 0) return Status.DISABLED;

        Colony c = Colonies.at(sl, worldPosition);
        if (c == null) return Status.OUTSIDE;

        Optional<WorkerAssemblyRecipe> found = recipe(sl);
        if (found.isEmpty()) return Status.NO_PARTS;
        WorkerAssemblyRecipe r = found.get();
        // Time and draw are refreshed from the recipe on every tick, so drawPerTick is valid
        // before any drain even though it is not saved.
        duration = r.time();
        drawPerTick = r.fePerTick();

        if (c.tier < r.minTier() || c.tier < WorkerType.REPLICATOR.tier()) return Status.TIER_LOW;

        // Caps are checked only before the first progress tick, so a print under way is not
        // stopped by cap changes until completion.
        if (progress == 0 && (!capRoom(c) || !Replication.room(c))) return Status.CAP_FULL;

        // The walker's id is kept only once Replication accepts the print;
        // until then the start is retried every tick.
        if (walker == null) {
            // A fresh id is made on each retry; only the accepted one is kept and later becomes
            // the walker's entity id.
            UUID id = UUID.randomUUID();
            if (!Replication.start(c, sl, id)) return Status.WAIT_MATTER;
            walker = id;
            sl.playSound(null, worldPosition, AllanexSounds.of("replicator_print"), SoundSource.BLOCKS, 0.8f, 0.7f);
            setChanged();
        }

        // With duration 200 the tick that reaches progress 200 still returns RUNNING; the next
        // tick spawns the walker.
        if (progress >= duration) {
            if (!capRoom(c)) return Status.CAP_FULL; // wait with the walker mid-print
            finish(sl, c, r);
            return Status.IDLE;
        }
        // No partial draw: a buffer holding less than one tick's cost stalls progress without
        // spending anything.
        if (energy.stored() < drawPerTick) return Status.NO_POWER;
        energy.drain(drawPerTick);
        progress++;
        // Sparks every 40 progress ticks, e.g. five bursts over a 200-tick print.
        if (progress % 40 == 0) {
            Vec3 top = Vec3.atBottomCenterOf(worldPosition).add(0, 2.6, 0);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, top.x, top.y, top.z, 10, 0.8, 0.3, 0.8, 0.05);
        }
        return Status.RUNNING;
    }

    /**
     * Room means the colony's total worker cost plus one replicator fits the tier cap, e.g. cost
     * 10 plus 3 against a cap of 12 fails, and the replicator count stays under its own tier
     * limit.
     */
    private static boolean capRoom(Colony c) {
        var t = WorkerType.REPLICATOR;
        return c.workerCost() + t.capCost() <= ColonyTiers.workerCap(c.tier)
                && c.workerCount(t.id()) < t.subCap(c.tier);
    }

    private void finish(ServerLevel sl, Colony c, WorkerAssemblyRecipe r) {
        if (!(AllanexEntities.REPLICATOR_WALKER.get().create(sl, EntitySpawnReason.MOB_SUMMONED)
                instanceof WorkerEntity w)) throw new IllegalStateException("replicator_walker is not a worker entity");

        // Consume the frame, then each part from the slot the recipe gave it.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) items.add(inv.get(i));
        // The returned array maps each input slot to a recipe part index, with a negative value
        // meaning the slot supplies no part.
        int[] slots = r.slots(new MachineInput(items));
        r.frame().ifPresent(f -> inv.shrink(0, f.count()));
        for (int s = 1; s < SLOTS; s++) {
            if (slots[s] >= 0) inv.shrink(s, r.parts().get(slots[s]).count());
        }

        Direction front = MachineBlock.front(getBlockState());
        // Spawns 3.2 blocks out from the block's front face, facing the same way.
        Vec3 spawn = Vec3.atBottomCenterOf(worldPosition).add(front.getStepX() * 3.2, 0, front.getStepZ() * 3.2);
        // Reuses the id reserved with Replication.start so the spawned walker matches the print
        // Replication accepted.
        w.setUUID(walker);
        w.snapTo(spawn.x, spawn.y, spawn.z, front.toYRot(), 0);
        w.setEnergy(w.workerType.capacity());
        // The walker is added to the world before bind and the unfold trigger run on it.
        sl.addFreshEntity(w);
        w.bind(c);
        w.trigger("unfold");
        sl.playSound(null, worldPosition, AllanexSounds.of("replicator_unfold"), SoundSource.BLOCKS, 0.9f, 0.6f);

        ColonyEvents.worker(c, "assembled:replicator_walker");
        Replication.printed(c, sl, w);
        Allanex.LOG.info("[worker] printed replicator_walker {} at {}",
                walker.toString().substring(0, 8), worldPosition.toShortString());
        // Clearing ordered means each walker needs its own order call.
        progress = 0;
        walker = null;
        ordered = false;
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the entity reporting isCenter drops the inventory, so items drop once at this
        // position.
        if (isCenter() && level != null) {
            for (int i = 0; i < inv.size(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, inv.get(i).copy());
            }
        }
    }

    /* ---- menu ---- */

    @Override public Component getDisplayName() { return Component.translatable("block.allanex.replicator_foundry"); }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new SlotMenu(AllanexMenus.REPLICATOR_FOUNDRY.get(), id, playerInv,
                worldPosition, inv, data, GuiLayouts.REPLICATOR_FOUNDRY);
    }

    @Override public Role gridRole() { return Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return energy; }
    @Override public int gridMaxOut() { return 0; }
    /**
     * Offers input only while the buffer has room, at the MAX_IN rate regardless of how much room
     * is left.
     */
    @Override public int gridMaxIn() { return energy.room() > 0 ? MAX_IN : 0; }

    @Override
    public int workDraw() {
        // NO_POWER still reports demand so the grid sees what the stalled print needs.
        return status == Status.RUNNING || status == Status.NO_POWER ? drawPerTick : 0;
    }

    @Override
    public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "colony"; }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.replicator.walkers", walkers(),
                AllanexConfig.REPLICATOR_MAX_PER_DOMAIN.get()));
        // Percent done with integer division, e.g. 50 of 200 shows 25; a zero duration shows 0.
        out.add(Component.translatable("jade.allanex.replicator.print",
                duration == 0 ? 0 : progress * 100 / duration));
        out.add(Component.translatable("jade.allanex.replicator." + status.name().toLowerCase(Locale.ROOT)));
        out.add(Component.translatable("jade.allanex.buffer", energy.stored(), energy.capacity()));
    }

    /* ---- geo + persistence ---- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the print animation only while RUNNING, otherwise idle, blending over 4 ticks
        // between them.
        controllers.add(new AnimationController<ReplicatorFoundryBlockEntity>("main", 4, test ->
                test.setAndContinue(test.animatable().status == Status.RUNNING ? PRINT : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("items"));
        energy.serialize(out.child("energy"));
        out.putInt("progress", progress);
        out.putInt("duration", duration);
        out.putInt("status", status.ordinal());
        out.putBoolean("ordered", ordered);
        // Saving the reserved id lets a reloaded foundry continue its print without calling
        // Replication.start again.
        if (walker != null) out.store("walker", UUIDUtil.CODEC, walker);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        progress = in.getIntOr("progress", 0);
        duration = in.getIntOr("duration", 0);
        // Clamps the stored ordinal into range, so an out-of-range value like 12 loads as the last
        // status instead of throwing.
        status = Status.values()[Math.max(0, Math.min(Status.values().length - 1, in.getIntOr("status", 0)))];
        ordered = in.getBooleanOr("ordered", false);
        walker = in.read("walker", UUIDUtil.CODEC).orElse(null);
    }
}
