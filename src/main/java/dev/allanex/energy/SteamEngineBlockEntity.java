/*
 * Turns boiler steam into grid energy. Each server tick, if its buffer has at least 120 units of
 * room, it finds a boiler behind the multiblock, draws steam and stores six energy per unit drawn.
 * The grid sees it as an export-only generator whose buffer it drains at up to 256 per tick.
 * steamRate drives the chuff sound interval, the Jade readout and the GeckoLib piston speed, and
 * an immediate sync is sent only when the engine switches between idle and running.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Draws steam from the boiler behind it and turns it into energy for the grid,
 * with a GeckoLib animation whose speed follows the steam rate.
 */
public class SteamEngineBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo {

    private static final RawAnimation RUN = RawAnimation.begin()
            .thenLoop("animation.steam_engine.run");
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.steam_engine.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final EnergyBuffer buffer = new EnergyBuffer(4000, 0, 256, this::setChanged);

    /** Steam drawn on the last server tick. */
    private int steamRate;

    public SteamEngineBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.STEAM_ENGINE.get(), pos, state);
    }

    /** The boiler adjacent to the back of any block of this multiblock, if there is one. */
    @Nullable
    public BoilerBlockEntity boiler() {
        // Each block of the multiblock checks its neighbour behind; a neighbour inside another
        // multiblock resolves to that multiblock's centre, where the boiler entity sits, and the
        // first boiler found wins.
        Direction back = MachineBlock.front(getBlockState()).getOpposite();
        for (var p : ((BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions()) {
            BlockPos n = p.relative(back);
            BlockPos c = level.getBlockEntity(n) instanceof IMultiBlockEntity m
                    ? m.getCenter() : n;
            if (level.getBlockEntity(c) instanceof BoilerBlockEntity b) return b;
        }
        return null;
    }

    public int steamRate() {
        return steamRate;
    }

    @Override
    public void serverTick() {
        // The previous rate is kept to detect idle/run transitions at the end of the tick.
        int before = steamRate;
        steamRate = 0;
        // Steam is drawn only when 120 units fit, so a full draw of 20 steam × 6 never overflows
        // the buffer; otherwise the rate reads 0 for this tick.
        if (buffer.room() >= 120) {
            BoilerBlockEntity b = boiler();
            if (b != null) {
                steamRate = b.drawSteam(worldPosition, 20);
                buffer.fill(steamRate * 6);
            }
        }
        // Chuff more often as the steam rate rises.
        long now = level.getGameTime();
        // Interval is 40 / (rate/5) ticks: rate 20 chuffs every 10 ticks, rates below 10 every 40,
        // and rate 200 or more every tick.
        if (steamRate > 0 && now % Math.max(1, 40 / Math.max(1, steamRate / 5)) == 0)
            level.playSound(null, worldPosition,
                    AllanexSounds.of("engine.chuff"),
                    SoundSource.BLOCKS, 0.5f, 0.6f);
        // Idle↔run is visible state; the GeckoLib controller reads steamRate live,
        // so only the transition needs to reach other clients.
        if ((before > 0) != (steamRate > 0)) syncNow();
    }

    public EnergyBuffer buffer() {
        return buffer;
    }

    // --- GridMember: export only ----------------------------------------------------------

    @Override
    public GridMember.Role gridRole() {
        return GridMember.Role.GENERATOR;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return buffer;
    }

    @Override
    public int gridMaxOut() {
        return 256;
    }

    @Override
    public int gridMaxIn() {
        // Zero intake makes the engine export-only; its buffer is filled only from steam.
        return 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Shows the energy stored in the last tick, which is six per unit of steam drawn.
        out.add(Component.translatable("jade.allanex.output",
                steamRate * 6));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Speed is rate/20 with a floor of 0.3: rate 20 plays at 1.0 and rate 10 at 0.5; the 4 is
        // the transition length between idle and run.
        controllers.add(new AnimationController<>("piston", 4, test -> {
            SteamEngineBlockEntity be = (SteamEngineBlockEntity) test.animatable();
            test.setControllerSpeed(Math.max(0.3f, be.steamRate / 20f));
            return test.setAndContinue(be.steamRate > 0 ? RUN : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // Saving the rate lets a freshly loaded engine keep its last animation state until the
        // next server tick recomputes it.
        out.putInt("rate", steamRate);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        steamRate = in.getIntOr("rate", 0);
    }
}
