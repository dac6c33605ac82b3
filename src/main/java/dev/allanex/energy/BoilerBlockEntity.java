/*
 * Simulates a fuel-fired boiler multiblock on the server. Each serverTick refills water from
 * buckets and adjacent source blocks, pulls fuel from slot 0 while the fire is lit, and heats up.
 * It then boils water into steam, vents steam through pressure valves above the cells, issues
 * warnings, and finally checks whether to burst. Engines remove steam through drawSteam, and
 * BoilerMenu buttons change the fire level through setFire. Fire, fuel, temperature, steam and dry
 * ticks are saved. A seven-value ContainerData mirrors live state to the menu.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.ColonyMemory;
import dev.allanex.config.AllanexConfig;
import dev.allanex.integration.AnthologyBridge;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Multiblock boiler: burns fuel to turn water into steam. From 10 bar it warns, from 11 bar it
 * shakes the area, and at the configured burst pressure or after 200 dry ticks it bursts.
 */
public class BoilerBlockEntity extends AllanexBlockEntity implements Ticking, GeoBlockEntity, MenuProvider, JadeInfo {

    /**
     * fillWater adds 1000 per water bucket, so a full tank holds eight bucket loads.
     */
    public static final int TANK = 8_000;

    /**
     * Slot 0 takes fuel, slot 1 takes water buckets, and slot 2 receives empty buckets. isValid
     * rejects a water bucket in the fuel slot and accepts nothing at index 2 or higher.
     */
    private final MachineInventory inv = new MachineInventory(2, 1, s -> true, this::setChanged) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            return index == 0
                    ? resource.toStack(1).has(DataComponents.COOKING_FUEL)
                    && !resource.is(net.minecraft.world.item.Items.WATER_BUCKET)
                    : index == 1 && resource.is(net.minecraft.world.item.Items.WATER_BUCKET);
        }
    };

    /**
     * A single water-only tank of TANK capacity; every change marks the entity dirty so it gets
     * saved.
     */
    private final FluidStacksResourceHandler water = new FluidStacksResourceHandler(1, TANK) {
        @Override
        public boolean isValid(int index, FluidResource resource) {
            return resource.is(net.minecraft.world.level.material.Fluids.WATER);
        }

        @Override
        protected void onContentsChanged(int index, net.neoforged.neoforge.fluids.FluidStack previous) {
            BoilerBlockEntity.this.setChanged();
        }
    };

    private int fire;            // 0 = dark, 1..4 heat level
    /**
     * Remaining fuel ticks. Each burning tick subtracts the fire level, so a higher fire uses fuel
     * up faster.
     */
    private int burn;
    /**
     * Floors at 20 when cooling. It is capped at 100 while any water remains and at 250 when the
     * tank is dry.
     */
    private double temp = 20;
    /**
     * pressure() divides this by 400, so 4000 steam reads as 10 bar.
     */
    private int steam;
    /**
     * Counts consecutive ticks at or above 200 degrees and resets to zero on any cooler tick; that
     * heat is only reachable with an empty tank.
     */
    private int dryTicks;
    private int venting;         // number of valves currently venting
    /**
     * Latch so the high-pressure colony memory is recorded once per rise past 10 bar. It only
     * clears below 9 bar.
     */
    private boolean high;
    /**
     * Set by burst before the cells are destroyed; BoilerBlock reads it to return no drops.
     */
    private boolean suppressDrops;

    // GeckoLib
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.boiler.idle");
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.boiler.burning");

    public BoilerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.BOILER.get(), pos, state);
    }

    public FluidStacksResourceHandler water() {
        return water;
    }

    public MachineInventory inventory() {
        return inv;
    }

    public int waterAmount() {
        // Narrows the tank's long amount to int; the tank cannot exceed TANK, so the value fits.
        return (int) water.getAmountAsLong(0);
    }

    private void setWater(int amount) {
        // Zero or a negative amount empties the tank to the empty resource. Math.max keeps the
        // stored amount from going below zero.
        water.set(0, amount <= 0 ? FluidResource.EMPTY : FluidResource.of(
                net.minecraft.world.level.material.Fluids.WATER), Math.max(0, amount));
    }

    public double pressure() {
        // Example: 4400 steam gives 11.0 bar, which is above both warning thresholds.
        return steam / 400.0;
    }

    public double temperature() {
        return temp;
    }

    public int steam() {
        return steam;
    }

    public int venting() {
        return venting;
    }

    public int fire() {
        return fire;
    }

    /** Set from the GUI buttons; clamped to 0..4. */
    public void setFire(int fireLevel) {
        // Example: 7 is stored as 4 and -1 as 0. syncNow then pushes the new level out at once
        // instead of waiting for the periodic sync.
        fire = Math.max(0, Math.min(4, fireLevel));
        syncNow();
    }

    public boolean burning() {
        // A lit fire with no fuel left counts as not burning, so it neither heats nor boils.
        return fire > 0 && burn > 0;
    }

    // --- multiblock helpers ---------------------------------------------------------

    /** Positions directly above the top row of the multiblock, sorted. */
    public static List<BlockPos> tops(Level level, BlockPos center, BlockState state) {
        // Assumes the block is a BaseMultiblock. Takes the highest Y among the shape's global
        // positions (the centre's Y if the shape is empty), keeps the cells on that row, and
        // shifts each one up. Sorting by packed long gives a stable order between calls.
        List<BlockPos> all = new ArrayList<>(((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) state.getBlock())
                .getMultiblockShape(level, center, state).getGlobalPositions());
        int top = all.stream().mapToInt(p -> p.getY()).max().orElse(center.getY());
        return all.stream().filter(p -> p.getY() == top).map(BlockPos::above)
                .sorted(java.util.Comparator.comparingLong(BlockPos::asLong)).toList();
    }

    /** All positions of this boiler's multiblock. */
    public List<BlockPos> positions() {
        // Recomputed from the current block state on every call, and serverTick calls it several
        // times per tick.
        return new ArrayList<>(((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions());
    }

    /** Engines draw steam; at most two engines seen within the last 20 ticks are served. */
    private final java.util.Map<BlockPos, Long> engines = new java.util.HashMap<>();

    /**
     * Drops engines not seen for more than 20 ticks, then refuses a new engine while two are
     * already registered. An admitted engine takes min(max, steam); for example, steam 30 and max
     * 50 returns 30 and leaves 0. The engines map is not saved.
     */
    public int drawSteam(BlockPos engine, int max) {
        long now = level.getGameTime();
        engines.values().removeIf(t -> now - t > 20);
        if (!engines.containsKey(engine) && engines.size() >= 2) {
            return 0;
        }
        // Stores an immutable copy so a mutable position passed by the caller cannot change the
        // key later.
        engines.put(engine.immutable(), now);
        int take = Math.min(max, steam);
        steam -= take;
        return take;
    }

    /**
     * Counts pressure valve blocks directly above any cell of the shape.
     */
    private int valves() {
        int n = 0;
        for (BlockPos p : positions()) {
            if (level.getBlockState(p.above()).is(AllanexBlocks.PRESSURE_VALVE.get())) {
                n++;
            }
        }
        return n;
    }

    // --- ticking --------------------------------------------------------------------

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        // Runs before boiling, so water added this tick can boil in the same tick.
        fillWater();

        // Auto-fuel from slot 0
        if (fire > 0 && burn <= 0) {
            // Fuel is only taken once burn reaches zero, so remaining burn time is never topped up
            // early.
            ItemStack fuel = inv.get(0);
            if (fuel.has(DataComponents.COOKING_FUEL)) {
                int t = fuelTicks(sl, fuel);
                // An item whose burn time resolves to zero is left in the slot, not consumed.
                if (t > 0) {
                    ItemStackTemplate remainder = fuel.getCraftingRemainder();
                    ItemStack rest = remainder == null ? ItemStack.EMPTY : remainder.create();
                    inv.shrink(0, 1);
                    // The crafting remainder is stored only if the fuel slot is now empty;
                    // otherwise it is not placed anywhere.
                    if (inv.get(0).isEmpty() && !rest.isEmpty()) {
                        inv.put(0, rest);
                    }
                    burn += t;
                }
            }
        }

        // Captured before burn is reduced, so the final sync check sees fuel running out during
        // this tick.
        boolean wasBurning = burning();
        if (burning()) {
            // At fire 4, burn drops by 4 and temp rises by 1.0 per tick, so heating from 20 to 100
            // takes 80 ticks.
            burn = Math.max(0, burn - fire);
            temp += 0.25 * fire;
        } else {
            // Cools 0.05 per tick when not burning, down to a floor of 20.
            temp = Math.max(20, temp - 0.05);
        }

        // At 100C and above, water boils into steam
        int w = waterAmount();
        // With any water present, the cap is 100. A dry tank can climb to 250, which passes the
        // 200-degree burst threshold.
        temp = Math.min(w > 0 ? 100 : 250, temp);
        // Boiling needs a full step of water. Example: fire 3 turns 30 water into 30 steam per
        // tick, but with only 25 water left nothing boils.
        if (temp >= 100 && fire > 0 && w >= 10 * fire && burning()) {
            steam += 10 * fire;
            setWater(w - 10 * fire);
        }

        // Pressure valves vent steam above 9 bar
        int vents = valves();
        // Reset every tick so the menu shows zero once venting stops.
        venting = 0;
        if (pressure() > 9 && vents > 0) {
            // Each valve removes up to 25 steam per tick; two valves remove up to 50.
            int v = Math.min(steam, 25 * vents);
            steam -= v;
            venting = vents;
            // The scream sound and valve vent calls happen once every 20 ticks, while cloud
            // particles appear every 4 ticks.
            if (now % 20 == 0) {
                sl.playSound(null, worldPosition.above(3), AllanexSounds.of("valve.scream"),
                        SoundSource.BLOCKS, 0.9f, 1.9f);
                for (BlockPos p : positions()) {
                    if (sl.getBlockEntity(p.above()) instanceof PressureValveBlockEntity e) {
                        e.vent();
                    }
                }
            }
            if (now % 4 == 0) {
                Vec3 top = Vec3.atCenterOf(worldPosition.above(3));
                sl.sendParticles(ParticleTypes.CLOUD, top.x, top.y, top.z, 3, 0.2, 0.1, 0.2, 0.05);
            }
        }

        warnings(sl, now);

        // Example: a dry tank held at 200 degrees or more for 200 consecutive ticks reaches the
        // burst condition below.
        dryTicks = temp >= 200 ? dryTicks + 1 : 0;
        // Bursting only happens when the server config enables it. The return skips the final sync
        // because the boiler has just been destroyed.
        if (AllanexConfig.BOILER_BURST_ENABLED.get()
                && (pressure() >= AllanexConfig.BOILER_BURST_PRESSURE.get() || dryTicks >= 200)) {
            burst(sl);
            return;
        }

        // Syncs when burning starts or stops, and otherwise every 10 ticks.
        if (wasBurning != burning() || now % 10 == 0) {
            syncNow();
        }
    }

    /**
     * Falls back to 0 when the item has no resolvable burn time.
     */
    private int fuelTicks(ServerLevel sl, ItemStack fuel) {
        // Burn time comes from the item's cooking fuel component, resolved against a loot context.
        return ResolvableInt.getFromItem(fuel, DataComponents.COOKING_FUEL,
                f -> f.burnTime(), getLootContext(sl, fuel), 0);
    }

    /**
     * Builds a container-process loot context with the fuel as the queried stack, so burn-time
     * providers that depend on context can resolve.
     */
    private LootContext getLootContext(ServerLevel sl, ItemStack fuel) {
        LootParams params = new LootParams.Builder(sl)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .withParameter(LootContextParams.BLOCK_ENTITY, this)
                .withParameter(LootContextParams.BLOCK_STATE, getBlockState())
                .withParameter(LootContextParams.CONTAINER, new net.minecraft.world.SimpleContainer(fuel))
                .withParameter(net.neoforged.neoforge.common.loot.NeoForgeLootContextParams.QUERIED_STACK, fuel)
                .create(LootContextParamSets.CONTAINER_PROCESS);
        return new LootContext.Builder(params).create(java.util.Optional.empty());
    }

    private void fillWater() {
        // Water bucket from slot 1 in, empty bucket out to slot 2
        ItemStack bucket = inv.get(1);
        // Needs a water bucket in slot 1, room for 1000 more water, and slot 2 either empty or
        // holding buckets below the stack limit. Example: at 7500 water, 8500 would exceed TANK,
        // so nothing happens.
        if (bucket.is(net.minecraft.world.item.Items.WATER_BUCKET) && waterAmount() + 1000 <= TANK
                && (inv.get(2).isEmpty() || inv.get(2).is(net.minecraft.world.item.Items.BUCKET)
                && inv.get(2).getCount() < inv.get(2).getMaxStackSize())) {
            setWater(waterAmount() + 1000);
            inv.shrink(1, 1);
            // An empty slot 2 has count 0, so it becomes one bucket; otherwise the count grows by
            // one.
            inv.put(2, new ItemStack(net.minecraft.world.item.Items.BUCKET,
                    inv.get(2).getCount() + 1));
        }
        // Water sources next to the bottom layer passively refill the tank
        int sources = 0;
        // Only cells on the controller's Y layer are checked. A source touching two of those cells
        // is counted twice, once per cell.
        for (BlockPos p : positions()) {
            if (p.getY() != worldPosition.getY()) {
                continue;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (level.getFluidState(n).is(net.minecraft.world.level.material.Fluids.WATER)
                        && level.getFluidState(n).isSource()) {
                    sources++;
                }
            }
        }
        if (sources > 0) {
            // Example: three counted sources add 75 per tick, capped at TANK.
            setWater(Math.min(TANK, waterAmount() + 25 * sources));
        }
    }

    /** Gauge ticks and smoke from 10 bar, screen shake from 11 bar. */
    private void warnings(ServerLevel sl, long now) {
        double p = pressure();
        // Sound and smoke repeat every 4 ticks. The colony memory is recorded only on the first
        // tick past 10 bar.
        if (p >= 10) {
            if (now % 4 == 0) {
                sl.playSound(null, worldPosition, AllanexSounds.of("boiler.gauge_tick"),
                        SoundSource.BLOCKS, 0.3f, 1.6f);
                Vec3 c = center();
                sl.sendParticles(ParticleTypes.WHITE_SMOKE, c.x, c.y + 0.5, c.z, 2, 0.6, 0.6, 0.6, 0.01);
            }
            if (!high) {
                high = true;
                ColonyMemory.at(sl, worldPosition, "boiler_high", worldPosition.toShortString());
            }
        } else if (p < 9) {
            high = false;
        }
        // From 11 bar, screen shake around the centre is triggered once every 20 ticks.
        if (p >= 11 && now % 20 == 0) {
            AnthologyBridge.shake(sl, center(), 0.2f, 10, 8.0f);
        }
    }

    private Vec3 center() {
        // Averages the cell centres. Example: two stacked cells at y=0 and y=1 give y=1.0.
        List<BlockPos> ps = positions();
        double x = 0, y = 0, z = 0;
        for (BlockPos p : ps) {
            x += p.getX() + 0.5;
            y += p.getY() + 0.5;
            z += p.getZ() + 0.5;
        }
        return new Vec3(x / ps.size(), y / ps.size(), z / ps.size());
    }

    /** Drops the inventory when the controller block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the centre entity drops the inventory, so the items drop once rather than once per
        // cell.
        if (!isCenter() || level == null) {
            return;
        }
        for (int i = 0; i < inv.size(); i++) {
            // A copy is dropped and the slot is then emptied, so a repeated call cannot drop the
            // same items twice.
            net.minecraft.world.Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, inv.get(i).copy());
            inv.put(i, ItemStack.EMPTY);
        }
    }

    public boolean suppressDrops() {
        return suppressDrops;
    }

    /**
     * Destroys the boiler without block drops, throws each of its cells off as falling bricks
     * or gravel, and plays the explosion effects.
     */
    public void burst(ServerLevel sl) {
        // Centre, cells and pressure are captured before any cell is destroyed, so later steps use
        // the intact shape.
        Vec3 c = center();
        List<BlockPos> ps = positions();
        int bottom = worldPosition.getY();
        double p = pressure();

        // Set before destroyBlock so BoilerBlock.getDrops sees the flag during the teardown.
        suppressDrops = true;
        for (BlockPos pos : ps) {
            sl.destroyBlock(pos, false); // no drops
        }
        // Every cell of the shape becomes rubble that falls through the air
        net.minecraft.util.RandomSource rnd = sl.getRandom();
        for (BlockPos pos : ps) {
            // The controller's layer becomes bricks and every higher cell becomes gravel. The
            // block is placed first, then FallingBlockEntity.fall turns it into a falling entity.
            net.minecraft.world.level.block.state.BlockState fall = pos.getY() == bottom
                    ? net.minecraft.world.level.block.Blocks.BRICKS.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState();
            sl.setBlock(pos, fall, 3);
            net.minecraft.world.entity.item.FallingBlockEntity fb =
                    net.minecraft.world.entity.item.FallingBlockEntity.fall(sl, pos, fall);
            // each block tumbles off in its own random direction
            fb.setDeltaMovement(rnd.nextDouble() * 0.7 - 0.35,
                    0.5 + rnd.nextDouble() * 0.4, rnd.nextDouble() * 0.7 - 0.35);
        }
        // Explosion interaction NONE produces the blast effects and entity damage without breaking
        // any blocks, and with no fire.
        sl.explode(null, c.x, c.y, c.z, 2.0f, false, Level.ExplosionInteraction.NONE);
        sl.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 80, 1.5, 1.5, 1.5, 0.15);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 20, 1.0, 1.0, 1.0, 0.05);
        sl.playSound(null, BlockPos.containing(c), AllanexSounds.of("boiler.burst"),
                SoundSource.BLOCKS, 1.2f, 0.7f);

        ColonyMemory.at(sl, worldPosition, "boiler_burst", worldPosition.toShortString());
        dev.allanex.registry.AllanexAdvancements.awardNear(sl, c, "power/boiler_burst");
        dev.allanex.Allanex.LOG.info("[boiler] burst at {} with {} bar",
                worldPosition.toShortString(), String.format(java.util.Locale.ROOT, "%.2f", p));
    }

    // --- Jade -----------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<net.minecraft.network.chat.Component> out) {
        // Pressure is formatted to one decimal with the root locale, so the separator does not
        // depend on the server's locale.
        out.add(Component.translatable("jade.allanex.pressure",
                String.format(java.util.Locale.ROOT, "%.1f", pressure())));
        out.add(Component.translatable("jade.allanex.water", waterAmount()));
        out.add(Component.translatable("jade.allanex.fire_level", fire));
    }

    // --- GUI ------------------------------------------------------------------------

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            // ContainerData carries only ints, so pressure is sent in hundredths (10.25 bar
            // becomes 1025) and temperature is rounded. Index 6 and any other index return
            // venting.
            return switch (i) {
                case 0 -> BoilerBlockEntity.this.waterAmount();
                case 1 -> BoilerBlockEntity.this.steam;
                case 2 -> (int) Math.round(BoilerBlockEntity.this.pressure() * 100);
                case 3 -> (int) Math.round(BoilerBlockEntity.this.temp);
                case 4 -> BoilerBlockEntity.this.fire;
                case 5 -> BoilerBlockEntity.this.burning() ? 1 : 0;
                default -> BoilerBlockEntity.this.venting;
            };
        }

        // Left empty because the client never writes these values back; all of them are derived on
        // the server.
        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            // Seven values, matching indices 0 through 6 in get.
            return 7;
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.boiler");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new BoilerMenu(id, playerInv, worldPosition, inv, data);
    }

    // --- GeckoLib -------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks and plays BURNING whenever burning() is true, otherwise IDLE.
        controllers.add(new AnimationController<BoilerBlockEntity>("fire", 4,
                test -> test.setAndContinue(test.animatable().burning() ? BURNING : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- persistence ----------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("items"));
        water.serialize(out.child("water"));
        out.putInt("fire", fire);
        out.putInt("burn", burn);
        out.putDouble("temp", temp);
        out.putInt("steam", steam);
        out.putInt("dry", dryTicks);
        // Saves the derived burning flag for readers of the saved data. venting, high and the
        // engine map are not written.
        out.putBoolean("burning", burning());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(inv::deserialize);
        in.child("water").ifPresent(water::deserialize);
        // Defaults are used for missing keys: no fire, no fuel, 20 degrees, no steam.
        fire = in.getIntOr("fire", 0);
        burn = in.getIntOr("burn", 0);
        temp = in.getDoubleOr("temp", 20);
        steam = in.getIntOr("steam", 0);
        dryTicks = in.getIntOr("dry", 0);
    }

}
