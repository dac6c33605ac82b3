package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.ColonySensors;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Muscle-powered generator: a leashed animal walks the wheel, or a colony worker drives it. The
 * output fills a local buffer that the grid drains.
 */
public class TreadwheelBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo, MuscleGenerator, ColonySensors.Member {
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.treadwheel.spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.treadwheel.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Output tops out at 24 per tick and the grid may take 40, so the buffer only grows while the
     * grid draws less than is produced.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(4000, 0, 40, this::setChanged);

    private @Nullable UUID walker; // canonical identity (save/load resync, Colony)
    private int walkerId = -1; // client lookup hint only
    private boolean hasLead; // the lead taken on entering: breaking the machine must return it
    private int missing; // ticks the walker was not found: grace before give-up
    private int output; // produced now: walker's output, or worker output while driven
    private long workerUntil; // a driving worker keeps the wheel going until this game time

    public TreadwheelBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.TREADWHEEL.get(), pos, state);
    }

    @Override
    public int workerOutput() {
        // Matches the override applied in serverTick.
        return 24;
    }

    @Override
    public boolean storageFull() {
        return buffer.room() <= 0;
    }

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        // Offered to the colony as a generator only while no animal walks the wheel.
        return walker == null ? Set.of(ColonySensors.Kind.GENERATOR) : Set.of();
    }

    /** Output per tick for a walker type; 0 if it cannot walk the wheel. */
    public static int outputFor(EntityType<?> type) {
        // Any type not listed yields 0, which enter() rejects.
        if (type == EntityTypes.HORSE || type == EntityTypes.DONKEY || type == EntityTypes.MULE
                || type == EntityTypes.LLAMA) return 20;
        if (type == EntityTypes.VILLAGER) return 16;
        if (type == EntityTypes.COW || type == EntityTypes.PIG || type == EntityTypes.SHEEP
                || type == EntityTypes.GOAT) return 12;
        return 0;
    }

    /** Floor point for a walker's feet: 1/8 block above the bottom center of the block. */
    public Vec3 floor() {
        return Vec3.atBottomCenterOf(worldPosition).add(0, 0.125, 0);
    }

    public int walkerId() {
        return walkerId;
    }

    public int output() {
        return output;
    }

    /** A driving colony worker keeps the wheel going through the next tick. */
    @Override
    public void setWorkerDriving(Entity worker, boolean driving) {
        // The deadline is one tick ahead, so the worker must call this every tick. Passing false
        // ends driving at once.
        workerUntil = driving ? level.getGameTime() + 1L : 0L;
    }

    // ---- enter / release ----

    /** Lead walk-in: takes any leashed mob held by the player within 10 blocks that can walk the wheel. */
    public boolean enter(Player player) {
        if (walker != null) return false; // one walker at a time
        // The first qualifying mob in iteration order wins; any others stay leashed.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(10))) {
            if (mob.getLeashHolder() != player || outputFor(mob.getType()) <= 0) continue;
            // the machine keeps the lead and returns it on release or break
            mob.removeLeash();
            // With AI off the mob does not wander. serverTick re-pins it every tick anyway.
            mob.setNoAi(true);
            walker = mob.getUUID();
            walkerId = mob.getId();
            hasLead = true;
            place(mob);
            syncNow();
            return true;
        }
        return false;
    }

    /** Release: the same mob lands back on the player's lead. */
    public boolean release(Player player) {
        Mob mob = walkerMob();
        // An unloaded or dead walker cannot be released. It stays recorded until the 40-tick grace
        // in serverTick clears it.
        if (mob == null) return false;
        mob.setNoAi(false);
        mob.setLeashedTo(player, true);
        // Cleared so that breaking the machine later does not drop a second lead.
        hasLead = false;
        clearWalker();
        return true;
    }

    private void clearWalker() {
        walker = null;
        walkerId = -1;
        missing = 0;
        syncNow();
    }

    /** The loaded walker, or null when away or dead. */
    private @Nullable Mob walkerMob() {
        return walker != null && level instanceof ServerLevel sl
                && sl.getEntity(walker) instanceof Mob mob && mob.isAlive() ? mob : null;
    }

    /** Pin the walker to the floor spot, facing its run (yaw = front.cw rotation). */
    private void place(Mob mob) {
        Vec3 f = floor();
        Direction front = MachineBlock.front(getBlockState());
        // The yaw is clockwise from the front: a north front faces the walker east.
        float yaw = front.getClockWise().toYRot();
        mob.snapTo(f.x, f.y, f.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setDeltaMovement(Vec3.ZERO);
    }

    // ---- tick ----

    @Override
    public void serverTick() {
        // output follows the walker's type; 0 when absent
        int next = 0;
        if (walker != null) {
            Mob mob = walkerMob();
            if (mob == null) {
                // walker not found (e.g. unloaded): give up after 40 ticks
                if (++missing >= 40) {
                    // The kept lead drops as an item so it is not lost with the walker.
                    if (hasLead) {
                        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                                worldPosition.getZ() + 0.5, new ItemStack(Items.LEAD));
                        hasLead = false;
                    }
                    clearWalker(); // a kept UUID would block re-entry forever
                }
            } else {
                missing = 0;
                place(mob);
                next = outputFor(mob.getType());
                if (mob.getId() != walkerId) {
                    walkerId = mob.getId(); // don't wait for a save to resync the renderer
                    syncNow();
                }
            }
        }
        // a driving colony worker overrides with the worker output
        if (level.getGameTime() <= workerUntil) next = 24;
        if (next != output) {
            output = next;
            // renderer + Jade read output: without the sync a walker swap shows the old number
            syncNow();
        }
        // produce straight into the local buffer; the grid drains it
        if (output > 0) buffer.fill(output);
    }

    @Override
    public void clientTick() {
        // walkerId of -1 means no walker. The id is a client-side hint and may not resolve.
        if (walkerId < 0 || !(level.getEntity(walkerId) instanceof LivingEntity le)) return;
        // the walker's trot follows output
        le.walkAnimation.update(0.5f * output / 20f, 0.4f, 1f);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Server only, and only where isCenter() holds.
        if (!(level instanceof ServerLevel) || !isCenter()) return;
        Mob mob = walkerMob();
        if (mob != null) mob.setNoAi(false); // a frozen mob must not outlive the machine
        if (hasLead) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                new ItemStack(Items.LEAD));
    }

    // ---- GridMember ----

    @Override
    public Role gridRole() {
        return Role.GENERATOR;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return buffer;
    }

    @Override
    public int gridMaxOut() {
        return 40;
    }

    @Override
    public int gridMaxIn() {
        return 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    public EnergyBuffer buffer() {
        return buffer;
    }

    // ---- JadeInfo ----

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<net.minecraft.network.chat.Component> out) {
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.output", output));
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    // ---- GeoBlockEntity ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<TreadwheelBlockEntity>("wheel", 4, test -> {
            // animation speed tracks the produced output
            int out = test.animatable().output;
            // 24 plays at full speed and 12 at half. Idle is floored at 0.1 so it never freezes.
            test.setControllerSpeed(Math.max(0.1f, out / 24f));
            return test.setAndContinue(out > 0 ? SPIN : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- NBT: identity is what must survive restart ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // The key is left out when there is no walker; load reads an absent key as null.
        if (walker != null) out.putString("walker", walker.toString());
        out.putInt("walkerId", walkerId);
        out.putBoolean("lead", hasLead);
        out.putInt("output", output); // survive restart for the client-side renderer speed
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        // A malformed saved string makes UUID.fromString throw.
        walker = in.getString("walker").map(UUID::fromString).orElse(null);
        walkerId = in.getIntOr("walkerId", -1);
        hasLead = in.getBooleanOr("lead", false);
        output = in.getIntOr("output", 0);
    }
}
