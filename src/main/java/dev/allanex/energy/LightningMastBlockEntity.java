/*
 * Turns thunderstorm strikes into stored energy for the capacitor banks on the mast's grid
 * network. While the world thunders and the space above the top can see the sky, serverTick rolls
 * a configured chance each tick to spawn a bolt just above the top. strike then splits the
 * configured charge among the live banks on the network, records what they took, plays effects and
 * syncs. The mast registers with Lightning on load only when isCenter holds, and its own grid
 * buffer is empty. The strike count and last stored amount are saved and shown in Jade.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class LightningMastBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, GeoBlockEntity, JadeInfo {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lightning_mast.idle");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenPlay("animation.lightning_mast.charge");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Zero-sized buffer handed to the grid, so the mast never holds or passes energy itself; its
     * change callback does nothing.
     */
    private final EnergyBuffer none = new EnergyBuffer(0, 0, 0, () -> {});
    private int strikes;
    /**
     * FE the banks accepted on the most recent strike, summed over all of them.
     */
    private long lastStored;

    public LightningMastBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.LIGHTNING_MAST.get(), pos, state);
    }

    /**
     * The top is three blocks above this block entity's position. Bolts are placed just above it,
     * and the sky check looks one block higher still.
     */
    public BlockPos top() {
        return worldPosition.above(3);
    }

    /** The mast works only while the space above its top can see the sky. */
    public boolean valid() {
        return level.canSeeSky(top().above());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl && isCenter()) Lightning.addMast(sl, worldPosition);
    }

    @Override
    public void setRemoved() {
        // Removal is not gated on isCenter, so every block entity of the mast asks Lightning to
        // drop its own position.
        if (level instanceof ServerLevel sl) Lightning.removeMast(sl, worldPosition);
        super.setRemoved();
    }

    /** During thunder, a configured chance per tick to call a bolt onto the mast's top. */
    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        if (!sl.isThundering() || !valid()) return;
        // nextInt(n) returns zero with chance 1/n, so a configured 5000 gives one bolt per 5000
        // thundering ticks on average. The value must be at least 1, since nextInt rejects zero or
        // less.
        if (sl.getRandom().nextInt(AllanexConfig.LIGHTNING_MAST_STRIKE_CHANCE.get()) != 0) return;
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(sl, EntitySpawnReason.EVENT);
        if (bolt != null) {
            // Centered on the top block in x and z, one block above it.
            bolt.snapTo(top().getX() + 0.5, top().getY() + 1, top().getZ() + 0.5);
            sl.addFreshEntity(bolt);
        }
    }

    /**
     * The strike lands: the configured charge is split evenly among the capacitor banks
     * on the mast's network, each storing what it can take.
     */
    public void strike() {
        ServerLevel sl = serverLevel();
        strikes++;
        // The controller and animation names must match those registered in registerControllers.
        triggerAnim("main", "charge");
        int total = AllanexConfig.LIGHTNING_MAST_STRIKE_FE.get();
        var banks = new ArrayList<CapacitorBankBlockEntity>();
        // The network is looked up by this block's packed position. With no network, no banks are
        // found, nothing is stored, and the sparks below show.
        GridNetwork net = Grid.of(sl).network(worldPosition.asLong());
        if (net != null) for (GridNetwork.Attached a : net.members)
            if (a.member instanceof CapacitorBankBlockEntity c && !c.isRemoved()) banks.add(c);
        long stored = 0;
        if (!banks.isEmpty()) {
            // Integer division drops the remainder: 100000 FE over 3 banks gives 33333 each, so at
            // most 99999 can be stored and the sparks still appear.
            int share = total / banks.size();
            for (var c : banks) {
                // Each bank returns what it actually took, which may be less than its share when
                // it is nearly full.
                stored += c.absorbLightning(share);
                sl.playSound(null, c.getBlockPos(), AllanexSounds.of("mast.strike_charge"),
                        SoundSource.BLOCKS, 0.8f, 1.5f);
            }
        }
        lastStored = stored;
        // Sparks at the base when not all of the charge was stored.
        if (stored < total)
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.2, worldPosition.getZ() + 0.5,
                    24, 0.5, 0.2, 0.5, 0.2);
        // The advancement needs 120000 FE stored by a single strike, counted across all banks.
        if (stored >= 120_000)
            AllanexAdvancements.awardNear(sl, Vec3.atCenterOf(worldPosition), "power/storm_harvest");
        Allanex.LOG.info("[lightning] mast at {} stored {} of {} FE in {} capacitor banks",
                worldPosition.toShortString(), stored, total, banks.size());
        syncNow();
    }

    public long lastStored() { return lastStored; }

    // --- Grid ---
    // The mast offers nothing itself; the banks on its network store the harvest.

    @Override
    public Role gridRole() { return Role.GENERATOR; }
    @Override
    public EnergyBuffer gridBuffer() { return none; }
    @Override
    public int gridMaxOut() { return 0; }
    @Override
    public int gridMaxIn() { return 0; }
    @Override
    public int workDraw() { return 0; }
    @Override
    public boolean gridValid() { return !isRemoved(); }

    // --- Jade ---

    @Override
    public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable(valid() ? "jade.allanex.mast.valid" : "jade.allanex.mast.covered"));
        out.add(Component.translatable("jade.allanex.mast.strikes", strikes, lastStored));
    }

    // --- GeckoLib ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The state handler always asks for the idle loop; the charge animation plays only when
        // strike triggers it by name. A transition length of 0 switches without blending.
        var main = new AnimationController<LightningMastBlockEntity>("main", 0,
                test -> test.setAndContinue(IDLE));
        main.triggerableAnim("charge", CHARGE);
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("strikes", strikes);
        out.putLong("last", lastStored);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys load as zero.
        strikes = in.getIntOr("strikes", 0);
        lastStored = in.getLongOr("last", 0L);
    }
}
