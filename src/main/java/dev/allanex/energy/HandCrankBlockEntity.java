/*
 * Makes energy from muscle power. A player's crank() opens a six-tick window at PLAYER_OUTPUT,
 * while setWorkerDriving opens a one-tick window at WORKER_OUTPUT that the worker must keep
 * renewing. serverTick picks this tick's output, adds it to the buffer, charges the cranking
 * player food exhaustion, and syncs only when turning starts or stops. The grid can only take
 * energy out, at up to 40 per call.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.ColonySensors;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/** Muscle power: a player's turn keeps it going for six ticks, a driving worker only while it keeps driving. */
public class HandCrankBlockEntity extends AllanexBlockEntity implements
        GridMember, Ticking, GeoBlockEntity, JadeInfo, MuscleGenerator, ColonySensors.Member {

    private static final RawAnimation TURN = RawAnimation.begin().thenLoop("animation.hand_crank.turn");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hand_crank.idle");

    /**
     * Also the divisor for the animation speed, so a player's turn plays at full speed.
     */
    public static final int PLAYER_OUTPUT = 20; // FE/t
    public static final int WORKER_OUTPUT = 10;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Capacity 1000; the rate arguments 0 and 40 match gridMaxIn and gridMaxOut.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(1000, 0, 40, this::setChanged);

    /**
     * Exclusive end of the player's turn window.
     */
    private long crankUntil;
    /**
     * Looked up by UUID each tick, so a player who is no longer in the level is not charged.
     */
    private @Nullable UUID cranker;
    /**
     * Inclusive last tick of worker driving; 0 once driving stops.
     */
    private long workerUntil;
    private int output;
    private int lastOutput;

    public HandCrankBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.HAND_CRANK.get(), pos, state);
    }

    public void crank(Player player) {
        // Cranking at game time 100 sets 106, so ticks 100 to 105 each produce 20 FE, six ticks in
        // all.
        crankUntil = level.getGameTime() + 6;
        // A later crank by another player takes over the exhaustion cost.
        cranker = player.getUUID();
    }

    // --- Muscle generator ----------------------------------------------------

    @Override public void setWorkerDriving(Entity worker, boolean driving) {
        // Driving at time t lets ticks t and t+1 produce, because serverTick compares with <=; the
        // worker must call again to keep going.
        workerUntil = driving ? level.getGameTime() + 1 : 0;
    }

    @Override public int workerOutput() { return WORKER_OUTPUT; }
    @Override public boolean storageFull() { return buffer.room() <= 0; }

    @Override public Set<ColonySensors.Kind> colonyKinds() { return Set.of(ColonySensors.Kind.GENERATOR); }

    public int output() { return output; }

    @Override
    public void serverTick() {
        long now = level.getGameTime();
        boolean playerTurn = now < crankUntil;
        // A player's turn wins over a worker; the worker only counts when no turn window is open.
        output = playerTurn ? PLAYER_OUTPUT : (now <= workerUntil ? WORKER_OUTPUT : 0);
        if (output > 0) {
            buffer.fill(output);
            // Cranking costs the player food exhaustion.
            if (output == PLAYER_OUTPUT && cranker != null
                    && ((ServerLevel) level).getEntity(cranker) instanceof Player p) {
                // Only player turns reach this line, since WORKER_OUTPUT differs from
                // PLAYER_OUTPUT; a full six-tick turn costs 0.15 exhaustion.
                p.causeFoodExhaustion(0.025f);
                // Fake players are left out of the advancement.
                if (p instanceof ServerPlayer sp && !(sp instanceof FakePlayer))
                    AllanexAdvancements.award(sp, "power/root");
            }
            // The sound plays every eighth game tick while producing.
            if (now % 8 == 0) {
                level.playSound(null, worldPosition, AllanexSounds.of("crank.turn"),
                        SoundSource.BLOCKS, 0.6F, 1.2F);
            }
        }
        // Sync only when it starts or stops turning; amount changes don't.
        if ((output > 0) != (lastOutput > 0)) syncNow();
        // Saved after the check so the next tick compares against this tick's state.
        lastOutput = output;
    }

    // --- Grid membership (output-only generator) -----------------------------

    @Override public Role gridRole() { return Role.GENERATOR; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 40; }
    @Override public int gridMaxIn() { return 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    // --- Jade ----------------------------------------------------------------

    @Override public String jadeGroup() { return "power"; }
    @Override public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    public EnergyBuffer buffer() { return buffer; }

    // --- GeckoLib ------------------------------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 2, test -> {
            int out = ((HandCrankBlockEntity) test.animatable()).output;
            // A player runs the animation at 1.0 and a worker at 0.5; when stopped the speed
            // floors at 0.1 and IDLE plays.
            test.setControllerSpeed(Math.max(0.1f, out / (float) PLAYER_OUTPUT));
            return test.setAndContinue(out > 0 ? TURN : IDLE);
        }));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- Persistence ---------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // Only the buffer and output are saved; the timing windows start at zero after load, so
        // the next tick sets output to 0 unless someone cranks again.
        out.putInt("output", output);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        output = in.getIntOr("output", 0);
    }
}
