package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Bridges two DIFFERENT cable tiers through itself: one physical body, two virtual
 * {@link GridMember}s — side A on tier A's network, side B on tier B's — sharing ONE buffer.
 * Each phase moves at most the LOWER tier's rated power, so the upper tier is never overloaded.
 *
 * <p>2% of what the source side takes in is lost, drained from the shared buffer.
 */
public class TransformerBlockEntity extends AllanexBlockEntity implements GridMultiMember, Ticking, JadeInfo, Wrenchable {
    public enum Mode { AUTO, A_TO_B, B_TO_A }

    /**
     * Capacity starts at 0. refreshSides sets it to twice the lower rated power, or 0 while fewer
     * than two tiers are present.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(0, 0, 0, this::setChanged); // capacity set on resolve
    private final Side sideA = new Side(true);
    private final Side sideB = new Side(false);

    private @Nullable CableTier tierA, tierB;
    private Mode mode = Mode.AUTO;
    /**
     * Default true: with no saved phase, side A is the source.
     */
    private boolean aToB = true; // current phase, stable under equal surplus (hysteresis)
    /**
     * Not saved, so a fractional remainder restarts at 0 after a load.
     */
    private double lossCarry; // 2% losses do not divide evenly; carry the remainder
    private int flow, pendingFlow; // transferred last tick / this tick
    private int intake, pendingIntake; // source-side intake last tick / this tick

    /** One tier side, generic over direction: source draws, sink delivers, per the current phase. */
    private final class Side implements GridMember {
        private final boolean isA;

        Side(boolean isA) {
            this.isA = isA;
        }

        /**
         * Exactly one side is the source at any time: A while aToB is true, B otherwise.
         */
        private boolean source() {
            return isA == aToB;
        }

        @Override
        public Role gridRole() {
            // The source side draws from its network, so it registers there as a consumer. The
            // sink side feeds its network, so it registers as a generator.
            return source() ? Role.CONSUMER : Role.GENERATOR;
        }

        @Override
        public EnergyBuffer gridBuffer() {
            return buffer;
        }

        @Override
        public int gridMaxOut() {
            return source() ? 0 : lowerRated(); // the overload guard
        }

        @Override
        public int gridMaxIn() {
            return source() ? lowerRated() : 0;
        }

        @Override
        public int workDraw() {
            return 0;
        }

        @Override
        public boolean gridValid() {
            // Both sides fail together whenever either tier is missing.
            return !isRemoved() && tierA != null && tierB != null;
        }

        @Override
        public void gridTransferred(int amount) {
            // On the source side a negative amount is energy taken in. Example at 130 per tick:
            // carry 2.6, drain 2, keep 0.6. The next tick gives 3.2, drain 3, keep 0.2.
            if (amount < 0 && source()) {
                pendingIntake -= amount;
                lossCarry += 0.02 * -amount; // 2% loss, fractional remainder carried
                int lost = (int) lossCarry;
                buffer.drain(lost);
                lossCarry -= lost;
            } else if (amount > 0 && !source()) {
                pendingFlow += amount; // sink-side delivery
            }
        }
    }

    public TransformerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.TRANSFORMER.get(), pos, state);
    }

    public Mode mode() { return mode; }

    public void setMode(Mode mode) {
        this.mode = mode;
        setChanged();
    }

    public int flow() { return flow; }

    /** Source-side intake last tick. */
    public int intake() { return intake; }

    public boolean aToB() { return aToB; }

    public @Nullable CableTier tierA() { return tierA; }

    public @Nullable CableTier tierB() { return tierB; }

    private int lowerRated() {
        return tierA == null || tierB == null ? 0 : Math.min(tierA.rated, tierB.rated);
    }

    /** Re-resolve the two sides from the ledger: the two distinct tiers here, lowest id = A. */
    private void refreshSides() {
        if (!(level instanceof ServerLevel sl)) return;
        GridSavedData data = Grid.of(sl).data();
        // Sorting works on this copy, so the ledger's own list is left unsorted.
        IntArrayList ids = new IntArrayList(data.at(worldPosition.asLong()));
        ids.sort(null); // lowest id first, so the A/B mapping is stable
        CableTier a = null, b = null;
        for (int i = 0; i < ids.size(); i++) {
            Span s = data.spans.get(ids.getInt(i));
            if (s == null) continue;
            // The first existing span gives tier A. Tier B is the first later span with a
            // different tier. Further spans, and repeats of either tier, are ignored.
            if (a == null) a = s.tier;
            else if (b == null && s.tier != a) b = s.tier;
        }
        tierA = a;
        tierB = b;
        // Example: rated 100 and 400 give a capacity of 200.
        buffer.setCapacity(2 * lowerRated());
    }

    @Override
    public @Nullable GridMember gridSide(CableTier tier) {
        // Re-resolved on every lookup so the answer follows the current ledger. A tier on neither
        // side gets null.
        refreshSides();
        return tier == tierA ? sideA : tier == tierB ? sideB : null;
    }

    @Override
    public void serverTick() {
        refreshSides();
        // The counters rotate before the early return, so with one tier flow and intake drop to 0
        // on the next tick.
        flow = pendingFlow;
        pendingFlow = 0;
        intake = pendingIntake;
        pendingIntake = 0;
        // Leaves aToB unchanged, so the last phase is kept until two tiers return.
        if (tierA == null || tierB == null) return; // no two tiers: no virtual sides
        boolean before = aToB;
        aToB = switch (mode) {
            case AUTO -> autoDirection();
            case A_TO_B -> true;
            case B_TO_A -> false;
        };
        if (before != aToB) setChanged();
    }

    /**
     * AUTO: send from the side with more surplus, read self-exclusively via {@code surplusWithout}.
     * Within 1 of each other, the current phase is kept.
     */
    private boolean autoDirection() {
        // The cast holds: tiers are only set inside refreshSides on a ServerLevel, and this runs
        // only when both are set.
        GridLevel g = Grid.of((ServerLevel) level);
        GridNetwork netA = g.network(worldPosition.asLong(), tierA);
        GridNetwork netB = g.network(worldPosition.asLong(), tierB);
        // If either network is not found, the current phase is kept.
        if (netA == null || netB == null) return aToB;
        double sa = netA.surplusWithout(sideA);
        double sb = netB.surplusWithout(sideB);
        // A dead band of 1. Example: sa 10.5 and sb 10 keep the phase, while sa 11.5 switches to A
        // to B.
        if (sa > sb + 1) return true;
        if (sb > sa + 1) return false;
        return aToB; // neutral: keep the phase
    }

    @Override
    public InteractionResult wrench(ServerPlayer player) {
        // Cycles AUTO, then A_TO_B, then B_TO_A, then back to AUTO, following declaration order.
        setMode(Mode.values()[(mode.ordinal() + 1) % Mode.values().length]);
        level.playSound(null, worldPosition, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 0.8f, 1.2f);
        player.sendOverlayMessage(Component.translatable("message.allanex.transformer.mode",
                Component.translatable("mode.allanex.transformer." + mode.name().toLowerCase(Locale.ROOT))));
        return InteractionResult.SUCCESS;
    }

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        refreshSides();
        out.add(Component.translatable("jade.allanex.transformer.sides", tierName(tierA), tierName(tierB)));
        out.add(Component.translatable("jade.allanex.transformer.mode",
                Component.translatable("mode.allanex.transformer." + mode.name().toLowerCase(Locale.ROOT))));
        out.add(Component.translatable("jade.allanex.transformer.flow", flow));
    }

    private static Component tierName(@Nullable CableTier t) {
        return t == null ? Component.translatable("jade.allanex.transformer.none")
                : Component.translatable("tier.allanex." + t.getSerializedName());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putString("mode", mode.name());
        // lossCarry, flow and intake are not saved.
        out.putBoolean("aToB", aToB);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Raised before deserialize because the capacity given at construction is 0.
        buffer.setCapacity(Integer.MAX_VALUE); // restore now, resolve the real capacity from the ledger next tick
        in.child("energy").ifPresent(buffer::deserialize);
        // An unrecognised saved name makes valueOf throw IllegalArgumentException. Only a missing
        // key falls back to AUTO.
        mode = Mode.valueOf(in.getStringOr("mode", Mode.AUTO.name()));
        aToB = in.getBooleanOr("aToB", true);
    }
}
