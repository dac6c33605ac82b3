/*
 * Keeps a domain beacon lit only while it can draw its full power each tick, and keeps that on/off
 * state in step with the matching beacon record in its colony. Each server tick drains the buffer,
 * flips the active flag on any change, and then updates the colony's beacon entry for this
 * position. The same check also runs every 100 ticks. The grid fills the buffer as a consumer. The
 * flag is saved with the energy, shown in Jade, and chooses the looping animation. Removing the
 * block deletes its beacon record and rebuilds the colony index.
 */
package dev.allanex.colony;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A grid consumer that stays active while it can draw its FE every tick;
 *  the active flag drives the animation and is mirrored into the colony's
 *  beacon record. */
public class DomainBeaconBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, JadeInfo, GeoBlockEntity {

    /** The beacon's draw; when it starves, the beacon goes dark. */
    public static final int FE_PER_TICK = 32;

    private static final RawAnimation TURN =
            RawAnimation.begin().thenLoop("animation.domain_beacon.idle");
    private static final RawAnimation OFF =
            RawAnimation.begin().thenLoop("animation.domain_beacon.off");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(6_400, 128, 0, this::setChanged);
    private boolean active;

    public DomainBeaconBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.DOMAIN_BEACON.get(), pos, state);
    }

    /** This beacon's colony record, found by position rather than a stored
     *  link. */
    private @Nullable Colony colony() {
        if (Colonies.server() == null) return null; // no colony registry available
        // Scans every colony in turn and returns the first one in this dimension that holds a
        // beacon record at exactly this position, so the cost grows with the number of colonies
        // and beacons.
        for (Colony c : Colonies.registry().all()) {
            if (c.dimension.equals(level.dimension())
                    && c.beacons.stream().anyMatch(b -> b.pos().equals(worldPosition))) return c;
        }
        return null;
    }

    public boolean active() {
        return active;
    }

    @Override
    public void serverTick() {
        // Only a full draw counts as powered: if the drain returns less than 32, say 20, the
        // beacon reads as starved and goes dark.
        boolean now = buffer.drain(FE_PER_TICK) == FE_PER_TICK;
        // Power changes apply at once; the colony record is also re-checked
        // every 100 ticks.
        if (now != active || serverLevel().getGameTime() % 100L == 0) {
            // The flag is updated before the record check, so the record below is compared against
            // the new value.
            if (now != active) { active = now; syncNow(); }
            Colony c = colony();
            if (c != null) {
                // Beacon records are replaced, not edited. Only a record whose flag disagrees is
                // rewritten and reported, so the 100-tick recheck does nothing when the record
                // already matches.
                for (int i = 0; i < c.beacons.size(); i++) {
                    Colony.Beacon b = c.beacons.get(i);
                    if (b.pos().equals(worldPosition) && b.active() != now) {
                        c.beacons.set(i, new Colony.Beacon(b.pos(), now));
                        Colonies.changed();
                        syncNow();
                    }
                }
            }
        }
    }

    /** Removing the block drops this beacon from its colony's records. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the server edits colony records.
        if (!(level instanceof ServerLevel)) return;
        Colony c = colony();
        if (c != null && c.beacons.removeIf(b -> b.pos().equals(pos))) {
            // The beacon list has shrunk, so the index is rebuilt, the same as placement does
            // after adding a beacon.
            Colonies.rebuildIndex();
            Colonies.changed();
        }
    }

    @Override public Role gridRole() { return Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 0; }
    /**
     * Accepts up to 128 FE while the buffer has room, and nothing once it is full.
     */
    @Override public int gridMaxIn() { return buffer.room() > 0 ? 128 : 0; }
    @Override public int workDraw() { return FE_PER_TICK; }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "colony"; }
    @Override
    public void jadeLines(List<Component> out) {
        // On the client no colony lookup is made, so the domain size shows as 0.
        Colony c = level instanceof ServerLevel ? colony() : null;
        out.add(Component.translatable("jade.allanex.beacon.domain",
                c == null ? 0 : ColonyTiers.beaconHalf(c.tier)));
        out.add(Component.translatable(active ? "jade.allanex.beacon.power_ok"
                : "jade.allanex.beacon.power_off"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Re-picks the loop from the active flag: the idle loop when powered, the off loop
        // otherwise. The 20 is the controller's transition length.
        controllers.add(new AnimationController<>("main", 20, test -> test.setAndContinue(
                ((DomainBeaconBlockEntity) test.animatable()).active() ? TURN : OFF)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putBoolean("active", active);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        // Old data without the flag loads as inactive. A missing energy child leaves the buffer as
        // constructed.
        active = in.getBooleanOr("active", false);
    }
}
