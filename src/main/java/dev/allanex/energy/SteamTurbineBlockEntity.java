/*
 * Runs a steam turbine on the server tick. Each tick it finds boilers touching the multiblock's
 * footprint and asks them for steam, split evenly up to MAX_STEAM. It then moves the rotor toward
 * 1 or 0 depending on the steam received, and fills its energy buffer with rotor times steam times
 * 10. The rotor, steam rate and output fields are shared by the tick, the Jade tooltip, the menu's
 * ContainerData and the client animation controller. Rotor and steam rate are also saved and
 * loaded. The grid sees the buffer as a generator that accepts nothing.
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
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Draws steam from up to four neighbouring boilers, spins its rotor up while
 * enough steam flows and turns rotor speed times steam rate into FE.
 */
public class SteamTurbineBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo, MenuProvider {

    /**
     * Total steam asked for per tick, shared among the boilers in serverTick.
     */
    public static final int MAX_STEAM = 100;
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.steam_turbine.spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.steam_turbine.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(20_000, 0, 1024, this::setChanged);
    /**
     * Kept within 0..1 by serverTick; any value above 0 counts as spinning for sound, animation
     * and sync.
     */
    private float rotor;
    /**
     * Steam received and FE produced in the latest tick; both stay 0 when no boiler is found or
     * the buffer has under 1000 FE of room.
     */
    private int steamRate;
    private int output;

    /** rotor x1000, rotor maximum x1000, energy, capacity, steam rate, output. */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) { return switch (i) {
            // Scaled by 1000 so the fraction survives the int-only channel, with slot 1 as the
            // matching maximum; a rotor of 0.4567 sends 457.
            case 0 -> Math.round(rotor * 1000f);
            case 1 -> 1000;
            case 2 -> buffer.stored();
            case 3 -> buffer.capacity();
            case 4 -> steamRate;
            default -> output;
        }; }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 6; }
    };

    public SteamTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.STEAM_TURBINE.get(), pos, state);
    }

    /** The boilers next to the turbine's footprint on every horizontal side
     * except its front, nearest first. Neighbours that are part of the
     * turbine itself are skipped. */
    public List<BoilerBlockEntity> boilers() {
        Direction front = MachineBlock.front(getBlockState());
        List<BoilerBlockEntity> out = new ArrayList<>();
        // Every block position of the turbine multiblock, used both to walk its footprint and to
        // reject neighbours that belong to the turbine.
        var parts = ((BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions();
        for (var p : parts) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (d == front) continue;
                var n = p.relative(d);
                if (parts.contains(n)) continue;
                var e = level.getBlockEntity(n);
                // A neighbour that is one block of a multiblock resolves to that multiblock's
                // center, so a boiler is found through its center block entity. The contains check
                // keeps a boiler touching several sides from being listed twice.
                BlockPos c = e instanceof IMultiBlockEntity m ? m.getCenter() : n;
                if (level.getBlockEntity(c) instanceof BoilerBlockEntity b && !out.contains(b)) out.add(b);
            }
        }
        // Equal distances are ordered by packed position, so the order, and therefore which four
        // boilers are kept, is fixed for a given set of positions.
        out.sort(Comparator.<BoilerBlockEntity>comparingDouble(b -> b.getBlockPos().distSqr(worldPosition))
                .thenComparingLong(b -> b.getBlockPos().asLong()));
        // subList returns a view of out rather than a copy.
        return out.size() > 4 ? out.subList(0, 4) : out; // at most four boilers
    }

    public float rotor() { return rotor; }
    public int steamRate() { return steamRate; }
    public int output() { return output; }

    @Override
    public void serverTick() {
        // Captured before the update so that a start or stop of the rotor can force a sync at the
        // end of the tick.
        boolean wasSpinning = rotor > 0;
        steamRate = 0;
        var list = boilers();
        // Steam is drawn only while the buffer has at least 1000 FE of room, so a full turbine
        // stops consuming and its rotor coasts down.
        if (buffer.room() >= 1000 && !list.isEmpty()) {
            int n = list.size();
            // The first MAX_STEAM % n boilers ask for one extra unit, so the requests sum to
            // exactly 100: with 3 boilers they are 34, 33 and 33. The amounts the boilers return
            // are summed.
            for (int i = 0; i < n; i++) // split demand across the connected boilers
                steamRate += list.get(i).drawSteam(worldPosition, MAX_STEAM / n + (i < MAX_STEAM % n ? 1 : 0));
        }
        // Spin up while at least 10 steam flows, otherwise coast down at about half that rate.
        rotor = steamRate >= 10 ? Math.min(1f, rotor + 0.0017f)
                                : Math.max(0f, rotor - 0.00083f);
        // Full speed from rest takes about 589 ticks (1 / 0.0017) and stopping takes about 1205.
        // At full rotor with 100 steam the output is 1000 FE per tick; at half rotor with 60 steam
        // it is 300.
        output = Math.round(rotor * steamRate * 10);
        buffer.fill(output);
        // Plays every 20 game ticks while spinning, with pitch rising from 0.5 to 1.5 as the rotor
        // speeds up.
        if (rotor > 0 && level.getGameTime() % 20 == 0)
            level.playSound(null, worldPosition, AllanexSounds.of("turbine.whine"),
                    SoundSource.BLOCKS, 0.4f, 0.5f + rotor);
        // Clients are updated when the rotor starts or stops, and otherwise every 40 ticks.
        if (wasSpinning != rotor > 0 || level.getGameTime() % 40 == 0) syncThrottled(20);
    }

    public EnergyBuffer buffer() { return buffer; }

    @Override public GridMember.Role gridRole() { return GridMember.Role.GENERATOR; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 1024; }
    @Override public int gridMaxIn() { return 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        out.add(Component.translatable("jade.allanex.turbine.rotor", Math.round(rotor * 100)));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("rotor", 4, test -> {
            var be = (SteamTurbineBlockEntity) test.animatable();
            // Animation speed is twice the rotor value, floored at 0.05; SPIN plays whenever the
            // rotor is above 0.
            test.setControllerSpeed(Math.max(0.05f, be.rotor * 2f));
            return test.setAndContinue(be.rotor > 0 ? SPIN : IDLE);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override public Component getDisplayName() { return Component.translatable("block.allanex.steam_turbine"); }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu has no item slots; it only shows the data fields above.
        return new SlotMenu(AllanexMenus.STEAM_TURBINE.get(), id, inv, worldPosition,
                new ItemStacksResourceHandler(0), data, GuiLayouts.STEAM_TURBINE);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // Output is not saved because the next tick recomputes it.
        out.putFloat("rotor", rotor);
        out.putInt("rate", steamRate);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        // Missing keys fall back to 0, which is a stopped turbine.
        rotor = in.getFloatOr("rotor", 0);
        steamRate = in.getIntOr("rate", 0);
    }
}
